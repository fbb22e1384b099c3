/*
 * Plays an intro video while it decides where to send the user, and fetches the user's locale into
 * the "login" preferences. With a network connection, a runnable posted with a one-second delay
 * opens Main through offline login when the stored email has a local database row, and otherwise
 * logs in online. A user who is not signed in is sent to the sign-in screen. Without a network
 * connection it routes at once, to Main when the local row exists and otherwise to sign-in with
 * the logged-in flag cleared. A touch, or the end of the video, calls jumpToMain, which routes
 * using the "isLoggedIn" flag in the static preferences.
 */
package com.melrevel.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import com.melrevel.Util.CommonUtils;

import cz.msebera.android.httpclient.Header;

import data.local.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Created in continueWithOnCreate. Its preferences, editor and key fields hold the login state
     * the delayed and offline routing read.
     */
    private BookDownloadUtils sessionManager;
    private View rootView;
    private final Boolean loginDisabled = false;
    /**
     * "0" means the launch carried no "bookid" extra. The delayed routing runs only when it is
     * still "0", so a launch carrying that extra skips the delayed branch.
     */
    String bookId = "0";
    DatabaseHelper databaseHelper;
    Cursor cursor;
    /**
     * Static and reassigned on each onCreate. The import thread and the locale callback write
     * through the editor below.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    public static final String logTag = "..." + SplashScreenActivity.class.getSimpleName();
    /**
     * jumpToMain does nothing while this is false. continueWithOnCreate sets it true before the
     * video starts.
     */
    boolean readyToJump = false;

    private void jumpToMain() {
        Log.d(logTag, "jump called with: " + readyToJump);
        if (readyToJump) {
            // Both a touch and the video's end can call this. After the first call finishes the
            // activity, later calls return here instead of starting a second activity.
            if (isFinishing()) {
                return;
            }
            // a user who has not signed in goes to sign-in, as the delayed routing sends them
            startActivity(new Intent(this, preferences.getBoolean("isLoggedIn", false) ? MainActivity.class : LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splace_screen);

        rootView = findViewById(R.id.splash_root);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        readyToJump = preferences.getBoolean("PREF_KEY_ALREADY_IMPORTED_BOOKS", false);
        // This overwrites the stored flag just read, so onCreate always goes straight to
        // continueWithOnCreate.
        readyToJump = true;
        Log.d(logTag, "Already imported books");
        continueWithOnCreate();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 0 is handled. Books are imported only when exactly one permission
        // result came back and it was granted. A denial shows the snackbar and nothing else.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(rootView, R.string.storage_permission_granted, Snackbar.LENGTH_SHORT).show();
                importBooks();
            } else {
                Snackbar.make(rootView, R.string.storage_permission_denied, Snackbar.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * The non-cancelable dialog stays up while CommonUtils.importBooks runs on a background
     * thread. After the flag is stored, continueWithOnCreate is posted back to the UI thread,
     * because it touches views and starts the video.
     */
    void importBooks() {
        Log.d(logTag, "Not yet imported books. starting import");
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Upgrading a few things...");
        // If showing the dialog throws, the exception is only printed and the import still runs.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.importBooks(getBaseContext());
                preferencesEditor.putBoolean("PREF_KEY_ALREADY_IMPORTED_BOOKS", true);
                preferencesEditor.apply();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.d(logTag, "Done importing books. Calling continueWithOnCreate();");
                        continueWithOnCreate();
                    }
                });
            }
        }).start();
    }

    /**
     * Every touch event, down and up alike, is consumed and tries to route. The isFinishing check
     * in jumpToMain stops repeat launches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        jumpToMain();
        return true;
    }

    void continueWithOnCreate() {
        readyToJump = true;
        fetchUserLocale();
        VideoView videoView = findViewById(R.id.vid_view);

        try {
            // An android.resource URI built from the package name and raw resource id lets
            // VideoView play the bundled clip.
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video));
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    jumpToMain();
                }
            });
            videoView.start();
        } catch (Exception e) {
            // If the video cannot be set up or started, routing happens at once instead of waiting
            // for completion.
            jumpToMain();
        }
        sessionManager = new BookDownloadUtils(this);
        sessionManager.initialize();
        databaseHelper = new DatabaseHelper(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        BookDownloadUtils.applyWindowStyle(getWindow(), this);

        if (getIntent().hasExtra("bookid")) {
            bookId = getIntent().getStringExtra("bookid");
            Log.d("bookid_notification", bookId);
        }
        if (BookDownloadUtils.isNetworkAvailable(SplashScreenActivity.this)) {
            // A Handler bound to this thread's looper runs the check 1000 ms later. It is skipped
            // if the activity is already finishing by then.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loginDisabled && !isFinishing()) {
                        if (bookId.equals("0")) {
                            if (sessionManager.preferences.getBoolean(sessionManager.keyLoggedIn, false)) {
                                Log.d("login value", String.valueOf(sessionManager.preferences.getBoolean(sessionManager.keyLoggedIn, false)));
                                cursor = databaseHelper.getUserByEmail(sessionManager.preferences.getString(sessionManager.keyEmail, null));
                                if (cursor != null && cursor.moveToFirst()) {
                                    Log.e(logTag, "user found in sqlite database");
                                    loginOffline();
                                } else {
                                    loginOnline(sessionManager.preferences.getString(sessionManager.keyEmail, null), sessionManager.preferences.getString(sessionManager.keyPassword, null));
                                }
                            } else {
                                // The posted runnable sleeps on the main thread before opening
                                // sign-in. With the 1000 ms delay, a signed-out user reaches
                                // sign-in about 3.5 s after this point.
                                SystemClock.sleep(2500);
                                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                }
            }, 1000);


        } else {
            // Offline routing runs immediately, without the delay. It needs both a stored,
            // non-empty email and a matching database row to reach Main.
            String email = sessionManager.preferences.getString(sessionManager.keyEmail, null);
            if (email != null && !email.isEmpty()) {
                cursor = databaseHelper.getUserByEmail(email);
                if (cursor != null && cursor.moveToFirst()) {
                    Log.e(logTag, "login local");
                    loginOffline();
                } else {
                    // commit writes synchronously, so the cleared flag is stored before the
                    // sign-in screen starts.
                    sessionManager.editor.putBoolean(sessionManager.keyLoggedIn, false);
                    sessionManager.editor.commit();
                    Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            } else {
                sessionManager.editor.putBoolean(sessionManager.keyLoggedIn, false);
                sessionManager.editor.commit();
                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The reply must be an object with a "result" array. Each entry with a non-empty country
     * overwrites the same three keys, so the last such entry wins: with entries A and B both
     * named, B's values remain. On failure nothing is written, and earlier stored values stay.
     */
    public void fetchUserLocale() {
        String url = ApiUrls.LOCATIONS_URL;
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.e("Locale Check:", response);
                try {
                    // Extract JSON array from the response
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray;
                    jsonArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //Getting object of given index
                        JSONObject country = jsonArray.getJSONObject(i);
                        String countryName = country.getString("country");
                        String countryCode = country.getString("code");
                        String continentName = country.getString("continent");
                        if (!countryName.isEmpty()) {
                            preferencesEditor.putString("user_locale", countryName);
                            preferencesEditor.putString("user_locale_code", countryCode);
                            preferencesEditor.putString("user_locale_continent", continentName);
                            Log.e(logTag, "...retrieving locations data : " + countryName + " , " + countryCode);
                            preferencesEditor.commit();
                        }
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

    public void loginOffline() {
        Log.e(logTag, "...logging in locally (offline) ...");
        // The "action" extra is forwarded to Main as is. If the launch intent had none, Main
        // receives null.
        String action = getIntent().getStringExtra("action");
        Log.d("intent->", action + " 2");
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        intent.putExtra("action", action);
        startActivity(intent);
        finish();
    }

    /**
     * Each "result" element whose success is "1" stores the user locally, with the saved name and
     * phone and the current date and time, then opens Main. Any other value clears the logged-in
     * flag and opens sign-in. On a JSON error or request failure nothing routes, and the splash
     * stays until a touch or the video's end calls jumpToMain.
     */
    public void loginOnline(String username, String password) {

        // the email and password go in the POST body, not in the link
        RequestParams params = new RequestParams();
        params.put("email", username);
        params.put("password", password);
        String dateTime = BookDownloadUtils.getCurrentDateTime();
        Log.e(logTag, sessionManager.preferences.getString(sessionManager.keyName, null));
        Log.d("login status-->", "online");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // AsyncHttpClient takes this in milliseconds: 100000000 ms is about 27.8 hours.
        asyncHttpClient.setTimeout(100000000);
        asyncHttpClient.post(ApiUrls.LOGIN_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));
                String response = new String(responseBody);
                try {
                    // Extract JSON array from the response
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray;
                    jsonArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //Getting object of given index
                        JSONObject result = jsonArray.getJSONObject(i);
                        String success = result.getString("success");
                        if (success.equals("1")) {
                            // the user is stored only once the server has taken the credentials
                            databaseHelper.insertUser(sessionManager.preferences.getString(sessionManager.keyName, null), username, "", "", sessionManager.preferences.getString(sessionManager.keyPhone, null), "", "", "", "", dateTime);
                            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {

                            sessionManager.editor.putBoolean(sessionManager.keyLoggedIn, false);
                            sessionManager.editor.commit();
                            Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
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

}
