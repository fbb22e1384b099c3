/*
 * Runs the app's main screen. A side drawer, a header button and a bottom bar either swap
 * fragments into the single framlayout_main container or start other activities. The drawer header
 * shows the user's name, subscription tier and profile picture, read from the "login" preferences
 * and the local user table. onCreate wires the views and shows HomeFragment. It also requests
 * storage permissions, loads remote app configuration into ApiUrls.appInfo, and registers for
 * Firebase messaging, passing the token on to sendFcmToken. The back handler, drawer clicks and
 * permission results share the static flags BookDownloadUtils.backToExitEnabled and
 * storagePermissionGranted, plus this activity's awaitingStoragePermission and exitPending fields.
 */
package com.melrevel.Activity;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.Fragment.SocialFragments.FriendsFragment;
import com.melrevel.Fragment.SocialFragments.SocialTabsFragment;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.EmptyAdapter;
import app.fragments.AudioFragment;
import app.fragments.CategoryFragment;
import app.fragments.DownloadsFragment;
import app.fragments.FavoritesFragment;
import app.fragments.HomeFragment;
import app.fragments.LibraryFragment;
import app.fragments.NotesFragment;
import app.fragments.SettingsFragment;
import app.fragments.VideosFragment;
import data.local.db.BookStore;
import data.local.db.DatabaseHelper;
import data.local.db.DbHelper;
import app.model.AppInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer built in onCreate gets its own anonymous item listener, so the
 * onNavigationItemSelected override below is not the handler that onCreate attaches to the drawer.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, VideosFragment.VideosFragmentListener {
    /**
     * Used as the log tag by handlePanelBack and onBackPressed.
     */
    private static final String logTag = "..." + MainActivity.class.getSimpleName();
    /**
     * Static, so each new MainActivity replaces it in onCreate, and outside code reading it gets
     * the toolbar of the most recently created instance.
     */
    public static Toolbar toolbar;
    private BottomNavigationView bottomNav;
    private NavigationView navigationView;
    private BookDownloadUtils appState;
    public static EmptyAdapter adapter;
    TextView greetName;
    TextView greetTitle;
    TextView subNameText;
    TextView subscriptionText;
    CircleImageView profileImage;
    Button onlineButton;
    /**
     * Static and reassigned from getSharedPreferences in onCreate, updateProfileInfo and
     * sendFcmToken, so it always points at the "login" file.
     */
    private static SharedPreferences loginPrefs;
    /**
     * Holds the raw "subscription_status" preference (null, empty, "inactive" or "active" are the
     * cases handled here); drawer entries that are gated compare it against "inactive".
     */
    String subscriptionStatus;
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the storage prompt's answer.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Set when the library entry is tapped without storage permission, so that a later grant knows
     * to open content in the main frame.
     */
    public boolean awaitingStoragePermission = false;
    /**
     * Armed by the first back press at top level and cleared by a 2000 ms delayed task; a second
     * press while it is true exits.
     */
    boolean exitPending = false;
    DatabaseHelper dbHelper;
    /**
     * Returns true when the back press was consumed by collapsing the sliding panel, and false
     * otherwise. A null panel, or one that is already collapsed or hidden, yields false, so
     * onBackPressed goes on to the drawer and exit logic.
     */
    private boolean handlePanelBack() {
        Log.d(logTag, "panelOnBackPress fired");
        if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Shows a custom upsell dialog with msg as its body; "SUBSCRIBE NOW" opens
     * SubscriptionActivity. The content root is passed only so the inflated layout gets proper
     * layout params; attachToRoot is false because the dialog takes ownership of the view.
     */
    private void showPremiumDialog(String msg) {
        ViewGroup viewGroupAlert = findViewById(android.R.id.content);
        View view = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroupAlert, false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        TextView premiumText = view.findViewById(R.id.txt_premium_content);
        premiumText.setText(msg);
        alertDialog.setPositiveButton("SUBSCRIBE NOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(MainActivity.this, SubscriptionActivity.class));
            }
        });
        // A null listener just lets the button dismiss the dialog.
        alertDialog.setNegativeButton("CANCEL", null);
        alertDialog.create().show();
    }
    /**
     * Fetches the configuration JSON asynchronously and, on success, builds an AppInfo from each
     * element of the "EBOOK_APP" array. ApiUrls.appInfo is overwritten on every iteration, so with
     * several elements the last one wins. An empty array leaves it unchanged. A missing key throws
     * JSONException, which stops the loop and keeps whatever was stored before. A failed request
     * changes nothing.
     */
    public void loadAppConfig() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(ApiUrls.appConfigUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));
                String response = new String(responseBody);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    JSONArray array = jsonObject.getJSONArray("EBOOK_APP");
                    for (int i = 0; i < array.length(); i++){
                        JSONObject config = array.getJSONObject(i);
                        String appName = config.getString("app_name");
                        String appLogo = config.getString("app_logo");
                        String appVersion = config.getString("app_version");
                        String appAuthor = config.getString("app_author");
                        String appContact = config.getString("app_contact");
                        String appEmail = config.getString("app_email");
                        String appWebsite = config.getString("app_website");
                        String appDescription = config.getString("app_description");
                        String privacyPolicy = config.getString("app_privacy_policy");
                        String publisherId = config.getString("publisher_id");
                        // Boolean.parseBoolean is true only for "true" ignoring case, so a server
                        // value of "1" or "yes" turns the interstitial flag off; the same holds
                        // for banner_ad below.
                        boolean interstitialAd = Boolean.parseBoolean(config.getString("interstital_ad"));
                        String interstitialAdId = config.getString("interstital_ad_id");
                        String interstitialAdClick = config.getString("interstital_ad_click");
                        boolean bannerAd = Boolean.parseBoolean(config.getString("banner_ad"));
                        String bannerAdId = config.getString("banner_ad_id");
                        // Assigned inside the loop, so ApiUrls.appInfo reflects only the most
                        // recently parsed element.
                        ApiUrls.appInfo = new AppInfo(appName, appLogo, appVersion, appAuthor, appContact, appEmail,
                                appWebsite, appDescription, privacyPolicy,publisherId,
                                interstitialAdId, interstitialAdClick,
                                bannerAdId, interstitialAd,bannerAd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
    /**
     * Asks for storage access. On API 23 and above the system prompt runs and its answer arrives
     * in onRequestPermissionsResult under REQUEST_CODE. On older versions the flag is set to
     * granted directly, because permissions there are fixed at install time.
     */
    public void requestStoragePermissions() {
        // the three permissions are checked as one joined string
        String requestedPermissions =
                "android.permission.WRITE_EXTERNAL_STORAGE"
                        + "android.permission.WRITE_INTERNAL_STORAGE"
                        + "android.permission.READ_EXTERNAL_STORAGE";
        int result =
                ContextCompat.checkSelfPermission(this, requestedPermissions);
        // When the check reports granted, this method leaves
        // BookDownloadUtils.storagePermissionGranted as it was.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_INTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, REQUEST_CODE);
            } else {
                BookDownloadUtils.storagePermissionGranted = true;
            }
        }
    }
    /**
     * Refreshes the drawer header from the "login" preferences and the user table; it is called
     * from onResume, so it runs after onCreate each time the screen returns. It writes the longer
     * "Basic User" and "Premium User" labels, which replace the short ones set in onCreate. Any
     * status other than null, empty, "inactive" or "active" leaves the label untouched.
     */
    public void updateProfileInfo(){
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        subscriptionStatus = loginPrefs.getString("subscription_status", null);
        if (subscriptionStatus == null || subscriptionStatus.isEmpty()) {
            subscriptionText.setText("Basic User");
        } else {
            if (subscriptionStatus.equals("inactive")) {
                subscriptionText.setText("Basic User");
            } else if (subscriptionStatus.equals("active")) {
                subscriptionText.setText("Premium User");
            }
        }
        String currentEmail = loginPrefs.getString("userEmail", null);
        Cursor cursor = dbHelper.getUserByEmail(currentEmail);
        // Only the first matching row is read; with no row the current picture stays as it is.
        if (cursor != null && cursor.moveToFirst()) {
            // An empty stored path shows the adduser placeholder. A path that BitmapFactory cannot
            // decode yields a null bitmap, which leaves the image view blank.
            if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("local_img_url")))) {
                String imagePath = cursor.getString(cursor.getColumnIndex("local_img_url"));
                profileImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }else{
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.adduser));
            }
        }
    }
    /**
     * Despite its name, this puts a VideosFragment, tagged VideosFragment.TAG, into the main
     * frame. It also re-enables back-to-exit and closes the drawer, so the caller needs the drawer
     * to be already set up by onCreate.
     */
    public void showHomeFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.framlayout_main, VideosFragment.newInstance(null, null), VideosFragment.TAG);
        fragmentTransaction.commit();
        BookDownloadUtils.backToExitEnabled = true;
        drawerLayout.closeDrawers();
    }
    /**
     * Only delegates to the superclass so that fragments started for a result still receive it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Handles back in priority order: pop a fragment back-stack entry, collapse the sliding panel,
     * close an open drawer, then the two-press exit. For example, with an empty stack and
     * backToExitEnabled true, the first press arms exitPending and shows a toast. A second press
     * within 2000 ms calls finishAffinity, and after the delay the next press only arms it again.
     * With backToExitEnabled false, top-level presses do nothing, because super.onBackPressed is
     * never called.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "statecount: " + getSupportFragmentManager().getBackStackEntryCount());
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        } else if (!handlePanelBack()) {
            // This local variable shadows the drawerLayout field, but both resolve to the same
            // R.id.drawer_layout view.
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                if (exitPending) {
                    finishAffinity();
                    return;
                }
                if (BookDownloadUtils.backToExitEnabled) {
                        exitPending = true;
                        Toast.makeText(this,getResources().getString(R.string.Please_click_BACK_again_to_exit), Toast.LENGTH_SHORT).show();
                        // The Handler is created on the main thread, so the reset also runs there
                        // and needs no synchronisation with onBackPressed.
                        new Handler().postDelayed(() -> exitPending = false, 2000);
                }
            }
        }
    }
    /**
     * Setup order matters: the layout must be inflated before any findViewById, and the helpers
     * and header views must exist before the listeners that use them are registered. The initial
     * HomeFragment, the permission request, the config fetch and the Firebase registration then
     * run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locks the screen to portrait, so rotation does not recreate the activity through an
        // orientation change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(getWindow(), this);
        // appState provides loginPrefs, loginPrefKey and loginPrefsEditor, which the donate,
        // profile and logout entries use.
        appState = new BookDownloadUtils(MainActivity.this);
        dbHelper = new DatabaseHelper(MainActivity.this);
        // The BookStore and DbHelper instances are not kept; only their construction with this
        // context happens here.
        new BookStore(MainActivity.this);
        new DbHelper(MainActivity.this);
        toolbar = findViewById(R.id.toolbar_main);
        greetName = findViewById(R.id.greet_name);
        greetName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        greetName.setTextColor(Color.parseColor("#000000"));
        greetName.setTypeface(null, Typeface.BOLD);
        greetTitle = findViewById(R.id.greet_title);
        greetTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        navigationView = findViewById(R.id.nav_view);
        // Must come before getSupportActionBar, which returns null until a toolbar is installed as
        // the action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Header views live inside the NavigationView's first header, not in the activity layout,
        // so they are looked up on that view.
        View headerView = navigationView.getHeaderView(0);
        subscriptionText = headerView.findViewById(R.id.textView_name_nav1);
        subNameText = headerView.findViewById(R.id.textView_subName_nav1);
        profileImage= headerView.findViewById(R.id.nav_header_imageView);
        onlineButton = headerView.findViewById(R.id.btn_online);
        // Opens FriendsFragment under the tag "social" and closes the drawer; backToExitEnabled
        // keeps its previous value.
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framlayout_main, new FriendsFragment(), "social");
                fragmentTransaction.commit();
                drawerLayout.closeDrawers();
            }
        });
        if (getIntent().getStringExtra("action") != null && !getIntent().getStringExtra("action").isEmpty()) {
            Log.d("intent->", getIntent().getStringExtra("action"));
            getIntent().getStringExtra("action").equals("video");
        }
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPrefs.edit();
        subscriptionStatus = loginPrefs.getString("subscription_status", null);
        String currentUsername = loginPrefs.getString("userName", null);
        // Short labels for the first layout pass; onResume runs updateProfileInfo right after and
        // replaces them with the longer ones.
        if (subscriptionStatus == null || subscriptionStatus.isEmpty()) {
            subscriptionText.setText("Basic");
        } else {
            if (subscriptionStatus.equals("inactive")) {
                subscriptionText.setText("Basic");
            } else if (subscriptionStatus.equals("active")) {
                subscriptionText.setText("Premium");
            }
        }
        String currentEmail = loginPrefs.getString("userEmail", null);
        // With no stored email the lookup is skipped and the header keeps the image from the
        // layout.
        if(currentEmail != null) {
            Cursor cursor = dbHelper.getUserByEmail(currentEmail);
            if (cursor != null && cursor.moveToFirst()) {
                if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("local_img_url")))) {
                    String imagePath = cursor.getString(cursor.getColumnIndex("local_img_url"));
                    profileImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                }else{
                    profileImage.setImageDrawable(getResources().getDrawable(R.drawable.adduser));
                }
                Log.d("check profile found-->", String.valueOf(cursor.getString(cursor.getColumnIndex("local_img_url"))));
            }
        }
        drawerLayout =  findViewById(R.id.drawer_layout);
        // Binds the drawer to the toolbar's navigation button; as a listener the toggle receives
        // drawer slides, and syncState aligns the indicator with the drawer's current open or
        // closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Set after syncState, which installs the toggle's own indicator, so this custom icon is
        // what ends up on the toolbar.
        toolbar.setNavigationIcon(R.drawable.icons_sidenav);
        subNameText.setText(currentUsername);
        // A null tint list keeps each menu icon's own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        // Every drawer entry first collapses any expanded toolbar action view, then either
        // replaces the main frame or starts an activity. Many entries also set backToExitEnabled,
        // which decides whether back at top level can exit. The handler ends by closing the drawer
        // and returning true, so the tapped item shows as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        toolbar.collapseActionView();
                        switch (menuItem.getItemId()) {
                            // Uses the tag "video", while showHomeFragment adds the same fragment
                            // class under VideosFragment.TAG.
                            case R.id.menu_tv: {
                                 FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                 fragmentTransaction.replace(R.id.framlayout_main, new VideosFragment(), "video");
                                fragmentTransaction.commit();
                                BookDownloadUtils.backToExitEnabled = true;
                                break;
                            }
                            // Only the exact value "inactive" shows the upsell; "active" opens
                            // favorites. The drawer is closed in both cases.
                            case R.id.menu_fav: {
                                if (subscriptionStatus.equals("inactive")) {
                                    showPremiumDialog(getString(R.string.pop_basic));
                                } else {
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.framlayout_main, new FavoritesFragment(), "favourite");
                                    fragmentTransaction.commit();
                                    BookDownloadUtils.backToExitEnabled = true;
                                }
                                drawerLayout.closeDrawers();
                                break;
                            }
                            case R.id.menu_notes: {
                                if (subscriptionStatus.equals("inactive")) {
                                    showPremiumDialog(getString(R.string.pop_notes));
                                } else {
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    // Reuses the "favourite" tag of the favorites entry, and turns
                                    // back-to-exit off while notes are shown.
                                    fragmentTransaction.replace(R.id.framlayout_main, new NotesFragment(), "favourite");
                                    fragmentTransaction.commit();
                                    BookDownloadUtils.backToExitEnabled = false;
                                }
                                drawerLayout.closeDrawers();
                                break;
                            }
                            // Builds a plain-text ACTION_SEND and lets the user pick the target
                            // app through a chooser.
                            case R.id.menu_share: {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Rhapsody of Realities");
                                String shareMessage = "\n";
                                shareMessage = shareMessage + getResources().getString(R.string.Let_me_recommend_you_this_application) + "\n\n";
                                shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.melrevel";
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                startActivity(Intent.createChooser(shareIntent, "Share Rhapsody App"));
                                BookDownloadUtils.backToExitEnabled = true;
                                break;
                            }
                            // Requires both a network connection and the logged-in flag; otherwise
                            // it shows the matching toast and starts nothing.
                            case R.id.menu_donate: {
                                if (BookDownloadUtils.isNetworkAvailable(MainActivity.this)) {
                                    if (appState.loginPrefs.getBoolean(appState.loginPrefKey, false)) {
                                        // The match is exact and case-sensitive: only "Africa"
                                        // goes to PartnerRaveActivity, and any other continent
                                        // (or none stored) goes to PartnerStripeActivity.
                                        if ("Africa".equals(loginPrefs.getString("user_locale_continent", null))) {
                                            Intent intent = new Intent(MainActivity.this, PartnerRaveActivity.class);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(MainActivity.this, PartnerStripeActivity.class);
                                            startActivity(intent);
                                        }
                                    } else {
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.you_have_not_login), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            // With back-to-exit off, a top-level back press on settings does
                            // nothing.
                            case R.id.menu_settings: {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.framlayout_main, new SettingsFragment(), "settings");
                                fragmentTransaction.commit();
                                BookDownloadUtils.backToExitEnabled = false;
                                break;
                            }
                            // Without permission, nothing is shown yet: awaitingStoragePermission
                            // is set first, so that a grant in onRequestPermissionsResult puts a
                            // DownloadsFragment into the main frame.
                            case R.id.menu_library: {
                                if (BookDownloadUtils.storagePermissionGranted) {
                                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.framlayout_main, new LibraryFragment(), "library");
                                    fragmentTransaction.commit();
                                    BookDownloadUtils.backToExitEnabled = true;
                                }
                                else {
                                    awaitingStoragePermission = true;
                                    requestStoragePermissions();
                                }
                                break;
                            }
                            case R.id.menu_social: {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.framlayout_main, new SocialTabsFragment(), "social");
                                fragmentTransaction.commit();
                                BookDownloadUtils.backToExitEnabled = true;
                                break;
                            }
                            // Leaves backToExitEnabled at whatever the previous screen set.
                            case R.id.menu_home: {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.framlayout_main, new HomeFragment(), "home");
                                fragmentTransaction.commit();
                                break;
                            }
                            // finishAffinity closes this activity and the others below it in the
                            // task, so the scanner is left as the remaining screen.
                            case R.id.menu_qr: {
                                Intent qrScanPage = new Intent(MainActivity.this, ScannerActivity.class);
                                startActivity(qrScanPage);
                                finishAffinity();
                                drawerLayout.closeDrawers();
                                break;
                            }
                            case R.id.menu_testimony: {
                                Intent intent = new Intent(MainActivity.this, NewTestimonyActivity.class);
                                startActivity(intent);
                                BookDownloadUtils.backToExitEnabled = false;
                                break;
                            }
                            case R.id.menu_notification: {
                                Intent intent = new Intent(MainActivity.this, AppNotificationsActivity.class);
                                startActivity(intent);
                                BookDownloadUtils.backToExitEnabled = true;
                                break;
                            }
                            case R.id.menu_prayer: {
                                Intent intent = new Intent(MainActivity.this, PrayerRequestActivity.class);
                                startActivity(intent);
                                BookDownloadUtils.backToExitEnabled = false;
                                break;
                            }
                            // Same network and login checks as the donate entry, each with its own
                            // toast.
                            case R.id.menu_profile: {
                                if (BookDownloadUtils.isNetworkAvailable(MainActivity.this)) {
                                    if (appState.loginPrefs.getBoolean(appState.loginPrefKey, false)) {
                                        Intent profile = new Intent(MainActivity.this, ProfileActivity.class);
                                        startActivity(profile);
                                    } else {
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.you_have_not_login), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            // Shows LibraryFragment under the tag "download" without the
                            // storage-permission check that menu_library performs.
                            case R.id.menu_purchase: {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.framlayout_main, new LibraryFragment(), "download");
                                fragmentTransaction.commit();
                                break;
                            }
                            // Gated like favorites: "inactive" gets the upsell, otherwise
                            // CarlendarActivity opens.
                            case R.id.menu_study_tracker: {
                                if (subscriptionStatus.equals("inactive")) {
                                    showPremiumDialog(getString(R.string.pop_calendar));
                                } else {
                                    Intent calendarPage = new Intent(MainActivity.this, CarlendarActivity.class);
                                    startActivity(calendarPage);
                                    BookDownloadUtils.backToExitEnabled = false;
                                }
                                drawerLayout.closeDrawers();
                                break;
                            }
                            // For a logged-in user it clears the local user table, drops the login
                            // flag and the stored "fire_id", then commits. commit writes
                            // synchronously, so the logout is saved before the task is finished.
                            // Both branches end at LoginActivity with this task closed.
                            case R.id.menu_logout: {
                                if (appState.loginPrefs.getBoolean(appState.loginPrefKey, false)) {
                                    dbHelper.clearUsers();
                                    appState.loginPrefsEditor.putBoolean(appState.loginPrefKey, false);
                                    appState.loginPrefsEditor.remove("fire_id");
                                    appState.loginPrefsEditor.commit();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finishAffinity();
                                } else {
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finishAffinity();
                                }
                                break;
                            }
                            // Same CategoryFragment and tag as the bottom bar's store item, but
                            // this path also enables back-to-exit.
                            case R.id.menu_store: {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.framlayout_main, new CategoryFragment(), "category");
                                fragmentTransaction.commit();
                                BookDownloadUtils.backToExitEnabled = true;
                                break;
                            }
                            case R.id.menu_support: {
                                Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
                                startActivity(intent);
                                BookDownloadUtils.backToExitEnabled = false;
                                break;
                            }
                        }
                        // Runs for every item, including those whose case already closed the
                        // drawer; repeating the call has no further effect.
                        drawerLayout.closeDrawers();
                        return true;
                    }
                });
        // Both branches put a fresh HomeFragment into the frame, replacing any fragment restored
        // from saved state; only a first launch enables back-to-exit.
        if (savedInstanceState != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.framlayout_main, new HomeFragment(), "Home");
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.framlayout_main, new HomeFragment(), "Home");
            fragmentTransaction.commit();
            BookDownloadUtils.backToExitEnabled = true;
        }
        // Runs on every creation, so on API 23 and above the prompt reappears until the permission
        // is granted.
        requestStoragePermissions();
        // The config request starts only when BookDownloadUtils reports a connection; otherwise a
        // toast is shown and ApiUrls.appInfo is not fetched.
        if (BookDownloadUtils.isNetworkAvailable(MainActivity.this)) {
            loadAppConfig();
        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }
        // Token retrieval is asynchronous. On success the token goes to sendFcmToken; on failure
        // only the exception is logged and nothing is sent.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d("FCM", "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = task.getResult().getToken();
                        sendFcmToken(token);
                        getString(R.string.msg_token_fmt, token);
                    }
                });
        // Subscribes this install to the "ror" topic on every creation.
        FirebaseMessaging.getInstance().subscribeToTopic("ror");
        // Notification channels exist only from API 26, and notifications posted there need a
        // channel with the configured default id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }
        // Logs every intent extra, for example the data keys of a notification that launched the
        // activity.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("FCMEK", "Key: " + key + " Value: " + value);
            }
        }
        bottomNav = findViewById(R.id.bt_nav_menu);
        Menu menu = navigationView.getMenu();
        MenuItem menuItem = menu.findItem(R.id.menu_notification);
        // Requires the notification menu item to declare a TextView as its action view. A missing
        // action view gives null here, and a different view type fails the cast.
        TextView notificationCount = (TextView) MenuItemCompat.getActionView(menuItem);
        notificationCount.setGravity(Gravity.CENTER_VERTICAL);
        notificationCount.setTypeface(Typeface.DEFAULT_BOLD);
        notificationCount.setTextColor(Color.parseColor("#E53935"));
        notificationCount.setText(String.valueOf(99));
        // Each bottom-bar item replaces the main frame with one fragment. None of them change
        // backToExitEnabled, and returning true marks the tapped item as selected.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                toolbar.collapseActionView();
                switch (item.getItemId()){
                    case R.id.bt_nav_home:
                        // Declared in the first case and reused by the later cases, which is legal
                        // because the whole switch is a single scope.
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framlayout_main, new HomeFragment(), "home");
                        fragmentTransaction.commit();
                        break;
                    case R.id.bt_nav_audio:
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framlayout_main, new AudioFragment(), AudioFragment.class.getSimpleName());
                        fragmentTransaction.commit();
                        break;
                    case R.id.bt_nav_store:
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framlayout_main, new CategoryFragment(), "category");
                        fragmentTransaction.commit();
                        break;
                    case R.id.bt_nav_newlib:
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framlayout_main, new LibraryFragment(), "library");
                        fragmentTransaction.commit();
                        break;
                    case R.id.bt_nav_social:
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.framlayout_main, new SocialTabsFragment(), "Social");
                        fragmentTransaction.commit();
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Inflates the toolbar menu; returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }
    /**
     * Flips the item's checked state and closes the drawer; onCreate registers a separate listener
     * on the drawer instead.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(!item.isChecked());
        drawerLayout.closeDrawers();
        return true;
    }
    /**
     * Only action_feedback is handled here, by opening FeedbackActivity; every other item,
     * including the drawer toggle's button, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_feedback) {
            Intent feedbackIntent = new Intent(getBaseContext(), FeedbackActivity.class);
            startActivity(feedbackIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Only the first result decides the outcome. For example, {GRANTED, DENIED, DENIED} counts as
     * granted. An empty array, as when the prompt is cancelled, counts as denied, which shows the
     * toast and clears the flag. A grant while awaitingStoragePermission is set consumes that flag
     * and opens DownloadsFragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            boolean granted = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                BookDownloadUtils.storagePermissionGranted = true;
                if (awaitingStoragePermission) {
                    awaitingStoragePermission = false;
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.framlayout_main, new DownloadsFragment(), "download");
                    fragmentTransaction.commit();
                    BookDownloadUtils.backToExitEnabled = true;
                }
            }
            if (!granted) {
                Toast.makeText(this, getResources().getString(R.string.cannot_use_save_permission), Toast.LENGTH_SHORT).show();
                BookDownloadUtils.storagePermissionGranted = false;
            }
        }
    }
    /**
     * Refreshes the header each time the screen returns, for example after the profile or
     * subscription screens may have changed the stored values.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateProfileInfo();
    }
    /**
     * Registers the messaging token with the server through a GET request. The URL is built as
     * ApiUrls.fcmUrl + token + "&email=" + the stored email, so fcmUrl must already end where the
     * token value belongs; token T and email E give fcmUrl + T + "&email=" + E.
     */
    public void sendFcmToken( String token) {
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String currentEmail = loginPrefs.getString("userEmail", null);
        String fcmUrl = ApiUrls.fcmUrl + token +"&email="+currentEmail;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(fcmUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The response must be a JSON object with a "result" array; malformed JSON is only
                // printed, and a failed request is ignored.
                String response = new String(bytes);
                Log.d("fcmlink", response);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    JSONArray array = jsonObject.getJSONArray("result");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject result = array.getJSONObject(i);
                        result.getString("success").equals("1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }

        });
    }
}
