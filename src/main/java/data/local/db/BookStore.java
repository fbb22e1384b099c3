package data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Book;
import app.model.DownloadItem;

/**
 * The local store of the user's books: the favourite books (table favourites, with what the
 * favourites list shows of them) and the downloaded books (table books: title, author, and the
 * local paths of the cover and of the book file in book_download_url).
 */
public class BookStore {

    private final AppDatabase database;

    public BookStore(Context context) {
        database = AppDatabase.get(context);
    }

    /** True when the book is among the favourites. */
    public boolean isFavourite(String bookId) {
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT book_id FROM favourites WHERE book_id = ?", new String[]{String.valueOf(bookId)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /** Adds the book to the favourites, with what the favourites list shows of it. */
    public void addFavourite(Book book) {
        ContentValues values = new ContentValues();
        values.put("book_id", book.getId());
        values.put("book_title", book.getTitle());
        values.put("book_description", book.getDescription());
        values.put("book_cover_img", book.getCoverImage());
        values.put("author_name", book.getAuthor());
        values.put("total_rate", book.getRatingCount());
        values.put("rate_avg", book.getRating());
        values.put("book_views", book.getViews());
        database.getWritableDatabase().insertWithOnConflict("favourites", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Takes the book off the favourites. */
    public void removeFavourite(String bookId) {
        database.getWritableDatabase().delete("favourites", "book_id = ?",
                new String[]{String.valueOf(bookId)});
    }

    /** The favourite books, in the order they were added. */
    public List<Book> getFavoriteBooks() {
        List<Book> books = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT * FROM favourites", null);
        while (cursor.moveToNext()) {
            books.add(new Book(
                    cursor.getString(cursor.getColumnIndex("book_id")),
                    cursor.getString(cursor.getColumnIndex("book_title")),
                    cursor.getString(cursor.getColumnIndex("book_description")),
                    cursor.getString(cursor.getColumnIndex("book_cover_img")),
                    "",
                    cursor.getString(cursor.getColumnIndex("total_rate")),
                    cursor.getString(cursor.getColumnIndex("rate_avg")),
                    cursor.getString(cursor.getColumnIndex("book_views")),
                    cursor.getString(cursor.getColumnIndex("author_name"))));
        }
        cursor.close();
        return books;
    }

    /**
     * Records a downloaded book: its title, author, and the local paths of its cover and of the book
     * file. A book downloaded again replaces its row.
     */
    public boolean insertBook(String bookId, String title, String author, String coverPath,
                              String filePath) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("book_title", title);
        values.put("author_name", author);
        values.put("book_cover_path", coverPath);
        values.put("book_download_url", filePath);
        return database.getWritableDatabase().insertWithOnConflict("books", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The downloaded books, in the order they were downloaded. */
    public List<DownloadItem> loadDownloadItems() {
        List<DownloadItem> items = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT * FROM books", null);
        while (cursor.moveToNext()) {
            items.add(new DownloadItem(
                    cursor.getString(cursor.getColumnIndex("book_id")),
                    cursor.getString(cursor.getColumnIndex("book_title")),
                    cursor.getString(cursor.getColumnIndex("author_name")),
                    cursor.getString(cursor.getColumnIndex("book_cover_path")),
                    cursor.getString(cursor.getColumnIndex("book_download_url"))));
        }
        cursor.close();
        return items;
    }

    /** The downloaded book of that title (column book_download_url; no row if none). */
    public Cursor getBookByTitle(String title) {
        return database.getReadableDatabase().rawQuery(
                "SELECT * FROM books WHERE book_title = ?", new String[]{String.valueOf(title)});
    }

    /** True when no downloaded book is recorded under the id. */
    public boolean isBookMissing(String bookId) {
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT book_id FROM books WHERE book_id = ?", new String[]{String.valueOf(bookId)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return !found;
    }

    /** Forgets the downloaded book. */
    public void deleteBook(String bookId) {
        database.getWritableDatabase().delete("books", "book_id = ?",
                new String[]{String.valueOf(bookId)});
    }

    /** Same as {@link #deleteBook}: a download is keyed by its book id. */
    public void deleteDownload(String id) {
        deleteBook(id);
    }
}
