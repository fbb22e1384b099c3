package com.melrevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a phone, under Robolectric: starts activities and services and runs their lifecycles,
 * hands results, permissions, picked pictures, push messages and the network state to the app, and acts as
 * the user on the window in front (a popup, a dialog, else the current activity). LaunchApp runs it from a
 * file of actions (see run); the tests call it directly.
 */
public class AppDriver {

    private final PrintStream out;
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /** the activities on the back stack, the one in front first */
    private final ArrayDeque<Activity> started = new ArrayDeque<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** an activity started for a result, and the one that waits for it */
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
    /** the services running, of this process and (until a new driver ends them) of the one before */
    private static final Map<String, Service> services = new HashMap<>();
    /** each running service's latest start id */
    private static final Map<Service, Integer> lastStart = new HashMap<>();
    private static int serviceStarts;
    private ShadowActivity.PermissionsRequest answered;
    /** what another app shows over this one (a link, a chooser, the store), until back comes back */
    private Intent outside;
    private NetworkInfo network;
    private int toastsShown;

    public AppDriver(PrintStream out) {
        this.out = out;
        services.values().removeIf(s -> { // those of the app's process before this one: it has ended
            if (s.getApplication() == app) return false;
            end(s);
            return true;
        });
        startProviders();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities); // the network is up and validated, as a phone's is
        Robolectric.setupContentProvider(Gallery.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(AppDriver::decode);
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    private void startProviders() {
        try {
            android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
            if (providers == null) return;
            java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (android.content.pm.ProviderInfo info : providers) {
                android.content.ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(info.authority);
                if (client != null) client.close();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity activity() {
        return activity;
    }

    /** The user closes the app (its screens are finished and destroyed) and taps its launcher icon again. */
    public Activity relaunch() {
        idle(0);
        outside = null;
        for (Activity a : started) a.finish();
        activity = null;
        destroyFinished();
        resultTo.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { } // what the closed screens started
        return launch();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the phone's launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        return start(intent);
    }

    /** Builds, shows and resumes the activity that the intent names; the one in front is paused and stopped. */
    public Activity start(Intent intent) {
        return start(intent, null);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Activity caller) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        out.println("-> " + cls.getName());
        Activity below = activity != null && controllers.containsKey(activity) && !stopped.contains(activity) ? activity : null;
        if (below != null) controllers.get(below).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        activity = controller.get();
        controllers.put(activity, controller);
        started.push(activity);
        if (caller != null) resultTo.put(activity, caller);
        controller.create();
        if (activity.isFinishing()) return finishedInCreate(controller, below);
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        if (below != null && stopped.add(below)) controllers.get(below).stop();
        destroyFinished();
        idle(0);
        return activity;
    }

    /** An activity that finished in onCreate is destroyed without being started; the one below comes back. */
    private Activity finishedInCreate(ActivityController<? extends Activity> controller, Activity below) {
        Activity done = activity;
        started.remove(done);
        controllers.remove(done);
        Activity caller = resultTo.remove(done);
        controller.destroy();
        out.println("(" + done.getClass().getName() + " finished in onCreate)");
        if (started.isEmpty()) return activity;
        activity = started.peek();
        if (below != null) {
            if (!startPending()) comeBack(done, caller);
            else if (stopped.add(below)) controllers.get(below).stop();
        }
        idle(0);
        return activity;
    }

    /** Whether the app has started an activity of its own that has not been followed yet. */
    private boolean startPending() {
        Intent pending = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return pending != null && pending.getComponent() != null;
    }

    /** The activity in front comes back from under the finished one: restarted if it was stopped, handed its result, resumed. */
    private void comeBack(Activity done, Activity caller) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        if (stopped.remove(activity)) controller.restart();
        if (caller == activity) shadowOf(activity).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        controller.resume();
        out.println("<- " + activity.getClass().getName());
    }

    /** Follows the activity that the app started last, if any (for a result, when it was started for one). */
    public Activity next() {
        Intent latest = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (latest == null) latest = i; // the newest comes first
        }
        if (latest == null) {
            out.println("(no activity started)");
            return activity;
        }
        android.content.pm.ResolveInfo resolved = latest.getComponent() != null ? null : app.getPackageManager().resolveActivity(latest, 0);
        if (resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName())) {
            latest.setClassName(app, resolved.activityInfo.name);
        }
        if (latest.getComponent() == null || !latest.getComponent().getPackageName().equals(app.getPackageName())) {
            openOutside(latest);
            return activity;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        Activity caller = null;
        if (forResult != null && forResult.intent.filterEquals(latest)) {
            shadowOf(activity).getNextStartedActivityForResult();
            caller = activity;
        }
        if (singleTop(latest) && !started.isEmpty() && activity.getClass().getName().equals(latest.getComponent().getClassName())) {
            out.println("-> " + activity.getClass().getName() + " (onNewIntent)");
            controllers.get(activity).newIntent(latest);
            idle(0);
            return activity;
        }
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        if ((latest.getFlags() & newTask) == newTask) {
            for (Activity a : started) a.finish(); // the task is cleared first
        }
        if ((latest.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (Activity a : started) {
                if (a.getClass().getName().equals(latest.getComponent().getClassName())) {
                    for (Activity above : started) { // finished with it: those above it, and it
                        above.finish();
                        if (above == a) break;
                    }
                    break;
                }
            }
        }
        return start(latest, caller);
    }

    /** A singleTop start: by the intent's flag or the activity's launch mode in the manifest. */
    private boolean singleTop(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) return true;
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The phone opens another app for the intent (a link, a chooser, the store): the app's screen is paused and stopped under it. */
    private void openOutside(Intent intent) {
        StringBuilder shown = new StringBuilder("-> another app: ").append(intent.getAction());
        if (intent.getData() != null) shown.append(' ').append(intent.getData());
        if (intent.getPackage() != null) shown.append(" (").append(intent.getPackage()).append(')');
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            shown.append(" \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append('"');
            if (chosen != null) shown.append(": ").append(chosen.getAction()).append(" text \"").append(chosen.getCharSequenceExtra(Intent.EXTRA_TEXT)).append('"');
        }
        out.println(shown);
        if (controllers.containsKey(activity) && stopped.add(activity)) controllers.get(activity).pause().stop();
        outside = intent;
    }

    /**
     * Runs the main looper and the services the app started, and for the given time lets background work and
     * network replies come in, the looper's clock moving with it so that delayed work runs too.
     */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        for (long spent = 0; spent < millis; spent += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            runServices();
        }
        for (int frame = 0; frame < 200 && pagerMoving(); frame++) frame(); // a tab change settles
        settle();
    }

    private boolean pagerMoving() {
        if (activity == null) return false;
        for (androidx.viewpager.widget.ViewPager pager : findAll(activity.getWindow().getDecorView(), androidx.viewpager.widget.ViewPager.class)) {
            if (pager.getWidth() > 0 && pager.getScrollX() != pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin())) return true;
        }
        return false;
    }

