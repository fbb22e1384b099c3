/*
 * Reads the signed-in user's name and email from the login preferences, shows them, and keeps the
 * donate button's label in step with the typed amount. A non-empty amount is parsed as a double
 * and passed to RaveUiManager in US dollars, with a reference built from the device's ANDROID_ID
 * and the current time. RaveUiManager opens the Rave payment screen. The outcome arrives in
 * onActivityResult: success records the donation through sendDonationToServer, with the zone from
 * the same preferences; failure or cancel only shows a dialog.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A donation through Rave, for the users PartnerStripeActivity does not serve: the amount goes to
 * the Rave payment screen as RaveActivity sends a subscription, and only a paid donation is saved
 * to the donations (api-donate), as PartnerStripeActivity saves one.
 */
public class PartnerRaveActivity extends AppCompatActivity {

    /**
     * Used both for the Rave charge and for the record sent to the server, so the two name the
     * same currency.
     */
    private static final String CURRENCY = "USD";
    private Toolbar toolbar;
    private EditText amountInput;
    private Button donateButton;
    private SharedPreferences prefs;
    /**
     * amount is set on each button press and read again when the payment result arrives. The
     * recorded figure is therefore the text from the last press.
     */
    private String userName, userEmail, amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_rave);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        prefs = getSharedPreferences("login", MODE_PRIVATE);
        userName = prefs.getString("userName", null);
        userEmail = prefs.getString("userEmail", null);

        toolbar = findViewById(R.id.toolbar_partner_rave);
        toolbar.setTitle("Partner With Us");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.textView_partner_rave_names)).setText(userName);
        ((TextView) findViewById(R.id.textView_partner_rave_email)).setText(userEmail);
        amountInput = findViewById(R.id.editText_partner_rave_amount);
        donateButton = findViewById(R.id.button_partner_rave);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amountStr = amountInput.getText().toString();
                // Example: typing 25 makes the label "Donate $25"; clearing the field restores
                // "Donate".
                donateButton.setText(amountStr.isEmpty() ? "Donate" : "Donate $" + amountStr);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = amountInput.getText().toString();
                // Only emptiness is checked here. Double.parseDouble in pay throws
                // NumberFormatException for text that is not a number.
                if (amount.isEmpty()) {
                    amountInput.setError("Please enter the amount");
                } else {
                    pay();
                }
            }
        });
    }

    private void pay() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The reference has the form deviceId_millis; the millisecond time keeps one device's
        // references distinct between payments.
        String txRef = deviceId + "_" + System.currentTimeMillis();
        // The full user name goes into setlName. initialize opens the payment screen, and its
        // outcome comes back later through onActivityResult. onStagingEnv(false) sends the charge
        // to the live environment.
        new RaveUiManager(this).setAmount(Double.parseDouble(amount))
                .setCurrency(CURRENCY)
                .setEmail(userEmail)
                .setlName(userName)
                .setPublicKey("YOUR_RAVE_PUBLIC_KEY")
                .setEncryptionKey("YOUR_RAVE_ENCRYPTION_KEY")
                .setTxRef(txRef)
                .acceptCardPayments(true)
                .acceptAccountPayments(true)
                .onStagingEnv(false)
                .initialize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 4199 with a non-null Intent are handled. A result without
        // data is ignored, so no dialog appears.
        if (requestCode == 4199 && data != null) {
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                // The server is told only after Rave reports success, with the response fixed to
                // Complete. The zone falls back to "default" when none is stored.
                sendDonationToServer(userName, amount, prefs.getString("zone", "default"), CURRENCY, "Complete", userEmail);
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                showResultDialog("Sorry, transaction failed. Please Kindly try again", "PAYMENT FAILED");
            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                showResultDialog("You have canceled you payment", "PAYMENT CANCELED");
            }
        }
    }

    private void showResultDialog(String content, String title) {
        ViewGroup rootView = findViewById(android.R.id.content);
        View view = LayoutInflater.from(this).inflate(R.layout.my_dialog_response, rootView, false);
        ((TextView) view.findViewById(R.id.txt_response_title)).setText(title);
        ((TextView) view.findViewById(R.id.txt_response_content)).setText(content);
        // A null listener means OK simply dismisses the dialog.
        new AlertDialog.Builder(this).setView(view).setPositiveButton("OK", null).create().show();
    }

    /**
     * names follows DONATE_URL with no key of its own. names, zone and email are encoded; amount,
     * currency and response are appended as they stand, here the typed amount, USD and Complete.
     */
    public void sendDonationToServer(String names, String amount, String zone, String currency, String response, String email) {
        String url = ApiUrls.DONATE_URL + Uri.encode(names) + "&amount=" + amount + "&currency=" + currency
                + "&zone=" + Uri.encode(zone) + "&email=" + Uri.encode(email) + "&response=" + response;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                Log.e("Donation server update", new String(responseBody));
                try {
                    // Status 1 closes the screen after the toast. Any other status leaves it open
                    // with the amount still in the field.
                    if (new JSONObject(new String(responseBody)).getInt("status") == 1) {
                        Toast.makeText(getApplicationContext(), "Updated payment", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "Payment update failed", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is only logged, and the screen stays
                    // open without a message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                // When this runs, Rave has already reported the payment as successful; only the
                // record on the server was not written.
                Toast.makeText(getApplicationContext(), "Payment update failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like the back key, and true marks it as handled.
        onBackPressed();
        return true;
    }
}
