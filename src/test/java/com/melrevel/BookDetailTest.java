/*
 * Drives the book detail screen through AppDriver against the backend that the class rule runs,
 * one book id at a time. It checks what the screen shows and how it handles rating, commenting,
 * favourites, downloading and reading, sharing, vouchers, reports, subscription locks and guest
 * sign-in. Each test first resets static app state through BooksTest.newProcess, then signs in
 * with a subscription status and opens a book as the lists do. The started helper drains the queue
 * of started activities, so each call sees only the intents started since the previous call. A
 * test starts any screen it wants to follow itself.
 */
package com.melrevel;

import static com.melrevel.BooksTest.signIn;
import static com.melrevel.BooksTest.count;
import static com.melrevel.BooksTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import app.dialog.MessageDialog;
import com.github.ornolfr.ratingview.RatingView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.Activity.CommentActivity;
import com.melrevel.Activity.LoginActivity;
import com.melrevel.Activity.PDFReadActivity;
import com.melrevel.Activity.ReportBookActivity;
import com.melrevel.Activity.SubscriptionActivity;
import com.melrevel.Util.BookDownloadUtils;
import data.local.db.BookStore;
import data.local.db.ReaderSession;
import java.io.File;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book detail screen (BookDetailActivity) as the book lists open it, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * BackendRule starts this before the first test of the class and stops it after the last. All
     * tests here therefore post to one running backend.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    private final AppDriver app = new AppDriver(System.out);

    /**
     * Runs before every test. Static flags, the reader singleton, a leftover delay and a paused
     * backend from an earlier test would otherwise carry over.
     */
    @Before
    public void reset() throws Exception {
        BooksTest.newProcess();
    }

    /** Opens a book as the book lists do (LatestListAdapter and the others) and lets its details arrive. */
    private Activity openBook(String id) {
        // The extras match what the list adapters send: the book id, its position in that list,
        // and the list type.
        Activity a = app.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookId", id).putExtra("position", 0).putExtra("type", "latest"));
        // Two seconds of idling lets the details request reply and its callbacks run before the
        // caller reads any view.
        app.idle(2000);
        return a;
    }

    private Intent started() {
        return BooksTest.started();
    }

    /** The user allows what the screen asked for (its storage permissions, request 101). */
    static void grantStorage(AppDriver app) {
        // This fails unless the screen's last permission request used code 101, so it also checks
        // which request was made.
        assertEquals(101, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
        app.answerPermissions(true);
    }

    /** Taps the download button, grants the storage permission the screen asks for, and waits for the file. */
    static File download(AppDriver app, String id) {
        Activity a = app.activity();
        // The first tap only asks for storage permission. The second tap, made after the
        // permission is granted, starts the download.
        app.click("lay_download");
        grantStorage(app);
        app.click("lay_download");
        // Polls in 100 ms idles, at most 100 times (about ten seconds), until the label reads
        // Downloaded. The assertion after it reports a timeout.
        for (int i = 0; i < 100 && !"Downloaded".equals(text(app, "download_txt")); i++) app.idle(100);
        assertEquals("Downloaded", text(app, "download_txt"));
        // Uses the activity captured before the taps. For id 4 this gives
        // AndroidEBook/filename-4.epub under that screen's files directory.
        return new File(a.getFilesDir(), "AndroidEBook/filename-" + id + ".epub");
    }

    /** Opens the rating dialog, touches the fifth star and sends. */
    private void rateFiveStars() {
        // Opens the rating dialog that holds the star view.
        app.click("imageView_rating_scd");
        RatingView stars = (RatingView) app.find("ratingBar_dialogbox_comment");
        // Down and up share one timestamp, which reads as a single tap.
        long t = SystemClock.uptimeMillis();
        // x = width - 1 lands on the last star, which gives a five-star rating. y = 1 is just
        // inside the top edge.
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stars.getWidth() - 1, 1, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, stars.getWidth() - 1, 1, 0));
        app.click("button_dialogBox_rating");
        // Waits for the rating request's reply and the toast it leads to.
        app.idle(2000);
    }

    @Test
    public void showsTheBookAndTakesRatingAndComment() throws Exception {
        signIn("active");
        openBook("1");
        assertEquals("Walking in Light", text(app, "textView_bookName_scd"));
        // the count shown is the server's, this view counted once
        String views = new String(new java.net.URL(com.melrevel.Util.ApiUrls.bookDetailsUrl + "1").openStream().readAllBytes());
        // Takes book_views from the first entry of the EBOOK_APP array and compares it, as text,
        // with the label on the screen.
        assertEquals(new org.json.JSONObject(views).getJSONArray("EBOOK_APP").getJSONObject(0).getString("book_views"), text(app, "textView_view_scd"));
        assertEquals("By Grace Adeyemi", text(app, "textView_authorName_scd"));
        assertEquals("FREE", text(app, "price_button"));
        // Book 1 is expected to have exactly one related book.
        assertEquals(1, count(app, "recyclerView_relatedBook_scd"));

        rateFiveStars();
        assertEquals("Thank you for rating this book", ShadowToast.getTextOfLatestToast());
        // After the first rating, the count label reads 1.
        assertEquals("1", text(app, "textView_ratingCount_scd"));

        // The comment is typed into the dialog's field and sent with its image button.
        app.type("editText_dialogbox_comment", "Clear and kind");
        app.click("imageView_dialogBox_comment");
        app.idle(2000);
        assertEquals("Your comment has been posted", ShadowToast.getTextOfLatestToast());
        // The button label carries the comment count, so it moves from 0 to 1.
        assertEquals("View all comments (1)", text(app, "button_allComment_scd"));
        assertEquals(1, count(app, "recyclerView_comment_scd"));
    }

    @Test
    public void emptyCommentAndReportAndASecondRatingAreRefused() {
        signIn("active");
        openBook("3");
        // Sending with the field empty sets an error on the field, and the count stays at 0.
        app.click("imageView_dialogBox_comment");
        assertEquals("Please enter a comment", ((android.widget.EditText) app.find("editText_dialogbox_comment")).getError().toString());
        assertEquals("View all comments (0)", text(app, "button_allComment_scd"));
        // The first rating is taken. The second is refused with a toast, and the count stays at 1.
        rateFiveStars();
        rateFiveStars();
        assertEquals("You have already rated", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(app, "textView_ratingCount_scd"));
        app.click("lay_report");
        // The report tap only queues an intent, so the test starts the report screen itself.
        Activity report = app.start(started());
        app.click("btn_submit");
        assertEquals("Please enter a comment", ((android.widget.EditText) app.find("editIssue")).getError().toString());
        // With an empty issue the report screen stays open.
        assertFalse(report.isFinishing());
    }

    @Test
    public void allCommentsScreenAddsAComment() {
        signIn("active");
        openBook("4");
        app.click("button_allComment_scd");
        Intent comments = started();
        // The all-comments button opens CommentActivity for the same book id.
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("4", comments.getStringExtra("bookId"));
        app.start(comments);
        app.type("editText_comment", "A good guide");
        app.click("button_comment");
        app.idle(2000);
        assertEquals("Your comment has been posted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(app, "recyclerView_comment"));
        // commentsButton is a static field of BookDetailActivity. A comment posted on
        // CommentActivity therefore shows up in the detail screen's button label.
        assertEquals("View all comments (1)", BookDetailActivity.commentsButton.getText().toString());
    }

    @Test
    public void favouriteIsStoredAndTakenOff() {
        signIn("active");
        openBook("1");
        app.click("cardView_latest_gridview_adapter"); // the related book's screen, then back to this one
        app.next();
        app.idle(2000);
        app.back();
        // Each tap toggles the favourite: the first adds it with a toast, the second removes it.
        app.click("lay_favorite");
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // The check reads the local BookStore, not the backend.
        assertTrue(new BookStore(app.activity()).isFavourite("1"));
        app.click("lay_favorite");
        assertFalse(new BookStore(app.activity()).isFavourite("1"));
    }

    @Test
    public void freeBookDownloadsAndOpensInTheReader() {
        signIn("active");
        // The screen is kept so the end of the test can reach it after it is destroyed.
        Activity screen = openBook("4");
        File book = download(app, "4");
        assertTrue(book.length() > 0);
        // Once the book is downloaded, the price button reads PURCHASED.
        assertEquals("PURCHASED", text(app, "price_button"));
        app.click("lay_read");
        Intent reader = started();
        // Reading an EPUB starts FolioActivity and passes the downloaded file's path.
        assertEquals("com.folioreader.FolioActivity", reader.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), reader.getStringExtra("book_path"));
        // Reading records today's date in ReaderSession.
        assertTrue(new ReaderSession(app.activity()).getReadDates().contains(BookDownloadUtils.getCurrentDate()));
        BookDownloadUtils.encryptDownloadedBook("4"); // as Downloads leaves a book that was read once
        app.click("imageView_scd"); // the cover opens it too
        // After encryptDownloadedBook, the path handed to the reader is the old path with .epub
        // appended once more.
        assertEquals(book.getAbsolutePath() + ".epub", started().getStringExtra("book_path"));
        // the screen left hears no more download progress (another book's, here)
        app.back();
        // Going back destroys the detail screen.
        assertTrue(screen.isDestroyed());
        // The broadcast is delivered synchronously. If the destroyed screen still listened, its
        // label would change here.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("speedExceeded").putExtra("currentSpeed", 40));
        assertEquals("Downloaded", ((TextView) screen.findViewById(R.id.download_txt)).getText().toString());
    }

    @Test
    public void pdfBookOpensInThePdfReader() {
        signIn("active");
        openBook("3");
        app.click("lay_read");
        Intent pdf = started();
        // A PDF book opens PDFReadActivity with the title and a link type instead of a file path.
        assertEquals(PDFReadActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Praying Through the Day", pdf.getStringExtra("toolbarTitle"));
        assertEquals("link", pdf.getStringExtra("type"));
        // The reader is built from the captured intent, so this test drives it directly.
        org.robolectric.android.controller.ActivityController<PDFReadActivity> reader = org.robolectric.Robolectric.buildActivity(PDFReadActivity.class, pdf);
        // The catch accepts only a failure whose cause's stack trace mentions PdfRenderer. Any
        // other exception, or one without a cause, fails the test.
        try {
            reader.setup();
            app.idle(2000);
        } catch (RuntimeException e) {
            // the host has no PDF renderer: the screen runs up to handing the downloaded file to it
            assertTrue(java.util.Arrays.toString(e.getCause().getStackTrace()).contains("PdfRenderer"));
        }
        // The toolbar title is already set by the time the renderer is reached.
        assertEquals("Praying Through the Day", ((androidx.appcompat.widget.Toolbar) reader.get().findViewById(R.id.toolbar_pdf_read)).getTitle().toString());
        // The downloaded file is expected in the reader's cache directory under the link's last
        // path segment. For example, a link ending in /a.pdf gives cacheDir/a.pdf.
        File file = new File(reader.get().getCacheDir(), android.net.Uri.parse(pdf.getStringExtra("link")).getLastPathSegment());
        assertTrue(file.length() > 0);
    }

    @Test
    public void paidBookGoesToPlayBillingAndNothingIsBought() {
        signIn("active");
        openBook("2");
        assertEquals("BUY $4.99", text(app, "price_button"));
        assertEquals("0", text(app, "textView_ratingCount_scd")); // the book's ratings (none yet), not its product code
        // A paid book shows its price and hides the download button.
        assertEquals(View.GONE, app.find("lay_download").getVisibility());
        app.click("price_button");
        app.idle(1000);
        // The purchase attempt ends in a toast that starts with a space followed by Error.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(" Error"));
        // Nothing is bought: the label is unchanged and no book file exists.
        assertEquals("BUY $4.99", text(app, "price_button"));
        assertFalse(new File(app.activity().getFilesDir(), "AndroidEBook/filename-2.epub").exists());
    }

    @Test
    public void shareOffersTheCoverWithTitleAndAuthor() {
        signIn("active");
        Activity a = openBook("1");
        // Sharing asks for storage permission first, so the menu item is chosen again after the
        // grant.
        app.choose("menu_share");
        grantStorage(app);
        app.choose("menu_share");
        Intent chooser = null;
        // Up to 50 rounds of 100 ms idles. Each round drains every started intent and keeps the
        // chooser, since other intents may be started alongside it.
        for (int i = 0; i < 50 && chooser == null; i++) {
            app.idle(100);
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(s.getAction())) chooser = s;
            }
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent wrapped by the chooser carries the title, a newline, then the author line,
        // and a stream for the cover.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Walking in Light\nBy Grace Adeyemi"));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void voucherIsRefused() throws Exception {
        signIn("active");
        openBook("2");
        // Opens the voucher dialog, enters a code and submits it.
        app.click("promo_button");
        app.type("voucher_code", "FREEBOOK");
        app.click("buttonok");
        app.idle(2000);
        // The refusal shows as a dialog; its message and title are found by their text.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(app.find("This voucher code is not valid"));
        assertNotNull(app.find("Invalid!"));
        // readable: most of the screen's width, with its Close button showing
        assertTrue(app.screen().getWidth() > app.activity().getWindow().getDecorView().getWidth() / 2);
        assertTrue(app.find("Close").getHeight() > 0);
        app.click("Close");
        // two codes sent before either reply is back: their replies come together, one dialog shows
        System.setProperty("backend.delay", "3000");
        for (String code : new String[] {"FREEBOOK", "GIFT"}) {
            app.click("promo_button");
            app.type("voucher_code", code);
            app.click("buttonok");
        }
        // Sleeps on the real clock, because the delay is real time. idle(0) then runs what the
        // replies queued on the main looper.
        Thread.sleep(5000);
        app.idle(0);
        // Cleared here as well as in newProcess, so later steps in this test run without the
        // delay.
        System.clearProperty("backend.delay");
        assertNotNull(app.find("Invalid!"));
        // the process ends while the dialog shows: the screen made again from its saved state shows it again
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(app.activity(), saved);
        // setup(saved) hands the bundle to onCreate, and the fragment manager recreates the dialog
        // from it.
        BookDetailActivity again = Robolectric.buildActivity(BookDetailActivity.class, app.activity().getIntent()).setup(saved).get();
        // The dialog fragment is found by MessageDialog.TAG.
        DialogFragment shown = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        assertEquals("Invalid!", ((TextView) shown.getDialog().findViewById(R.id.dialog_title)).getText().toString());
        // its details arrive in this test, not in the next one's screen (the book list is shared)
        for (int i = 0; i < 100 && !"The Joy of Giving".equals(((TextView) again.findViewById(R.id.textView_bookName_scd)).getText().toString()); i++) app.idle(100);
    }

    @Test
    public void inactiveSubscriptionBlocksAFreeBook() {
        signIn("inactive");
        openBook("1");
        // An inactive subscription turns the price button into UPGRADE, shows the lock and hides
        // the action row.
        assertEquals("UPGRADE", text(app, "price_button"));
        assertEquals(View.VISIBLE, app.find("susbcription_lock").getVisibility());
        assertTrue(app.find("linear_menu").getVisibility() != View.VISIBLE);
        app.click("price_button");
        // UPGRADE opens SubscriptionActivity.
        assertEquals(SubscriptionActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void reportIsSentFromTheReportScreen() {
        signIn("active");
        openBook("1");
        app.click("lay_report");
        Intent report = started();
        // The report screen receives the book's id, name and author as extras. The author has no
        // "By " prefix.
        assertEquals(ReportBookActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("1", report.getStringExtra("BookId"));
        assertEquals("Walking in Light", report.getStringExtra("BookName"));
        assertEquals("Grace Adeyemi", report.getStringExtra("BookAuthor"));
        Activity screen = app.start(report);
        app.type("editIssue", "#3: the cover & the title are wrong");
        server.Backend.pause(); // the phone has its network, the server does not answer
        app.click("btn_submit");
        // Idles long enough for the unanswered request to end in the network error toast.
        app.idle(9000);
        assertEquals(screen.getString(R.string.unexpected_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals("#3: the cover & the title are wrong", text(app, "editIssue")); // to send again
        // Starting the backend again lets the same text be submitted a second time.
        server.Backend.start();
        app.click("btn_submit");
        app.idle(2000);
        assertEquals("Thank you, your report has been sent", ShadowToast.getTextOfLatestToast());
        // A sent report shows a thank-you toast and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guestSignsInAndReturnsToTheBook() throws Exception {
        // Makes a real account on the backend. The preferences then mark the user signed out while
        // keeping an active status.
        BooksTest.register("guest@example.com", "secret1");
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
                .putBoolean("isLoggedIn", false).putString("subscription_status", "active").commit();
        openBook("1");
        // Rating as a guest starts LoginActivity instead of the rating dialog and sets
        // loginFromApp.
        app.click("imageView_rating_scd");
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(BookDownloadUtils.loginFromApp);
        Activity screen = app.start(login);
        app.type("editText_email_login_activity", "guest@example.com");
        app.type("editText_password_login_activity", "secret1");
        app.click("button_login_activity");
        app.idle(3000);
        // Because loginFromApp is set, a successful login finishes the login screen and stores
        // isLoggedIn.
        assertTrue(screen.isFinishing());
        assertTrue(screen.getSharedPreferences("login", 0).getBoolean("isLoggedIn", false));
    }
}
