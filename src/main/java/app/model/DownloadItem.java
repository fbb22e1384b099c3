package app.model;

/**
 * A downloaded book as BookStore lists it. The store keys a download by its book id, and
 * holds the local paths of the book file and of its cover; getId and getUrl are the names the
 * downloads screen reads them under.
 */
public class DownloadItem {

    private final String bookId;
    private final String title;
    private final String author;
    private final String coverPath;
    private final String filePath;

    public DownloadItem(String bookId, String title, String author, String coverPath, String filePath) {
        this.bookId = bookId;
        this.title = title;
        this.author = author;
        this.coverPath = coverPath;
        this.filePath = filePath;
    }

    public String getId() {
        return bookId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getFilePath() {
        return filePath;
    }

    /** The local file path: the downloads screen matches it against the files on disk. */
    public String getUrl() {
        return filePath;
    }
}
