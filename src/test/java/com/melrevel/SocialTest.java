/*
 * Drives the app's social screens end to end under Robolectric, with a class-wide backend rule and
 * a Firebase chat database, and checks both what users see and what reaches the server. Static
 * helpers register users and posts by calling the backend over HTTP. open() then seeds the login
 * preferences, starts MainActivity through an AppDriver and switches to the social tabs. Lookups
 * go from the tabs fragment to its child fragments, then down the view tree to a list row found by
 * its text. The fireIds map carries an email's chat account id from one open() to the next, so a
 * user who reached the chat signs back in to the same account, even in a later test of the class.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Activity.Social.CreatePostActivity;
import com.melrevel.Activity.Social.DataModel.SocialMessagesList;
import com.melrevel.Activity.Social.PostAudience;
import com.melrevel.Activity.Social.PostDetailActivity;
import com.melrevel.Activity.Social.SocialProfileActivity;
import com.melrevel.Activity.Social.adapters.MessageAdapter;
import com.melrevel.Fragment.SocialFragments.DmsFragment;
import com.melrevel.Fragment.SocialFragments.SocialHomeFragment;
import com.melrevel.Fragment.SocialFragments.SocialTabsFragment;
import com.melrevel.Service.FirebasechatMessagingService;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The social area: tabs, feed, posting, comments, profiles, chats and the incoming-message notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SocialTest {

    /**
     * A class rule, so it wraps the whole test class once rather than each test.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * Maps a user's email to the chat account id (the login pref fire_id) read back at the end of
     * open(). It is static, so entries survive from test to test, and a value may be null when the
     * app stored none.
     */
    static final Map<String, String> fireIds = new HashMap<>();

    /**
     * Sends the request as a POST with no body; all data travels in the query string. Returns the
     * whole response body decoded as UTF-8. HttpURLConnection throws an IOException from
     * getInputStream on an error status, so a refused call fails the calling test.
     */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a user with the backend (as the sign-up screen does); "Ann Lee" gets ann@x.example. */
    static String user(String name) throws Exception {
        // Only the first word of the name forms the email, so two names sharing a first word share
        // an email. The username is the whole name with spaces removed, e.g. "A B" gives "AB".
        String email = name.split(" ")[0].toLowerCase() + "@x.example";
        get("https://api.example/api.php?user_register&name=" + Uri.encode(name) + "&email=" + email + "&password=secret1&phone=1&username=" + name.replace(" ", ""));
        return email;
    }

    /** A post by that user, sent as CreatePostActivity sends it. */
    static void post(String name, String text) throws Exception {
        get("https://backend2.daily-devotional.example/social/?create&email=" + user(name) + "&names=" + Uri.encode(name) + "&post=" + Uri.encode(text) + "&imgurl=null&audience=Public");
    }

    /**
     * That user's phone, signed in (the login prefs LoginActivity writes), on the social tabs of MainActivity.
     * A user who opened the chat before keeps their chat account id and stays signed in to it, as on their own phone.
     */
    static AppDriver open(String name) throws Exception {
        // Registers first, so the user exists on the backend even when the test never called
        // user().
        return open(name, user(name));
    }

    /** As open(name), for that user registered under that email. */
    static AppDriver open(String name, String email) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The prefs are cleared before writing, so nothing from an earlier user, a stale fire_id
        // included, leaks into this one.
        android.content.SharedPreferences.Editor login = app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("login", true).putString("userName", name).putString("userEmail", email).putString("userPassword", "secret1");
        // Only a user seen before gets the stored chat id back, plus a Firebase sign-in with the
        // password every test user shares. An entry whose value is null still counts here.
        if (fireIds.containsKey(email)) {
            login.putString("fire_id", fireIds.get(email));
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        }
        // Committed before the driver starts MainActivity, so the screen starts with this user's
        // login.
        login.commit();
        AppDriver d = new AppDriver(System.out);
        d.start(new Intent(app, MainActivity.class));
        d.back(); // the subscription offer
        d.choose("bt_nav_social");
        // Gives the social tab 2500 ms to load before the caller looks at its views.
        d.idle(2500);
        // Reads back what the app left in fire_id after reaching the social tabs, so the next
        // open() for this email can restore it. A user without a chat account stores null.
        fireIds.put(email, app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("fire_id", null));
        return d;
    }

    /**
     * Returns the first child fragment of the given type under any SocialTabsFragment of the
     * activity. If there is none, it fails the test with an AssertionError naming the type. The
     * activity must be a FragmentActivity, or the cast throws.
     */
    static <T extends Fragment> T tab(Activity main, Class<T> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof SocialTabsFragment)
                for (Fragment child : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(child)) return type.cast(child);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Resolves an id name to its resource number in the app's package; getIdentifier gives 0 for a
     * name it doesn't know.
     */
    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.melrevel");
    }

    /** The text of the view with that id in the root. */
    static String text(View root, String id) {
        // A view that is missing, or is not a TextView, ends in a NullPointerException or
        // ClassCastException rather than an assertion message.
        return ((TextView) root.findViewById(id(id))).getText().toString();
    }

    /** The row (a child of a list) in which some text view shows that text. */
    static View row(View v, String text) {
        // Finds the text depth-first. The loop then climbs to the ancestor whose parent is a
        // RecyclerView, so the view returned is a whole list item rather than the text view
        // itself.
        View found = find(v, text);
        while (found != null && !(found.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) found = (View) found.getParent();
        if (found == null) throw new AssertionError("no row with \"" + text + "\"");
        return found;
    }

    static View find(View v, String text) {
        // Matches by contains, not equality, so "Say something" also matches a longer text holding
        // it. Children are searched in order and the first hit wins; no hit gives null.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static DatabaseReference chat() {
        // The chat database at one fixed address; chatListeners() inspects the same instance.
        return FirebaseDatabase.getInstance("https://chat-db.example/").getReference();
    }

    /** How many lasting listeners the chat database has. */
    static int chatListeners() throws Exception {
        // Reads the private registrations list of that database instance by reflection and returns
        // its size, so a test can compare the count before and after a screen change.
        java.lang.reflect.Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(FirebaseDatabase.getInstance("https://chat-db.example/"))).size();
    }

    static Intent started() {
        // Takes the next activity intent the application started from Robolectric's queue, or null
        // when none is pending. Each call consumes one intent, so calls must follow the clicks in
        // order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers the app's pending "pick a picture" with a picture from the gallery. */
    static void pickPicture(AppDriver d) throws Exception {
        // An 8×8 PNG is written to the activity's cache dir, so the driver has a real file path to
        // hand to the pending pick.
        java.io.File file = new java.io.File(d.activity().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        d.pick(file.getPath());
    }

    @Test
    public void tabsShowTheFeedWithAuthorsAndRefresh() throws Exception {
        // Posted through the backend before the app opens, so the first feed load already holds
        // it.
        post("Bob Ray", "Hello from Bob");
        AppDriver d = open("Ann Lee");
        TabLayout tabs = d.activity().findViewById(id("tl_social_tabs"));
        // The four tab titles, read in order and joined with single spaces.
        assertEquals("Discuss Groups Friends Chats", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());

        View feed = tab(d.activity(), SocialHomeFragment.class).getView();
        View row = row(feed, "Hello from Bob");
        assertEquals("Bob Ray", text(row, "tv_post_owner_name"));
        // The avatar shows the first letter of each of the two name parts.
        assertEquals("BR", text(row, "initials"));
        // Expects a day number, a month word, a four-digit year and a comma, then hours and
        // minutes of two digits each.
        assertTrue(text(row, "tv_post_date").matches("\\d+ \\w+ \\d{4}, \\d\\d:\\d\\d"));

        // a new post shows after a pull to refresh
        post("Bob Ray", "Second from Bob");
        // The second post exists only on the server until the swipe refresh reloads the list, so
        // the row lookup below fails unless the refresh worked.
        d.refresh("feed_swipe");
        d.idle(2500);
        row = row(feed, "Second from Bob");

        // the text opens the post, the author's name their profile
        row.findViewById(id("tv_post_text")).performClick();
        // The detail intent is read before the next click, because each started() call consumes
        // one intent.
        Intent detail = started();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Bob Ray", detail.getStringExtra("name"));
        row.findViewById(id("tv_post_owner_name")).performClick();
        Intent profile = started();
        assertEquals(SocialProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile is keyed by the author's email, which user() derived from the first name.
        assertEquals("bob@x.example", profile.getStringExtra("email"));
    }

    @Test
    public void aFeedThatFailedToLoadIsFetchedWhenOpenedAgain() throws Exception {
        post("Bob Ray", "Fetched once the network is back");
        user("Ann Lee");
        // Logs in by prefs alone, with no fire_id and no Firebase sign-in, unlike open().
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().clear().putBoolean("login", true)
                .putString("userName", "Ann Lee").putString("userEmail", "ann@x.example").putString("userPassword", "secret1").commit();
        AppDriver d = new AppDriver(System.out);
        d.offline(); // the first fetch fails
        d.start(new Intent(app, MainActivity.class));
        d.choose("bt_nav_social");
        d.idle(2500);
        d.online();
        // A second start of MainActivity, now online, must fetch again. The post was on the server
        // all along, so finding its row proves the refetch.
        d.start(new Intent(app, MainActivity.class));
        d.back(); // the subscription offer
        d.choose("bt_nav_social");
        d.idle(2500);
        row(tab(d.activity(), SocialHomeFragment.class).getView(), "Fetched once the network is back");
    }

    @Test
    public void textAndImagePostsWithTheChosenAudienceReachTheFeed() throws Exception {
        AppDriver d = open("Ann Lee");
        Activity main = d.activity();
        // Tapping the feed's compose field is expected to open CreatePostActivity.
        tab(main, SocialHomeFragment.class).getView().findViewById(id("et_post_content")).performClick();
        Activity text = d.next();
        assertTrue(text instanceof CreatePostActivity);
        d.click("mcv_post_to");
        // The audience picker is built by hand from the intent the create screen started, and
        // Friends is chosen in it. The server checks at the end expect Friends for both the text
        // post and the later picture post, so this one choice must carry over.
        Activity audience = Robolectric.buildActivity(PostAudience.class, started()).setup().get();
        ((RadioButton) audience.findViewById(id("rb_friends"))).performClick();
        audience.onBackPressed();

        d.type("et_create_post", "Friends only text");
        // The publish action is a toolbar menu item, so it is clicked through the shadow activity
        // rather than as a view.
        shadowOf(d.activity()).clickMenuItem(id("id_action_create_post"));
        d.idle(2000);
        assertEquals("Post successfully published", ShadowToast.getTextOfLatestToast());
        // A successful publish finishes the create screen; that is why its activity reference was
        // kept.
        assertTrue(text.isFinishing());

        tab(main, SocialHomeFragment.class).getView().findViewById(id("fab_create_post")).performClick();
        Activity picture = d.next();
        d.click("iv_add_pic");
        d.click("ll_pick_from_gallery");
        pickPicture(d);
        d.type("et_create_post_with_image", "A picture");
        shadowOf(d.activity()).clickMenuItem(id("id_action_create_post"));
        d.idle(2000);
        assertTrue(picture.isFinishing());

        // a camera photo with no text typed can be posted
        tab(main, SocialHomeFragment.class).getView().findViewById(id("fab_create_post")).performClick();
        d.next();
        d.click("iv_add_pic");
        d.click("ll_pick_from_camera");
        // The camera request is read back from the activity's started-for-result queue. It is
        // answered with an 8×8 bitmap under the "data" extra, the way a camera returns a
        // thumbnail.
        Intent camera = shadowOf(d.activity()).getNextStartedActivityForResult().intent;
        shadowOf(d.activity()).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // With a picture and no text, the publish item must stay enabled.
        assertTrue(((androidx.appcompat.widget.Toolbar) d.activity().findViewById(id("toolbar_create_post"))).getMenu().findItem(id("id_action_create_post")).isEnabled());

        // a text post the server refuses: its message shows, and the screen can be used again
        d.back();
        tab(main, SocialHomeFragment.class).getView().findViewById(id("fab_create_post")).performClick();
        d.next();
        // The literal text "null" is sent, and the refusal message comes back as a toast.
        d.type("et_create_post", "null");
        shadowOf(d.activity()).clickMenuItem(id("id_action_create_post"));
        d.idle(2000);
        assertEquals("The post is empty", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be gone after a refusal, or the screen would stay blocked.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The feed is also checked on the server, as raw JSON text.
        String feed = get("https://backend2.feedhost.example/social/?fetchall");
        assertTrue(feed, feed.contains("\"names\":\"Ann Lee\",\"post\":\"Friends only text\",\"audience\":\"Friends\""));
        // (?s) lets .* cross line breaks. The picture post must carry the Friends audience and an
        // image name of "post-", then digits, then ".jpeg".
        assertTrue(feed, feed.matches("(?s).*\"post\":\"A picture\",\"audience\":\"Friends\".*\"imgname\":\"post-\\d+\\.jpeg\".*"));
    }

    @Test
    public void commentsAreListedAndAdded() throws Exception {
        post("Bob Ray", "Comment on me");
        // Pulls out the postid of the JSON object that holds this post's text; [^}]* keeps the
        // match inside one object. replaceAll swaps the whole body for the captured digits, e.g.
        // {"postid":"7","post":"Comment on me"} gives 7. With no match, the body comes back
        // unchanged.
        String postId = get("https://backend2.feedhost.example/social/?fetchall").replaceAll("(?s).*\"postid\":\"(\\d+)\"[^}]*\"Comment on me\".*", "$1");
        get("https://backend.social-app.example/social/index.php?comments&postid=" + postId + "&names=%20%20&comment=From+a+blank+name");
        // The comment just sent carries a name of two spaces, and the list below must still show
        // it.
        AppDriver d = open("Ann Lee");
        View row = row(tab(d.activity(), SocialHomeFragment.class).getView(), "Comment on me");
        // The comment button opens a dialog, so its list and fields are read from the latest
        // dialog.
        row.findViewById(id("tv_do_comment")).performClick();
        d.idle(1500);
        assertNotNull(row(ShadowDialog.getLatestDialog().findViewById(id("commentsFeedRV")), "From a blank name"));
        d.type("et_writeComment", "Nice words");
        d.offline(); // sending fails: the send button comes back to try again
        d.click("iv_post_comment");
        d.idle(1000);
        d.online();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(id("iv_post_comment_image")).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(id("pb_post_comment")).getVisibility());
        d.click("iv_post_comment");
        d.idle(2000);
        assertEquals("Posted comment", ShadowToast.getTextOfLatestToast());
        // The retried send lands in the same dialog's list.
        assertNotNull(row(ShadowDialog.getLatestDialog().findViewById(id("commentsFeedRV")), "Nice words"));

        // the post's own screen lists it too
        row.findViewById(id("tv_post_text")).performClick();
        d.next();
        d.idle(2000);
        // The detail screen's row for the new comment names the signed-in user as its author.
        assertEquals("Ann Lee", text(row(d.activity().findViewById(id("rv_comments_post_detail")), "Nice words"), "tv_commenters_name"));

        // a tap on a post's picture before it has loaded does nothing
        System.setProperty("backend.delay", "3000");
        // The property is set only around this start and tap, and cleared in finally so no later
        // test sees it.
        try {
            // The detail screen is started directly with its extras, so no feed row is needed to
            // reach it.
            d.start(new Intent(d.activity(), PostDetailActivity.class).putExtra("id", postId).putExtra("name", "Bob Ray").putExtra("date", "1 Jan 2026, 10:00")
                    .putExtra("audience", "Public").putExtra("post_text", "A picture").putExtra("post_image", "https://api.example/images/uploads/post-1.jpeg").putExtra("post_image_name", "post-1.jpeg"));
            d.click("iv_posted_image");
            // null means the tap started no activity.
            assertEquals(null, started());
        } finally {
            System.clearProperty("backend.delay");
        }
    }

    @Test
    public void profileShowsCountryAndSendsAFriendRequest() throws Exception {
        // The profile's user only needs to exist on the backend; they never open the app.
        user("Bob Ray");
        AppDriver d = open("Ann Lee");
        d.start(new Intent(d.activity(), SocialProfileActivity.class).putExtra("name", "Bob Ray").putExtra("email", "bob@x.example"));
        d.idle(2000);
        // Read from the decor view, which holds the whole window of the profile screen.
        assertEquals("Lives in United States", text(d.activity().getWindow().getDecorView(), "tv_user_other_details"));
        assertEquals("Friends(0)", text(d.activity().getWindow().getDecorView(), "tv_friends_number"));
        d.click("ll_send_friend_request");
        d.idle(1500);
        assertEquals("Request Sent", text(d.activity().getWindow().getDecorView(), "tv_add_friend_request"));
        // The request is checked on the server: the target's pending requests must hold the
        // sender's email.
        assertTrue(get("https://backend.example/social/friends.php?fetchall&requests&email=bob@x.example").contains("ann@x.example"));
        d.click("bt_show_all_friends");
        // With zero friends, the button to list them only shows a toast.
        assertEquals("No friends to be viewed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postPhotoIsSharedAndSaved() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AppDriver d = new AppDriver(System.out);
        // The photo screen gets the picture as raw PNG bytes in the image_picture extra; no post
        // or user is needed.
        d.start(new Intent(RuntimeEnvironment.getApplication(), com.melrevel.Activity.Social.PhotoDetailActivity.class).putExtra("image_picture", png.toByteArray()));
        d.click("iv_post_share");
        // The share intent sits inside the started one under EXTRA_INTENT, the way a chooser
        // carries it.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://media/external/images/media/8", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        d.click("iv_post_download");
        java.io.File album = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Daily Social Images/Daily Social Images");
        // One saved file is expected in the nested album folder; list() would return null if the
        // folder did not exist.
        assertEquals(1, album.list().length);

        // storage that can't take the picture: the user is told
        java.io.File store = new java.io.File(d.activity().getCacheDir(), "saved.jpg");
        // A directory now stands at saved.jpg in the cache dir, so the picture can't be written
        // there and sharing must report it.
        store.delete();
        store.mkdir();
        d.click("iv_post_share");
        assertEquals("The picture could not be shared", ShadowToast.getTextOfLatestToast());
        // The album is emptied before it is removed, since File.delete does not remove a non-empty
        // directory.
        for (java.io.File f : album.listFiles()) f.delete();
        album.delete();
        album.createNewFile(); // a file where the folder should be
        d.click("iv_post_download");
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCommentsAndPostsAreRefused() throws Exception {
        post("Bob Ray", "Say something");
        AppDriver d = open("Ann Lee");
        row(tab(d.activity(), SocialHomeFragment.class).getView(), "Say something").findViewById(id("tv_do_comment")).performClick();
        d.idle(1000);
        // A send with nothing typed is refused at once with a toast, so no wait is needed before
        // the check.
        d.click("iv_post_comment");
        assertEquals("Please add a comment to post", ShadowToast.getTextOfLatestToast());
        // The group post screen is started with only a group name and id as extras.
        d.start(new Intent(d.activity(), com.melrevel.Activity.CreateGroupPostActivity.class).putExtra("GROUP_NAME", "G").putExtra("GROUP_ID", "1"));
        d.click("button_group_post");
        // An empty group post is refused by an error on the text field, not by a toast.
        assertEquals("Please write something", ((android.widget.EditText) d.activity().findViewById(id("editText_group_post"))).getError().toString());
    }

    @Test
    public void chatAccountsAndDirectMessagesGoBothWays() throws Exception {
        // The first open records the chat account id the app stored for this user in fireIds; no
        // driver is kept.
        open("Bob Ray");
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@x.example", "secret1").isSuccessful()); // his own password
        AppDriver ann = open("Ann Lee");
        ann.start(new Intent(ann.activity(), SocialProfileActivity.class).putExtra("name", "Bob Ray").putExtra("email", "bob@x.example"));
        ann.click("ll_message_friends");
        ann.idle(1000);
        ann.next();
        assertTrue(ann.activity() instanceof ChatsActivity);
        // The chat opens for the recipient's chat id, the one recorded when that user opened the
        // app.
        assertEquals(fireIds.get("bob@x.example"), ann.activity().getIntent().getStringExtra("chat_user_fire_id"));
        // The sender's chat screen is kept, to check later that a reply reaches it while it stays
        // open.
        Activity annChat = ann.activity();
        ann.type("editText_chat_message", "Hi Bob");
        ann.click("button_chat_send");

        fireIds.remove("bob@x.example"); // Bob signs in anew: his chat account id is stored again after Chats is made
        AppDriver bob = open("Bob Ray");
        // The recipient's chat list shows a row for the sender, holding the last message text.
        View dm = row(tab(bob.activity(), DmsFragment.class).getView(), "Ann Lee");
        assertEquals("Hi Bob", text(dm, "tv_dm_last_msg"));
        // the chat list lists again when it comes back from under another screen, and leaves no listener behind
        int listening = chatListeners();
        // Covering the chat list with a profile and coming back makes it load again. An unchanged
        // listener count afterwards means the old listener went as the new one came.
        bob.start(new Intent(bob.activity(), SocialProfileActivity.class).putExtra("name", "Ann Lee").putExtra("email", "ann@x.example"));
        bob.back();
        bob.idle(500);
        assertEquals(listening, chatListeners());
        dm = row(tab(bob.activity(), DmsFragment.class).getView(), "Ann Lee");
        dm.performClick();
        bob.next();
        // find() searches the whole chat list, so any row holding the text passes.
        assertNotNull(find(bob.activity().findViewById(id("recyclerView_chats")), "Hi Bob"));
        listening = chatListeners();
        bob.type("editText_chat_message", "Hi Ann");
        bob.click("button_chat_send");
        bob.idle(500);
        // The reply must appear in the sender's chat screen opened earlier, which was never
        // restarted, so its list updated live.
        assertNotNull(find(annChat.findViewById(id("recyclerView_chats")), "Hi Ann"));
        assertEquals(listening, chatListeners()); // the rows bound again added none
    }

    /**
     * Builds a chat message with a fixed date and time, so the time label can be compared as exact
     * text; only sender, type, text and seen flag vary.
     */
    static SocialMessagesList message(String from, String type, String text, boolean seen) {
        SocialMessagesList m = new SocialMessagesList();
        m.setFrom(from);
        m.setType(type);
        m.setMessage(text);
        m.setSeen(seen);
        m.setDate("Mar 12, 2026");
        m.setTime("10:15 AM");
        return m;
    }

    /** One chat row, reused for message after message as a scrolled list reuses it, shows only the message it holds. */
    @Test
    public void aReusedChatRowShowsOnlyItsOwnMessage() {
        // A Firebase user is created so the current uid is known; messages sent from that uid
        // count as the viewer's own.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("rows@x.example", "secret1");
        String me = auth.getCurrentUser().getUid();
        List<SocialMessagesList> messages = new ArrayList<>();
        messages.add(message(me, "text", "Seen by Bob", true));
        messages.add(message(me, "image", "file:///photo.png", false));
        messages.add(message("uid-bob", "image", "file:///photo.png", false));
        messages.add(message(me, "text", "Not seen yet", false));
        messages.add(message("uid-bob", "text", "Hi there", false));
        MessageAdapter adapter = new MessageAdapter(messages);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        // One holder of view type 0 is bound to every position in turn, the way a scrolled list
        // reuses a row, so each bind must undo what the one before set.
        MessageAdapter.MessageViewHolder holder = adapter.onCreateViewHolder(list, 0);
        View row = holder.itemView;

        // The first bind is a seen text of the viewer's own; its tint must not survive into
        // position 3.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1); // my picture: my text bubble goes
        assertEquals(View.INVISIBLE, row.findViewById(id("sender_messsage_text")).getVisibility());
        adapter.onBindViewHolder(holder, 2); // Bob's picture shows
        assertEquals(View.VISIBLE, row.findViewById(id("message_receiver_image_view")).getVisibility());
        adapter.onBindViewHolder(holder, 3); // my text, not seen: no picture, no seen tint
        // GONE after the two picture binds shows that a text bind resets both image views.
        assertEquals(View.GONE, row.findViewById(id("message_receiver_image_view")).getVisibility());
        assertEquals(View.GONE, row.findViewById(id("message_sender_image_view")).getVisibility());
        assertNull(((ImageView) row.findViewById(id("iv_delivery"))).getColorFilter());
        adapter.onBindViewHolder(holder, 4); // Bob's text has its time
        assertEquals(View.VISIBLE, row.findViewById(id("tv_receiver_chat_time")).getVisibility());
        // The date and the time are joined by two spaces.
        assertEquals("Mar 12, 2026  10:15 AM", text(row, "tv_receiver_chat_time"));
    }

    /** A contact whose chat record lacks its details is listed; a profile whose user has no chat account doesn't block the screen. */
    @Test
    public void chatRecordsWithoutDetailsNeitherCrashNorBlock() throws Exception {
        AppDriver fay = open("Fay Orr");
        Map<String, Object> dan = new HashMap<>();
        // The user record holds only an image field and no name.
        dan.put("image", "none");
        chat().child("Users").child("uid-dan").setValue(dan);
        Map<String, Object> contact = new HashMap<>();
        contact.put("contactuid", "uid-dan");
        // The contact is filed under the signed-in user's chat id, taken from fireIds, which
        // open() just filled.
        chat().child("Contacts").child(fireIds.get("fay@x.example")).child("uid-dan").setValue(contact);
        fay.idle(500);
        RecyclerView list = tab(fay.activity(), DmsFragment.class).getView().findViewById(id("rv_dms"));
        boolean listed = false;
        // |= keeps true once any row shows an empty name, so the order of rows doesn't matter.
        for (int i = 0; i < list.getChildCount(); i++) listed |= text(list.getChildAt(i), "tv_dm_friend_name").isEmpty();
        assertTrue(listed);

        // This user exists on the backend but never opened the app, so no chat account id was
        // recorded for them.
        user("Eve Kim");
        fay.start(new Intent(fay.activity(), SocialProfileActivity.class).putExtra("name", "Eve Kim").putExtra("email", "eve@x.example"));
        fay.idle(1500);
        fay.click("ll_message_friends");
        fay.idle(1000);
        // The loading dialog must be closed even though no chat can be opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void incomingMessageNotificationOpensTheChat() {
        new AppDriver(System.out);
        // The service is set up and handed a message with only a data payload.
        FirebasechatMessagingService service = Robolectric.setupService(FirebasechatMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("bob@fcm").addData("title", "Ann Lee")
                .addData("msg_sender_id", "uid-ann").addData("msg_receiver_id", "uid-bob").build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first notification the manager has recorded.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(n.getChannelId())); // from Android 8 a notification shows only on a channel
        assertEquals("Ann Lee", shadowOf(n).getContentTitle());
        // The intent behind the tap is read back from the PendingIntent's saved intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatsActivity.class.getName(), open.getComponent().getClassName());
        // The sender's id becomes the id of the chat to open, and the title becomes the chat name.
        assertEquals("uid-ann", open.getStringExtra("chat_user_fire_id"));
        assertEquals("Ann Lee", open.getStringExtra("chat_user_fire_name"));
    }
}
