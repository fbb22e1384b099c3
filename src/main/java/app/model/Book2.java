package app.model;

/**
 * A book row of a list (category search, library). Category search fills it from the full book
 * reply; the library fills it from the purchased-books reply, which has the book file URL where the
 * search reply has the view count.
 */
public class Book2 {

    private final String id;
    private final String categoryId;
    private final String title;
    private final String description;
    private final String coverUrl;
    private final String backgroundUrl;
    private final String fileType;
    private final String rateCount;
    private final String rateAverage;
    private String views;
    private final String fileUrl;
    private final String authorId;
    private final String authorName;
    private final String categoryName;

    /**
     * From the category search reply: (id, cat_id, title, description, cover, background, file type,
     * total_rate, rate_avg, views, author_id, author_name, category_name).
     */
    public Book2(String id, String categoryId, String title, String description, String coverUrl,
                 String backgroundUrl, String fileType, String rateCount, String rateAverage,
                 String views, String authorId, String authorName, String categoryName) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.coverUrl = coverUrl;
        this.backgroundUrl = backgroundUrl;
        this.fileType = fileType;
        this.rateCount = rateCount;
        this.rateAverage = rateAverage;
        this.views = views;
        this.fileUrl = null;
        this.authorId = authorId;
        this.authorName = authorName;
        this.categoryName = categoryName;
    }

    /**
     * From the library reply: (id, cat_id, title, description, cover, large cover, file type,
     * total_rate, rate_avg, book file URL, author_id, author).
     */
    public Book2(String id, String categoryId, String title, String description, String coverUrl,
                 String backgroundUrl, String fileType, String rateCount, String rateAverage,
                 String fileUrl, String authorId, String authorName) {
        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.coverUrl = coverUrl;
        this.backgroundUrl = backgroundUrl;
        this.fileType = fileType;
        this.rateCount = rateCount;
        this.rateAverage = rateAverage;
        this.views = null;
        this.fileUrl = fileUrl;
        this.authorId = authorId;
        this.authorName = authorName;
        this.categoryName = null;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBookTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCover() {
        return coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getBookCoverImg() {
        return coverUrl;
    }

    /** total_rate: how many ratings the book has. */
    public String getRatingCount() {
        return rateCount;
    }

    /** rate_avg: the average rating. */
    public String getRating() {
        return rateAverage;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getBookFileUrl() {
        return fileUrl;
    }

    public String getAuthor() {
        return authorName;
    }

    public String getAuthorName() {
        return authorName;
    }
}