    /** One frame of the screen: 16 ms pass, and each view on it computes its scroll, as drawing has it do. */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            for (View v : findAll(root, View.class)) v.computeScroll();
        }
    }

    /** Creates the services the app started (once each) and hands them their start intents; destroys those that stopped. */
    private void runServices() {
        stopServices();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ComponentName name = i.getComponent();
            if (name == null || !name.getPackageName().equals(app.getPackageName())) continue;
            Service service = services.get(name.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), i).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name.getClassName(), service);
                out.println("service " + name.getClassName());
            }
            lastStart.put(service, ++serviceStarts);
            service.onStartCommand(i, 0, serviceStarts);
            shadowOf(Looper.getMainLooper()).idle();
            stopServices();
        }
    }

    private void stopServices() {
        services.values().removeIf(s -> { // stopSelf(id) stops it only when id is its latest start
            int id = Math.max(shadowOf(s).getStopSelfId(), shadowOf(s).getStopSelfResultId());
            if (!shadowOf(s).isStoppedBySelf() || id > 0 && id != lastStart.get(s)) return false;
            end(s);
            return true;
        });
    }

    private static void end(Service service) {
        service.onDestroy();
        lastStart.remove(service);
        int id = shadowOf(service).getLastForegroundNotificationId(); // a foreground service's notification goes with it
        if (id != 0 && !shadowOf(service).isForegroundStopped()) ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /** The running service of that class, if any. */
    public Service service(Class<? extends Service> cls) {
        return services.get(cls.getName());
    }

    /**
     * When the activity in front has finished, the one underneath is restarted, gets the result if it asked for
     * one, and is resumed; the finished ones are destroyed.
     */
    private void settle() {
        boolean below = false;
        for (Activity a : started) { // finishAffinity: the activities below in the task finish too
            if (below) a.finish();
            else below = TaskShadow.finishedAffinity.remove(a);
        }
        if (activity == null || !activity.isFinishing()) return;
        Activity done = activity;
        ActivityController<? extends Activity> doneController = controllers.remove(done);
        if (doneController == null) return;
        started.remove(done);
        destroyFinished();
        if (!stopped.remove(done)) doneController.pause().stop();
        Activity caller = resultTo.remove(done);
        if (!started.isEmpty()) activity = started.peek();
        if (!started.isEmpty() && !startPending() && stopped.contains(activity)) comeBack(done, caller);
        doneController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** Destroys the activities on the back stack that have finished (those under the one in front). */
    private void destroyFinished() {
        started.removeIf(a -> {
            if (a == activity || !a.isFinishing()) return false;
            if (!stopped.remove(a)) controllers.get(a).pause().stop();
            controllers.remove(a).destroy();
            return true;
        });
    }

    /** Activity.finishAffinity as on a phone: the driver finishes the activities below in the task too (robolectric.properties names this shadow). */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class TaskShadow extends ShadowActivity {
        static final java.util.Set<Activity> finishedAffinity = new java.util.HashSet<>();
        @org.robolectric.annotation.RealObject private Activity real;

        @org.robolectric.annotation.Implementation
        @Override
        protected void finishAffinity() {
            super.finishAffinity();
            finishedAffinity.add(real);
        }
    }

    /**
     * The root views of the windows showing over the current activity (its own, its dialogs, popups), the top one
     * last; not those that take no focus (a field's error bubble), which neither the back key nor the user's eye goes to.
     */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE || !root.isAttachedToWindow()) continue;
            if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && (((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            for (Context c = root.getContext(); c instanceof android.content.ContextWrapper;
                    c = ((android.content.ContextWrapper) c).getBaseContext()) {
                if (c == activity) {
                    shown.add(root);
                    break;
                }
            }
        }
        return shown;
    }

    /** The root view of what is in front: the top window of the current activity. */
    public View screen() {
        settle();
        List<View> shown = windows();
        return shown.isEmpty() ? activity.getWindow().getDecorView() : shown.get(shown.size() - 1);
    }

    /** A view by its id name, else by its text, on the screen in front, else on the activity under it. */
    public View find(String key) {
        View root = screen();
        View v = find(root, key);
        if (v == null && root != activity.getWindow().getDecorView()) v = find(activity.getWindow().getDecorView(), key);
        if (v == null) throw new IllegalArgumentException("no view '" + key + "' on the screen");
        return v;
    }

    /** The view with that id, else with that text; of several, the first one on the screen; none on a pager's page out of sight. */
    private static View find(View root, String key) {
        int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
        List<View> byId = new ArrayList<>(), byText = new ArrayList<>();
        for (View v : findAll(root, View.class)) {
            if (id != 0 && v.getId() == id) byId.add(v);
            else if (v instanceof TextView && key.contentEquals(((TextView) v).getText()) && v.isShown()) byText.add(v);
        }
        for (List<View> matches : java.util.Arrays.asList(byId, byText)) {
            for (View v : matches) if (v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) return v;
        }
        byId.addAll(byText);
        for (View v : byId) if (!onPageOutOfSight(v)) return v; // below the fold, say
        return null;
    }

    private static boolean onPageOutOfSight(View v) {
        for (View page = v; page.getParent() instanceof View; page = (View) page.getParent()) {
            if (page.getParent() instanceof androidx.viewpager.widget.ViewPager) {
                View pager = (View) page.getParent();
                if (page.getRight() <= pager.getScrollX() || page.getLeft() >= pager.getScrollX() + pager.getWidth()) return true;
            }
        }
        return false;
    }

    /**
     * Clicks the view KEY; in a row of a ListView or GridView, taps that row (the list's item click); "KEY in
     * ROWTEXT" clicks view KEY inside the list row that shows ROWTEXT; a Spinner's entry KEY is selected.
     */
    public void click(String key) {
        View v = findOrNull(key);
        if (v == null && selectSpinnerEntry(key)) return;
        for (int in = key.indexOf(" in "); v == null && in > 0; in = key.indexOf(" in ", in + 1)) {
            View rowText = findOrNull(key.substring(in + 4));
            if (rowText != null) v = find(row(rowText), key.substring(0, in));
        }
        if (v == null) v = find(key);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getAdapter().getItemId(position));
        } else {
            v.performClick();
        }
        idle(0);
    }

    private View findOrNull(String key) {
        try {
            return find(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The list row (a child of a RecyclerView or AdapterView) that holds the view. */
    private static View row(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!(v.getParent() instanceof View)) throw new IllegalArgumentException("not in a list row");
        return v;
    }

    private boolean selectSpinnerEntry(String entry) {
        for (Spinner spinner : findAll(screen(), Spinner.class)) {
            for (int i = 0; spinner.isShown() && i < spinner.getCount(); i++) {
                View shown = spinner.getAdapter().getView(i, null, spinner); // the entry's text as the list shows it
                boolean match = false;
                for (TextView text : findAll(shown, TextView.class)) match |= entry.contentEquals(text.getText());
                if (match) {
                    spinner.setSelection(i);
                    idle(0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Types TEXT into the view KEY; a field that takes only some characters (digits) drops the others, as on a keyboard. */
    public void type(String key, String text) {
        TextView field = (TextView) find(key);
        CharSequence typed = text;
        if (field.getKeyListener() instanceof android.text.InputFilter) {
            CharSequence kept = ((android.text.InputFilter) field.getKeyListener()).filter(text, 0, text.length(), new android.text.SpannedString(""), 0, 0);
            if (kept != null) typed = kept;
        }
        field.setText(typed);
        idle(0);
    }

    /** A tap by touch events at the middle of the view KEY, sent through its window as the screen sends it. */
    public void touch(String key) {
        View v = find(key);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /**
     * A fling by touch events on the view KEY, as a finger does: "up" moves the finger up (what is below comes into
     * view), "left" moves it to the left (the next page); then the screen runs until the fling has ended.
     */
    public void swipe(String key, String direction) {
        View v = find(key);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float dx = direction.equals("left") ? -0.6f : direction.equals("right") ? 0.6f : 0;
        float dy = direction.equals("up") ? -0.6f : direction.equals("down") ? 0.6f : 0;
        if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe KEY up|down|left|right");
        dx *= v.getWidth();
        dy *= v.getHeight();
        float x = at[0] + v.getWidth() / 2f - dx / 2, y = at[1] + v.getHeight() / 2f - dy / 2;
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        for (int frame = 0; frame < 120; frame++) frame();
        idle(0);
    }

    /** Pulls the SwipeRefreshLayout KEY down: it shows refreshing and starts its refresh, as the gesture does. */
    public void refresh(String key) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) find(key);
        swipe.setRefreshing(true);
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    /** Types TEXT into the expanded search box on the screen and presses the keyboard's search key. */
    public void search(String text) {
        for (View box : findAll(activity.getWindow().getDecorView(), View.class)) {
            if ((box instanceof androidx.appcompat.widget.SearchView || box instanceof android.widget.SearchView) && box.isShown()) {
                TextView field = findAll(box, android.widget.EditText.class).get(0);
                field.setText(text);
                field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                idle(0);
                return;
            }
        }
        throw new IllegalArgumentException("no search box open on this screen");
    }

    /**
     * Chooses a menu item by its id name or title: in a showing popup menu or list, else in the bottom
     * navigation, the drawer, a toolbar's menu or the options menu of the current activity.
     */
    public void choose(String key) {
        settle();
        if (key.equals("home")) { // the up arrow (android.R.id.home): the toolbar's navigation button, else the item itself
            for (androidx.appcompat.widget.Toolbar bar : findAll(activity.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class)) {
                for (android.widget.ImageButton button : findAll(bar, android.widget.ImageButton.class)) {
                    if (bar.isShown() && bar.getNavigationIcon() != null && button.getDrawable() == bar.getNavigationIcon()) {
                        button.performClick();
                        idle(0);
                        return;
                    }
                }
            }
            shadowOf(activity).clickMenuItem(android.R.id.home);
            idle(0);
            return;
        }
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(key, "id", "android");
        List<View> shown = windows();
        if (!shown.isEmpty() && shown.get(shown.size() - 1) != activity.getWindow().getDecorView()) {
            for (AdapterView<?> list : findAll(shown.get(shown.size() - 1), AdapterView.class)) {
                for (int i = 0; i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    boolean match = item instanceof MenuItem ? ((MenuItem) item).getItemId() == id && id != 0
                            || key.contentEquals(((MenuItem) item).getTitle()) : key.equals(String.valueOf(item));
                    if (match) {
                        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                        idle(0);
                        return;
                    }
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        for (BottomNavigationView bottom : findAll(root, BottomNavigationView.class)) {
            MenuItem item = item(bottom.getMenu(), id, key);
            if (item != null) {
                bottom.setSelectedItemId(item.getItemId());
                idle(0);
                return;
            }
        }
        List<Menu> menus = new ArrayList<>();
        for (NavigationView drawer : findAll(root, NavigationView.class)) menus.add(drawer.getMenu());
        for (androidx.appcompat.widget.Toolbar bar : findAll(root, androidx.appcompat.widget.Toolbar.class)) menus.add(bar.getMenu());
        for (android.widget.Toolbar bar : findAll(root, android.widget.Toolbar.class)) menus.add(bar.getMenu());
        if (shadowOf(activity).getOptionsMenu() != null) menus.add(shadowOf(activity).getOptionsMenu());
        for (Menu menu : menus) {
            MenuItem item = item(menu, id, key);
            if (item != null && !(item.isVisible() && item.isEnabled())) {
                out.println("(menu item '" + key + "' is hidden or disabled: nothing happens)");
                return;
            }
            if (item != null) {
                menu.performIdentifierAction(item.getItemId(), 0);
                idle(0);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item '" + key + "' on this screen");
    }

    private static MenuItem item(Menu menu, int id, String title) {
        MenuItem item = id != 0 ? menu.findItem(id) : null;
        for (int i = 0; item == null && i < menu.size(); i++) {
            if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) item = menu.getItem(i);
        }
        return item;
    }

    /** Presses the back key: it goes to the window in front (a popup, a dialog, else the activity). */
    public void back() {
        if (outside != null) { // back from the other app to the app's screen
            outside = null;
            comeBack(null, null);
            idle(0);
            return;
        }
        View top = screen();
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /**
     * Answers the permission request that the app made last, as the phone's permission dialog does: the screen,
     * paused under the dialog, gets the answer and is resumed.
     */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("no permission request pending");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ActivityController<? extends Activity> controller = stopped.contains(activity) ? null : controllers.get(activity);
        if (controller != null) controller.pause();
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        if (controller != null) controller.resume();
        idle(0);
    }

    /** Answers the app's pending picture pick (ACTION_PICK or GET_CONTENT) with that picture, as the gallery does. */
    public void pick(String file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !(Intent.ACTION_PICK.equals(request.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(request.intent.getAction()))) {
            throw new IllegalStateException("no picture pick pending");
        }
        if (android.graphics.BitmapFactory.decodeFile(file) == null) {
            out.println("(no picture to pick at " + file + ": it is missing or not a picture; the pick stays open)");
            return;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        Gallery.picked = new File(file).getAbsolutePath();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(Gallery.PICKED)));
        idle(0);
    }

    /** The phone's gallery (MediaStore's images): the picture picked last, and the pictures the app saves. */
    public static class Gallery extends ContentProvider {
        static final String PICKED = "content://media/external/images/media/7";
        static String picked;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {picked});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return Uri.parse("content://media/external/images/media/8"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = PICKED.equals(uri.toString()) ? new File(picked) : new File(getContext().getCacheDir(), "saved.jpg");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera in front of the QR scanner on the screen reads TEXT: the scanner hands the result on, once. */
    public void scan(String text) {
        ZXingScannerView scanner = findAll(activity.getWindow().getDecorView(), ZXingScannerView.class).get(0);
        try {
            java.lang.reflect.Field handler = null;
            for (java.lang.reflect.Field f : ZXingScannerView.class.getDeclaredFields()) {
                if (f.getType() == ZXingScannerView.ResultHandler.class) handler = f;
            }
            handler.setAccessible(true);
            ZXingScannerView.ResultHandler receiver = (ZXingScannerView.ResultHandler) handler.get(scanner);
            if (receiver == null) throw new IllegalStateException("the scanner is not scanning");
            handler.set(scanner, null);
            scanner.stopCameraPreview();
            receiver.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    /** A push data message arrives at the app's messaging service, as Play services hand it in. */
    public void push(Map<String, String> data) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        try {
            FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                    .buildService(Class.forName(name).asSubclass(Service.class), event).create().get();
            service.onMessageReceived(new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com").setData(data).build());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    private List<StatusBarNotification> notifications() {
        return java.util.Arrays.asList(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications());
    }

    /** Prints the notifications showing, numbered from 1: title and text. */
    public void printNotifications() {
        int n = 0;
        for (StatusBarNotification sbn : notifications()) {
            Notification shown = sbn.getNotification();
            CharSequence text = shown.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text == null) text = shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            out.println(++n + ". " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + text);
        }
        if (n == 0) out.println("(no notifications)");
    }

    /** Taps notification N (numbered as printed): its content intent is sent and the screen it opens followed. */
    public void tapNotification(int n) throws PendingIntent.CanceledException {
        StatusBarNotification sbn = notifications().get(n - 1);
        sbn.getNotification().contentIntent.send();
        if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
        }
        idle(0);
        next();
    }

    /** The phone loses its network: no active network, and the app's backend can't be reached. */
    public void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        server.Backend.pause(); // it can't be reached, and keeps its store
    }

    /** The phone has its network again. */
    public void online() {
        if (network != null) shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        server.Backend.start();
    }

    /** The phone's decoder: learns the length of the clip that a MediaPlayer is given (MP3), by reading it. */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String where = (String) f.get(source);
            byte[] clip;
            try (InputStream in = where.startsWith("http") ? new java.net.URL(where).openStream() : new java.io.FileInputStream(where.replaceFirst("^file://", ""))) {
                clip = in.readAllBytes();
            }
            int millis = mp3Millis(clip);
            return millis > 0 ? new ShadowMediaPlayer.MediaInfo(millis, 0) : null;
        } catch (ReflectiveOperationException | IOException e) {
            return null;
        }
    }

    /** The length of an MPEG audio layer III clip: its frames' samples over its sample rate. */
    static int mp3Millis(byte[] b) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        while (i + 1 < b.length && !((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0)) i++;
        long samples = 0;
        int rate = 0;
        while (i + 4 <= b.length && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0) {
            int version = (b[i + 1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int kbps = (version == 3 ? mpeg1 : mpeg2)[Math.min(14, (b[i + 2] >> 4) & 15)];
            rate = new int[] {44100, 48000, 32000, 44100}[(b[i + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int perFrame = version == 3 ? 1152 : 576;
            if (kbps == 0) break;
            samples += perFrame;
            i += perFrame / 8 * kbps * 1000 / rate + ((b[i + 2] >> 1) & 1);
        }
        return rate == 0 ? 0 : (int) (samples * 1000 / rate);
    }

    private static <T extends View> List<T> findAll(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) found.addAll(findAll(g.getChildAt(i), type));
        }
        return found;
    }

    /** Prints the screen in front (view classes, id names, texts), then the toasts shown since the last print. */
    public void print() {
        settle();
        if (outside != null) {
            out.println("screen of another app: " + outside.getAction() + (outside.getData() != null ? " " + outside.getData() : ""));
            return;
        }
        if (started.isEmpty()) {
            out.println("(the app is closed: the phone shows its home screen)");
            return;
        }
        out.println("screen of " + activity.getClass().getName());
        dump(screen(), 1);
        if (ShadowToast.shownToastCount() > toastsShown) { // the toast showing: the latest
            Toast toast = ShadowToast.getLatestToast();
            List<TextView> text = toast.getView() == null ? new ArrayList<>() : findAll(toast.getView(), TextView.class);
            out.println("toast \"" + (text.isEmpty() ? ShadowToast.getTextOfLatestToast() : text.get(0).getText()) + "\"");
        }
        toastsShown = ShadowToast.shownToastCount();
        for (View snack : findAll(activity.getWindow().getDecorView(), com.google.android.material.snackbar.SnackbarContentLayout.class)) {
            if (snack.isShown()) out.println("snackbar \"" + ((com.google.android.material.snackbar.SnackbarContentLayout) snack).getMessageView().getText() + "\"");
        }
    }

    private void dump(View v, int depth) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof TextView && ((TextView) v).getError() != null) line.append(" error \"").append(((TextView) v).getError()).append('"');
        line.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (v.getVisibility() != View.VISIBLE) line.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    /** Draws the screen in front into a PNG (needs native graphics). */
    public void shot(String png) throws IOException {
        View root = screen();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.println("screenshot " + new File(png).getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
    }

    /** Runs one action line; README's "Start" lists them. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "click": click(rest); break;
            case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
            case "touch": touch(rest); break;
            case "choose": choose(rest); break;
            case "refresh": refresh(rest); break;
            case "swipe": swipe(w[1], w.length > 2 ? w[2] : ""); break;
            case "relaunch": relaunch(); break;
            case "search": search(rest); break;
            case "back": back(); break;
            case "allow": answerPermissions(true); break;
            case "deny": answerPermissions(false); break;
            case "pick": pick(rest); break;
            case "scan": scan(rest); break;
            case "push": {
                Map<String, String> data = new java.util.LinkedHashMap<>();
                for (String pair : rest.split(";")) data.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
                push(data);
                break;
            }
            case "notifications": printNotifications(); break;
            case "tap": tapNotification(Integer.parseInt(rest.replaceFirst("^notification\\s+", ""))); break;
            case "offline": offline(); break;
            case "online": online(); break;
            case "idle": idle(w.length > 1 ? Long.parseLong(w[1]) : 3000); break;
            case "print": print(); break;
            case "shot": shot(w[1]); break;
            case "next": next(); break;
            default: throw new IllegalArgumentException("unknown action: " + line);
        }
    }
}
