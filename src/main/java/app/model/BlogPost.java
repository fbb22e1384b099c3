package app.model;

/**
 * A content card or a devotional search result, shown by the Dynamic* adapters, which pass its
 * fields on to DynamicContentActivity / DynamicSearchActivity.
 */
public class BlogPost {

    public String postId;
    public String title;
    public String brief;
    public String summary;
    public String content;
    public String imageUrl;
    /** The date passed on when the card is opened. */
    public String date;
    /** The date shown on a search result row. */
    public String displayDate;
    public String cta;
    public String openingScripture;
}
