package com.melrevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a phone, under Robolectric: starts activities, and acts as the user on the screen
 * that is in front (the latest showing dialog, else the current activity). LaunchApp runs it from a file
 * of actions; the tests call it directly.
 */
public class AppDriver {

    private final PrintStream out;
    private Activity activity;
    private final java.util.ArrayDeque<Activity> started = new java.util.ArrayDeque<>();

    public AppDriver(PrintStream out) {
        this.out = out;
        startProviders();
    }

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    private static void startProviders() {
        android.content.Context app = RuntimeEnvironment.getApplication();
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

    /** Starts the manifest's MAIN/LAUNCHER activity, as the phone's launcher does. */
    public Activity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        return start(intent);
    }

    /** Builds, shows and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            out.println("-> " + cls.getName());
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            started.push(activity);
            idle(0);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the activity that the app started last, if any. */
    public Activity next() {
        Intent latest = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (latest == null && i.getComponent() != null) latest = i; // the newest comes first
        }
        if (latest == null) {
            out.println("(no activity started)");
            return activity;
        }
        return start(latest);
    }

    /**
     * Runs the main looper, and for the given time lets background work and network replies come in, the
     * looper's clock moving with it so that delayed work runs too.
     */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long spent = 0; spent < millis; spent += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** The root view of what is in front: the latest showing dialog or dialog fragment, else the activity. */
    public View screen() {
        Dialog dialog = frontDialog();
        if (dialog != null && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    return ((DialogFragment) f).getDialog().getWindow().getDecorView();
                }
            }
        }
        return activity.getWindow().getDecorView();
    }

    /** When the current activity has finished, the one underneath is in front again, if one is still there. */
    private void settle() {
        if (!activity.isFinishing()) return;
        started.remove(activity);
        while (!started.isEmpty() && started.peek().isFinishing()) started.pop();
        if (!started.isEmpty()) activity = started.peek();
    }

    /** The latest dialog showing over the current activity, if any. */
    private Dialog frontDialog() {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        for (android.content.Context c = dialog.getContext(); c instanceof android.content.ContextWrapper;
                c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c == activity) return dialog;
        }
        return null;
    }

    /** A view by its id name, else by its text, on the screen in front. */
    public View find(String key) {
        View root = screen();
        int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        if (v == null) v = findByText(root, key);
        if (v == null && root != activity.getWindow().getDecorView()) v = find(activity.getWindow().getDecorView(), key);
        if (v == null) throw new IllegalArgumentException("no view '" + key + "' on the screen");
        return v;
    }

    private static View find(View root, String key) {
        int id = root.getResources().getIdentifier(key, "id", root.getContext().getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        return v != null ? v : findByText(root, key);
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void click(String key) {
        View v = find(key);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    public void type(String key, String text) {
        ((TextView) find(key)).setText(text);
        idle(0);
    }

    /** Chooses a drawer, bottom-navigation or options-menu item, by its id name. */
    public void choose(String itemId) {
        settle();
        int id = activity.getResources().getIdentifier(itemId, "id", activity.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no menu item id '" + itemId + "'");
        View root = activity.getWindow().getDecorView();
        BottomNavigationView bottom = findOf(root, BottomNavigationView.class);
        NavigationView drawer = findOf(root, NavigationView.class);
        if (bottom != null && bottom.getMenu().findItem(id) != null) {
            bottom.setSelectedItemId(id);
        } else if (drawer != null && drawer.getMenu().findItem(id) != null) {
            drawer.getMenu().performIdentifierAction(id, 0);
        } else if (!shadowOf(activity).clickMenuItem(id)) {
            MenuItem item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
            if (item == null) throw new IllegalArgumentException("no menu item '" + itemId + "' on this screen");
        }
        idle(0);
    }

    public void back() {
        Dialog dialog = frontDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
        idle(0);
        settle();
    }

    private static <T extends View> T findOf(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findOf(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the screen in front: view classes, id names, texts. */
    public void print() {
        settle();
        out.println("screen of " + activity.getClass().getName());
        dump(screen(), 1);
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

    /** Runs one action line: click KEY | type KEY TEXT | choose ITEM | back | idle [MS] | print | shot FILE | next. */
    public void run(String line) throws IOException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "click": click(line.substring(6).trim()); break;
            case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
            case "choose": choose(w[1]); break;
            case "back": back(); break;
            case "idle": idle(w.length > 1 ? Long.parseLong(w[1]) : 3000); break;
            case "print": print(); break;
            case "shot": shot(w[1]); break;
            case "next": next(); break;
            default: throw new IllegalArgumentException("unknown action: " + line);
        }
    }
}
