/*
 * Robolectric tests that drive the app through an AppDriver, covering the home screen, devotional
 * search, content cards, the study tracker, notes, DevotionalService and the forced update screen,
 * and checking each screen against replies from the backend the class rule runs. The helpers set
 * up state before a screen opens. signIn writes the "login" preferences, premiumUser also
 * registers the user and records an active subscription over HTTP, and home starts MainActivity
 * and then waits. Tests that change the "backend.delay" property, the default time zone or the
 * driver's offline state put them back in finally blocks. lastStarted reads the record of started
 * activities and clears it, so each call sees only starts made after the previous call.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.fragments.HomeFragment;
import com.folioreader.model.sqlite.NotesDBHelper;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.Activity.CarlendarActivity;
import com.melrevel.Activity.DynamicContentActivity;
import com.melrevel.Activity.DynamicSearchActivity;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.RhapsodySearchActivity;
import com.melrevel.Activity.UpdateActivity;
import com.melrevel.Service.DevotionalService;
import data.local.db.DbHelper;
import data.local.db.ReaderSession;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndDevotionalTest {

    /**
     * As a JUnit class rule it is set up once before the first test of the class and torn down
     * after the last, so every test talks to the same backend.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * JUnit creates a new instance of the class for each test method, so each test gets its own
     * driver, logging to standard output.
     */
    private final AppDriver app = new AppDriver(System.out);
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sends a plain GET and returns the whole body decoded as UTF-8. Tests use it both to seed the
     * backend and to read back what the app sent. getInputStream throws on an error status, which
     * fails the test.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs the user in on this phone as LoginActivity stores them. */
    private void signIn(String email, String subscription) {
        // commit rather than apply writes synchronously, so the values are on disk before
        // MainActivity reads them.
        ctx.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("login", true)
                .putString("userEmail", email).putString("userName", "Ada").putString("subscription_status", subscription).commit();
    }

    /** A user the backend knows, with a Google Play subscription on record until next month (the status the home check reads). */
    private void premiumUser(String email) throws Exception {
        get("https://api.example/api.php?user_register&name=Ada&email=" + email + "&password=secret1&phone=1&username=ada");
        // The end date is 30 days ahead, written as yyyy/MM/dd. The 30L keeps the product a long:
        // 30 * 86400000 = 2,592,000,000 would overflow an int, whose limit is 2,147,483,647.
        String end = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 30L * 86400000));
        get("https://api.example/api_google_subscription.php?start_date=2026/01/01&end_date=" + end + "&email=" + email
                + "&payment_method=google&status=active&device_id=d1&plan=monthly_rhapsody_subscription&token=tok-" + email);
        // The phone's stored status is set to "active" as well, matching the subscription just
        // recorded on the backend.
        signIn(email, "active");
    }

    /**
     * Starts the main screen and gives it 3000 ms, so its replies are on screen before any check
     * runs.
     */
    private Activity home() {
        Activity main = app.start(new Intent(ctx, MainActivity.class));
        app.idle(3000);
        return main;
    }

    /**
     * The match must be a TextView, or the cast throws ClassCastException.
     */
    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /**
     * If no adapter is set yet, the list counts as 0 rows instead of throwing
     * NullPointerException, so a list whose data never arrived fails the row check instead.
     */
    private int rows(Activity a, int recyclerId) {
        RecyclerView list = a.findViewById(recyclerId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void homeShowsTodaysDevotionalCardsBooksAndStartsTheService() {
        signIn("basic@example.com", "inactive");
        Activity main = home();
        app.back(); // the subscribe dialog a basic user gets
        // The title of today's devotional, as the home screen loaded it from the backend.
        assertEquals("New Every Morning", text("text_desc_title"));
        // Exactly two dynamic content cards are shown for this backend data.
        assertEquals(2, rows(main, R.id.rv_dyna_content));
        assertTrue(rows(main, R.id.recyclerView_relatedBook_scd_1) > 0);
        assertTrue(rows(main, R.id.recycler_view_videos) > 0);
        assertNotNull(app.service(DevotionalService.class)); // started by the home screen, run by the phone
        app.click("textView_description_scdetial");
        // Tapping the description reveals the full text on the same screen; no new activity is
        // started.
        assertTrue(app.find("full_devotional").isShown());
        app.click("cardView_latest_gridview_adapter"); // the first related book
        // lastStarted also clears the record, so this start cannot be mistaken for a later one.
        Intent book = lastStarted();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("related", book.getStringExtra("type"));
        // article search is for premium users: a basic user is asked to subscribe
        app.click("btn_article_search");
        assertTrue(app.find("SUBSCRIBE").isShown());
    }

    @Test
    public void basicUserIsOfferedASubscriptionInsteadOfNotesOrTheStudyTracker() {
        signIn("basic2@example.com", "inactive");
        MainActivity main = (MainActivity) home();
        app.choose("menu_notes");
        assertTrue(app.find("SUBSCRIBE NOW").isShown());
        app.back();
        app.choose("menu_study_tracker");
        assertTrue(app.find("SUBSCRIBE NOW").isShown());
        // Both locked items leave the home fragment in the main frame.
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.framlayout_main).getClass());
        // String.valueOf turns a null result (nothing started) into "null", so the check passes
        // whether nothing or some other activity was started.
        assertFalse(String.valueOf(lastStarted()).contains("CarlendarActivity"));
    }

    @Test
    public void devotionalSearchOpensTheDayOfTheResult() throws Exception {
        premiumUser("search@example.com");
        home();
        app.click("btn_article_search");
        // For a premium user the search opens at once, with no subscribe prompt in between.
        assertEquals(RhapsodySearchActivity.class, app.next().getClass());
        app.idle(3000);
        // One result is listed before anything is typed.
        assertEquals("1 Morning Light Articles found", text("txt_results"));
        app.click("dyna_title");
        assertEquals(DynamicSearchActivity.class, app.next().getClass());
        app.idle(3000);
        assertEquals("New Every Morning", text("long_title"));
        assertTrue(text("long_furtherstudy_1").contains("Lamentations 3:22-23"));
        assertEquals("His mercies are new for me this morning. I begin this day with thanks.", text("long_confession").trim());
        app.back();
        app.type("edt_search", "A Lamp to My Feet"); // all its words, not its first ("A" is in every one)
        app.click("btn_search_article");
        app.idle(3000);
        assertEquals("1 Morning Light Articles found", text("txt_results"));
        assertEquals("A Lamp to My Feet", text("dyna_title"));
    }

    @Test
    public void contentCardOpensItsLinkInACustomTab() {
        signIn("cards@example.com", "inactive");
        home();
        app.back();
        // The card is found by its shown label, not by a view id.
        app.click("Reading Week");
        Activity card = app.next();
        assertEquals(DynamicContentActivity.class, card.getClass());
        app.idle(3000);
        assertEquals("Reading Week", text("long_title"));
        assertEquals("Join now", text("bt_call_to_action"));
        app.click("bt_call_to_action");
        Intent tab = lastStarted();
        // A custom tab is an ACTION_VIEW intent that carries the custom tabs session extra, and
        // that extra is what tells it apart from a plain browser link.
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://melrevel.example/reading-week", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void studyTrackerMarksTheDaysRead() throws Exception {
        premiumUser("tracker@example.com");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar read = Calendar.getInstance();
        read.add(Calendar.YEAR, -1);
        new ReaderSession(ctx).updateSession(day.format(read.getTime())); // this month a year ago
        // Starting on the 1st of the month two months back, 25 consecutive days are recorded. They
        // run from the 1st to the 25th, all inside that month, because every month has at least 28
        // days.
        read = Calendar.getInstance();
        read.set(Calendar.DAY_OF_MONTH, 1);
        read.add(Calendar.MONTH, -2);
        for (int i = 0; i < 25; i++, read.add(Calendar.DAY_OF_MONTH, 1)) new ReaderSession(ctx).updateSession(day.format(read.getTime()));
        home();
        app.click("textView_description_scdetial"); // reading today's devotional records the day
        app.choose("menu_study_tracker");
        Activity tracker = app.next();
        assertEquals(CarlendarActivity.class, tracker.getClass());
        // Only today counts for this month: the year-old day is in the same month but a different
        // year, and the 25 days are two months back.
        assertEquals("The number of days Read is\t\t1", text("totalReadTextView"));
        assertTrue(text("rankingTextView").contains("Ada"));
        app.swipe("compactcalendar_view", "right"); // to the month before
        // The month before has no reads at all.
        assertEquals("The number of days Read is\t\t0", text("totalReadTextView"));
        assertEquals("You haven't read Rhapsody yet this month", text("rankingTextView"));
        app.idle(1000);
        app.swipe("compactcalendar_view", "right"); // 25 days read, of 28 to 31: excellent
        // The first argument is the assertion's failure message, so a failure also shows the
        // top-month text.
        assertEquals(text("topMonthTextView"), "The number of days Read is\t\t25", text("totalReadTextView"));
        // getCreatedFromResId gives the resource the shown drawable was loaded from.
        assertEquals(R.drawable.calendar_excellent, shadowOf(((ImageView) app.find("img_performance")).getDrawable()).getCreatedFromResId());
    }

    /**
     * Clicks the row at the given position, passing the position as the row id too. idle(0) then
     * runs the work the click posted.
     */
    private void openNote(int position) {
        ListView list = (ListView) app.find("user_list");
        list.performItemClick(null, position, position);
        app.idle(0);
    }

    /** The activity the app started last (the host hands the latest first). */
    private static Intent lastStarted() {
        // Returns null when no activity was started.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clearing the record means the next call sees only later starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return last;
    }

    @Test
    public void notesAreAddedEditedSharedDeletedAndSynced() throws Exception {
        String email = "notes@example.com";
        premiumUser(email);
        // a note written on another phone of the same user
        get("https://api.example/api-notes/?push&email=" + email + "&notetitle=Psalms&notebody=Read%20Psalm%201&notestatus=insert&notetype=other&notestime=Monday&uniqueId=2000001&sync_status=true");
        home();
        app.choose("menu_notes");
        app.idle(3000);
        ListView list = (ListView) app.find("user_list");
        // Only the seeded note is listed, so it was pulled down.
        assertEquals(1, list.getAdapter().getCount());

        // Opens an empty note editor.
        app.click("textView_number_ofItem_sub_category");
        app.type("note_title", "Grace #1 & more");
        app.type("note_body", "Grace for today");
        app.click("btn_close");
        app.idle(2000);
        assertEquals("Successfully saved online", ShadowToast.getTextOfLatestToast());
        // A title containing # and & would be cut short if it were sent unencoded in a query
        // string. Finding it whole next to its body shows it arrived intact.
        assertTrue(get("https://api.example/api-notes/?pull&email=" + email).contains("Grace #1 & more\",\"notebody\":\"Grace for today"));

        // Position 1 is the note just added, below the seeded one.
        openNote(1);
        app.type("note_body", "More grace");
        app.click("btn_share");
        // The share goes through a chooser, which holds the real share intent in EXTRA_INTENT.
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More grace", share.getStringExtra(Intent.EXTRA_TEXT));
        app.click("btn_close");
        app.idle(2000);
        assertTrue(get("https://api.example/api-notes/?pull&email=" + email).contains("More grace"));

        openNote(1);
        app.click("btn_delete");
        // The list drops back to one row at once, before the delete is uploaded.
        assertEquals(1, ((ListView) app.find("user_list")).getAdapter().getCount());
        app.idle(2000);
        // Neither the first text nor its edit is left on the backend.
        assertFalse(get("https://api.example/api-notes/?pull&email=" + email).contains("Grace"));
    }

    @Test
    public void notesTellARefusedSaveAndARetriedDeleteDoesNotBlockTheScreen() throws Exception {
        premiumUser("refused@example.com");
        home();
        app.choose("menu_notes");
        app.idle(2000);
        app.click("textView_number_ofItem_sub_category");
        app.type("note_body", "No title given");
        app.click("btn_close");
        app.idle(2000);
        // A note without a title is refused by the backend, and the toast reports the reason.
        assertEquals("This note could not be saved online. A note needs a title", ShadowToast.getTextOfLatestToast());

        app.click("textView_number_ofItem_sub_category");
        app.type("note_title", "Hope");
        app.type("note_body", "Hope for today");
        app.click("btn_close");
        app.idle(2000);
        // From here on, requests fail; the finally block below brings the connection back.
        app.offline();
        try {
            openNote(1);
            app.click("btn_delete");
            app.idle(9000); // the upload of the delete fails
            app.click("Retry");
            app.idle(0);
            // Checks every dialog shown during the test: none may be a progress dialog that is
            // still showing after the retry.
            for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        } finally {
            app.online();
        }
    }

    @Test
    public void notesSyncReplyAfterTheUserLeftIsStored() throws Exception {
        String email = "left@example.com";
        premiumUser(email);
        home();
        // a note written on another phone after the home screen's service has synced
        get("https://api.example/api-notes/?push&email=" + email + "&notetitle=Psalms&notebody=Read%20Psalm%202&notestatus=insert&notetype=other&notestime=Monday&uniqueId=2000003&sync_status=true");
        System.setProperty("backend.delay", "1500"); // the reply comes after the user has left the notes
        try {
            app.choose("menu_notes");
            // Leaves the notes screen at once, before the delayed reply comes.
            app.choose("menu_home");
            app.idle(3000);
        } finally {
            // Cleared in finally, so the following tests get immediate replies even if this one
            // fails.
            System.clearProperty("backend.delay");
        }
        // The note is looked up by its uniqueId in the local notes database.
        Cursor stored = new NotesDBHelper(ctx).get_bk_based_on_uniqid("2000003");
        assertTrue(stored.moveToFirst());
        stored.close();
    }

    /** With no user signed in, the service pushes no notes (no account), and its foreground notice is on a channel that shows. */
    @Test
    public void devotionalServiceWithoutAUserSyncsNoNotesAndShowsItsNotice() throws Exception {
        // A note stored on the phone while no user is signed in.
        new NotesDBHelper(ctx).insertnote("Alone", "2100001", "A note of no account", "insert", "other", "Monday", "");
        // The extra asks for a foreground start; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(DevotionalService.class, new Intent(ctx, DevotionalService.class).putExtra("KEY_FOREGROUND_SERVICE", true)).create().startCommand(0, 1);
        app.idle(3000);
        // A push made with no account would be filed under the email "null", so the note's absence
        // there shows nothing was pushed.
        assertFalse(get("https://api.example/api-notes/?pull&email=null").contains("A note of no account"));
        // A channel importance above IMPORTANCE_NONE means notifications posted on it can appear.
        assertTrue(ctx.getSystemService(NotificationManager.class).getNotificationChannel("devotional_notifications").getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    /** What DevotionalService stores for tomorrow is what the home screen shows offline the next day. */
    @Test
    public void devotionalServiceStoresTomorrowWhichHomeShowsOffline() throws Exception {
        String email = "service@example.com";
        signIn(email, "inactive");
        // A note on the phone, whose # and & must survive the upload.
        new NotesDBHelper(ctx).insertnote("Kept", "2100000", "A note on this phone #1 & more", "insert", "other", "Monday", "");
        get("https://api.example/api-notes/?push&email=" + email + "&notetitle=Elsewhere&notebody=From%20the%20tablet&notestatus=insert&notetype=other&notestime=Monday&uniqueId=2000002&sync_status=true");
        // The default zone is saved, so the finally block can restore it for the other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // the day of UTC-12 is always the day before that of UTC+12: the service runs on one, the home on the next
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            Robolectric.buildService(DevotionalService.class, new Intent(ctx, DevotionalService.class)).create().startCommand(0, 1);
            app.idle(3000);
            // From here on, today is the service's tomorrow. For example, at 10:00 UTC it is 22:00
            // of the day before in UTC-12 and 22:00 of the same day in UTC+12.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            Cursor stored = new DbHelper(ctx).getDevotional(today);
            assertTrue(stored.moveToFirst());
            String title = stored.getString(stored.getColumnIndex("title"));
            stored.close();
            // The stored title matches the backend's devotional for that date.
            assertTrue(get("https://api.devotionals.example/api_read.php?brand=" + today).contains("\"title\":\"" + title + "\""));
            // The service uploaded the phone's note.
            assertTrue(get("https://api.example/api-notes/?pull&email=" + email).contains("A note on this phone #1 & more"));
            // The service also pulled down the note pushed from the tablet.
            assertTrue(new NotesDBHelper(ctx).get_bk_based_on_uniqid("2000002").moveToFirst());

            // With no active network, the home screen can only show the devotional that was
            // stored.
            shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            home();
            assertEquals(title, text("text_desc_title"));
            // A non-empty title rules out both sides being blank.
            assertFalse(title.isEmpty());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndOpensTheStore() {
        Activity update = app.start(new Intent(ctx, UpdateActivity.class).putExtra("UPDATE_TYPE", "forced")
                .putExtra("UPDATE_TITLE", "Version 5.0").putExtra("UPDATE_CONTENT", "Please update to go on."));
        assertEquals("Version 5.0", text("textView_update_title"));
        // A forced update offers no "later" button.
        assertFalse(app.find("button_update_later").isShown());
        app.back();
        // Back does not finish the screen, so the update cannot be dismissed.
        assertFalse(update.isFinishing());
        app.click("button_update");
        // The update button opens the app's store page, identified by its package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.melrevel", lastStarted().getDataString());
    }
}
