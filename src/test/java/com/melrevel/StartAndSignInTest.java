/*
 * Drives the app's start-up and account screens under Robolectric against a backend that a class
 * rule holds for the whole class. Each test checks which screen a step starts, what lands in
 * SharedPreferences, the local user database and the day's caches, and which dialogs and toasts
 * appear. Started intents are drained from the Robolectric application shadow into a queue, so a
 * helper that only checks whether something started does not lose it for a later assertion.
 * Network replies arrive asynchronously, so each step that waits on the server idles the driver in
 * 100 ms slices, for up to ten seconds. The register and sign-in helpers type into views by
 * resource name and click, and later tests build on them.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.fragments.AudioFragment;
import app.fragments.CategoryFragment;
import app.fragments.DownloadsFragment;
import app.fragments.HomeFragment;
import app.fragments.LibraryFragment;
import app.fragments.SettingsFragment;
import app.fragments.VideosFragment;
import com.melrevel.Activity.AppNotificationsActivity;
import com.melrevel.Activity.FeedbackActivity;
import com.melrevel.Activity.ForgotPassWordActivity;
import com.melrevel.Activity.NewTestimonyActivity;
import com.melrevel.Activity.PartnerStripeActivity;
import com.melrevel.Activity.PrayerRequestActivity;
import com.melrevel.Activity.ProfileActivity;
import com.melrevel.Fragment.SocialFragments.SocialTabsFragment;
import com.melrevel.Activity.InternetActivity;
import com.melrevel.Activity.LoginActivity;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.OnBoardStartActivity;
import com.melrevel.Activity.OnBoardingActivity;
import com.melrevel.Activity.PrivacyPolicyActivity;
import com.melrevel.Activity.RegisterActivity;
import com.melrevel.Activity.SplashScreenActivity;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import data.local.db.BookCache;
import data.local.db.DatabaseHelper;
import data.local.db.DbHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First run, onboarding, splash, sign-in, registration, password reset and the main screen's shell. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * As a ClassRule it is applied once around the whole class, not around each test.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * driver. The driver is handed System.out, so whatever it prints to that stream stays out of
     * what requests() captures from System.err.
     */
    private final AppDriver app = new AppDriver(System.out);

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * This is the preferences file where the tests read the session flag, the profile values and
     * the locale the app stores.
     */
    private static SharedPreferences login() {
        return context().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /**
     * Gives year-month-day in the default time zone, the key the tests read the day's caches and
     * devotional under.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Holds screens already drained from the shadow but not yet asserted on. anyStarted() appends
     * to it and started() takes from its head, so order of starting is kept.
     */
    private final java.util.ArrayDeque<Intent> screens = new java.util.ArrayDeque<>();

    /** Whether the app started a screen not yet taken (permission requests, which name no screen, skipped). */
    private boolean anyStarted() {
        // Each getNextStartedActivity call consumes one intent, so the loop empties the shadow
        // into the queue. Without the queue, a wait on anyStarted() would swallow the screen that
        // the next assertion looks for.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) screens.add(i);
        }
        return !screens.isEmpty();
    }

    /** The next screen the app started. */
    private Intent started() {
        // Drains first, so screens started since the last check queue behind older ones. poll
        // gives null when none is left, which assertStarts reports as "nothing started" and which
        // assertNull checks directly.
        anyStarted();
        return screens.poll();
    }

    /**
     * The intent names its target as a component, so the full class name is compared. For example,
     * LoginActivity must appear as com.melrevel.Activity.LoginActivity.
     */
    private static void assertStarts(Class<?> screen, Intent intent) {
        assertNotNull("nothing started, wanted " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Lets the app run until the condition holds (network replies arrive), at most ten seconds. */
    private void waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each slice, so a condition that already holds costs no
        // idling, and at most 100 slices run. A timeout does not fail here; the caller's next
        // assertion reports it.
        for (int spent = 0; spent < 10000 && !condition.getAsBoolean(); spent += 100) app.idle(100);
        // The closing idle(0) also runs when the condition held at once, so every caller passes
        // through the driver once before asserting.
        app.idle(0);
    }

    /**
     * Only the latest dialog is looked at. A ProgressDialog left spinning during a request does
     * not count, so waiting on this waits for the answer dialog rather than the spinner.
     */
    private static boolean showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
    }

    /**
     * Finds the view through the driver by resource name and reads its text. It serves for dialog
     * titles and edit fields alike.
     */
    private String dialogText(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    /** Registers an account through RegisterActivity, as the user would. */
    private void register(String name, String email, String password) {
        app.start(new Intent(context(), RegisterActivity.class));
        app.type("editText_name_register", name);
        // The username is the lowercased name, so "Ann & Lee" gives "ann & lee". Both password
        // fields get the same value, and the phone is fixed so that a later test can check it.
        app.type("editText_username", name.toLowerCase());
        app.type("editText_email_register", email);
        app.type("editText_password_register", password);
        app.type("editText_password_register_confirm", password);
        app.type("editText_phoneNo_register", "5550100");
        app.click("button_submit");
        // Returns once an answer dialog shows, whether success or failure, without reading it.
        // Callers that care read txt_response_title themselves.
        waitFor(StartAndSignInTest::showing);
    }

    /** Signs in through LoginActivity. */
    private Activity signIn(String email, String password) {
        for (Dialog done : ShadowDialog.getShownDialogs()) done.dismiss(); // the earlier screens' answers, read
        Activity screen = app.start(new Intent(context(), LoginActivity.class));
        app.type("editText_email_login_activity", email);
        app.type("editText_password_login_activity", password);
        app.click("button_login_activity");
        // Stops on whichever outcome comes first. A started screen means success, a shown dialog
        // means a refusal, and the login screen finishing means a sign-in asked for from
        // elsewhere, which returns instead of starting main.
        waitFor(() -> anyStarted() || showing() || screen.isFinishing());
        return screen;
    }

    /** What the backend was asked while the action ran: its log lines ("METHOD host/path?query -> code"). */
    private static String requests(Runnable action) {
        // The property is set and System.err swapped only for the action's duration. Both are
        // restored in finally, so a failing action does not leave later tests logging into this
        // buffer.
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        System.setProperty("backend.log", "true");
        // Autoflush is on, so each println reaches the buffer before toString reads it.
        System.setErr(new java.io.PrintStream(seen, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
            System.clearProperty("backend.log");
        }
        return seen.toString();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void firstRunOfflineGoesToInternetScreenAndReturningUserToSplash() {
        // Clearing the active network makes the launch find no connection and route to
        // InternetActivity.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.launch();
        Activity internet = app.next();
        assertTrue(internet instanceof InternetActivity);
        app.click("btn_tryagain");
        assertStarts(OnBoardStartActivity.class, started());
        assertTrue(internet.isFinishing());
        Activity again = app.start(new Intent(context(), InternetActivity.class));
        app.click("btn_cancelnow");
        assertTrue(again.isFinishing());

        // Marks the greeting as seen, so OnBoardStartActivity skips onboarding and starts the
        // splash. It passes its click_action extra on under the key action.
        context().getSharedPreferences("greet_once_13", Context.MODE_PRIVATE).edit().putBoolean("have_not_seen", false).commit();
        app.start(new Intent(context(), OnBoardStartActivity.class).putExtra("click_action", "video"));
        Intent splash = started();
        assertStarts(SplashScreenActivity.class, splash);
        assertEquals("video", splash.getStringExtra("action"));
    }

    @Test
    public void onboardingShowsFourSlidesSeedsCachesAndGetsStarted() throws Exception {
        Activity screen = app.start(new Intent(context(), OnBoardingActivity.class));
        ViewPager pager = screen.findViewById(R.id.pager_introduction);
        assertEquals(4, pager.getAdapter().getCount());
        // Three clicks on next move from slide 0 to the last of the four, at index 3.
        for (int i = 0; i < 3; i++) app.click("btn_next");
        assertEquals(3, pager.getCurrentItem());
        // Both today's devotional row and the visible get-started button are waited for before
        // clicking.
        waitFor(() -> new DbHelper(context()).getDevotional(today()).moveToFirst() && screen.findViewById(R.id.btn_get_started).isShown());
        assertTrue(screen.findViewById(R.id.btn_get_started).isShown());
        app.click("btn_get_started");
        app.start(started()); // the splash sends a user who has not signed in to sign-in
        waitFor(this::anyStarted);
        assertStarts(LoginActivity.class, started());

        BookCache cache = new BookCache(context());
        // Each of these four cache names must hold a row stored under today's key.
        for (String name : new String[] {"home", "latest", "cat_list", "scd"}) {
            Cursor c = cache.readCache(name, today());
            assertTrue(name + " cached", c.moveToFirst());
        }
        Cursor cats = cache.readCache("cat_list", today()); // the category grid reads it for the day: as the server has them
        cats.moveToFirst();
        // The cached text is compared with a new fetch of the category URL. Both pass through
        // JSONObject, so whitespace differences in the raw text do not count.
        String served = new String(new java.net.URL(ApiUrls.categoryListUrl).openStream().readAllBytes());
        assertEquals(new org.json.JSONObject(served).toString(), new org.json.JSONObject(cats.getString(cats.getColumnIndex("jsoncontent"))).toString());
        Cursor devotional = new DbHelper(context()).getDevotional(today());
        assertTrue(devotional.moveToFirst());
        assertEquals("New Every Morning", devotional.getString(devotional.getColumnIndex("title")));
        // Finishing onboarding cleared have_not_seen, so the next OnBoardStartActivity goes
        // straight to the splash.
        assertFalse(context().getSharedPreferences("greet_once_13", Context.MODE_PRIVATE).getBoolean("have_not_seen", true));
        app.start(new Intent(context(), OnBoardStartActivity.class));
        assertStarts(SplashScreenActivity.class, started());
        Activity splash = app.start(new Intent(context(), SplashScreenActivity.class));
        // Sends a single down event at (1, 1) with no meta state straight to the activity's
        // onTouchEvent.
        splash.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertStarts(LoginActivity.class, started()); // a tap that skips the clip signs in first too
    }

    @Test
    public void splashSendsSignedInUserToMainAndStoresLocale() {
        register("Sam", "sam@example.com", "secret1");
        signIn("sam@example.com", "secret1");
        // Drops the MainActivity started by the sign-in, so the next intent taken is the splash's.
        started();
        Activity splash = app.start(new Intent(context(), SplashScreenActivity.class).putExtra("action", "video"));
        String clip = shadowOf((android.widget.VideoView) splash.findViewById(R.id.vid_view)).getVideoURIString();
        // The clip's URI ends in a resource id. The test checks only that this id names a raw
        // resource, not which one.
        assertEquals("raw", context().getResources().getResourceTypeName(Integer.parseInt(clip.substring(clip.lastIndexOf('/') + 1))));
        // The condition needs both the start and the stored locale, so the locale is never
        // asserted before it is written.
        waitFor(() -> anyStarted() && login().contains("user_locale"));
        Intent main = started();
        assertStarts(MainActivity.class, main);
        assertEquals("video", main.getStringExtra("action"));
        assertEquals("United States", login().getString("user_locale", null));
        assertEquals("North America", login().getString("user_locale_continent", null));

        splash = app.start(new Intent(context(), SplashScreenActivity.class));
        splash.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertStarts(MainActivity.class, started()); // a tap skips the clip
        // Idles 1.5 s after the tap, so any start the splash had scheduled before the tap would
        // run now and be caught on the next line.
        app.idle(1500);
        assertFalse(anyStarted()); // and the delayed routing starts no second screen
    }

    @Test
    public void signInStoresSessionAndRemembersUser() {
        register("Lin", "lin@example.com", "pass123");
        new DatabaseHelper(context()).clearUsers(); // signing in on another phone than the one registered on
        // Register's answer dialog is left open. The sign-in link on the registration screen is
        // clicked, and app.next() returns the screen it opened.
        app.click("textView_login_register");
        Activity screen = app.next();
        assertTrue(screen instanceof LoginActivity);
        app.type("editText_email_login_activity", "lin@example.com");
        app.type("editText_password_login_activity", "pass123");
        // Ticks remember me. The email is then prefilled on the next visit, and the stored
        // password stays until the box is unticked.
        app.click("checkbox_login_activity");
        app.click("button_login_activity");
        waitFor(this::anyStarted);
        assertStarts(MainActivity.class, started());

        BookDownloadUtils session = new BookDownloadUtils(context());
        // The session flag's key is read from BookDownloadUtils rather than written as a literal,
        // so the check follows the key the app uses.
        assertTrue(login().getBoolean(session.loginPrefKey, false));
        assertEquals("Lin", login().getString("userName", null));
        assertEquals("lin@example.com", login().getString("userEmail", null));
        assertEquals("inactive", login().getString("subscription_status", null));
        assertFalse(login().getString("profileId", "").isEmpty());
        Cursor user = new DatabaseHelper(context()).getUserByEmail("lin@example.com");
        assertTrue(user.moveToFirst());
        assertEquals("inactive", user.getString(user.getColumnIndex("subscription")));
        // The local user row keeps an empty password, not the one typed at sign-in.
        assertEquals("", user.getString(user.getColumnIndex("password")));

        app.start(new Intent(context(), LoginActivity.class));
        // dialogText reads any TextView by name; here it reads the prefilled email field.
        assertEquals("lin@example.com", dialogText("editText_email_login_activity"));
        app.click("checkbox_login_activity"); // unticked: the remembered password goes too
        assertFalse(context().getSharedPreferences("mypref", Context.MODE_PRIVATE).contains("pref_password"));
    }

    @Test
    public void registrationStoresUserLocally() {
        register("Ada", "ada@example.com", "abc123");
        assertEquals("Success", dialogText("txt_response_title"));
        Cursor user = new DatabaseHelper(context()).getUserByEmail("ada@example.com");
        assertTrue(user.moveToFirst());
        assertEquals("Ada", user.getString(user.getColumnIndex("name")));
        assertEquals("5550100", user.getString(user.getColumnIndex("phone")));
        assertEquals("", user.getString(user.getColumnIndex("password")));
        // android.R.id.button1 is the dialog's positive button, and pressing it leads on to
        // LoginActivity.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        app.idle(0);
        assertStarts(LoginActivity.class, started());

        ShadowDialog.getLatestDialog().dismiss();
        server.Backend.pause(); // the server can't be reached
        // The backend is started again in finally, so a failed wait does not leave it paused for
        // the tests that follow.
        try {
            register("Roy", "roy@example.com", "roy123");
            waitFor(StartAndSignInTest::showing);
        } finally {
            server.Backend.start();
        }
        assertEquals("Registration Failed", dialogText("txt_response_title"));
    }

    @Test
    public void signUpAndSignInSendThePasswordInTheBodyAndTheNameAsTyped() {
        String sent = requests(() -> {
            // The name contains a space and an ampersand, characters that need escaping in a
            // query. It must come back unchanged in userName.
            register("Ann & Lee", "annlee@example.com", "lee123");
            signIn("annlee@example.com", "lee123");
        });
        assertStarts(MainActivity.class, started());
        assertTrue(sent, sent.contains("users_login"));
        // Log lines show method, path and query but no body. So the password's absence from the
        // log, while users_login appears, means it was not sent in a URL.
        assertFalse(sent, sent.contains("lee123"));
        assertEquals("Ann & Lee", login().getString("userName", null));

        new DatabaseHelper(context()).clearUsers(); // the splash signs in again online
        sent = requests(() -> {
            app.start(new Intent(context(), SplashScreenActivity.class));
            waitFor(this::anyStarted);
        });
        assertStarts(MainActivity.class, started());
        assertTrue(sent, sent.contains("users_login"));
        assertFalse(sent, sent.contains("lee123"));
    }

    @Test
    public void forgotPasswordSendsResetForEmail() {
        register("Kim", "kim@example.com", "kim123");
        app.start(new Intent(context(), LoginActivity.class));
        app.click("textView_forget_password_login");
        Activity screen = app.next();
        assertTrue(screen instanceof ForgotPassWordActivity);
        app.type("editText_email_forgot", "kim@example.com");
        app.click("button_forgot");
        // Waits for any toast. The exact text is checked next and must be the reset message for
        // the typed address.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A password reset link has been sent to kim@example.com", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** A signed-in user coming back: the launcher's splash sends them on to MainActivity. */
    private FragmentActivity openMain(String name, String email, String password) {
        register(name, email, password);
        signIn(email, password);
        // Drops the MainActivity started by sign-in, since this helper reaches main through the
        // splash instead.
        started();
        // Cleared so that the wait below can tell when the newly started MainActivity has loaded
        // the app config.
        ApiUrls.appInfo = null;
        app.start(new Intent(context(), SplashScreenActivity.class));
        waitFor(() -> anyStarted());
        // The splash's intent is started through the driver, which returns the activity itself for
        // the tests to inspect.
        FragmentActivity main = (FragmentActivity) app.start(started());
        // Waits for the config and for a non-progress dialog, then gives the home screen 1 s more.
        waitFor(() -> ApiUrls.appInfo != null && showing());
        app.idle(1000);
        for (Dialog popup : ShadowDialog.getShownDialogs()) {
            if (popup.isShowing()) popup.onBackPressed(); // the home screen's own popup for basic users
        }
        app.idle(0);
        return main;
    }

    /**
     * Chooses an item by name and checks that a fragment of the expected class sits under the
     * given tag. Tags are shared between items, so bt_nav_store and menu_store both use category.
     */
    private void assertShows(FragmentActivity main, String item, String tag, Class<?> fragment) {
        app.choose(item);
        assertTrue(item, fragment.isInstance(main.getSupportFragmentManager().findFragmentByTag(tag)));
    }

    /**
     * Used for items that open another screen: the next started intent must target that screen.
     */
    private void assertOpens(String item, Class<?> screen) {
        app.choose(item);
        assertStarts(screen, started());
    }

    @Test
    public void mainScreenLoadsConfigAndOpensDrawerAndBottomScreens() {
        FragmentActivity main = openMain("Eve", "eve@example.com", "eve123");
        assertTrue(ApiUrls.appInfo.getPolicyText().contains("We share them with no one"));
        // The default notification channel must exist once main has started. It is looked up by
        // the id held in string resources.
        assertNotNull(context().getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(context().getString(R.string.default_notification_channel_id)));

        System.setProperty("backend.delay", "1500"); // replies come after the user has gone on to the next screen
        assertShows(main, "bt_nav_audio", "AudioFragment", AudioFragment.class);
        assertShows(main, "bt_nav_store", "category", CategoryFragment.class);
        assertShows(main, "bt_nav_newlib", "library", LibraryFragment.class);
        assertShows(main, "bt_nav_social", "Social", SocialTabsFragment.class);
        assertShows(main, "bt_nav_home", "home", HomeFragment.class);
        assertShows(main, "menu_tv", "video", VideosFragment.class);
        assertShows(main, "menu_social", "social", SocialTabsFragment.class);
        assertShows(main, "menu_purchase", "download", LibraryFragment.class);
        assertShows(main, "menu_store", "category", CategoryFragment.class);
        assertShows(main, "menu_home", "home", HomeFragment.class);
        System.clearProperty("backend.delay");
        app.choose("menu_library");
        // The library item first requests storage permission. The grant is fed back by hand with
        // the same request code, after which a DownloadsFragment sits under the download tag,
        // where menu_purchase had left a LibraryFragment.
        assertEquals(MainActivity.REQUEST_CODE, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(MainActivity.REQUEST_CODE, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        app.idle(0);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("download") instanceof DownloadsFragment);
        assertOpens("menu_testimony", NewTestimonyActivity.class);
        assertOpens("menu_prayer", PrayerRequestActivity.class);
        assertOpens("menu_notification", AppNotificationsActivity.class);
        assertOpens("menu_support", FeedbackActivity.class);
        assertOpens("menu_profile", ProfileActivity.class);
        login().edit().remove("user_locale_continent").commit(); // none stored: card partnering, as for any but Africa
        assertOpens("menu_donate", PartnerStripeActivity.class);
        app.choose("menu_share");
        // Read from the shadow directly, because anyStarted() keeps only intents that name a
        // component, and a chooser need not name one.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        assertShows(main, "menu_settings", "settings", SettingsFragment.class);
        // The privacy text shown must be the policy from the config loaded at start.
        app.click("textView_settings_privacy_policy");
        Activity policy = app.next();
        assertTrue(policy instanceof PrivacyPolicyActivity);
        assertTrue(((TextView) policy.findViewById(R.id.textview_privacy_policy)).getText().toString().contains("We share them with no one"));
    }

    @Test
    public void backTwiceExitsAndLogoutReturnsToSignIn() {
        Activity main = openMain("Joe", "joe@example.com", "joe123");
        // The first back press only shows the toast; the second one finishes main.
        app.back();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        app.back();
        assertTrue(main.isFinishing());

        // A new main is started, since the first one has finished.
        app.start(new Intent(context(), MainActivity.class));
        login().edit().putString("fire_id", "uid-joe").commit(); // as the chat sign-in keeps it
        app.choose("menu_logout");
        assertStarts(LoginActivity.class, started());
        assertFalse(login().getBoolean(new BookDownloadUtils(context()).loginPrefKey, true));
        assertFalse(login().contains("fire_id"));
        // Logout also deletes the local user row, besides clearing the session flag and fire_id.
        assertFalse(new DatabaseHelper(context()).getUserByEmail("joe@example.com").moveToFirst());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        register("Ben", "ben@example.com", "right1");
        Activity screen = signIn("ben@example.com", "wrong1");
        assertEquals("Login Failed", dialogText("txt_response_title"));
        // A refused sign-in leaves no started screen in the queue.
        assertNull(started());
        assertFalse(login().getBoolean(new BookDownloadUtils(context()).loginPrefKey, false));

        ShadowDialog.getLatestDialog().dismiss();
        // An empty field gets an error set on its view, and nothing is started.
        app.type("editText_email_login_activity", "");
        app.click("button_login_activity");
        assertNotNull(((TextView) screen.findViewById(R.id.editText_email_login_activity)).getError());
        app.type("editText_email_login_activity", "ben@example.com");
        app.type("editText_password_login_activity", "");
        app.click("button_login_activity");
        assertNotNull(((TextView) screen.findViewById(R.id.editText_password_login_activity)).getError());
        assertNull(started());
    }

    @Test
    public void signInAskedFromBookGoesBackToItAndUntickedRememberMeForgets() {
        register("Ann", "ann@example.com", "ann123");
        // With this static flag set, a successful sign-in finishes LoginActivity and starts
        // nothing. The flag is then found cleared.
        BookDownloadUtils.loginFromApp = true;
        Activity screen = signIn("ann@example.com", "ann123");
        assertTrue(screen.isFinishing());
        assertNull(started());
        assertFalse(BookDownloadUtils.loginFromApp);
        app.start(new Intent(context(), LoginActivity.class));
        // Remember me was never ticked, so the email field comes back empty.
        assertEquals("", dialogText("editText_email_login_activity"));
    }

    @Test
    public void splashChecksSessionOnlineWhenUserIsNotStored() {
        register("Ida", "ida@example.com", "ida123");
        signIn("ida@example.com", "ida123");
        started();
        DatabaseHelper users = new DatabaseHelper(context());
        // With no stored user row, the splash checks the stored credentials online, and a match
        // leads to main.
        users.clearUsers();
        app.start(new Intent(context(), SplashScreenActivity.class));
        waitFor(() -> anyStarted());
        assertStarts(MainActivity.class, started());

        users.clearUsers();
        // A stored password that no longer matches fails that online check. The splash then sends
        // the user to sign-in and clears the session flag.
        login().edit().putString(new BookDownloadUtils(context()).userPasswordKey, "changed1").commit();
        app.start(new Intent(context(), SplashScreenActivity.class));
        waitFor(() -> anyStarted());
        assertStarts(LoginActivity.class, started());
        assertFalse(login().getBoolean(new BookDownloadUtils(context()).loginPrefKey, true));
        assertFalse(users.getUserByEmail("ida@example.com").moveToFirst()); // so no offline sign-in next time
    }

    @Test
    public void premiumDrawerItemsAskBasicUserToSubscribe() {
        FragmentActivity main = openMain("Max", "max@example.com", "max123");
        // For a basic user, menu_fav shows a dialog with the pop_basic text instead of adding a
        // favourite fragment.
        app.choose("menu_fav");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.pop_basic), dialogText("txt_premium_content"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("favourite"));
    }
}
