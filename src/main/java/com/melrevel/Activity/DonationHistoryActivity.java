/*
 * Shows the signed-in user's donation history, or a prompt to start giving when there is none.
 * onCreate reads an email and a "partner_times" count from the launching intent. A count of "0"
 * shows the prompt at once; otherwise fetchDonations issues a GET, and its handler either shows
 * the prompt, logs a message or fills the RecyclerView with DonationItem rows. The prompt's button
 * chooses PartnerRaveActivity or PartnerStripeActivity from the "user_locale_continent" value in
 * the "login" preferences.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DonationsAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;

import cz.msebera.android.httpclient.Header;

import app.model.DonationItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationHistoryActivity extends AppCompatActivity {


    private Toolbar toolbar;
    private RecyclerView historyList;
    private ProgressBar progressBar;
    private LinearLayout partnerPrompt;
    private Button partnerButton;
    private TextView noPartnerTimesText;
    private DonationsAdapter donationsAdapter;
    /**
     * Static, so it is shared across instances; it is assigned in onCreate before the button can
     * be tapped.
     */
    private static SharedPreferences loginPrefs;

    /**
     * The list is local to each call and goes to a new DonationsAdapter, so each fetch replaces
     * the earlier adapter rather than adding to it.
     */
    public void fetchDonations(String useremail){
         List<DonationItem> donationList = new ArrayList<>();

        String url = "https://api.devotionals.example/api-donate/?fetch&email="+useremail;
        Log.e("donations", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressBar.setVisibility(View.GONE);
                Log.e("Donationsurl>>", new String(responseBody));
                String responseStr = new String(responseBody);
                try {
                    // The body is parsed as one JSON object, and the branch is chosen by whether
                    // it has a "status" key.
                    JSONObject jsonResponse = new JSONObject(responseStr);

                    if(jsonResponse.has("status")){

                        String message = jsonResponse.getString("response");
                        String status = jsonResponse.getString("status");
                        // A status of "0" shows the same partnership prompt onCreate shows for a
                        // zero count; any other status only logs the "response" text.
                        if(status.contentEquals("0")){
                            partnerPrompt.setVisibility(View.VISIBLE);
                        }
                        else
                            Log.e("Got donations", "true->"+ message);
                    }
                    else{
                        // Without "status", the body must hold an array under the key "resonse" as
                        // written; each element needs "amt_paid", "dt_timestamp", "response" and
                        // "currency", or a JSONException ends parsing and no rows are shown.
                        JSONArray jsonArray = jsonResponse.getJSONArray("resonse");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject donationDetails = jsonArray.getJSONObject(i);
                            DonationItem donation = new DonationItem();

                            donation.amount = donationDetails.getString("amt_paid");
                            donation.time = donationDetails.getString("dt_timestamp");
                            donation.status = donationDetails.getString("response");
                            donation.currency = donationDetails.getString("currency");
                            donationList.add(donation);

                        } // End Of For Loop

                        // An empty array leaves the RecyclerView without an adapter, so the screen
                        // stays blank and shows no prompt.
                        if (!donationList.isEmpty()) {
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                            historyList.setLayoutManager(linearLayoutManager);
                            donationsAdapter = new DonationsAdapter(getApplicationContext(), donationList);
                            historyList.setAdapter(donationsAdapter);
                        }
                    }


                } catch (JSONException e) {
                    // Parse failures are only printed; the spinner is already hidden, so the user
                    // sees an empty screen.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // On a network failure only the spinner is hidden; no message or prompt appears.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation_history);

        toolbar = findViewById(R.id.toolbar_don_history);
        toolbar.setTitle("Your Givings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        historyList = findViewById(R.id.rv_donations_history);
        progressBar = findViewById(R.id.pb_donations);
        partnerPrompt = findViewById(R.id.ll_start_partnership);
        partnerButton = findViewById(R.id.bt_partner_now);
        noPartnerTimesText = findViewById(R.id.tv_no_partner_times);


        // The caller must supply both extras; partner_times is dereferenced directly below.
        String useremail = getIntent().getStringExtra("user_email");
        String partnerTimes = getIntent().getStringExtra("partner_times");
        if(partnerTimes.contentEquals("0")){
            partnerPrompt.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }else {
            fetchDonations(useremail);
        }
        // Set in both branches, so the count shows even while donations load.
        noPartnerTimesText.setText(partnerTimes);
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);


        partnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent;
                String locationStatus = loginPrefs.getString("user_locale_continent", null);
                // Only the exact value "Africa" opens PartnerRaveActivity; a missing preference or
                // any other value opens PartnerStripeActivity.
                if (locationStatus != null && locationStatus.contentEquals("Africa")) {
                    intent = new Intent(getApplicationContext(), PartnerRaveActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(getApplicationContext(), PartnerStripeActivity.class);
                    startActivity(intent);
                }
            }
        });

    }



    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        finish();
        return super.onSupportNavigateUp();
    }
}
