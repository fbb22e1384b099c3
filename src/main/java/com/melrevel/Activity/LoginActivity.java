/*
 * Runs the login screen: it checks the email and password on the device, posts them to the login
 * endpoint and, on success, saves the session through the BookDownloadUtils helper's login
 * preferences, adds the user to the local database if absent, and moves on. The login button
 * copies the field text into the email and password fields, attemptLogin validates them, and
 * checkCredentials sends the request whose async callback does the rest. A separate "mypref"
 * preferences file, reached through static fields, holds the remember-me email, password and flag;
 * onCreate reads it, and the checkbox listener and a successful login write it.
 * BookDownloadUtils.loginFromApp picks between going back and starting MainActivity.
 */
package com.melrevel.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.refactor.library.SmoothCheckBox;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import data.local.db.DatabaseHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView rememberMeTitle, accountTitle;
    private EditText emailField, passwordField;
    /**
     * Static, so the anonymous listeners and the HTTP callback share one editor; both are
     * reassigned on every onCreate.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefsEditor;
    DatabaseHelper dbHelper;
    private ProgressDialog progressDialog;
    /**
     * Set by the login button's listener just before attemptLogin reads them, so attemptLogin
     * relies on that click having happened first.
     */
    private String email;
    private String password;
    /**
     * Filled from the server reply and written both to the session preferences and to the new
     * local user row.
     */
    private String subscription;
    /**
     * Supplies the session preferences editor and the key names under which a successful login is
     * stored.
     */
    private BookDownloadUtils sessionHelper;

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Inflates the custom response layout, fills its title and text views, and shows it in an
     * AlertDialog with one OK button.
     */
    private void showResponseDialog(String responseString, String title, final String status) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Passing the content view as parent with attachToRoot false lets the layout's params
        // resolve without adding it to the activity.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog_response_blue, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView responseTitle = dialogView.findViewById(R.id.txt_response_title);
        TextView responseContent = dialogView.findViewById(R.id.txt_response_content);

        responseContent.setText(responseString);
        responseTitle.setText(title);

        // AlertDialog closes itself when OK is tapped, so the handler needs no dismiss call.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (status.equals("true")) {

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Fullscreen, portrait-only and the helper's right-to-left setup are applied before any
        // views are looked up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        // The helper is built here, before any login, because the success callback uses its editor
        // and key names.
        sessionHelper = new BookDownloadUtils(this);
        dbHelper = new DatabaseHelper(this);

        //Get Permission To Save File In Internal Storage
        requestStoragePermissions();

        // This "mypref" file holds only remember-me data, apart from the session data the helper
        // writes.
        sharedPrefs = getSharedPreferences("mypref", MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();

        // One ProgressDialog is reused for every login attempt and dismissed by each callback.
        progressDialog = new ProgressDialog(LoginActivity.this);

        emailField = findViewById(R.id.editText_email_login_activity);
        passwordField = findViewById(R.id.editText_password_login_activity);
        rememberMeTitle = findViewById(R.id.text_reme_title);
        accountTitle = findViewById(R.id.title_acc);
        Button loginButton = findViewById(R.id.button_login_activity);
        TextView signup = findViewById(R.id.textView_signup_login);
        Button skipButton = findViewById(R.id.button_skip_login_activity);
        TextView forgotPassword = findViewById(R.id.textView_forget_password_login);

        // Final so the listeners and checkCredentials can use it; it starts unchecked until the
        // saved flag decides.
        final SmoothCheckBox checkBox = findViewById(R.id.checkbox_login_activity);
        checkBox.setChecked(false);

        rememberMeTitle.setTypeface(BookDownloadUtils.bookTypeface);
        skipButton.setTypeface(BookDownloadUtils.bookTypeface);
        loginButton.setTypeface(BookDownloadUtils.bookTypeface);
        signup.setTypeface(BookDownloadUtils.bookTypeface);
        forgotPassword.setTypeface(BookDownloadUtils.bookTypeface);
        accountTitle.setTypeface(BookDownloadUtils.bookTypeface);

        // With the flag set, the saved email and password fill the form and the box is checked;
        // otherwise both fields are cleared. This runs before the listener below is attached, so
        // checking the box here does not rewrite the preferences.
        boolean prefchecked = sharedPrefs.getBoolean("pref_check", false);

        if (prefchecked) {
            emailField.setText(sharedPrefs.getString("pref_email", null));
            passwordField.setText(sharedPrefs.getString("pref_password", null));
            checkBox.setChecked(true);
        } else {
            emailField.setText("");
            passwordField.setText("");
            checkBox.setChecked(false);
        }

        // Checking the box saves whatever the fields hold at that moment, so checking it before
        // typing stores empty strings; unchecking removes both keys and stores false. commit
        // writes synchronously.
        checkBox.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                Log.d("SmoothCheckBox", String.valueOf(isChecked));
                if (isChecked == true) {
                    Log.d("login status-->", "login using shared prefs");
                    prefsEditor.putString("pref_email", emailField.getText().toString());
                    prefsEditor.putString("pref_password", passwordField.getText().toString());
                    prefsEditor.putBoolean("pref_check", true);
                    prefsEditor.commit();
                } else {
                    prefsEditor.remove("pref_email");
                    prefsEditor.remove("pref_password");
                    prefsEditor.putBoolean("pref_check", false);
                    prefsEditor.commit();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is captured at tap time; attemptLogin works on these fields rather than
                // on arguments.
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                attemptLogin(checkBox);
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When login was opened from inside the app, the flag is cleared and the user goes
                // back; otherwise RegisterActivity opens and this screen finishes, so back does
                // not return to it.
                if (BookDownloadUtils.loginFromApp == true) {

                    BookDownloadUtils.loginFromApp = false;
                    onBackPressed();

                } else {

                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This activity stays on the stack, so back from the forgot-password screen
                // returns here.
                Intent intent = new Intent(LoginActivity.this, ForgotPassWordActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 101 matches the one used in requestStoragePermissions.
        if (requestCode == 101) {
            // Only the first result decides; an empty array, as when the request is interrupted,
            // counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.cannot_use_save_permission), Toast.LENGTH_SHORT).show();
                BookDownloadUtils.storagePermissionGranted = false;
            } else {
                BookDownloadUtils.storagePermissionGranted = true;
            }
        }
    }

    public void requestStoragePermissions() {

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE + "android.permission.WRITE_INTERNAL_STORAGE" + Manifest.permission.READ_EXTERNAL_STORAGE + Manifest.permission.READ_PHONE_STATE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            // Runtime requests exist from API 23; below that, permissions are granted at install,
            // so the flag is simply set true. If the check reports granted, the flag is left
            // untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.WRITE_INTERNAL_STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                        101);
            } else {
                BookDownloadUtils.storagePermissionGranted = true;
            }
        }

    }

    //special characters not allowed
    public int checkPasswordCharacters(String text) {

        // Returns 0 for null, empty or whitespace-only text and for any character outside ASCII
        // letters and digits, else 1: "abc123" gives 1, while "abc 123" and "pässword" give 0.
        if (text == null || text.trim().isEmpty()) {
            System.out.println("Incorrect format of string");
            return 0;
        }

        // find() stops at the first disallowed character anywhere in the string; the pattern is
        // compiled again on every call.
        Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
        Matcher matcher = pattern.matcher(text);
        boolean found = matcher.find();
        if (found == true) {
            System.out.println("There is a special character in my string ");
            return 0;
        } else {
            System.out.println("There is no special char.");

        }

        return 1;
    }

    public void attemptLogin(SmoothCheckBox checkBox) {
        emailField.setError(null);
        passwordField.setError(null);
        if (!isValidEmail(email) || email.isEmpty()) {
            emailField.requestFocus();
            emailField.setError(getResources().getString(R.string.please_enter_email));
        } else if (password.isEmpty()) {
            passwordField.requestFocus();
            passwordField.setError(getResources().getString(R.string.please_enter_password));
        } else if (this.checkPasswordCharacters(password) == 0) {
            passwordField.requestFocus();
            passwordField.setError("Only Numbers and Letters allowed");
        } else {
            if (BookDownloadUtils.isNetworkAvailable(LoginActivity.this) == true) {
                checkCredentials(email, password, checkBox);
            } else {
                // Offline, only a toast is shown and no request is made.
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * Checks the credentials with the server; on success the user's session is saved
     * and the user is added to the local database if not already there.
     * */

    public void checkCredentials(final String email, final String password, final SmoothCheckBox checkBox) {

        // The dialog cannot be cancelled, so the screen stays blocked until onSuccess or onFailure
        // dismisses it.
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        Log.d("login status-->", "checking server for credentials");
        // the email and password go in the POST body, not in the link
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        Log.d("login login link-->", ApiUrls.loginUrl);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        // The handler is created on the UI thread, so its callbacks may touch views directly.
        client.post(ApiUrls.loginUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                // The body is decoded with the platform default charset.
                Log.d("Login response", new String(bytes));
                String response = new String(bytes);
                try {

                    JSONObject json = new JSONObject(response);
                    // Expects a reply shaped like
                    // {"result":[{"success":"1","user_id":..,"name":..,"email":..,"subscription":..}]}.
                    // Every entry is handled in turn; a missing key throws JSONException and ends
                    // in the catch below.
                    JSONArray results = json.getJSONArray("result");

                    for (int i = 0; i < results.length(); i++) {

                        JSONObject resultObj = results.getJSONObject(i);
                        // Compared as a string, and getString also turns a numeric 1 into "1", so
                        // both forms count as success.
                        if (resultObj.getString("success").equals("1")) {
                            String profileId = resultObj.getString("user_id");
                            String userName = resultObj.getString("name");
                            String userEmail = resultObj.getString("email");
                            subscription = resultObj.getString("subscription");
                            // The session keeps the login flag, the server's id, name and email,
                            // the typed password and the subscription; commit writes it
                            // synchronously, before the next screen reads it.
                            sessionHelper.loginPrefsEditor.putBoolean(sessionHelper.loginPrefKey, true);
                            sessionHelper.loginPrefsEditor.putString(sessionHelper.profileIdKey, profileId);
                            sessionHelper.loginPrefsEditor.putString(sessionHelper.userNameKey, userName);
                            sessionHelper.loginPrefsEditor.putString(sessionHelper.userEmailKey, userEmail);
                            sessionHelper.loginPrefsEditor.putString(sessionHelper.userPasswordKey, password);
                            sessionHelper.loginPrefsEditor.putString(sessionHelper.subscriptionStatusKey, subscription);
                            sessionHelper.loginPrefsEditor.commit();

                            //save user in local database

                            Cursor userCursor = dbHelper.getUserByEmail(email);
                            // The lookup uses the typed email, not the one the server returned. A
                            // row is inserted only when none exists, with the name, email,
                            // subscription and today's date, and empty strings in the other
                            // columns.
                            if (userCursor.moveToFirst() && userCursor.getCount() != 0) {
                                Log.d("sqlite check", "do nothing");
                            } else {
                                String currentDate = BookDownloadUtils.getCurrentDate();
                                if (dbHelper.insertUser(userName, email, "", "", subscription, "", "", "", "", currentDate)) {
                                    Log.d("sqlite check", "insert ok");
                                } else {
                                    Log.d("sqlite check", "something wrong");
                                }
                            }


                            // Saving again here stores the credentials that just succeeded, even
                            // if the box was checked before the fields were filled.
                            if (checkBox.isChecked()) {
                            prefsEditor.putString("pref_email", emailField.getText().toString());
                            prefsEditor.putString("pref_password", passwordField.getText().toString());
                            prefsEditor.putBoolean("pref_check", true);
                            prefsEditor.commit();
                            }
                            emailField.setText("");
                            passwordField.setText("");

                            // Returning to the calling screen refreshes MainActivity's static
                            // adapter, if one exists, so its list redraws for the logged-in user.
                            if (BookDownloadUtils.loginFromApp == true) {

                                BookDownloadUtils.loginFromApp = false;
                                RecyclerView.Adapter adapter = MainActivity.adapter;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                onBackPressed();

                            } else {
                                startActivity(new Intent(LoginActivity.this, MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        } else {
                            // A failed entry shows a dialog; the progress dialog is still
                            // dismissed after the loop.
                            showResponseDialog("Your email or password is incorrect. Please try again", "Login Failed", "false");
                        }
                    }

                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // A malformed reply dismisses the progress dialog and shows the generic
                    // network error.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showResponseDialog(getResources().getString(R.string.unexpected_network_error), "Login Failed", "false");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network or HTTP failure only hides the progress dialog; no message is shown.
                progressDialog.dismiss();
            }
        });
    }

}
