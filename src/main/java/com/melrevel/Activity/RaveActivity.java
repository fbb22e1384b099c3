/*
 * Takes a chosen subscription plan and price from the launching intent, opens the Rave payment
 * screen and, after a successful payment, activates the subscription on the server and locally.
 * onCreate reads the intent extras and the stored user details, builds a per-launch transaction
 * reference and starts the payment UI. The outcome returns through onActivityResult: success calls
 * activateSubscription, while failure or cancel shows a dialog. Activation sends the payment
 * details as a GET query, then updates the local expiry date and a shared-preferences flag before
 * showing a dialog that leads to MainActivity. The static preference fields are set in onCreate
 * and used from the network callback, so onCreate must run first.
 */
package com.melrevel.Activity;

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
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RaveUiManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import data.local.db.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it; assigned in onCreate and written from the activation
     * callback.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefsEditor;
    //Rave
    String deviceId,plan;
    /**
     * Milliseconds at launch; used only to make the transaction reference differ between launches
     * on one device.
     */
    long txTime;
    String deviceDate,userName,amount,country,year,threeMonths,currency,url,userEmail;

    /**
     * Intent extra keys shared by onCreate (reading) and onBackPressed (writing); planKey and
     * urlKey are only read, and fromKey is only written.
     */
    String amountKey="mnt",planKey="plan";

    String yearKey="yr";
    String threeMonthsKey="threemonth";
    String currencyKey="cur";
    String countryKey="country";
    String fromKey="from";
    String urlKey="url";
    private DatabaseHelper dbHelper;

    /**
     * Only the exact string "true" starts MainActivity, leaving this activity on the stack; any
     * other value finishes this screen. The dialog and button index are not consulted.
     */
    private void finishOrOpenMain(String showMainBoo,DialogInterface dialogInterface, int i) {
        if(showMainBoo.equals("true")) {
            startActivity(new Intent(this, MainActivity.class));
        }
        else
            finish();
    }
    private void showResultDialog(String content,String title,String showMainBool) {

        // Inflating against the content root with attachToRoot false gives the custom layout
        // proper layout params without adding it to the screen; the builder owns the view.
        ViewGroup rootView = findViewById(android.R.id.content);
        View view = LayoutInflater.from(this).inflate(R.layout.my_dialog_response, rootView, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        TextView txtTitle=(TextView)view.findViewById(R.id.txt_response_title);
        TextView txtContent=(TextView)view.findViewById(R.id.txt_response_content);
        txtContent.setText(content);
        txtTitle.setText(title);
        // The flag is captured here and checked only when OK is tapped.
        builder.setPositiveButton("OK", (dialogInterface,i)->finishOrOpenMain(showMainBool,dialogInterface,i));
        builder.create().show();
    }


    /**
     * The email is appended directly after ApiUrls.subscriptionUrl with no key of its own, and
     * values are joined as given. A null argument becomes the text "null", so the rave call sends
     * "&token=null".
     */
    public void activateSubscription(String email,String deviceIds,String planType, String amoun,String deviceDate,String token,String method)
    {
        String url = ApiUrls.subscriptionUrl +email+"&device_id="+deviceIds
                +"&plan="+planType+"&amt_paid="+amoun+"&device_date="+deviceDate+"&token="+token
                +"&pay_method="+method;

        Log.d("check update link-->", url);

        AsyncHttpClient client = new AsyncHttpClient();
        // The request runs asynchronously; the callbacks below show a Toast and a dialog.
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("server subscr resp->",new String(bytes));
                String response=new String(bytes);
                JSONObject json_data = null;
                JSONArray jsonArray;
                try {
                    json_data = new JSONObject(response);
                    // Expects {"result":[{"msg","success","expiry_date","email"}, ...]}. A missing
                    // key throws JSONException, which is only printed, and every later entry is
                    // skipped.
                    jsonArray = json_data.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        json_data = jsonArray.getJSONObject(i);
                        String msg=json_data.getString("msg");
                        String success=json_data.getString("success");
                        String expiryDate=json_data.getString("expiry_date");
                        String emailg=json_data.getString("email");
                        // success is compared as text, so only "1" counts; any other value does
                        // nothing for that entry.
                        if(success.equals("1"))
                        {
                            Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
                            // The row is chosen by the email the server returns, not userEmail.
                            // The flag and the dialog follow only when the local update reports
                            // true.
                            if(dbHelper.updateExpiryDate(expiryDate,emailg))
                            {
                                Log.d("sqlite subscr status ->","OK");
                                prefsEditor.putString("subscription_status","active");
                                // commit writes synchronously, so the flag is stored before the
                                // dialog can open MainActivity.
                                prefsEditor.commit();
                                showResultDialog( "Your Premium Subscription has been Activiated","PAYMENT SUCCESSFUL","true");
                            }
                        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

        // Only request code 4199 with non-null data is handled here; anything else goes to the
        // superclass.
        if (requestCode == 4199 && data != null) {
            String response = data.getStringExtra("response");

            // Success activates with a null token and method "rave". Result codes other than the
            // three checked fall through with no dialog.
            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                //Payment was successful
                activateSubscription(userEmail,deviceId,plan,amount,deviceDate,null,"rave");
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {
                //Payment failed
                showResultDialog("Sorry, transaction failed. Please Kindly try again","PAYMENT FAILED","false");

            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                //Payment was cancelled/ dismissed
                showResultDialog("You have canceled you payment","PAYMENT CANCELED","false");
            }
        }else
            super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Default back handling finishes this activity, and SubscriptionOtherActivity is then
        // started with the pricing extras so it can show the plans again.
        super.onBackPressed();
        Intent intent=new Intent(RaveActivity.this, SubscriptionOtherActivity.class);
        // The "mnt" value sent back comes from this activity's own "monthly" extra, not from
        // amount, which holds the "mnt" value that was charged.
        intent.putExtra(amountKey,getIntent().getStringExtra("monthly"));
        intent.putExtra(yearKey,year);
        intent.putExtra(threeMonthsKey,threeMonths);
        intent.putExtra(currencyKey,currency);
        intent.putExtra(countryKey,country);
        intent.putExtra(fromKey,"RaveActivity");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed before any payment UI is built.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        // Mode 0 is Context.MODE_PRIVATE. userName and userEmail are null when the "login" file
        // lacks them.
        sharedPrefs = getSharedPreferences("login",0);
        prefsEditor = sharedPrefs.edit();
        amount=getIntent().getStringExtra(amountKey);

        year=getIntent().getStringExtra(yearKey);
        threeMonths=getIntent().getStringExtra(threeMonthsKey);
        plan=getIntent().getStringExtra(planKey);
        // Captured once when the screen opens and sent later with the activation request.
        deviceDate= BookDownloadUtils.getDeviceDate();
        currency=getIntent().getStringExtra(currencyKey);
        country=getIntent().getStringExtra(countryKey);
        url=getIntent().getStringExtra(urlKey);
        userName=sharedPrefs.getString("userName",null);
        userEmail=sharedPrefs.getString("userEmail",null);
        dbHelper=new DatabaseHelper(this);

        // ANDROID_ID ties both the transaction reference and the activation request to this
        // device.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        //generate unique transaction ref
        txTime=System.currentTimeMillis();

        // For example, id "a1b2" and time 1234567 give "a1b2_1234567".
        String txRef = deviceId+ "_" + String.valueOf(txTime);

        Log.d("Extra Rave Data",amount+" "+year+" "+currency+" "+country+" "+threeMonths+" "+url+" TxRef="+txRef);
        Log.d("Plans","plan= "+plan);

        // The "mnt" extra must be numeric text: "9.99" becomes 9.99, while a missing extra or
        // non-numeric text throws here. initialize() opens the payment UI, and its outcome arrives
        // in onActivityResult.
        new RaveUiManager(this).setAmount(Double.parseDouble(amount))
                .setCurrency(currency)
                .setEmail(userEmail)
                .setlName(userName)
                .setPublicKey("YOUR_RAVE_PUBLIC_KEY")
                .setEncryptionKey("YOUR_RAVE_ENCRYPTION_KEY")
                .setTxRef(txRef)
                .acceptAccountPayments(true)
                .acceptCardPayments(true)
                .acceptMpesaPayments(true)
                .acceptAchPayments(true)
                .acceptGHMobileMoneyPayments(true)
                .acceptUgMobileMoneyPayments(true)
                .acceptZmMobileMoneyPayments(true)
                .acceptRwfMobileMoneyPayments(true)
                .acceptSaBankPayments(true)
                .acceptUkPayments(true)
                .acceptBankTransferPayments(true)
                .acceptUssdPayments(true)
                .acceptFrancMobileMoneyPayments(true)
                .allowSaveCardFeature(true)

                .onStagingEnv(false)


                .shouldDisplayFee(false)

                .showStagingLabel(true)

                .initialize();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves like back and reopens the subscription screen.
        onBackPressed();
        return true;
    }

}
