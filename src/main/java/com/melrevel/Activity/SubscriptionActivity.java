/*
 * Lets a user buy, restore or redeem a subscription, or sends them on to a regional pricing
 * screen. onCreate reads the "login" preferences and, for some African locales, starts
 * SubscriptionOtherActivity with local prices. It then connects a Play Billing client, and once
 * the connection is ready it reads the newest subscription history record to work out the expiry
 * and report the status to the server. The purchase buttons query three subscription SKUs and
 * launch the billing flow. Each result comes back through onPurchasesUpdated, which stores the
 * plan in DatabaseHelper, sets subscription_status in preferences, shows a dialog and reports the
 * purchase to the server. Vouchers go from a dialog to a Volley POST whose JSON reply is shown in
 * a response dialog.
 */
package com.melrevel.Activity;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import data.local.db.DatabaseHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the billing client's PurchasesUpdatedListener in onCreate, so
 * every billing-flow result arrives at onPurchasesUpdated on this instance.
 */
public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Points to the "login" preferences file, which holds userEmail, locale codes, payment_method
     * and subscription_status. It is static, so every instance shares the reference, and onCreate
     * and submitVoucher reassign it.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * The one editor every method uses to write subscription_status. commit() writes
     * synchronously, so the value is stored before the dialog or network call that follows.
     */
    private static SharedPreferences.Editor prefsEditor;
    public Toolbar toolbar;
    Button premiumButton1, premiumButton2, voucherCodeButton, premium3MonthsButton;

    /**
     * Built and connected in onCreate, used by the purchase buttons and the check methods, and
     * closed in onDestroy.
     */
    private BillingClient billingClient;
    DatabaseHelper subscriptionManager;

    /**
     * Read once in onCreate. userEmail is null if the login preferences hold no email, and that
     * null is passed on to the database and the server URLs.
     */
    String userEmail, deviceDate, deviceId;
    private ProgressBar progressBar;
    /**
     * onCreate maps plan1Price to the monthly extra, plan2Price to the three-month extra and
     * plan3Price to the yearly extra. For "ke", for example, the extras are 103, 309 and 1030 with
     * the symbol KSh.
     */
    String plan1Price, plan2Price, plan3Price, currencySymbol;
    /**
     * Intent extra keys used when passing regional prices to SubscriptionOtherActivity.
     */
    String monthlyPriceKey = "mnt";
    String yearlyPriceKey = "yr";
    String threeMonthPriceKey = "threemonth";
    String currencyKey = "cur";
    String countryKey = "country";
    String fromKey = "from";

    /**
     * Reads the purchases the billing client has cached and activates the yearly plan locally if
     * one matches. Only the first SKU of each purchase is compared.
     */
    private void checkYearlyPurchase() {
        // A synchronous call that returns the billing client's cached purchases. It does not go
        // over the network.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult != null) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases != null) {

                if (!purchases.isEmpty() && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSkus().get(0);
                        if (sku.equals("yearly_rhapsody_subscription")) {
                            // Preferences and the toast change only when the database insert
                            // reports success.
                            if (subscriptionManager.insertSubscription("active", userEmail, "yearly")) {

                                prefsEditor.putString("subscription_status", "active");
                                prefsEditor.commit();
                                Toast.makeText(getApplicationContext(), "active", Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Same pattern as checkYearlyPurchase, but for the three-month SKU, stored under the plan type
     * "3months".
     */
    private void checkThreeMonthPurchase() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult != null) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases != null) {

                if (!purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        String sku = purchase.getSkus().get(0);
                        if (sku.equals("3months_rhapsody_subscription")) {
                            if (subscriptionManager.insertSubscription("active", userEmail, "3months")) {
                                prefsEditor.putString("subscription_status", "active");
                                prefsEditor.commit();
                                Toast.makeText(getApplicationContext(), "active", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Same pattern for the monthly SKU. A null purchase list returns early, while an empty one
     * falls through and does nothing.
     */
    private void checkMonthlyPurchase() {

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        if (purchasesResult != null) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases == null) {
                return;
            }
            if (!purchases.isEmpty()) {


                for (Purchase purchase : purchases) {
                    String sku = purchase.getSkus().get(0);
                    if (sku.equals("monthly_rhapsody_subscription")) {

                        if (subscriptionManager.insertSubscription("active", userEmail, "monthly")) {

                            prefsEditor.putString("subscription_status", "active");
                            prefsEditor.commit();
                            Toast.makeText(getApplicationContext(), "active", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }

        }


    }

    /**
     * Reports a completed Play purchase to the server as a GET. All values are joined into the
     * query string without encoding, so the URL is only well formed if each argument is free of
     * characters that need escaping.
     */
    public void sendSubscriptionUpdate(String email, String deviceId, String plan, String amtPaid, String deviceDate, String token, String payMethod) {

        String link = ApiUrls.SUBSCRIPTION_UPDATE_URL + email + "&device_id=" + deviceId + "&plan=" + plan + "&amt_paid=" + amtPaid + "&device_date=" + deviceDate + "&token=" + token + "&pay_method=" + payMethod;
        AsyncHttpClient client = new AsyncHttpClient();
        Log.d("check update link-->", link);
        // The response handler runs asynchronously on success. The failure callback is empty, so a
        // failed report leaves no trace on the device.
        client.get(link, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                // The server is expected to reply with {"result":[{msg, success, expiry_date,
                // email}]}. A missing key throws JSONException, which is caught below, and the
                // remaining entries are skipped.
                String s = new String(responseBody);

                JSONObject obj = null;
                try {
                    obj = new JSONObject(s);


                    // Getting Array of msg
                    JSONArray msg = obj.getJSONArray("result");

                    // Iterating all elements of msg
                    for (int i = 0; i < msg.length(); i++) {

                        JSONObject c = msg.getJSONObject(i);


                        String response_msg = c.getString("msg");
                        String success = c.getString("success");
                        String expiry_date = c.getString("expiry_date");
                        // This email comes from the server reply and shadows the method parameter,
                        // so the expiry update targets whichever account the server returns.
                        String email = c.getString("email");

                        // success is compared as the string "1". Any other value is ignored
                        // silently, with no toast and no database change.
                        if (success.equals("1")) {
                            Toast.makeText(getApplicationContext(), response_msg, Toast.LENGTH_SHORT).show();
                            subscriptionManager.updateExpiryDate(expiry_date, email);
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

    /**
     * Receives the outcome of launchBillingFlow. An OK result with purchases processes each one
     * through handlePurchase. A cancellation does nothing. Other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The user cancelled the purchase flow; nothing to do.
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            String FREE_PAID_MONTHLY_TYPE = "monthly";
            Log.d("INAPP->", "already owned ->" + purchases);

            if (subscriptionManager.insertSubscription("active", userEmail, FREE_PAID_MONTHLY_TYPE)) {
                prefsEditor.putString("subscription_status", "active");
                prefsEditor.commit();
                showResponseDialog("Your Premium Subscription is already paid, and still active. Subscription has been re-activated", "ALERT", "true");
            } else {
                Log.d("INAPP-->", "error with insert");

            }


        } else {
            // Handle any other error codes.
            Log.d("INAPP->", "something went wrong");
        }
    }

    /**
     * Initialisation order matters: preferences and the database must exist before the regional
     * redirect, the billing client must be built before the buttons use it, and the check methods
     * run last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_new);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        BookDownloadUtils.setRtlLayout(getWindow(), SubscriptionActivity.this);
        subscriptionManager = new DatabaseHelper(SubscriptionActivity.this);
        BookDownloadUtils manager = new BookDownloadUtils(SubscriptionActivity.this);

        // MODE_PRIVATE and the 0 passed further down are the same mode, so both calls open the
        // same "login" file.
        sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
        userEmail = sharedPreferences.getString("userEmail", null);
        deviceDate = BookDownloadUtils.getCurrentDate();
        // The device identifier is sent with server updates, and handlePurchaseHistory reads it
        // again.
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        sharedPreferences = getSharedPreferences("login", 0);
        progressBar = findViewById(R.id.progressbar_subscription);
        progressBar.setVisibility(View.GONE);
        String subscriptionStatus = sharedPreferences.getString("subscription_status", null);
        String user_locale_code = sharedPreferences.getString("user_locale_code", null);
        String user_locale_continent = sharedPreferences.getString("user_locale_continent", null);
        String[] countries = {"rw", "ug", "za", "zm", "ke", "tz", "gh", "ng"};
        // The redirect happens only when the stored continent is "Africa". A null continent or any
        // other value keeps the user on this screen with the Play Billing buttons.
        if (user_locale_continent != null && user_locale_continent.contentEquals("Africa")) {
            // The listed codes get local-currency prices. Any other African code gets the USD
            // prices in the else branch.
            if (Arrays.asList(countries).contains(user_locale_code)) {
                switch (user_locale_code) {
                    case "zm":
                        plan1Price = "13";
                        plan2Price = "39";
                        plan3Price = "130";
                        currencySymbol = "ZK";
                        break;
                    case "za":
                        plan1Price = "15";
                        plan2Price = "45";
                        plan3Price = "150";
                        currencySymbol = "ZAR";
                        break;
                    case "ng":
                        plan1Price = "300";
                        plan2Price = "900";
                        plan3Price = "3000";
                        currencySymbol = "₦";
                        break;
                    case "gh":
                        plan1Price = "3.5";
                        plan2Price = "10.5";
                        plan3Price = "30.5";
                        currencySymbol = "GH₵";
                        break;
                    case "ke":
                        plan1Price = "103";
                        plan2Price = "309";
                        plan3Price = "1030";
                        currencySymbol = "KSh";
                        break;
                    case "ug":
                        plan1Price = "4000";
                        plan2Price = "12000";
                        plan3Price = "40000";
                        currencySymbol = "UGX";
                        break;
                    case "tz":
                        plan1Price = "2298";
                        plan2Price = "6894";
                        plan3Price = "22980";
                        currencySymbol = "TZS";
                        break;
                    case "rw":
                        plan1Price = "917";
                        plan2Price = "2751";
                        plan3Price = "9170";
                        currencySymbol = "RWF";
                        break;
                }

                Intent intent = new Intent(SubscriptionActivity.this, SubscriptionOtherActivity.class);
                intent.putExtra(monthlyPriceKey, plan1Price);
                intent.putExtra(yearlyPriceKey, plan3Price);
                intent.putExtra(threeMonthPriceKey, plan2Price);
                intent.putExtra(currencyKey, currencySymbol);
                intent.putExtra(countryKey, user_locale_code);
                intent.putExtra(fromKey, "SubscriptionActivity");

                // startActivity does not finish this activity, so the rest of onCreate still runs
                // and this screen stays on the back stack.
                startActivity(intent);

            } else {
                // Fallback for African locales outside the list: the dollar prices are 2.99
                // monthly, 8.99 three-month and 25.99 yearly, with the currency sent as "$".
                plan1Price = "2.99";
                plan2Price = "8.99";
                plan3Price = "25.99";
                Intent intent = new Intent(SubscriptionActivity.this, SubscriptionOtherActivity.class);
                intent.putExtra(monthlyPriceKey, plan1Price);
                intent.putExtra(yearlyPriceKey, plan3Price);
                intent.putExtra(threeMonthPriceKey, plan2Price);
                intent.putExtra(currencyKey, "$");
                intent.putExtra(countryKey, user_locale_code);
                intent.putExtra(fromKey, "SubscriptionActivity");

                startActivity(intent);
            }
        }

        toolbar = findViewById(R.id.toolbar_profile);
        toolbar.setTitle("Subscription");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Read before connecting because the async setup callback captures it. The
        // purchase-history check runs only when no payment method is stored or the stored method
        // is "google".
        String paymentMethod = sharedPreferences.getString("payment_method", null);
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // Play Billing requires enablePendingPurchases before build(), otherwise building the
        // client fails.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        // Setup is asynchronous. The history query runs inside onBillingSetupFinished, so it
        // starts only after the service is connected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    Log.e("Billiing", "Do purchase");
                    if (paymentMethod == null || paymentMethod.contentEquals("google")) {
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(
                                    BillingResult billingResult,
                                    List<PurchaseHistoryRecord> purchasesList) {
                                Log.e("billing process", "purchasesResult.getPurchasesList():" + purchasesList.toString());
                                // Only the first history record is used, that is, whichever record
                                // Play returns at position 0 for the subscription type.
                                // handlePurchaseHistory receives its time, its first SKU and its
                                // token.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && purchasesList != null && !purchasesList.isEmpty()) {
                                    Log.e("History", String.valueOf(billingResult.getResponseCode()));
                                    PurchaseHistoryRecord subscriptionItem = purchasesList.get(0);
                                    Log.e("billing process item", subscriptionItem.toString());
                                    long purchaseTime = subscriptionItem.getPurchaseTime();
                                    String productId = subscriptionItem.getSkus().get(0);
                                    String purToken = subscriptionItem.getPurchaseToken();
                                    Log.e("Billing product", productId);
                                    handlePurchaseHistory(purchaseTime, productId, purToken);
                                } else {
                                    Log.e("Billing", "You are not a google billing subscriber");
                                }
                            }
                        });
                    }

                } else {
                    // show the error
                    Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            // Nothing reconnects after a disconnect. Later calls on billingClient depend on the
            // connection made here.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // All three buttons share this list and builder. Each click builds fresh params and
        // re-queries the SKU details before launching the flow.
        final List<String> skuList = new ArrayList<>();
        skuList.add("monthly_rhapsody_subscription");
        skuList.add("yearly_rhapsody_subscription");
        skuList.add("3months_rhapsody_subscription");
        final SkuDetailsParams.Builder skuParamsBuilder = SkuDetailsParams.newBuilder();
        skuParamsBuilder.setSkusList(skuList);
        skuParamsBuilder.setType(BillingClient.SkuType.SUBS);

        // Launches the billing flow for the entry at index 1 of the returned SKU details list. The
        // guard only checks that the list is non-empty.
        premiumButton1 = findViewById(R.id.btn_prem_1);
        premiumButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingClient.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                                flowBuilder.setSkuDetails(skuDetailsList.get(1));
                                BillingFlowParams billingFlowParams = flowBuilder.build();
                                billingClient.launchBillingFlow(SubscriptionActivity.this, billingFlowParams);
                            } else {
                                Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Launches the billing flow for the entry at index 2 of the returned SKU details list.
        premiumButton2 = findViewById(R.id.btn_prem_2);
        premiumButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingClient.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                                flowBuilder.setSkuDetails(skuDetailsList.get(2));
                                BillingFlowParams billingFlowParams = flowBuilder.build();
                                billingClient.launchBillingFlow(SubscriptionActivity.this, billingFlowParams);
                            } else {
                                Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Launches the billing flow for the entry at index 0 of the returned SKU details list.
        premium3MonthsButton = findViewById(R.id.btn_prem_3months);
        premium3MonthsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingClient.querySkuDetailsAsync(skuParamsBuilder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                                flowBuilder.setSkuDetails(skuDetailsList.get(0));
                                BillingFlowParams billingFlowParams = flowBuilder.build();
                                billingClient.launchBillingFlow(SubscriptionActivity.this, billingFlowParams);
                            } else {
                                Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        voucherCodeButton = findViewById(R.id.btn_voucher_code);
        voucherCodeButton.setOnClickListener(view -> onVoucherButtonClick(view));
        // These checks run right after startConnection returns, and they update the database and
        // status from whatever purchases the client has cached at that moment.
        checkMonthlyPurchase();
        checkYearlyPurchase();
        checkActiveStatus();
        checkThreeMonthPurchase();
    }

    private void onVoucherButtonClick(View view) {
        showVoucherDialog();
    }

    /**
     * Inflates the voucher layout into a dialog. The OK button submits the code and the dialog.
     * Cancel only dismisses it.
     */
    private void showVoucherDialog() {
        AppCompatActivity activity = SubscriptionActivity.this;
        ViewGroup viewGroup = findViewById(android.R.id.content);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_voucher, viewGroup, false);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        Button okButton = dialogView.findViewById(R.id.buttonok);
        Button cancelButton = dialogView.findViewById(R.id.buttoncancel);
        EditText vcode = dialogView.findViewById(R.id.voucher_code);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        okButton.setOnClickListener(view -> submitVoucher(vcode, alertDialog, view));
        cancelButton.setOnClickListener(view -> alertDialog.dismiss());

    }

    /**
     * Reads the email again from preferences rather than using the userEmail field, then sends the
     * request and dismisses the dialog at once, without waiting for the reply.
     */
    private void submitVoucher(EditText vcode, AlertDialog alertDialog, View view) {
        sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
        String email = sharedPreferences.getString("userEmail", null);
        String voucher = vcode.getText().toString();
        redeemVoucher(voucher, email);
        alertDialog.dismiss();
    }

    /**
     * Shows the progress bar, builds the voucher URL with spaces escaped as %20, and sends it as a
     * Volley POST. The voucher and email travel in the query string, and the body params are
     * empty.
     */
    private void redeemVoucher(String voucher, String email) {
        String voucher_url = ApiUrls.VOUCHER_URL + voucher + "&email=" + email;
        progressBar.setVisibility(View.VISIBLE);
        URI voucher_link = null;
        try {
            // Only spaces are escaped. Other characters that are illegal in a URI make the
            // constructor throw, and the exception is caught below.
            voucher_link = new URI(voucher_url.replace(" ", "%20"));
            Log.d("vouchercode>>>", String.valueOf(voucher_link));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Context cx = getApplicationContext();
        if (cx != null) {
            // A new RequestQueue is created for each redemption, using the application context so
            // the queue does not hold the activity.
            RequestQueue queue = Volley.newRequestQueue(cx);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, String.valueOf(voucher_link),
                    response -> handleVoucherResponse(response), error -> handleVoucherError(error)) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }

    /**
     * Shows a generic network-error toast. The progress bar visibility is left as it is.
     */
    private void handleVoucherError(VolleyError error) {
        Context cx = getApplicationContext();
        if (cx != null) {
            Toast.makeText(cx, getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Expects {"status": int, "msg": string}. A status of 1 shows a SUCCESS dialog that leads to
     * MainActivity, and any other value shows a FAILED dialog that stays here. Malformed JSON is
     * only printed, and the progress bar stays visible.
     */
    private void handleVoucherResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            Log.d("vouchercode>>>", response);
            int status = obj.getInt("status");
            String msg = obj.getString("msg");
            if (status == 1) {
                progressBar.setVisibility(View.GONE);
                showResponseDialog(msg, "SUCCESS", "true");
            } else {
                progressBar.setVisibility(View.GONE);
                showResponseDialog(msg, "FAILED", "false");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows msg under the title. closeActivity is a string flag, and only "true" makes the OK
     * button open MainActivity. Any other value just closes the dialog.
     */
    private void showResponseDialog(String msg, String title, String closeActivity) {
        AppCompatActivity activity = SubscriptionActivity.this;
        ViewGroup viewGroup = findViewById(android.R.id.content);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.my_dialog_response, viewGroup, false);


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        TextView t_title = dialogView.findViewById(R.id.txt_response_title);
        TextView txt_response = dialogView.findViewById(R.id.txt_response_content);
        txt_response.setText(msg);
        t_title.setText(title);
        builder.setPositiveButton("OK", (dialog, which) -> handleDialogClose(closeActivity, dialog, which));
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts MainActivity without finishing this activity. dialog and which are unused.
     */
    private void handleDialogClose(String closeActivity, DialogInterface dialog, int which) {
        if (closeActivity.equals("true")) {
            Intent i = new Intent(SubscriptionActivity.this, MainActivity.class);
            startActivity(i);
        }
    }

    private void checkActiveStatus() {

        String subscriptionStatus = sharedPreferences.getString("subscription_status", null);
        "active".equals(subscriptionStatus);

    }

    /**
     * Ends the billing service connection so the client does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Maps the first SKU of a purchase to a local plan type, a server plan label and an amount.
     * Monthly maps to "Basic" at 2.99, yearly to "Premium" at 25.99, and three-month to "Premium
     * 3" at 8.99. The server is told only after the local insert succeeds. Any other SKU is
     * ignored.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase.getSkus().get(0).equals("monthly_rhapsody_subscription")) {
            String token = purchase.getPurchaseToken();
            boolean vInserted = subscriptionManager.insertSubscription("active", userEmail, "monthly");
            if (vInserted) {
                prefsEditor.putString("subscription_status", "active");
                prefsEditor.commit();
                showResponseDialog("Your Monthly Premium Subscription has been activated. Enjoy unlimited access", "CONGRATULATIONS", "true");

                sendSubscriptionUpdate(userEmail, deviceId, "Basic", "2.99", deviceDate, token, "google");
            }
        } else if (purchase.getSkus().get(0).equals("yearly_rhapsody_subscription")) {
            String token = purchase.getPurchaseToken();
            Log.d("token-->", token);
            boolean vInserted = subscriptionManager.insertSubscription("active", userEmail, "yearly");
            if (vInserted) {
                prefsEditor.putString("subscription_status", "active");
                prefsEditor.commit();
                showResponseDialog("Your Yearly Premium Subscription has been activated. Enjoy unlimited access", "CONGRATULATIONS", "true");

                sendSubscriptionUpdate(userEmail, deviceId, "Premium", "25.99", deviceDate, token, "google");
            }
        } else if (purchase.getSkus().get(0).equals("3months_rhapsody_subscription")) {
            String token = purchase.getPurchaseToken();
            Log.d("token-->", token);
            boolean vInserted = subscriptionManager.insertSubscription("active", userEmail, "3months");
            if (vInserted) {
                prefsEditor.putString("subscription_status", "active");
                prefsEditor.commit();
                showResponseDialog("Your 3 Months Premium Subscription has been activated. Enjoy unlimited access", "CONGRATULATIONS", "true");

                sendSubscriptionUpdate(userEmail, deviceId, "Premium 3", "8.99", deviceDate, token, "google");
            }
        }
    }

    /**
     * Works out expiry as the purchase time plus a fixed period: 30, 90 or 365 days. A monthly
     * plan adds 30 × 86,400,000 = 2,592,000,000 ms. An unknown product ID keeps an offset of 0, so
     * the expiry falls on the purchase day.
     */
    private void handlePurchaseHistory(long purchaseTime, String productId, String purToken) {
        long timeAfter = 0;

        if (productId.equals("monthly_rhapsody_subscription")) {
            timeAfter = TimeUnit.DAYS.toMillis(30);

        } else if (productId.equals("3months_rhapsody_subscription")) {
            timeAfter = TimeUnit.DAYS.toMillis(90);

        } else if (productId.equals("yearly_rhapsody_subscription")) {
            timeAfter = TimeUnit.DAYS.toMillis(365);

        }

        // Dates are cut down to day precision through this "yyyy/MM/dd" format before they are
        // compared, so the time of day of the purchase is dropped.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
        String purchaseDate = fmt.format(new Date(purchaseTime));
        Date date2 = new Date(purchaseTime);
        String date = fmt.format((long) date2.getTime() + (long) timeAfter);

        String deviceDate = fmt.format(new Date());
        try {
            // Formatting and then parsing today's date gives local midnight of the current day as
            // the point to compare against.
            Date date3 = fmt.parse(deviceDate);

            // diff is the time from today to the expiry day, in ms. An expiry five days ahead
            // gives 5 × 86,400,000 = 432,000,000, which counts as active. On the expiry day itself
            // diff is 0, which counts as expired.
            long diff = new Date(date).getTime() - date3.getTime();


            Log.e("Billing product", productId);
            Log.e("time of purchase", purchaseDate);
            Log.e("time of expiry", date + " " + String.valueOf(new Date(date).getTime()));
            Log.e("device date", deviceDate + " " + String.valueOf(date3.getTime()));
            Log.e("time left", String.valueOf(diff));

            // These shadow the fields and read the device ID and email again, from the "login"
            // preferences through the application.
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Application application = getApplication();
            SharedPreferences loginPreferences = application.getSharedPreferences("login", 0);
            String userEmail = loginPreferences.getString("userEmail", null);

            // Both branches store the status locally first and then report the same dates, plan
            // and token to the server, differing only in the status string.
            if (diff <= 0) {
                Log.e("googleplay subscription", "Expired");
                prefsEditor.putString("subscription_status", "inactive");
                prefsEditor.commit();
                sendGoogleUpdate(purchaseDate, date, userEmail, "google", deviceId, "inactive", productId, purToken);

            } else {
                Log.e("googleplay subscription", "Active");
                prefsEditor.putString("subscription_status", "active");
                prefsEditor.commit();
                sendGoogleUpdate(purchaseDate, date, userEmail, "google", deviceId, "active", productId, purToken);

            }


        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the computed start and end dates, the status, the plan ID and the purchase token as an
     * unencoded GET query. The reply is only logged, and a failure is ignored.
     */
    private void sendGoogleUpdate(String purchaseDate, String date, String userEmail, String google, String deviceId, String status, String productId, String purToken) {


        String link = "https://api.example/api_google_subscription.php?start_date=" + purchaseDate + "&end_date=" + date + "&email=" + userEmail + "&payment_method=" + google + "&status=" + status + "&device_id=" + deviceId + "&plan=" + productId + "&token=" + purToken;
        AsyncHttpClient client = new AsyncHttpClient();
        Log.e("google update link-->", link);
        client.get(link, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody);
                Log.e("google update res", s);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


            }
        });

    }

    /**
     * Makes the toolbar's up arrow behave the same as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
