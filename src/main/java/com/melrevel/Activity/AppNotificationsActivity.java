/*
 * Lists the app's currently active notifications, rebuilt in every onResume from
 * NotificationManager.getActiveNotifications. The Notification objects and the adapter rows are
 * filled in the same loop and in the same order. A tapped row's position therefore indexes the
 * Notification whose contentIntent is sent. Below Android M nothing is read, so the list stays
 * empty and the empty view shows.
 */
package com.melrevel.Activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrevel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notifications the app has received and still shows (the chat messages and downloads it
 * posts), with their title and text. Tapping one opens what the notification opens.
 */
public class AppNotificationsActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ListView notificationList;
    private View emptyView;
    /**
     * Runs parallel to the adapter rows: index i here is row i on screen, which the click listener
     * relies on.
     */
    private final List<Notification> notifications = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_notifications);

        toolbar = findViewById(R.id.toolbar_app_notifications);
        toolbar.setTitle("Notifications");
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because the toolbar was just installed as the
        // action bar; the up arrow is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        notificationList = findViewById(R.id.listView_app_notifications);
        emptyView = findViewById(R.id.textView_no_notifications);
        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because onResume adds each notification and its row together, so positions
                // match.
                PendingIntent contentIntent = notifications.get(position).contentIntent;
                // A notification with no content intent does nothing when tapped.
                if (contentIntent != null) {
                    try {
                        // send throws CanceledException if the PendingIntent has been cancelled;
                        // that is caught here and only logged, so the tap then does nothing.
                        contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so the list matches the rows rebuilt below; rebuilding on each resume
        // picks up notifications posted or dismissed while the screen was away.
        notifications.clear();
        List<Map<String, CharSequence>> rows = new ArrayList<>();
        // getActiveNotifications exists only from API 23 (M), so older devices always get an empty
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification posted : ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getActiveNotifications()) {
                Notification notification = posted.getNotification();
                Map<String, CharSequence> row = new HashMap<>();
                row.put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
                row.put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                notifications.add(notification);
                rows.add(row);
            }
        }
        // SimpleAdapter copies each row's "title" into text1 and "text" into text2 of the two-line
        // list item.
        notificationList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "text"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The empty-state view shows only when no rows were read.
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts the same as the back button.
        onBackPressed();
        return true;
    }
}
