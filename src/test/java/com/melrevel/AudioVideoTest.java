/*
 * Robolectric tests that drive the app's audio and TV screens through AppDriver, against a backend
 * held up for the whole class by the class rule and switched off and on with server.Backend to
 * simulate losing the network. Each test starts with open(), which stores a logged-in session in
 * the "login" preferences, starts MainActivity, picks a menu item and returns the fragment's view
 * found by its tag. The tests then click views, let simulated time pass with app.idle, and check
 * seek bars, row colours, players, started intents, toasts and notifications. The small helpers
 * read private fields by reflection, poll a player until it ends and scan notifications for a
 * finished download.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.WatchActivity;
import com.melrevel.model.Audio;
import com.melrevel.view.TrackSelectionDialog;
import java.util.Calendar;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio of the month, the TV screen and its player, watching a video, and saving one for offline viewing. */
@RunWith(RobolectricTestRunner.class)
public class AudioVideoTest {

    /**
     * Static, so one backend serves every test in the class; tests that stop it must start it
     * again.
     */
    @ClassRule public static BackendRule backend = new BackendRule();

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver app = new AppDriver(System.out);

    /** As in a new process: ExoPlayer's download services keep their download manager in a static map. */
    @Before
    public void newProcess() throws Exception {
        // The map is a private static field, so it is read by reflection and get(null) is used;
        // clearing it stops a download manager made in an earlier test from being reused.
        java.lang.reflect.Field helpers = com.google.android.exoplayer2.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
    }

    private View open(String menuItem, String tag) {
        // commit() writes synchronously, so the session values are stored before MainActivity
        // starts and can read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true).putString("userEmail", "ann@example.com").putString("userName", "Ann")
                .putString("profileId", "7").putString("subscription_status", "inactive").commit();
        app.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        app.choose(menuItem);
        // Gives the screen three seconds of simulated time to load its data before the fragment is
        // looked up.
        app.idle(3000);
        // If no fragment carries the tag, f is null and the next line throws, failing the test.
        Fragment f = ((MainActivity) app.activity()).getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void audioListsTheMonthPlaysTheChosenDayAndSeeks() {
        View screen = open("bt_nav_audio", "AudioFragment");
        ListView list = screen.findViewById(R.id.list);
        // The list is expected to hold one row per day so far this month, so on the 15th it has 15
        // rows.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(today, list.getAdapter().getCount());
        // One row before today's, clamped at zero; on the 15th that is row 13, on the 1st it is
        // row 0.
        int chosen = Math.max(0, today - 2);
        Audio audio = (Audio) list.getAdapter().getItem(chosen);
        list.performItemClick(list.getAdapter().getView(chosen, null, list), chosen, chosen);
        app.idle(2000);
        SeekBar bar = screen.findViewById(R.id.sBar);
        assertEquals(audio.getTitle(), text(screen, R.id.txtSname));
        // The track is 60000 ms long, shown as "1:0 m" and used as the seek bar's maximum.
        assertEquals("1:0 m", text(screen, R.id.txtSongTime));
        assertEquals(60000, bar.getMax());
        assertEquals(2000, bar.getProgress(), 100);
        // the chosen row is marked orange, today's green (row 0 stays plain, as the adapter has it)
        if (chosen > 0) assertEquals(Color.parseColor("#f85a40"), rowColor(list, chosen));
        if (today > 1) assertEquals(Color.parseColor("#00a98f"), rowColor(list, today - 1));
        screen.findViewById(R.id.btnForward).performClick();
        app.idle(100);
        // About 2000 ms played, plus a 5000 ms jump and 100 ms of idling, gives 7100 within a 100
        // ms tolerance.
        assertEquals(7100, bar.getProgress(), 100);
        screen.findViewById(R.id.btnBackward).performClick();
        app.idle(100);
        // 7100 + 100 - 5000 = 2200.
        assertEquals(2200, bar.getProgress(), 100);
        screen.findViewById(R.id.btnBackward).performClick(); // not before the start
        app.idle(100);
        // At 2200 a 5000 ms jump back would pass the start, so the position is expected to stay
        // put and only the 100 ms of idling is added.
        assertEquals(2300, bar.getProgress(), 100);
        screen.findViewById(R.id.btnPause).performClick();
        int paused = bar.getProgress();
        app.idle(1000);
        // Exact equality: while paused, no progress may be added at all.
        assertEquals(paused, bar.getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnPlay).getVisibility());
        screen.findViewById(R.id.btnPlay).performClick();
        app.idle(1000);
        assertEquals(paused + 1000, bar.getProgress(), 100);

        // leaving the screen stops its progress loop and releases its player
        Fragment fragment = ((MainActivity) app.activity()).getSupportFragmentManager().findFragmentByTag("AudioFragment");
        app.choose("bt_nav_home");
        // The fields are private, so they are read by reflection; no queued progressUpdater means
        // the loop was removed from the handler.
        assertFalse(((Handler) field(fragment, "handler")).hasCallbacks((Runnable) field(fragment, "progressUpdater")));
        // ShadowMediaPlayer reports END once the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(fragment, "player")).getState());
    }

