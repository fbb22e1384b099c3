/*
 * Takes a donation amount and card details, then runs a card payment in three stages. First, a
 * JSON POST asks a payment server for a client secret and a publishable key. Next, Stripe confirms
 * the payment with the card widget's parameters. Last, the result comes back through
 * onActivityResult and is shown in a dialog. Confirming the success dialog reads the id from the
 * pretty-printed PaymentIntent JSON and reports the donation to a second server with the user's
 * name, email and stored zone from the "login" preferences. The progress dialog opened on the
 * Donate click is dismissed by the request error handler, the result dialog or the report failure
 * handler, and a report status of 1 closes the activity.
 */
package com.melrevel.Activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import cz.msebera.android.httpclient.Header;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerStripeActivity extends AppCompatActivity {
    private TextView emailView,namesView;
    private Button donateButton;
    /**
     * Assigned in confirmPayment and read in onActivityResult, where it turns Stripe's activity
     * result into a PaymentIntentResult.
     */
    private Stripe stripe;
    private CardInputWidget cardInput;
    private EditText amountInput;
    private ACProgressFlower progressDialog;
    /**
     * Both point at the "login" preferences; the editor is used only by ensureZonePref to seed the
     * zone key.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Toolbar toolbar;
    /**
     * Read once in onCreate; name and email are shown on screen and sent again in the donation
     * report, while the locale code is only checked for null.
     */
    private String userName;
    private String userEmail;
    private String localeCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // get user details
        prefs = getSharedPreferences("login", MODE_PRIVATE);
        userName = prefs.getString("userName", null);
        userEmail = prefs.getString("userEmail", null);
        localeCode = prefs.getString("user_locale_code", null);
        // A missing locale code only produces a toast; nothing else in the class reads localeCode.
        if(localeCode==null){
            Toast.makeText(getApplicationContext(), "No country in prefs",Toast.LENGTH_LONG).show();
        }
        toolbar = findViewById(R.id.toolbar_donate);
        toolbar.setTitle("Partner With Us");
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, because getSupportActionBar returns the toolbar
        // installed by that call.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        emailView = findViewById(R.id.tv_donate_email);
        namesView = findViewById(R.id.tv_donate_names);
        donateButton = findViewById(R.id.bt_donate_button);
        cardInput = findViewById(R.id.cardInputWidget);
        amountInput = findViewById(R.id.et_donate_amount);
        emailView.setText(userEmail);
        namesView.setText(userName);
        //set up progress dialog
        ACProgressFlower.Builder progressBuilder = new ACProgressFlower.Builder(this);
        progressBuilder.direction(100);
        progressBuilder.themeColor(Color.BLUE);
        progressBuilder.text("Paying...");
        progressBuilder.textColor(Color.WHITE);
        progressBuilder.fadeColor(0);
        // Built once and reused for every payment attempt; later steps only show and dismiss it.
        progressDialog = progressBuilder.build();

        //load prefs
        prefs = getSharedPreferences("login", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        ensureZonePref();
        //DONATE BUTTON CLICK LISTENER
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountInput.getText().toString();
                // The card is checked before the amount: with no card the user gets the card toast
                // even when the amount is also empty, and the amount error appears only once a
                // card is entered.
                if(amount.isEmpty() || cardInput.getCard()==null ){
                    if(cardInput.getCard()== null){
                        Toast.makeText(getApplicationContext(), "Please enter card number",Toast.LENGTH_LONG).show();
                    }
                    else{
                        amountInput.setError("Please enter the amount");
                    }
                }
                else{
                    // The dialog stays up across the server request and the Stripe confirmation,
                    // and is dismissed later in showResultDialog or the Volley error handler.
                    progressDialog.show();
                    createPaymentIntent(amount);
                }

            }
        });
        //amount input text change listener
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the typed amount on the button, so "25" gives "Donate $25"; an empty
                // field resets the label to "Donate".
                String amountStr = amountInput.getText().toString();
                donateButton.setText("Donate $" + amountStr);
                if(amountStr.isEmpty()){
                    donateButton.setText("Donate");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Requests fine location with request code 0, the code that onRequestPermissionsResult
        // checks; a denial there only produces a toast.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reacts only to the request made in onCreate, and only when a result is present and its
        // first entry was denied.
        if (requestCode == 0) {
            if (grantResults.length > 0
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Location services are required for connect to a reader.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the amount to the payment server; on reply it stores the publishable key in Stripe's
     * global PaymentConfiguration and then confirms the card payment with the returned client
     * secret.
     */
    private void createPaymentIntent(String amount) {
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Converts whole dollars to cents for the server, so "25" becomes "2500"; the amount then
        // goes into the JSON body as a string, not a number.
        amount = String.valueOf((Integer.parseInt(amount)) * 100);
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("currency", "usd");
            jo.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("Pubkeys", jo.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.payments.example/create.php", jo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("stripe response", response.toString());
                try {
                    String clientSecret = response.getString("clientSecret");
                    // The key name "publishablekey" is all lowercase, unlike "clientSecret"; if
                    // either key is missing, the catch only prints the trace and confirmPayment is
                    // not called.
                    String publishableKey = response.getString("publishablekey");
                    // Has to run before confirmPayment, which reads the key back from
                    // PaymentConfiguration to build the Stripe client.
                    PaymentConfiguration.init(
                            getApplicationContext(),
                            publishableKey
                    );
                    confirmPayment(clientSecret);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("stripe error", error.toString());
                progressDialog.dismiss(); // dismiss progress bar
                // Uses the error's message when it has one and otherwise its string form, so the
                // snackbar has text even for errors without a message.
                String errorText = error.getMessage() != null ? error.getMessage() : error.toString();
                Snackbar snackbar = Snackbar.make(donateButton, errorText, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#1A237E"));
                snackbar.show();
            }
        });
        requestQueue.add(request);

    }

    /**
     * status picks the wording and matches the three strings the payment callback passes; any
     * other value leaves the title and content with their layout text, while payOk and message go
     * on to the OK button handler.
     */
    private void showResultDialog(String status, String message, boolean payOk) {
        Log.e("payment_message", message);
        progressDialog.dismiss();
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Passing the content view as parent with attachToRoot false gives the inflated layout its
        // params while the AlertDialog, not the activity, holds the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog_response, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView title = dialogView.findViewById(R.id.txt_response_title);
        TextView content = dialogView.findViewById(R.id.txt_response_content);
        if(status.contentEquals("Payment completed")){
            title.setText("Successful payment");
            content.setText("Thank you " + Html.fromHtml("<b>" + namesView.getText().toString() + "</b>") + " for your donation to Dawnlight Devotions. We appreciate you and you are helping us make a difference.");
        }
        else if(status.contentEquals("Payment failed")){
            title.setText("Payment failed");
            content.setText("Please check your card details and try again");
        }
        else if(status.contentEquals("Error")){
            title.setText("Error");
            // Any error message containing "internet" is replaced by a fixed connectivity hint;
            // other messages are shown unchanged.
            if(message.contains("internet")){
                content.setText("Please check your internet connection and try again");
            }
            else{
                content.setText(message);
            }
        }
        builder.setPositiveButton("Ok", (dialog, which) -> onResultDialogClick(payOk, message,dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * On a successful payment, paymentJson is the Gson dump of the PaymentIntent; if it does not
     * parse or lacks "id", the catch skips the donation report entirely.
     */
    private void onResultDialogClick(boolean payOk,String paymentJson, DialogInterface dialog, int which) {
        if(payOk){
            dialog.dismiss();
            // The reported amount is the dollar value still in the input field, not the cent value
            // sent to the payment server.
            String amountStr = amountInput.getText().toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String today = sdf.format(new Date());
            try{
                JSONObject payment = new JSONObject(paymentJson);
                String paymentId = payment.getString("id");
                Log.e("payment_string", paymentId);
                // get zone
                String zone = prefs.getString("zone", null);
                sendDonationToServer(userName, amountStr, zone, "usd", "Complete", userEmail);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        else{
            dialog.dismiss();
        }
    }

    private void confirmPayment(String clientSecret) {
        PaymentMethodCreateParams params = cardInput.getPaymentMethodCreateParams();
        // When the widget yields no create parameters, no confirmation is started.
        if (params != null) {
            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                    .createWithPaymentMethodCreateParams(params, clientSecret);
            Context context = getApplicationContext();
            // A new Stripe client is built for each confirmation from the key that
            // createPaymentIntent stored in PaymentConfiguration.
            stripe = new Stripe(
                    context,
                    PaymentConfiguration.getInstance(context).getPublishableKey()
            );
            // The outcome of this call comes back through onActivityResult, which hands it to
            // stripe.onPaymentResult.
            stripe.confirmPayment(this, confirmParams);
        }
    }

    /**
     * Writes "default" under "zone" only when the key is missing, so an existing zone is never
     * overwritten.
     */
    private void ensureZonePref(){
        if (!prefs.contains("zone")) {
            Log.e("Added zone pref","true");
            prefsEditor.putString("zone", "default");
            prefsEditor.apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stripe matches requestCode against its own requests and delivers the parsed result to a
        // callback that holds this activity only weakly.
        stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Holds the activity through a WeakReference so a pending payment result does not keep a
     * finished activity in memory; when the activity is gone, onSuccess and onError return without
     * doing anything.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        @NonNull private final WeakReference<PartnerStripeActivity> activityRef;
        PaymentResultCallback(@NonNull PartnerStripeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final PartnerStripeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            PaymentIntent paymentIntent = result.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            // Only Succeeded and RequiresPaymentMethod lead to a dialog; for any other status this
            // method shows nothing.
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                activity.showResultDialog("Payment completed", gson.toJson(paymentIntent), true);

            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                // Payment failed
                activity.showResultDialog("Payment failed",
                        Objects.requireNonNull(paymentIntent.getLastPaymentError()).getMessage(), false);
            }
        }

        /**
         * Every failure reported by Stripe becomes an "Error" dialog carrying the exception's
         * message, which showResultDialog checks for the word "internet".
         */
        @Override
        public void onError(@NonNull Exception e) {
            final PartnerStripeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Payment request failed
            activity.showResultDialog("Error", e.getMessage(), false);
        }
    }

    /**
     * Reports the finished donation with a GET, putting each value into the query string as given;
     * a JSON reply with status 1 shows a toast and finishes the activity, and any other status
     * only shows a toast.
     */
    public void sendDonationToServer(String names, String amount, String zone, String currency, String response, String email) {
        String url = "https://backend.donations.example/api-donate/?save&names="+names+"&amount="+amount+"&currency="+currency+"&zone="+zone+"&email="+email+"&response="+response;
        Log.d("check sync link-->", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss(); // dismiss progress bar
            }
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                // The body is read as text, e.g. {"status":1} finishes the activity; a reply that
                // is not JSON or has no "status" only prints the trace.
                Log.e("Donation server update", new String(responseBody));
                String jsonString = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    int status = jo.getInt("status");
                    if(status == 1){
                        Toast.makeText(getApplicationContext(), "Updated payment",Toast.LENGTH_SHORT).show();
                        finish(); // close activity when donation is successful
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "Payment update failed",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
