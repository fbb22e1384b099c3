/*
 * Collects the sign-up form, checks it field by field and sends the new account to the server.
 * Tapping Register copies the field text into the string fields, and validateForm checks them in a
 * fixed order, marking only the first failing field. When every check passes and a network is
 * available, registerUser posts the data. A server success clears the form, stores a local user
 * row with today's date and shows a dialog whose OK opens LoginActivity. The password confirmation
 * is read live from its field, not from a snapshot.
 */
package com.melrevel.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import data.local.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used from the HTTP success callback to store the registered user
     * locally.
     */
    DatabaseHelper dbHelper;

    private EditText nameField,emailField,passwordField,phoneField,usernameField,confirmField;
    /**
     * Copies taken when Register is tapped; validation checks these copies, not the live field
     * text.
     */
    private String name,email,password,phone,username;
    @Override
    public void onBackPressed() {
        // LoginActivity is started before the default back handling finishes this screen.
        Intent intent=new Intent(RegisterActivity.this, LoginActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Text direction for the window is decided by BookDownloadUtils.
        BookDownloadUtils.setRtlLayout(getWindow(),this);

        dbHelper=new DatabaseHelper(this);
        nameField=findViewById(R.id.editText_name_register);
        emailField=findViewById(R.id.editText_email_register);
        passwordField=findViewById(R.id.editText_password_register);
        phoneField=findViewById(R.id.editText_phoneNo_register);
        usernameField=findViewById(R.id.editText_username);
        confirmField=findViewById(R.id.editText_password_register_confirm);
        Button registerButton=findViewById(R.id.button_submit);
        TextView loginButton=findViewById(R.id.textView_login_register);
        TextView title=findViewById(R.id.text_reg_title);
        TextView signTitle=findViewById(R.id.text_sign_title);
        title.setTypeface(BookDownloadUtils.bookTypeface);
        loginButton.setTypeface(BookDownloadUtils.bookTypeface);
        registerButton.setTypeface(BookDownloadUtils.bookTypeface);
        signTitle.setTypeface(BookDownloadUtils.bookTypeface);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent=new Intent(RegisterActivity.this,LoginActivity.class);
                startActivity(intent);
                // finishAffinity also closes the activities below this one in the task, so back
                // from login does not return to this form.
                finishAffinity();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                name=nameField.getText().toString();
                email=emailField.getText().toString();
                password=passwordField.getText().toString();
                phone=phoneField.getText().toString();
                username=usernameField.getText().toString();
                Log.d("check uname-->",username);
                // The request is sent only when every check inside passes.
                validateForm();

            }
        });
    }

    public void validateForm()
    {
        // Earlier errors are cleared so that after this pass only the first failing field shows
        // one.
        nameField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);
        confirmField.setError(null);
        phoneField.setError(null);
        usernameField.setError(null);


        // Both tests check for the empty string, so a name of only spaces passes.
        if(name.isEmpty() || name.equals(""))
        {
            nameField.requestFocus();
            nameField.setError(getResources().getString(R.string.please_enter_name));
        }

        else if(username.isEmpty() || username.equals(""))
        {
            usernameField.requestFocus();
            usernameField.setError(getResources().getString(R.string.please_enter_username));
        }
        else if(!isValidEmail(email) || email.isEmpty() )
        {
            emailField.requestFocus();
            emailField.setError(getResources().getString(R.string.please_enter_email));
        }
        else if(password.isEmpty() || password.equals(""))
        {
            passwordField.requestFocus();
            passwordField.setError(getResources().getString(R.string.please_enter_password));
        }
        else if (checkAlphanumeric(password)==0) {

            passwordField.requestFocus();
            passwordField.setError("Only Numbers and Letters allowed");
        }

        else if(!passwordsMatch())
        {
            confirmField.requestFocus();
            confirmField.setError("Passwords don't match");
        }
        else  if(phone.isEmpty() || phone.equals(""))
        {
            phoneField.requestFocus();
            phoneField.setError(getResources().getString(R.string.please_enter_phone));
        } else {
            // Offline only shows a Toast; the form keeps its values for another try.
            if(BookDownloadUtils.isNetworkAvailable(this))
                registerUser(name,email,password,phone,username);
            else
                Toast.makeText(this,getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * matches() requires the whole string to match, not just part of it.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Compares the snapshot password with the confirmation field's current text.
     */
    private boolean passwordsMatch()
    {
        boolean isMatch=false;
        String confirmPassword=confirmField.getText().toString();
        if(password.equals(confirmPassword))
            isMatch=true;
        else {
            Toast.makeText(this,"Password Not matching",Toast.LENGTH_SHORT).show();
        }
        return isMatch;
    }

    private void showResultDialog(String content,String title,String showLoginBool) {

        ViewGroup rootView = findViewById(android.R.id.content);
        View view = LayoutInflater.from(this).inflate(R.layout.my_dialog_response_blue, rootView, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        TextView txtTitle=view.findViewById(R.id.txt_response_title);
        TextView txtContent=view.findViewById(R.id.txt_response_content);
        txtContent.setText(content);
        txtTitle.setText(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the exact string "true" opens login; "false" just closes the dialog and
                // leaves the form on screen.
                if(showLoginBool.equals("true")) {
                    Intent intent=new Intent(RegisterActivity.this,LoginActivity.class);
                    startActivity(intent);
                }

            }
        });
        builder.create().show();

    }


    /**
     * Returns 1 or 0 rather than a boolean. trim() is used only for the blank test, so "ab c"
     * still returns 0 because the space is matched.
     */
    public int checkAlphanumeric(String string) {
        if (string == null || string.trim().isEmpty()) {
            System.out.println("Incorrect format of string");
            return 0;
        }

        // check if contains special character
        Pattern pattern = Pattern.compile("[^A-Za-z0-9]");
        java.util.regex.Matcher matcher = pattern.matcher(string);
        boolean found = matcher.find();
        if (found){
            System.out.println("There is a special character in my string ");
            return 0;
        }else{
            System.out.println("There is no special char.");
            return 1;
        }
    }


    public void registerUser(String name,String email,String password,String phone,String username)
    {
        // Uri.encode percent-encodes each value, so "Ann Lee" becomes "Ann%20Lee". "name=" follows
        // ApiUrls.registerUrl directly, so that constant has to end where a query parameter can
        // begin.
        String url = ApiUrls.registerUrl +
                "name="+Uri.encode(name)+"&phone="+Uri.encode(phone)+"&username="+Uri.encode(username);
        // the email and password go in the POST body, not in the logged link
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        Log.d("registrationlink-->", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("Response",new String(bytes));
                String response=new String(bytes);
                JSONObject json = null;
                JSONArray jsonArray;
                try {

                    json = new JSONObject(response);
                    // Expects {"EBOOK_APP":[{"msg","success"}, ...]}. Parse errors are only
                    // printed, so the user then sees no dialog.
                    jsonArray = json.getJSONArray("EBOOK_APP");
                    Log.d("Response",jsonArray.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json = jsonArray.getJSONObject(i);
                        String msg=json.getString("msg");
                        String success=json.getString("success");
                        // Only the text "1" counts as success; any other value shows the server's
                        // msg as a failure.
                        if(success.equals("1"))
                        {
                            // A four-digit year, two-digit month and two-digit day, joined by
                            // hyphens, in the device's time zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            String date = dateFormat.format(new Date());
                            nameField.setText("");
                            emailField.setText("");
                            passwordField.setText("");
                            phoneField.setText("");
                            usernameField.setText("");
                            // name, email and phone here are registerUser's parameters, which
                            // shadow the fields. The empty strings fill the remaining columns of
                            // the local row.
                            dbHelper.addUser(name,email,
                                    phone,"","","",
                                    "","","", date);

                            // "true" makes the dialog's OK open LoginActivity.
                            showResultDialog(msg ,"Success","true");
                            }
                        else
                            showResultDialog(msg ,"Registration Failed","false");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any transport error or non-success status shows the same generic dialog.
                showResultDialog(getResources().getString(R.string.unexpected_network_error), "Registration Failed", "false");
            }
        });

    }


}