    @Test
    public void audioScreenOpenedAgainSetsTheSeekBarToTheChosenTrack() {
        View screen = open("bt_nav_audio", "AudioFragment");
        // Two passes, so the second checks a screen opened again after leaving it.
        for (int visit = 0; visit < 2; visit++) {
            ListView list = screen.findViewById(R.id.list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            app.idle(1000);
            assertEquals(60000, ((SeekBar) screen.findViewById(R.id.sBar)).getMax());
            app.choose("bt_nav_home");
            app.choose("bt_nav_audio");
            app.idle(3000);
            // Looked up again by tag so the next pass acts on the view shown after returning to
            // the screen.
            screen = ((MainActivity) app.activity()).getSupportFragmentManager().findFragmentByTag("AudioFragment").getView();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an AssertionError so the test fails instead of
            // passing silently.
            throw new AssertionError(e);
        }
    }

    private static int rowColor(ListView list, int position) {
        // Builds a fresh row with no recycled view, so the colour comes from the adapter's own
        // binding for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void tvShowsCategoriesAndPlaysTheFeaturedDaily() {
        View screen = open("menu_tv", "video");
        RecyclerView groups = screen.findViewById(R.id.recycler_view_grouped_videos);
        assertEquals(4, groups.getAdapter().getItemCount());
        assertEquals("Rhapsody Travels", text(groups.getChildAt(0), R.id.title_for_grouped_videos));
        RecyclerView travels = groups.getChildAt(0).findViewById(R.id.recycler_view_videos);
        assertEquals("Across the Islands", text(travels.getChildAt(0), R.id.title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.top_featured_conatiner).getVisibility());
        // scrolled to the end, the last row clears the row of round buttons over the scroll
        View buttons = (View) screen.findViewById(R.id.menu_item_info).getParent();
        // The bottom padding of the list's parent must be at least the height of the buttons'
        // container.
        assertTrue(((View) groups.getParent()).getPaddingBottom() >= buttons.getHeight());
        // Read before playback so the intent's title extra can be compared with what the screen
        // showed.
        String daily = text(screen, R.id.video_title);
        // the fragment's own player has the featured daily and offers its tracks
        Player player = ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
        playToEnd(player);
        assertNull(player.getPlayerError());
        screen.findViewById(R.id.select_tracks_button).performClick();
        app.idle(0);
        boolean trackDialog = false;
        // A TrackSelectionDialog among the fragments shows the track button opened the dialog.
        for (Fragment f : ((MainActivity) app.activity()).getSupportFragmentManager().getFragments())
            trackDialog |= f instanceof TrackSelectionDialog;
        assertTrue(trackDialog);
        screen.findViewById(R.id.btn_featured_video).performClick();
        Intent watch = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(daily, watch.getStringExtra("EXTRA_VIDEO_TITLE"));
        // The intent's data must be the same URI the featured player was playing.
        assertEquals(player.getCurrentMediaItem().playbackProperties.uri, watch.getData());
    }

    @Test
    public void tvWithoutNetworkShowsTheSavedCategoriesAndTheError() {
        // Opening once while the backend is up lets the categories be fetched before the network
        // goes away.
        open("menu_tv", "video");
        server.Backend.stop();
        try {
            app.choose("menu_tv");
            app.idle(3000);
            View screen = ((MainActivity) app.activity()).getSupportFragmentManager().findFragmentByTag("video").getView();
            assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler_view_grouped_videos)).getAdapter().getItemCount());
            assertEquals(View.GONE, screen.findViewById(R.id.top_featured_conatiner).getVisibility());
            assertEquals(app.activity().getString(R.string.unexpected_network_error),
                    ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        } finally {
            // Restarted in finally so later tests find the backend running even if an assertion
            // failed.
            server.Backend.start();
        }
    }

    @Test
    public void watchPlaysTheVideoItsRowNames() {
        View screen = open("menu_tv", "video");
        RecyclerView groups = screen.findViewById(R.id.recycler_view_grouped_videos);
        RecyclerView travels = groups.getChildAt(0).findViewById(R.id.recycler_view_videos);
        travels.getChildAt(0).performClick();
        // After app.next(), the assertions read app.activity() as the watch screen started by the
        // row click.
        app.next();
        assertEquals("Across the Islands", text(app.activity().getWindow().getDecorView(), R.id.watch_title));
        assertEquals("Sharing the Word across the islands.", text(app.activity().getWindow().getDecorView(), R.id.watch_description));
        Player player = ((PlayerView) app.activity().findViewById(R.id.player_view)).getPlayer();
        assertEquals(Uri.parse("https://api.example/files/video-3.mp4"), player.getCurrentMediaItem().playbackProperties.uri);
        playToEnd(player);
        assertNull(player.getPlayerError());
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void downloadButtonSavesTheVideoAndASecondPressRemovesIt() {
        View screen = open("menu_tv", "video");
        RecyclerView travels = ((RecyclerView) screen.findViewById(R.id.recycler_view_grouped_videos)).getChildAt(0)
                .findViewById(R.id.recycler_view_videos);
        assertEquals(R.mipmap.ic_cloud_download_white_24dp, downloadIcon(travels));
        travels.getChildAt(0).findViewById(R.id.btn_download_video).performClick();
        app.idle(1000);
        // Polls every 500 ms up to 30 times, so after the first second the download has about 15
        // more seconds to finish.
        for (int i = 0; i < 30 && !toldDone("Across the Islands"); i++) app.idle(500);
        assertTrue(toldDone("Across the Islands"));
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.mipmap.ic_sd_storage_white_24dp, downloadIcon(travels));

        // offline, the saved video plays from the download to its end
        travels.getChildAt(0).performClick();
        // Stopped after the click but before the watch screen opens, so playback can only come
        // from the saved download.
        server.Backend.stop();
        try {
            app.next();
            Player player = ((PlayerView) app.activity().findViewById(R.id.player_view)).getPlayer();
            playToEnd(player);
            assertNull(player.getPlayerError());
            assertEquals(Player.STATE_ENDED, player.getPlaybackState());
            // Returns to the list so the download button of the same row can be pressed again.
            app.back(); // to the list
        } finally {
            server.Backend.start();
        }
        travels.getChildAt(0).findViewById(R.id.btn_download_video).performClick();
        app.idle(2000);
        // A second press is expected to delete the saved copy and restore the cloud icon.
        assertEquals(R.mipmap.ic_cloud_download_white_24dp, downloadIcon(travels));
    }

    /** The service's notification that the named video's download completed. */
    private boolean toldDone(String name) {
        boolean told = false;
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            told |= name.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        return told;
    }

    private void playToEnd(Player player) {
        // Waits up to 40 × 250 ms, ten seconds of simulated time, stopping early on the ended
        // state or on any player error.
        for (int i = 0; i < 40 && player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null; i++) app.idle(250);
    }

    private static int downloadIcon(RecyclerView videos) {
        ImageButton button = videos.getChildAt(0).findViewById(R.id.btn_download_video);
        // Only the first row's button is checked, the row every download test works on.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }
}
