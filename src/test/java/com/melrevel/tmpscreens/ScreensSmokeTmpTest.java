package com.melrevel.tmpscreens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melrevel.BackendRule;
import com.melrevel.R;
import com.melrevel.Activity.*;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.model.UriMedia;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTmpTest {
    @ClassRule public static BackendRule backend = new BackendRule();

    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.call()) return;
            Thread.sleep(50);
        }
        fail("timeout");
    }

    @Test public void watch() {
        Context ctx = RuntimeEnvironment.getApplication();
        UriMedia m = new UriMedia(5, "A video", null, "pic", "The description", Uri.parse("https://api.example/files/v.mp4"), null, null, null, null, null);
        Intent i = m.buildIntent(ctx, false, "default");
        Activity a = Robolectric.buildActivity(WatchActivity.class, i).setup().get();
        assertEquals("A video", ((TextView) a.findViewById(R.id.watch_title)).getText().toString());
        assertEquals("The description", ((TextView) a.findViewById(R.id.watch_description)).getText().toString());
    }

    @Test public void categoryList() throws Exception {
        try { com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(RuntimeEnvironment.getApplication()).build()); } catch (IllegalStateException e) {}
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class).putExtra("toolbarTitle", "Christian Living").putExtra("id", "1").putExtra("type", "category");
        final Activity a = Robolectric.buildActivity(CategoryListActivity.class, i).setup().get();
        final RecyclerView rv = a.findViewById(R.id.recyclerView_category_list);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(2, rv.getAdapter().getItemCount());
        a.findViewById(R.id.imageView_gridView_category_list).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test public void search() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("search", "praying");
        final Activity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        final RecyclerView rv = a.findViewById(R.id.recyclerView_search_books);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(1, SearchActivity.bookList.size());
        assertEquals("3", SearchActivity.bookList.get(0).getId());
    }

    @Test public void update() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class).putExtra("UPDATE_TYPE", "forced").putExtra("UPDATE_TITLE", "T").putExtra("UPDATE_CONTENT", "C");
        Activity a = Robolectric.buildActivity(UpdateActivity.class, i).setup().get();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.button_update).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
    }

    @Test public void chats() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@x.example", "pw");
        shadowOf(Looper.getMainLooper()).idle();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatsActivity.class).putExtra("chat_user_fire_id", "other1").putExtra("chat_user_fire_name", "Other");
        ChatsActivity a = Robolectric.buildActivity(ChatsActivity.class, i).setup().get();
        ((TextView) a.findViewById(R.id.editText_chat_message)).setText("hello");
        a.findViewById(R.id.button_chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recyclerView_chats);
        assertEquals(1, rv.getAdapter().getItemCount());
        FirebaseDatabase db = FirebaseDatabase.getInstance("https://chat-db.example/");
        final Object[] got = new Object[1];
        db.getReference().child("Messages").child("other1").child(me).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            public void onDataChange(com.google.firebase.database.DataSnapshot s) { got[0] = s.getValue(); }
            public void onCancelled(com.google.firebase.database.DatabaseError e) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(got[0]), String.valueOf(got[0]).contains("hello"));
        // incoming message is marked seen on both sides
        java.util.HashMap<String, Object> msg = new java.util.HashMap<>();
        msg.put("message", "hi back"); msg.put("type", "text"); msg.put("from", "other1"); msg.put("date", "d"); msg.put("time", "t"); msg.put("seen", false);
        db.getReference().child("Messages").child(me).child("other1").child("9999999999999").setValue(msg);
        db.getReference().child("Messages").child("other1").child(me).child("9999999999999").setValue(msg);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        db.getReference().child("Messages").child("other1").child(me).child("9999999999999").child("seen").addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            public void onDataChange(com.google.firebase.database.DataSnapshot s) { got[0] = s.getValue(); }
            public void onCancelled(com.google.firebase.database.DatabaseError e) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, got[0]);
    }

    @Test public void subscriptionOther() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SubscriptionOtherActivity.class).putExtra("mnt", "300").putExtra("threemonth", "900").putExtra("yr", "3000").putExtra("cur", "NGN").putExtra("country", "ng");
        Activity a = Robolectric.buildActivity(SubscriptionOtherActivity.class, i).setup().get();
        a.findViewById(R.id.button_plan_yearly).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3000", next.getStringExtra("mnt"));
    }

    @Test public void partnerRave() {
        Activity a = Robolectric.buildActivity(PartnerRaveActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.editText_partner_rave_amount)).setText("10");
        a.findViewById(R.id.button_partner_rave).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.flutterwave.raveandroid.RavePayActivity", next.getComponent().getClassName());
    }

    @Test public void notificationsAndSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new android.app.NotificationChannel("c", "c", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(3, new android.app.Notification.Builder(ctx, "c").setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Title1").setContentText("Text1").build());
        Activity a = Robolectric.buildActivity(AppNotificationsActivity.class).setup().get();
        android.widget.ListView lv = a.findViewById(R.id.listView_app_notifications);
        assertEquals(1, lv.getAdapter().getCount());

        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new app.fragments.SettingsFragment()).commitNow();
        host.findViewById(R.id.switch_prefer_extension_decoder).performClick();
        ((android.widget.RadioButton) host.findViewById(R.id.radio_abr_random)).performClick();
        assertEquals("true", com.melrevel.Util.CommonUtils.getPreferenceOrDefault(ctx, "KEY_PREFER_EXTENSION_DECODER", "false"));
        assertEquals("random", com.melrevel.Util.CommonUtils.getPreferenceOrDefault(ctx, "KEY_ABR_ALGORITHM", "default"));
        host.findViewById(R.id.textView_settings_privacy_policy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    public void pdf() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PDFReadActivity.class).putExtra("link", "https://api.example/files/book-3.pdf").putExtra("toolbarTitle", "P").putExtra("type", "link");
        Activity a = Robolectric.buildActivity(PDFReadActivity.class, i).setup().get();
        final RecyclerView rv = a.findViewById(R.id.recyclerView_pdf_read);
        waitFor(() -> rv.getAdapter() != null);
        System.out.println("PDF pages: " + rv.getAdapter().getItemCount());
    }

    static String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test public void comment() throws Exception {
        com.melrevel.Util.ApiUrls.bookList.clear();
        com.melrevel.Util.ApiUrls.bookList.add(new app.model.Book("1", "Walking in Light", "d", "c", "epub", "0", "0", "1", "A"));
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putBoolean("isLoggedIn", true).putString("userName", "Ann").commit();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("bookId", "1");
        Activity a = Robolectric.buildActivity(CommentActivity.class, i).setup().get();
        ((TextView) a.findViewById(R.id.editText_comment)).setText("Good book");
        a.findViewById(R.id.button_comment).performClick();
        waitFor(() -> com.melrevel.Util.ApiUrls.bookList.get(0).getComments().size() == 1);
        assertTrue(get("https://api.example/api.php?book_id=1").contains("Good book"));
    }

    @Test public void groupPost() throws Exception {
        get("https://api.example/api.php?user_register&name=Ann&email=ann@x.example&password=pw&phone=1&username=ann");
        String r = get("https://social-backend.example/social/groups.php?create&email=ann@x.example&groupname=Readers&names=Ann");
        String gid = new org.json.JSONObject(r).getString("groupid");
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("userEmail", "ann@x.example").putString("userName", "Ann").commit();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CreateGroupPostActivity.class).putExtra("GROUP_NAME", "Readers").putExtra("GROUP_ID", gid);
        final Activity a = Robolectric.buildActivity(CreateGroupPostActivity.class, i).setup().get();
        ((TextView) a.findViewById(R.id.editText_group_post)).setText("Hello group");
        String url = com.melrevel.Util.ApiUrls.CREATE_POST_URL + Uri.encode("ann@x.example") + "&names=" + Uri.encode("Ann") + "&post=" + Uri.encode("Hello group")
                + "&imgurl=" + null + "&groupid=" + Uri.encode(gid) + "&groupname=" + Uri.encode("Readers");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.getOutputStream().close();
        System.out.println("CREATE: " + new String(c.getInputStream().readAllBytes()));
        assertTrue(get("https://social-backend.example/social/groups.php?fetchall&groupid=" + gid).contains("Hello group"));
    }
}
