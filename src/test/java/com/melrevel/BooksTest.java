/*
 * Covers the book lists: categories and their books, category search, free-text search, related
 * books, the library, downloads and favourites. Each test begins with newProcess, which resets
 * static fields that the app and the reader library keep, and with a running backend with no
 * delay. Tests then drive screens through AppDriver. The static helpers signIn, register, get,
 * text, count and started are shared with BookDetailTest. started drains the started-activity
 * queue, so when it is called decides which intent a test sees.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.Activity.CategoryListActivity;
import com.melrevel.Activity.CategorySearchActivity;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.RelatedBookActivity;
import com.melrevel.Activity.SearchActivity;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import data.local.db.BookStore;
import data.local.db.ReaderSession;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The book lists: categories, category books, search, related books, library, downloads, favourites. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * Started before the first test of this class and stopped after the last.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    private final AppDriver app = new AppDriver(System.out);

    /** A signed-in user with that subscription status, as LoginActivity stores it. */
    static void signIn(String subscription) {
        // commit writes synchronously, so the values are in place before the next screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true).putString("userEmail", "ann@example.com").putString("userName", "Ann")
                .putString("profileId", "7").putString("subscription_status", subscription).commit();
    }

    /** An account on the backend, made as RegisterActivity makes it. */
    static void register(String email, String password) throws Exception {
        get(ApiUrls.registerUrl + "name=Ann&email=" + email + "&password=" + password + "&phone=555&username=ann");
    }

    /**
     * Asserts status 200, then reads the whole body and discards it.
     */
    static void get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    static String text(AppDriver app, String id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) app.find(id)).getText().toString();
    }

    static int count(AppDriver app, String id) {
        RecyclerView list = (RecyclerView) app.find(id);
        // An adapter that has not been set yet counts as 0 items instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The app's own activity started last (earlier ones and the system's permission screen are passed over). */
    static Intent started() {
        // Drains the whole queue. Intents with no component are skipped, and null is returned if
        // nothing with a component was started.
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) last = i;
        }
        return last;
    }

    /** Taps an item of the toolbar's menu, as the user does. */
    static android.view.MenuItem toolbarItem(AppDriver app, String toolbar, int item) {
        // Only looks the item up by resource id. Callers act on it, for example through its action
        // view.
        return ((androidx.appcompat.widget.Toolbar) app.find(toolbar)).getMenu().findItem(item);
    }

    private Activity main() {
        Activity a = app.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // One second is enough for the home screen's first loads.
        app.idle(1000);
        return a;
    }

    @Before
    public void reset() throws Exception {
        newProcess();
    }

    /** The app's static state as a new process has it (each test has a new application). */
    static void newProcess() throws Exception {
        // Clears a delay left by a test that ended before clearing it.
        System.clearProperty("backend.delay");
        server.Backend.start(); // (a test that paused it may have ended before starting it again)
        // These flags are static, so their values outlive the per-test application and are set
        // back to their starting values.
        BookDownloadUtils.storagePermissionGranted = false;
        BookDownloadUtils.loginFromApp = false;
        BookDownloadUtils.isReady = true;
        // FolioReader's private static singleton is set to null by reflection, which drops the
        // instance an earlier test made.
        java.lang.reflect.Field reader = com.folioreader.FolioReader.class.getDeclaredField("singleton");
        reader.setAccessible(true);
        reader.set(null, null);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void categoriesOpenTheirBooksAndSearch() {
        signIn("active");
        main();
        server.Backend.pause(); // the phone has its network, the server does not answer
        app.choose("bt_nav_store");
        // Idles for nine seconds so the unanswered request ends in the error toast. The progress
        // bar must then be hidden.
        app.idle(9000);
        assertEquals(View.GONE, app.find("progressbar_category_fragment").getVisibility());
        assertEquals(app.activity().getString(R.string.unexpected_network_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        server.Backend.start();
        // Pull-to-refresh with the backend answering again loads the three categories.
        app.refresh("swipeRefresh_category_fragment");
        app.idle(2000);
        assertEquals(3, count(app, "recyclerView_category_fragment"));
        // a category's name breaks only between words
        TextView name = (TextView) app.find("textViewName_category_adapter");
        // For each line i from 1, index getLineStart(i) - 1 is the last character of line i - 1,
        // and it must be a space.
        for (int i = 1; i < name.getLineCount(); i++) assertEquals(' ', name.getText().charAt(name.getLayout().getLineStart(i) - 1));
        // Tapping the Prayer category starts CategoryListActivity with id "2".
        app.click("Prayer");
        Intent category = started();
        assertEquals(CategoryListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("2", category.getStringExtra("id"));

        ((androidx.appcompat.widget.Toolbar) app.find("toolbar_main")).getMenu().performIdentifierAction(R.id.ic_searchView, 0);
        // idle(0) runs the posted work, so the search dialog's views exist before typing.
        app.idle(0);
        app.type("edt_name", "light");
        app.click("btn_submit");
        // the spinner's first row is the hint: no category chosen yet
        assertEquals(app.activity().getString(R.string.please_sel_category), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((Spinner) app.find("spName")).setSelection(1);
        // With row 1 selected, submitting passes TypeId "1" and the text to
        // CategorySearchActivity.
        app.click("btn_submit");
        Intent search = started();
        assertEquals(CategorySearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1", search.getStringExtra("TypeId"));
        assertEquals("light", search.getStringExtra("searchText"));
        app.start(search);
        app.idle(2000);
        assertEquals("1 items", text(app, "textView_number_ofItem_search"));
        System.setProperty("backend.delay", "2000"); // the reply comes late: the results stay shown meanwhile
        // The grid toggle reloads, and while the delayed reply is pending the list still holds its
        // one result.
        app.click("imageView_gridView_search");
        assertEquals(1, count(app, "recyclerView_search"));
        // Three seconds covers the two-second delay, so the reload has completed before the
        // checks.
        app.idle(3000);
        System.clearProperty("backend.delay");
        assertTrue(((RecyclerView) app.find("recyclerView_search")).getLayoutManager() instanceof GridLayoutManager);
        ((RecyclerView) app.find("recyclerView_search")).getChildAt(0).findViewById(R.id.cardView_latest_gridview_adapter).performClick();
        Intent detail = started();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The list type passed on is categorysearch.
        assertEquals("categorysearch", detail.getStringExtra("type"));
        app.start(detail);
        app.idle(2000);
        // the title is set after the view count is written back into CategorySearchActivity.bookList
        assertEquals("Walking in Light", ((androidx.appcompat.widget.Toolbar) app.find("toolbar_scd")).getTitle().toString());
    }

    @Test
    public void categoryListShowsTheCategoryBooks() {
        signIn("active");
        app.start(new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class)
                .putExtra("toolbarTitle", "Prayer").putExtra("id", "2").putExtra("type", "category"));
        app.idle(2000);
        // Category 2 is expected to hold one book, and tapping it passes bookId "3" with type
        // category.
        assertEquals("1 items", text(app, "textView_number_ofItem_category_list"));
        app.click("Praying Through the Day");
        Intent detail = started();
        assertEquals("3", detail.getStringExtra("bookId"));
        assertEquals("category", detail.getStringExtra("type"));
    }

    @Test
    public void searchFindsBooksAndDetailCountsTheView() {
        signIn("active");
        app.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search", "the"));
        app.idle(2000);
        // A second SearchActivity opens on top of the first, which searched for "the".
        app.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search", "Gospels"));
        app.idle(2000);
        assertEquals("1 items", text(app, "textView_number_ofItem_search_books"));
        app.back(); // to the first search, in front again
        // The tap lands in the first search screen, so the detail intent carries type search.
        app.click("The Joy of Giving");
        Intent detail = started();
        assertEquals("search", detail.getStringExtra("type"));
        app.start(detail);
        app.idle(2000);
        // the title is set after the view count is written back into SearchActivity.bookList
        assertEquals("The Joy of Giving", ((androidx.appcompat.widget.Toolbar) app.find("toolbar_scd")).getTitle().toString());
    }

    @Test
    public void relatedBooksListToggleAndSearch() {
        signIn("active");
        app.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookId", "1").putExtra("position", 0).putExtra("type", "latest"));
        app.idle(2000);
        // View all opens RelatedBookActivity listing the book's one related book.
        app.click("button_viewall_scd");
        Activity related = app.next();
        assertTrue(related instanceof RelatedBookActivity);
        assertEquals("1 items", text(app, "textView_number_ofItem_sub_category"));
        // The grid toggle switches the layout manager and keeps the single item.
        app.click("imageView_gridView_sub_category");
        assertTrue(((RecyclerView) app.find("recyclerView_sub_category")).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, count(app, "recyclerView_sub_category"));
        SearchView box = (SearchView) toolbarItem(app, "toolbar_sub_category", R.id.ic_searchView).getActionView();
        // Submitting the query starts SearchActivity with it as the search extra.
        box.setQuery("prayer", true);
        Intent search = started();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("prayer", search.getStringExtra("search"));
    }

    /** Another book's download reports its progress, as BookDownloadUtils does. */
    private void otherDownload() {
        // sendBroadcastSync runs every registered receiver before returning. idle(0) then runs
        // whatever they posted.
        LocalBroadcastManager.getInstance(app.activity()).sendBroadcastSync(new Intent("speedExceeded").putExtra("currentSpeed", 40));
        app.idle(0);
    }

    @Test
    public void libraryDownloadsAnOwnedBookThenOpensIt() throws Exception {
        // Registers Ann, then records a successful purchase of book 2 for her, so the library
        // lists one item.
        register("ann@example.com", "secret1");
        get(ApiUrls.purchaseSyncUrl + "ann@example.com&device_id=2&payment_status=success&amt_paid=BUY%20$4.99&device_date=2026-01-01");
        signIn("active");
        main();
        app.choose("bt_nav_newlib");
        app.idle(2000);
        assertEquals("1 items in your Library", text(app, "textView_number_ofItem_latest_fragment"));
        System.setProperty("backend.delay", "2000"); // two loads at once, their replies late
        // The two toggles start two loads at once, and the list keeps its one item while both are
        // pending.
        app.click("imageView_listView_latest_fragment");
        app.click("imageView_gridView_latest_fragment");
        assertEquals(1, count(app, "recyclerView_latest_fragment")); // the list stays while they load
        // Five seconds covers both delayed replies. The count still reads 1 afterwards, so two
        // replies arriving together do not list the book twice.
        app.idle(5000);
        System.clearProperty("backend.delay");
        assertEquals("1 items in your Library", text(app, "textView_number_ofItem_latest_fragment"));
        app.click("imageView_gridView_latest_fragment");
        app.idle(2000);
        // Polls for the file for up to about ten seconds, then idles 500 ms so the row can update.
        app.click("Download");
        for (int i = 0; i < 100 && !new File(app.activity().getFilesDir(), "AndroidEBook/filename-2.epub").exists(); i++) app.idle(100);
        app.idle(500);
        assertTrue(new File(app.activity().getFilesDir(), "AndroidEBook/filename-2.epub").exists());
        otherDownload(); // its row keeps its own state
        // Read Book starts FolioActivity for the freshly downloaded file.
        app.click("Read Book");
        Intent reader = started();
        assertEquals("com.folioreader.FolioActivity", reader.getComponent().getClassName());
        BookDownloadUtils.encryptDownloadedBook("2"); // as Downloads leaves a book that was read once
        // After encryptDownloadedBook, both views of the library are expected to open this
        // double-suffix path.
        String stored = new File(app.activity().getFilesDir(), "AndroidEBook/filename-2.epub.epub").getAbsolutePath();
        app.click("Read Book");
        assertEquals(stored, started().getStringExtra("book_path"));
        app.click("imageView_listView_latest_fragment");
        app.idle(2000);
        // In list view the same action carries a different button text.
        app.click("Open / Read Book");
        assertEquals(stored, started().getStringExtra("book_path"));
        // Deletes the book, downloads it again, and opens it while another download's progress
        // arrives.
        app.click("btn_delete_book");
        app.click("Download Book");
        for (int i = 0; i < 100 && !new File(app.activity().getFilesDir(), "AndroidEBook/filename-2.epub").exists(); i++) app.idle(100);
        app.idle(500);
        otherDownload();
        app.click("Open / Read Book");
        app.choose("ic_searchView");
        // The query starts the search screen, which the test enters and leaves again.
        app.search("Gospels");
        app.next();
        app.back(); // the search box was closed when the query went to the search screen
        app.choose("ic_searchView"); // a box left open is closed by the bottom bar and the drawer
        // The bottom bar's store item brings back the toolbar's greeting even with the search box
        // open.
        app.choose("bt_nav_store");
        assertTrue(app.find("greet_name").isShown());
        app.choose("bt_nav_newlib");
        app.choose("ic_searchView");
        // The drawer's purchase item does the same.
        app.choose("menu_purchase");
        assertTrue(app.find("greet_name").isShown());
    }

    @Test
    public void downloadsListOpensAndDeletesABook() {
        signIn("active");
        app.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookId", "4").putExtra("position", 0).putExtra("type", "latest"));
        app.idle(2000);
        // Downloads book 4 from its detail screen, using the same steps as BookDetailTest.
        File book = BookDetailTest.download(app, "4");
        app.click("lay_read"); // read once: Downloads then stores it as filename-4.epub.epub
        assertEquals(book.getAbsolutePath(), started().getStringExtra("book_path"));
        Activity main = main();
        BookDownloadUtils.storagePermissionGranted = false; // as at the app's start
        app.choose("menu_library");
        // Delivers a granted storage result with MainActivity.REQUEST_CODE, as the system would
        // after the prompt.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CODE, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        app.idle(2000);
        // The downloads list shows the single downloaded book.
        assertEquals(1, count(app, "recyclerView_category_fragment"));
        List<Runnable> scans = new ArrayList<>(); // the reload's scan of the files, held back as a slow one is
        // Every AsyncTask submitted from here on goes into scans instead of running, until reset
        // at the end.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        app.refresh("swipeRefresh_category_fragment");
        assertEquals(1, count(app, "recyclerView_category_fragment")); // the list stays while it reloads
        // Runs the first held scan, and idle(0) delivers its result.
        scans.remove(0).run();
        app.idle(0);
        assertEquals(1, count(app, "recyclerView_category_fragment"));
        app.click("Reading the Gospels");
        // The list opens the double-suffix file and records today's read date.
        assertEquals(book.getAbsolutePath() + ".epub", started().getStringExtra("book_path"));
        assertTrue(new ReaderSession(main).getReadDates().contains(BookDownloadUtils.getCurrentDate()));
        // Delete removes the file, the stored download entry and the list row.
        app.click("button_delete_adapter");
        assertFalse(new File(book.getAbsolutePath() + ".epub").exists()); // the file that is there, renamed
        assertTrue(new BookStore(main).loadDownloadItems().isEmpty());
        assertEquals(0, count(app, "recyclerView_category_fragment"));
        app.refresh("swipeRefresh_category_fragment");
        // Recreates the activity while the refresh's scan is still held.
        main.recreate(); // a configuration change while the scan runs
        while (!scans.isEmpty()) scans.remove(0).run();
        app.idle(0);
        // Restores the normal executor so later tests run their tasks.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void favouritesListTheBooksStoredFromTheDetail() throws Exception {
        // favourites are premium: the home screen takes the status from the backend, so the user has a paid plan there
        register("fay@example.com", "secret1");
        get("https://api.example/api_subscription.php?email=fay@example.com&device_id=x&plan=monthly&amt_paid=5&device_date=2026-01-01&token=t&pay_method=rave");
        signIn("active");
        // Overrides signIn's email so the home screen asks about the account that has the paid
        // plan.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("userEmail", "fay@example.com").commit();
        app.start(new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("bookId", "3").putExtra("position", 0).putExtra("type", "latest"));
        app.idle(2000);
        // Marks book 3 as a favourite from its detail screen.
        app.click("lay_favorite");
        Activity main = main();
        app.choose("menu_fav");
        app.idle(500);
        // The favourites screen lists that one book with its title and author line.
        assertEquals(1, count(app, "recyclerView_category_fragment"));
        assertTrue(app.find("Praying Through the Day").isShown());
        assertTrue(app.find("By Ruth Mensah").isShown());
        app.choose("ic_searchView");
        // The search from favourites starts SearchActivity with the query.
        app.search("prayer");
        assertEquals("prayer", started().getStringExtra("search"));
        app.choose("menu_fav"); // finds the toolbar's views: the search box was closed
        assertTrue(app.find("greet_name").isShown());
    }

    @Test
    public void favouritesNeedAnActiveSubscription() {
        signIn("inactive");
        main();
        app.choose("menu_fav");
        // An inactive user sees the premium message instead of the list.
        assertEquals(app.activity().getString(R.string.pop_basic), text(app, "txt_premium_content"));
        // No fragment is added under the tag "favourite".
        assertEquals(null, ((MainActivity) app.activity()).getSupportFragmentManager().findFragmentByTag("favourite"));
    }
}
