/*
 * Robolectric tests for the social area's friends and groups, using SocialTest's helpers to
 * register users, open the app as one of them and find tabs and rows. findType and choose reach
 * views in other windows: a SearchView, and the ListView of a popup menu. friendSheet opens a
 * friend's options sheet, and openAs registers an email containing "+" by encoding it.
 * volleyThreads counts Volley network threads, so a test can check that repeated fetches reuse one
 * request queue. Some tests set "backend.delay" so replies arrive after the user has moved on, and
 * the @After method clears it.
 */
package com.melrevel;

import static com.melrevel.SocialTest.find;
import static com.melrevel.SocialTest.get;
import static com.melrevel.SocialTest.id;
import static com.melrevel.SocialTest.open;
import static com.melrevel.SocialTest.pickPicture;
import static com.melrevel.SocialTest.row;
import static com.melrevel.SocialTest.started;
import static com.melrevel.SocialTest.tab;
import static com.melrevel.SocialTest.text;
import static com.melrevel.SocialTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.SearchView;
import com.melrevel.Activity.CreateGroupPostActivity;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Fragment.SocialFragments.FriendsFragment;
import com.melrevel.Fragment.SocialFragments.GroupsFragment;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/** The social area's friends and groups, with two (or three) users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class SocialGroupsTest {

    /**
     * A JUnit class rule: one backend serves every test in the class.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    @After
    public void replyAtOnce() {
        System.clearProperty("backend.delay"); // also after a test that failed while replies were held back
    }

    /**
     * Depth-first search that returns the root itself when it matches, otherwise the first match
     * among its children in order. Returns null if nothing matches.
     */
    static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findType(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** Chooses an item of the popup menu showing over the activity. */
    static void choose(Activity a, String title) {
        // The window manager's shadow lists the root view of every window added, including the
        // popup's.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            ListView list = (ListView) findType(root, ListView.class);
            // The list != null check skips windows without a ListView. Items are compared by their
            // string form, so this works only for items that print as their title.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
                if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                    // The popup item is clicked at index i with row id 0.
                    list.performItemClick(null, i, 0);
                    return;
                }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** As SocialTest.open, for a user whose email has a sign (+) in it that a query string must encode. */
    static AppDriver openAs(String name, String email) throws Exception {
        get("https://api.example/api.php?user_register&name=" + Uri.encode(name) + "&email=" + Uri.encode(email) + "&password=secret1&phone=1&username=" + name.replace(" ", ""));
        return open(name, email);
    }

    /** Taps the friend's row in the Friends tab and returns the options sheet it opens. */
    static View friendSheet(AppDriver app, FriendsFragment friends, String name) {
        // The tap opens the sheet, and idle(500) lets it show.
        row(friends.getView(), name).performClick();
        app.idle(500);
        // The sheet is the fragment's first child fragment, a DialogFragment. Its decor view is
        // returned so ids inside the sheet can be found.
        return ((androidx.fragment.app.DialogFragment) friends.getChildFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
    }

    /** The network threads of the request queues alive now. */
    static long volleyThreads() {
        // Each NetworkDispatcher is a thread, and a new Volley RequestQueue starts 4 of them by
        // default. Three refreshes that each built a queue would therefore add 12 threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void friendRequestsAreFoundSentAcceptedDeniedAndUndone() throws Exception {
        open("Bob Ray");
        get("https://backend.example/social/friends.php?send_request&from_email=" + user("Cy Dee") + "&to_email=bob@x.example");
        AppDriver ann = open("Ann Lee");
        tab(ann.activity(), FriendsFragment.class).getView().findViewById(id("btn_find_friends")).performClick();
        ann.next();
        ((SearchView) findType(ann.activity().getWindow().getDecorView(), SearchView.class)).setQuery("Bob", true);
        ann.next();
        ann.idle(1500);
        row(ann.activity().findViewById(id("list_people")), "Bob Ray").findViewById(id("btn_join")).performClick();
        ann.idle(1500);
        assertEquals("Successfully sent friend request to Bob Ray", ShadowToast.getTextOfLatestToast());
        // The submitted query is saved as a recent search suggestion.
        Cursor recent = ann.activity().getContentResolver().query(Uri.parse("content://com.melrevel.MySuggestionProvider/suggestions"), null, null, null, null);
        assertTrue(recent.moveToFirst());
        assertEquals("Bob", recent.getString(recent.getColumnIndex("query")));
        ((SearchView) findType(ann.activity().getWindow().getDecorView(), SearchView.class)).setQuery("Nobody", true);
        ann.next();
        ann.idle(1500); // a search that finds no one says so
        assertEquals(View.VISIBLE, ann.activity().findViewById(id("no_results")).getVisibility());
        // The "searching" indicator is hidden once the empty result is shown.
        assertEquals(View.GONE, ann.activity().findViewById(id("searching")).getVisibility());

        AppDriver bob = open("Bob Ray");
        tab(bob.activity(), FriendsFragment.class).getView().findViewById(id("friend_requests")).performClick();
        bob.next();
        bob.idle(1500);
        View requests = bob.activity().findViewById(id("list_people"));
        row(requests, "Ann Lee").findViewById(id("btn_accept")).performClick();
        bob.idle(1500);
        assertEquals("Successfully accepted Ann Lee's request", ShadowToast.getTextOfLatestToast());
        row(requests, "Cy Dee").findViewById(id("btn_deny")).performClick();
        bob.idle(1500);
        assertEquals("Denied Cy Dee's request", ShadowToast.getTextOfLatestToast());
        // Once Ann's request is accepted and Cy's denied, Bob has no requests left.
        assertEquals("[]", get("https://backend.example/social/friends.php?fetchall&requests&email=bob@x.example"));
        // Reopening the app as Bob shows Ann in his friend list.
        assertNotNull(row(tab(open("Bob Ray").activity(), FriendsFragment.class).getView(), "Ann Lee"));

        // Ann's list shows Bob: message him, then unfriend him
        ann = open("Ann Lee");
        FriendsFragment friends = tab(ann.activity(), FriendsFragment.class);
        View sheet = friendSheet(ann, friends, "Bob Ray");
        sheet.findViewById(id("layout_message")).performClick();
        ann.idle(1000);
        Intent chat = started();
        assertEquals(ChatsActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Bob Ray", chat.getStringExtra("chat_user_fire_name"));
        sheet.findViewById(id("layout_un_friend")).performClick();
        ann.idle(1500);
        assertEquals("Removed Bob Ray", ShadowToast.getTextOfLatestToast());
        ann.idle(1500); // the sheet closes and the list is fetched again
        // The sheet closed, so the fragment has no child fragments left.
        assertTrue(friends.getChildFragmentManager().getFragments().isEmpty());
        assertEquals(View.VISIBLE, friends.getView().findViewById(id("no_friends")).getVisibility());
        assertEquals("[]", get("https://backend2.feedhost.example/social/friends.php?fetchall&friends&email=ann@x.example"));
    }

    @Test
    public void friendsOfAPlusSignEmailAChatlessFriendAndRepliesAfterTheUserLeft() throws Exception {
        String flo = user("Flo Gee");
        AppDriver hal = openAs("Hal Ives", "hal+f@x.example");
        get("https://backend.example/social/friends.php?send_request&from_email=" + flo + "&to_email=hal%2Bf@x.example");
        get("https://backend.example/social/friends.php?request_action&accept&from_email=" + flo + "&me=hal%2Bf@x.example");
        hal.click("Friends");
        // A swipe refresh loads the friendship just accepted.
        hal.refresh("swipe");
        hal.idle(1500);
        FriendsFragment friends = tab(hal.activity(), FriendsFragment.class);

        // Flo never opened the chats: the sheet says she can't be messaged instead of turning for ever
        View sheet = friendSheet(hal, friends, "Flo Gee");
        sheet.findViewById(id("layout_message")).performClick();
        hal.idle(1000);
        assertEquals("Could not open a chat with Flo Gee", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the unfriend reply comes after the user closed the sheet
        System.setProperty("backend.delay", "1500");
        sheet.findViewById(id("layout_un_friend")).performClick();
        hal.back();
        hal.idle(2500);
        System.clearProperty("backend.delay");
        // The unfriend still took effect on the backend after the sheet was closed.
        assertEquals("[]", get("https://backend2.feedhost.example/social/friends.php?fetchall&friends&email=hal%2Bf@x.example"));

        // refreshes share the tab's request queue, and a refresh that fails after the user left the screen is dropped
        long threads = volleyThreads();
        for (int i = 0; i < 3; i++) hal.refresh("swipe");
        hal.idle(1000);
        // A rise of fewer than 4 threads means the three refreshes shared one queue.
        assertTrue(volleyThreads() - threads < 4);
        // No assertion follows: the test passes if the reply timing out after the user went home
        // throws nothing.
        System.setProperty("backend.delay", "8000"); // the reply times out
        hal.refresh("swipe");
        hal.choose("bt_nav_home");
        hal.idle(8000);
        System.clearProperty("backend.delay");
    }

    @Test
    public void groupIsCreatedWithPicturePostedInAndCommentedOn() throws Exception {
        AppDriver ann = open("Ann Lee");
        Activity main = ann.activity();
        // The audience chosen in preferences becomes the new group's privacy.
        main.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putString("pref_audience", "Friends").commit();
        View groups = tab(main, GroupsFragment.class).getView();
        groups.findViewById(id("create_group")).performClick();
        ann.idle(500);
        ann.type("textFieldGroupName", "Readers");
        ann.type("textFieldGroupDesc", "We read");
        ann.click("btn_add_pic");
        pickPicture(ann);
        ann.click("btn_get_started");
        ann.idle(2500);
        assertEquals("Successfully created group", ShadowToast.getTextOfLatestToast());
        row(groups.findViewById(id("list_my_groups")), "Readers").performClick();
        ann.idle(1000);
        assertEquals("Readers", text(groups, "txt_group_name"));
        // The picture picked was uploaded and recorded for the group.
        assertTrue(get("https://api.example/social/groups.php?mygroups&email=ann@x.example").contains("uploads/group-"));
        // [^}]* keeps the match inside the group's own JSON object, so "privacy":"Friends" must
        // belong to "Readers".
        assertTrue(get("https://api.example/social/groups.php?mygroups&email=ann@x.example").matches(".*\"Readers\"[^}]*\"privacy\":\"Friends\".*")); // the audience chosen

        // a post in the group, through CreateGroupPostActivity started for a result
        groups.findViewById(id("et_post_content")).performClick();
        Activity post = ann.next();
        assertEquals("Readers", post.getIntent().getStringExtra("GROUP_NAME"));
        assertTrue(post instanceof CreateGroupPostActivity);
        ann.type("editText_group_post", "First group post");
        ann.click("button_group_post");
        ann.idle(1500);
        // The post screen finishes at once, and the groups screen receives the post through its
        // result.
        assertTrue(post.isFinishing()); // its result goes back to the groups screen
        ann.idle(1500);
        View postRow = row(groups.findViewById(id("list_group_posts")), "First group post");

        // a comment on it
        postRow.findViewById(id("comment")).performClick();
        ann.idle(1500);
        ann.type("et_writeComment", "Welcome all");
        ann.click("iv_post_comment");
        ann.idle(1500);
        assertEquals("Posted comment", ShadowToast.getTextOfLatestToast());
        // The new comment shows in the comments dialog.
        assertNotNull(row(ShadowDialog.getLatestDialog().findViewById(id("commentsFeedRV")), "Welcome all"));

        // the group's details
        groups.findViewById(id("group_info")).performClick();
        ann.idle(500);
        assertEquals("Readers", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "txtGroupName"));
    }

    @Test
    public void groupsAreDiscoveredJoinedAndDeletedByTheirAdmin() throws Exception {
        get("https://api.example/social/groups.php?create&email=" + user("Bob Ray") + "&names=Bob%20Ray&groupname=Walkers&description=We%20walk&privacy=public");
        get("https://api.example/social/groups.php?create&email=" + user("Ann Lee") + "&names=Ann%20Lee&groupname=Club%20of%20Ann&description=Ours&privacy=public");
        AppDriver ann = open("Ann Lee");
        Activity main = ann.activity();
        View groups = tab(main, GroupsFragment.class).getView();
        groups.findViewById(id("discover_groups")).performClick();
        ann.next();
        ann.idle(1500);
        row(ann.activity().findViewById(id("list_discover_groups")), "Walkers").findViewById(id("btn_join")).performClick();
        ann.idle(1500);
        // The toast names the group that was joined, in quotes.
        assertEquals("You've joined \"Walkers\"", ShadowToast.getTextOfLatestToast());
        assertTrue(get("https://api.example/social/groups.php?mygroups&email=ann@x.example").contains("Walkers"));

        row(groups.findViewById(id("list_my_groups")), "Club of Ann").performClick();
        ann.idle(1000);
        groups.findViewById(id("menu_group_details")).performClick();
        // Delete is chosen from the details popup menu.
        choose(main, "Delete group");
        ann.idle(1500);
        // The dialog text is matched exactly, including the double space.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Successfully deleted the group  \"Club of Ann\""));
        assertFalse(get("https://api.example/social/groups.php?mygroups&email=ann@x.example").contains("Club of Ann"));
        ann.idle(1000);
        // The deleted group is no longer the one on display.
        assertNotEquals("Club of Ann", text(groups, "txt_group_name")); // the group shown was deleted: another is shown
    }

    @Test
    public void groupsOfAPlusSignEmailAndRepliesAfterTheUserLeft() throws Exception {
        get("https://api.example/social/groups.php?create&email=" + user("Bob Ray") + "&names=Bob%20Ray&groupname=Open%20Door&description=All&privacy=public");
        get("https://api.example/api.php?user_register&name=Ida%20Jo&email=ida%2Bg@x.example&password=secret1&phone=1&username=IdaJo");
        get("https://api.example/social/groups.php?create&email=ida%2Bg@x.example&names=Ida%20Jo&groupname=Tidy&description=Neat&privacy=public");
        AppDriver ida = openAs("Ida Jo", "ida+g@x.example");
        View groups = tab(ida.activity(), GroupsFragment.class).getView();
        groups.findViewById(id("discover_groups")).performClick();
        ida.next();
        ida.idle(1500);
        row(ida.activity().findViewById(id("list_discover_groups")), "Open Door").findViewById(id("btn_join")).performClick();
        ida.idle(1500);
        // The join worked for an email containing "+".
        assertTrue(get("https://api.example/social/groups.php?mygroups&email=ida%2Bg@x.example").contains("Open Door"));
        ida.back();

        // the posts of a group fetched again and again share the tab's request queue
        long threads = volleyThreads();
        for (int i = 0; i < 3; i++) row(groups.findViewById(id("list_my_groups")), "Tidy").performClick();
        ida.idle(1000);
        assertTrue(volleyThreads() - threads < 4);

        // a group made whose failing reply comes after the user closed the sheet
        groups.findViewById(id("create_group")).performClick();
        ida.idle(500);
        ida.type("textFieldGroupName", "Late");
        ida.type("textFieldGroupDesc", "Slow");
        // The create reply is held past the time-out, and the user closes the sheet before it
        // comes.
        System.setProperty("backend.delay", "8000"); // the reply times out
        ida.click("btn_get_started");
        ida.back();
        ida.idle(8000);

        // the group deleted, and its posts fetched, while the user goes on to another screen
        System.setProperty("backend.delay", "1500");
        row(groups.findViewById(id("list_my_groups")), "Tidy").performClick();
        groups.findViewById(id("menu_group_details")).performClick();
        choose(ida.activity(), "Delete group");
        ida.choose("bt_nav_home");
        ida.idle(2500);
        System.clearProperty("backend.delay");
        // The delete still reached the backend after the user left the screen.
        assertFalse(get("https://api.example/social/groups.php?mygroups&email=ida%2Bg@x.example").contains("Tidy"));
    }
}
