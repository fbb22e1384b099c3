package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A book from the book replies (detail, related, favourites). The screens read the same value under
 * several getter names (getTitle/getBookTitle, getAuthor/getAuthorName, ...); each pair returns one
 * field. The rating pair (total_rate, rate_avg) is read by getRatingCount/getRating; the Google
 * product code and the price are held apart from it.
 */
public class Book {

    private final String id;
    private final String title;
    private final String description;
    private final String coverImage;
    private final String backgroundImage;
    private final String fileType;
    private final String fileUrl;
    private String rateCount;
    private String rateAverage;
    private final String googleProductCode;
    private final String price;
    private String views;
    private final String author;
    private final List<Book> relatedBooks;
    private final List<Comment> comments;

    /**
     * A related book: (id, title, description, cover, file type, total_rate, rate_avg, views,
     * author), with no background, file, related books or comments.
     */
    public Book(String id, String title, String description, String coverImage, String fileType,
                String rateCount, String rateAverage, String views, String author) {
        this(id, title, description, coverImage, "", fileType, "", rateCount, rateAverage, "", "",
                views, author, new ArrayList<Book>(), new ArrayList<Comment>());
    }

    /**
     * A book with its related books and comments, without product code and price.
     */
    public Book(String id, String title, String description, String coverImage, String backgroundImage,
                String fileType, String fileUrl, String rateCount, String rateAverage, String views,
                String author, List<Book> relatedBooks, List<Comment> comments) {
        this(id, title, description, coverImage, backgroundImage, fileType, fileUrl, rateCount,
                rateAverage, "", "", views, author, relatedBooks, comments);
    }

    /**
     * A book from the detail reply, with its Google product code and price as well.
     */
    public Book(String id, String title, String description, String coverImage, String backgroundImage,
                String fileType, String fileUrl, String rateCount, String rateAverage,
                String googleProductCode, String price, String views, String author,
                List<Book> relatedBooks, List<Comment> comments) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.coverImage = coverImage;
        this.backgroundImage = backgroundImage;
        this.fileType = fileType;
        this.fileUrl = fileUrl;
        this.rateCount = rateCount;
        this.rateAverage = rateAverage;
        this.googleProductCode = googleProductCode;
        this.price = price;
        this.views = views;
        this.author = author;
        this.relatedBooks = relatedBooks;
        this.comments = comments;
    }

    public String getId() {
        return id;
    }

    public String getBookId() {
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

    public String getBookDescription() {
        return description;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getCoverImageUrl() {
        return coverImage;
    }

    public String getCoverUrl() {
        return coverImage;
    }

    public String getImageUrl() {
        return coverImage;
    }

    public String getBookCoverImg() {
        return coverImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /** total_rate: how many ratings the book has. */
    public String getRatingCount() {
        return rateCount;
    }

    public void setRateCount(String rateCount) {
        this.rateCount = rateCount;
    }

    /** rate_avg: the average rating. */
    public String getRating() {
        return rateAverage;
    }

    public void setRateAverage(String rateAverage) {
        this.rateAverage = rateAverage;
    }

    public String getGoogleProductCode() {
        return googleProductCode;
    }

    public String getPrice() {
        return price;
    }

    public String getViews() {
        return views;
    }

    public String getBookViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorName() {
        return author;
    }

    public List<Book> getRelatedBooks() {
        return relatedBooks;
    }

    public List<Comment> getComments() {
        return comments;
    }
}
