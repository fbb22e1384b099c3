package app.model;

/**
 * One user comment on a book, as listed in the book reply's user_comments.
 */
public class Comment {

    private final String bookId;
    private final String userName;
    private final String text;
    private final String date;

    public Comment(String bookId, String userName, String text, String date) {
        this.bookId = bookId;
        this.userName = userName;
        this.text = text;
        this.date = date;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
