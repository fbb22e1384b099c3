/*
 * Drives the home screen: today's devotional, a strip of featured videos, related books, a banner
 * slider, server-driven content cards and the user's subscription state. onCreateView binds the
 * views, opens the local stores and, when online, starts several independent network calls whose
 * callbacks fill those views and write the "login" SharedPreferences; offline it falls back to the
 * devotional database, a bundled asset and drawable banners. State is shared through fields: the
 * devotional sections set by either the database or the network path, the static preferences and
 * editor, and subscriptionStatus, which gates premium actions. onViewCreated then draws the video
 * strip from a cached response and refreshes it, and onResume re-reads the subscription state from
 * preferences.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.util.AppUtil;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.slidertypes.BaseSliderView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.RhapsodySearchActivity;
import com.melrevel.Activity.SubscriptionActivity;
import com.melrevel.Activity.UpdateActivity;
import com.melrevel.R;
import com.melrevel.Service.DevotionalService;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.App;
import com.melrevel.Util.BookDownloadUtils;
import com.melrevel.Util.CommonUtils;
import com.melrevel.Util.DownloadTracker;
import com.melrevel.model.Media;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.DynamicContentAdapter;
import app.adapter.RelatedBooksAdapter;
import app.adapter.VideoAdapter;
import data.local.db.BookStore;
import data.local.db.BookCache;
import data.local.db.DatabaseHelper;
import data.local.db.DbHelper;
import data.local.db.ReaderSession;
import app.model.BlogPost;
import app.model.Book;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callbacks: taps on the offline banner slides, download changes that redraw the
 * video strip, and purchase updates from the billing client built in queryBillingHistory.
 */
public class HomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener, DownloadTracker.Listener, PurchasesUpdatedListener {

    /**
     * Horizontal list filled in loadRelatedBooks from the related books carried by the first entry
     * of the shared related-books list.
     */
    private RecyclerView relatedBooksList;
    /**
     * The greeting views are looked up in the activity's layout, not this fragment's; the two
     * subscription texts are toggled as a pair, one visible and the other gone.
     */
    TextView relatedTitleText, greetTitleText, greetNameText, subscriptionText, subscriptionAfterText;
    private RelativeLayout relatedBookLayout;
    private TextView noBookFoundText;
    private  TextView noCommentText;

    // dialog box sections
    private TextView devoHeaderText;
    /**
     * Holds the excerpt followed by a red "read more" link; tapping it hides this view and reveals
     * the full sections.
     */
    private TextView devoDescriptionText;
    private TextView fullDevotionalText;
    private TextView fullConfessionText;
    private TextView confessionTitleText;
    private TextView furtherStudyText;
    private TextView furtherStudyTitleText;
    private TextView readingPlanAText;
    private TextView readingPlanATitleText;
    private TextView readingPlanBText;
    private TextView readingPlanBTitleText;
    private ImageView devoImageView;


    // title texts for fixed containers
    private TextView devoDescriptionTitleText;
    private TextView commentTitleText;

    //button variable for see all book
    Button viewAllButton;
    Button viewMoreVideosButton;

    // grouped videos component
    private TextView groupedVideosTitleText;
    private RecyclerView videosRecycler;
    /**
     * App-wide tracker taken from App in onCreate; this fragment listens to it only between
     * onStart and onStop.
     */
    private DownloadTracker downloadTracker;

    /**
     * Stores the date of the last devotional or book reading, set from the device date on each
     * read action.
     */
    ReaderSession readerSession;
    /**
     * Receives one slide per advert, built from the ads endpoint when online or from drawables
     * when offline.
     */
    private SliderLayout sliderLayout;

    /**
     * All four stores are created in onCreateView: devoStore caches devotionals by date, jsonStore
     * holds raw JSON by key and date, bookStore finds downloaded books by title, userStore holds
     * account rows and their subscription state.
     */
    DbHelper devoStore;
    BookCache jsonStore;
    BookStore bookStore;
    DatabaseHelper userStore;
    /**
     * Static, so every instance of this fragment shares them; the editor is created in
     * onCreateView, so any method that commits through it must run after that.
     */
    private static SharedPreferences loginPrefs;
    private static SharedPreferences.Editor loginPrefsEditor;

    /**
     * Image URL of today's devotional, set by whichever of the database or network loads ran last.
     */
    String devoImageUrl;
    /**
     * Today's date as yyyy-MM-dd, used as the key when storing and reading the devotional.
     */
    String todayDate;
    /**
     * Rebuilt for each advert in the online response, so it only ever holds one entry at a time.
     */
    HashMap<String, String> adImageUrls;
    /**
     * Offline banner drawables keyed by the name that each slide also stores as its "extra" bundle
     * value, which onSliderClick matches on.
     */
    HashMap<String, Integer> adImageResIds;

    Typeface publicSansFont;
    String logTag = "..." + HomeFragment.class.getSimpleName();
    SimpleDateFormat dateFormat;
    SimpleDateFormat weekdayFormat;
    CircleImageView profileImageView;
    private RecyclerView dynaRecycler;
    DynamicContentAdapter dynaContentAdapter;
    /**
     * Static and assigned in onCreateView; the search button only gets its click listener once a
     * devotional has been shown.
     */
    public static Button timelineButton;
    public static Button articleSearchButton;


    /**
     * Devotional sections from the last database or network load; subscriptionStatus is read from
     * preferences, defaults to "inactive", and any value other than "inactive" is treated as
     * subscribed.
     */
    String devoTitle, devoExcerpt, fullDevotion, furtherStudy, confession, readingPlanA, readingPlanB, subscriptionStatus;
     /**
      * Activity captured in onCreateView; checkAppUpdates builds update intents from it and skips
      * them while it is null.
      */
     Context activityContext;
    // Google Play Billing
    private BillingClient billingClient;


    /**
     * Sets up the horizontal video strip, draws it at once from the last cached response, then
     * requests a fresh list; the cached draw keeps the strip filled while the request is in flight
     * or if it fails.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // group title text
        groupedVideosTitleText = getView().findViewById(R.id.title_for_grouped_videos);
        videosRecycler = getView().findViewById(R.id.recycler_view_videos);
        videosRecycler.setHasFixedSize(true);
        videosRecycler.setNestedScrollingEnabled(false);
        videosRecycler.setItemViewCacheSize(20);
        videosRecycler.setDrawingCacheEnabled(true);
        videosRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        groupedVideosTitleText.setText(getString(R.string.rhapsody_sample_vids_title));
        // The cast relies on the layout giving this recycler a LinearLayoutManager; another
        // manager type throws ClassCastException here and none gives a NullPointerException.
        LinearLayoutManager llm = (LinearLayoutManager) videosRecycler.getLayoutManager();
        llm.setOrientation(RecyclerView.HORIZONTAL);


        viewMoreVideosButton = getView().findViewById(R.id.btn_view_more_videos);
        viewMoreVideosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // subscriptionStatus holds the value read at view creation or at the last
                // onResume, so a status written to preferences by a network check only affects
                // this button after the next refresh.
                if (subscriptionStatus.equals("inactive") ) {
                    showPremiumDialog(getString(R.string.pop_video));
                } else {
                    // Assumes the host activity is MainActivity; any other host makes this cast
                    // throw.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showHomeFragment();
                }
            }
        });

        // A null cached string only logs a warning inside showFeaturedVideos, so the first run
        // starts with an empty strip.
        showFeaturedVideos(CommonUtils.loadString(getContext(), "RESPONSE_KEY_FEATURED_VIDEOS"));


        loadRandomVideos();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAdded();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the application object to be App; the tracker is fetched here but only
        // registered in onStart.
        downloadTracker = ((App)getActivity().getApplication()).getDownloadTracker();
    }

    /**
     * Success path of loadRandomVideos: draws the response and caches it under the key
     * onViewCreated reads, so the next view creation starts from this list. Returns early once the
     * fragment is detached, since both steps need a context.
     */
    private void onFeaturedVideosResponse(String response) {
        if (getContext() == null) return;

        Log.d(logTag, "Response:  " + response);
        showFeaturedVideos(response);
        CommonUtils.saveString(getContext(), "RESPONSE_KEY_FEATURED_VIDEOS", response);
    }


    /**
     * Errors are only logged; the strip keeps whatever the cached response drew.
     */
    private void  onVideosError(VolleyError error) {
        Log.e(logTag, error.toString());
        getContext();
    }

    /**
     * Posts to the random-videos endpoint and hands the body to onFeaturedVideosResponse; a new
     * Volley queue is created for every call, and a detached fragment sends nothing.
     */
    private void loadRandomVideos() {

        Context context = getContext();
        if (context == null) return;
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = "https://api.example/api-video/rand.php";
        StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                     onFeaturedVideosResponse(response);
                },
                error -> {
                    onVideosError(error);
                })
        {
            // The empty map means the POST carries no form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        queue.add(getRequest);
    }


    // expands the devotional into its full sections
    private void onDevotionalClick(View view) {
        devoDescriptionText.setVisibility(View.GONE);
        fullDevotionalText.setVisibility(View.VISIBLE);
        fullConfessionText.setVisibility(View.VISIBLE);
        confessionTitleText.setVisibility(View.VISIBLE);
        furtherStudyText.setVisibility(View.VISIBLE);
        furtherStudyTitleText.setVisibility(View.VISIBLE);
        readingPlanAText.setVisibility(View.VISIBLE);
        readingPlanATitleText.setVisibility(View.VISIBLE);
        readingPlanBText.setVisibility(View.VISIBLE);
        readingPlanBTitleText.setVisibility(View.VISIBLE);
        // Stores the device date, the same value onOpenBookClick stores when it finds a book.
        readerSession.setLastReadDate(BookDownloadUtils.getDeviceDate());
    }

    /**
     * Opens the current month's book from the local library. The title searched is the month name
     * in the default locale plus a fixed suffix; when no row matches, a dialog asks the user to
     * download it from the store. A matched row's stored path is tried as is, then with ".epub"
     * appended; if neither file exists nothing opens, though the read date is still stored.
     */
    private void onOpenBookClick(View view) {

        // Reuses the weekdayFormat field for a month-only pattern, replacing the pattern the
        // devotional loaders set in it.
        weekdayFormat = new SimpleDateFormat("MMMM");
        String current_month = weekdayFormat.format(new Date()) + " Rhapsody";
        Log.d("OEPBSmonth->", current_month);
        Cursor bookQuery  = bookStore.getBookByTitle(current_month);
        String file_path="";
        String file_path_epub="";
        // The cursor is closed only inside this branch, after both paths are read.
        if (bookQuery != null && bookQuery.moveToFirst()) {
            file_path = bookQuery.getString(bookQuery.getColumnIndex("book_download_url"));
            file_path_epub = bookQuery.getString(bookQuery.getColumnIndex("book_download_url")) + ".epub";
            Log.d("check url", file_path);
            Log.d("check url", file_path_epub);
            bookQuery.close();

            readerSession.setLastReadDate(BookDownloadUtils.getDeviceDate());


            File file = new File(file_path);
            File file_epub = new File(file_path_epub);
            // The bare path wins over the .epub variant when both files exist; only the .epub
            // branch records a session book id.
            if (file.exists()) {
                FolioReader folioReader = FolioReader.get();
                Config config = AppUtil.getSavedConfig(getActivity());
                // complete initialization
                if (config == null) {
                    config = new Config();
                }
                // for one direction reading
                config.setAllowedDirection(Config.AllowedDirection.ONLY_HORIZONTAL);

                folioReader.setConfig(config, true).openBook(file_path);

            } else if (file_epub.exists()) {

                // the book id is made of the digits in the file path
                int bookId = Integer.parseInt(file_path_epub.replaceAll("\\D+",""));
                // Example: a stored path "/books/book_42" gives "/books/book_42.epub", whose
                // digits form 42; a path with no digits, or with more digits than fit in an int,
                // makes parseInt throw NumberFormatException.
                Log.d("check er", String.valueOf(bookId));
                // Saved as sess_book_id, which onResume reads back; commit writes synchronously
                // before the reader opens.
                loginPrefsEditor.putString("sess_book_id", String.valueOf(bookId));
                loginPrefsEditor.commit();


                FolioReader folioReader = FolioReader.get();

                Config config = AppUtil.getSavedConfig(getActivity());
                // complete initialization
                if (config == null) {
                    config = new Config();
                }

                // for one direction reading
                config.setAllowedDirection(Config.AllowedDirection.ONLY_HORIZONTAL);

                folioReader.setConfig(config, true).openBook(file_path_epub);

            }

        }
        else {

            //show popup

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("The " + current_month +
                    " is not available in your Library. Please Download it from the Store");
            // The Close listener is empty because any button press already dismisses the dialog.
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();


        }

    }

    private void onUpgradeClick(View view) {
        startActivity(new Intent(getActivity(), SubscriptionActivity.class));
    }

    //search on click for new book scdetail
    private void onSearchClick(View view) {

        // Inactive users get the subscribe dialog; others open the search screen with the
        // devotional title as its query, so this listener is set only after devoTitle is filled.
        if (subscriptionStatus.equals("inactive") ) {
            showSubscribeDialog();

        } else {
            Intent intent = new Intent(getActivity(), RhapsodySearchActivity.class);
            intent.putExtra("search_title", devoTitle);
            startActivity(intent);

        }

    }


    /**
     * Starts DevotionalService as a plain service and, if the platform refuses with
     * IllegalStateException, retries with a flag asking the service to run in the foreground.
     * Android 8 and later refuse plain starts from the background, so the retry uses
     * startForegroundService there and startService on older releases.
     */
    private void startDevotionalService() {

        if (getActivity() == null) return;
        try {
            getActivity().startService(new Intent(getActivity(), DevotionalService.class));
        } catch (IllegalStateException e) {
            Intent intent = new Intent(getContext(), DevotionalService.class);
            intent.putExtra("KEY_FOREGROUND_SERVICE", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(intent);
            } else {
                getActivity().startService(intent);
            }
            e.printStackTrace();
        }

    }

    /**
     * Reports a Play subscription's start and end dates, status, plan, device id, email and
     * purchase token to the backend as a GET query string built by plain concatenation. The
     * response body is only logged and failures are ignored, so nothing on this screen depends on
     * the report.
     */
    private void sendSubscriptionUpdate(String start_date, String end_date, String email, String payment_method, String device_id, String status, String plan, String tx_token){

        String data_url = "https://api.example/api_google_subscription.php?start_date="+start_date+
                "&end_date="+end_date+"&email="+email+"&payment_method="+payment_method+"&status="+status+"&device_id="+device_id+
                "&plan="+plan+"&token="+tx_token;

        // the purchase token is left out of the log
        Log.e("google update link-->", data_url.substring(0, data_url.indexOf("&token=")));

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(data_url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String response = new String(responseBytes);
                Log.e("google update res", response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            }
        });
    }

    /**
     * Derives the subscription window from the purchase time and product id, stores the resulting
     * status in preferences and reports it. Only the three known product ids set a length of 30,
     * 90 or 365 days; any other id leaves it at zero, so the window ends on the purchase day and,
     * with the zero-counts-as-expired rule below, comes out inactive for any purchase made today
     * or earlier.
     */
    private void handlePurchase(long purchase_billing_time, String billingProduct, String tx_token){
        long duration = 0;

        if (billingProduct.equals("monthly_rhapsody_subscription")){
            duration = TimeUnit.DAYS.toMillis(30); ;
        }

        if (billingProduct.equals("3months_rhapsody_subscription")){
            duration = TimeUnit.DAYS.toMillis(90);
        }

        if (billingProduct.equals("yearly_rhapsody_subscription")){
            duration = TimeUnit.DAYS.toMillis(365);
        }

        // Day precision only: start, end and today all drop the time of day, so expiry is compared
        // between local midnights.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

        String start_date = formatter.format(new Date(purchase_billing_time));
        // format receives the long sum as a Number. Example: a monthly purchase made twenty days
        // ago gives an end date ten days ahead.
        String end_date = formatter.format( new Date(purchase_billing_time).getTime()+duration);
        String todays_date = formatter.format( new Date());

        try {
            // get todays date.
            Date today_parsed = formatter.parse(todays_date);
            // new Date(String) parses the slash-separated end date in local time, so both values
            // are local midnights. Example: ten days left gives 10 × 86,400,000 = 864,000,000 ms;
            // an end date of today gives 0.
            long time_left = new Date(end_date).getTime() - today_parsed.getTime(); // milliseconds at 0:00 AM

            Log.e("Billing product", billingProduct);
            Log.e("time of purchase", start_date);
            Log.e("time of expiry", end_date + " " + (String.valueOf(new Date(end_date).getTime())));
            Log.e("device date", todays_date + " " + (String.valueOf(today_parsed.getTime())));
            Log.e("time left", String.valueOf(time_left ));

            // The device id comes from the platform's ANDROID_ID setting and the email from the
            // "login" preferences; a missing email is sent as the text "null".
            String device_id  = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            SharedPreferences m = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);;
            String userEmail =  m.getString("userEmail", null);


            // Zero counts as expired, so a subscription ending today is already inactive. This
            // runs from the billing query that checkSubscriptionStatus starts, so the status
            // written here replaces the one that method stored.
            if(time_left<=0 ){
                Log.e("googleplay subscription", "Expired");

                loginPrefsEditor.putString("subscription_status", "inactive");
                loginPrefsEditor.commit();
                sendSubscriptionUpdate(start_date, end_date, userEmail, "google", device_id, "inactive", billingProduct, tx_token);

            } else {
                Log.e("googleplay subscription", "Active");
                loginPrefsEditor.putString("subscription_status", "active");
                loginPrefsEditor.commit();

                sendSubscriptionUpdate(start_date, end_date, userEmail, "google", device_id, "active", billingProduct, tx_token);

            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and connects a new billing client, replacing the field, and reads the subscription
     * ("subs") purchase history. Only the first record is passed on: its purchase time, first
     * product id and token go to handlePurchase. It is called only from checkSubscriptionStatus,
     * when the stored payment method is "google" or null.
     */
    private void queryBillingHistory(){
        // Initialise Google billing component.
        BillingClient.Builder builder_1 = BillingClient.newBuilder(getActivity());
        builder_1.enablePendingPurchases();
        builder_1.setListener(this);
        billingClient = builder_1.build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is BillingResponseCode.OK; any other code shows the client's
                // debug message in a toast and stops.
                if (billingResult.getResponseCode() == 0) {

                    Log.e("Billing", "Is Okay and Started");

                    billingClient.queryPurchaseHistoryAsync("subs",
                            new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(BillingResult billingResult,
                                              List<PurchaseHistoryRecord> purchasesResult) {

                                    Log.e("billing process", "purchasesResult.getPurchasesList():" + (purchasesResult == null ? 0 : purchasesResult.size()));
                                    // An empty or null history, or a failed query, only logs; the
                                    // status stored by checkSubscriptionStatus then stands.
                                    if (billingResult.getResponseCode() == 0 && purchasesResult != null && !purchasesResult.isEmpty()) {

                                        Log.e("History", String.valueOf(billingResult.getResponseCode()));

                                        // Only the first record in the returned list is
                                        // considered; the rest are ignored.
                                        PurchaseHistoryRecord sub = purchasesResult.get(0);
                                        // getSkus() must return at least one id here, or get(0)
                                        // throws.
                                        Log.e("billing process item", sub.getSkus().get(0));
                                        long purchase_billing_time = sub.getPurchaseTime();

                                        String billingProduct = sub.getSkus().get(0);
                                        String tx_token = sub.getPurchaseToken();

                                        Log.e("Billing product", billingProduct);
                                        handlePurchase(purchase_billing_time, billingProduct, tx_token);


                                    } else {
                                        Log.e("Billing", "You are not a google billing subscriber");
                                    }
                                }
                            });

                }
                else{
                    Toast.makeText(getActivity(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }

            }

            // Disconnects are not retried; the next call to this method builds and connects a
            // fresh client.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    /**
     * Shows the subscribe dialog with SUBSCRIBE on the negative button and CANCEL on the positive
     * one. Returns quietly when detached. Both fetchTodayDevotional and checkSubscriptionStatus
     * call it, so one screen visit can raise it more than once.
     */
    public void showSubscribeDialog() {

        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_with_imageview, null);
        builder.setNegativeButton("SUBSCRIBE",
                (dialog, which) -> {
                    onSubscribeClick(dialog, which);

                });
        builder.setPositiveButton("CANCEL", null);

        builder.setView(view);
        builder.show();
    }

    private void onSubscribeClick(DialogInterface dialog, int i) {
        startActivity(new Intent(getActivity(), SubscriptionActivity.class));
    }

    /**
     * Shows a premium prompt carrying the given message. The activity's content view serves only
     * as the inflation parent so layout params resolve; attachToRoot is false, so the dialog view
     * is not added to it. Needs an attached activity.
     */
    private void showPremiumDialog(String message) {
        final ViewGroup nullParent = getActivity().findViewById(android.R.id.content);

        final View viewPremium = LayoutInflater.from(getActivity()).inflate(R.layout.my_dialog, nullParent, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewPremium);
        TextView tvContent = viewPremium.findViewById(R.id.txt_premium_content);
        tvContent.setText(message);

        builder.setPositiveButton("SUBSCRIBE NOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(getActivity(), SubscriptionActivity.class));
            }
        });
        builder.setNegativeButton("CANCEL", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }



    /**
     * Parses a response shaped as {"TV_APP": {"random_videos": [...]}} into media items via
     * CommonUtils.parseMediaList and shows them in the strip; a null or empty list hides the
     * strip. Malformed JSON is logged and leaves the strip as it was, and the return value is null
     * on every path.
     */
    private ArrayList<Media> showFeaturedVideos(String response) {

        if(response!=null) {

            Context context = getContext();
            try {

                JSONObject jsonObject = new JSONObject(response);
                JSONObject tvApp = jsonObject.getJSONObject("TV_APP");
                JSONArray randomVideos = tvApp.getJSONArray("random_videos");

                ArrayList<Media> groupOne = CommonUtils.parseMediaList(getContext(), randomVideos);

                if(groupOne != null && groupOne.size() > 0) {
                    // The adapter gets the shared download tracker so onDownloadsChanged can
                    // redraw it; the host must be MainActivity for the cast.
                    VideoAdapter horizontalAdapter = new VideoAdapter(2,
                            downloadTracker,(MainActivity) getActivity(), groupOne);
                    videosRecycler.setAdapter(horizontalAdapter);

                } else {
                    videosRecycler.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                Log.e(logTag, e.toString());
                e.printStackTrace();
            }

        } else {
            Log.w(logTag,"Last Response is NULL");
        }


        return null;
    }


    // here we are loading or fetching today devotional
    public void fetchTodayDevotional() {
        // Fetches today's devotional, stores it in devoStore under today's date and fills the
        // devotional views. The current millisecond timestamp added as the "cache" parameter makes
        // every URL distinct, so no cached copy is served.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        weekdayFormat = new SimpleDateFormat("EEEE, dd MMMM");
        todayDate=  dateFormat.format(new Date());
        String weekDay =  weekdayFormat.format(new Date());
        long timeStamp = System.currentTimeMillis();
        String url = ApiUrls.DEVOTIONAL_URL + todayDate + "&cache=" + timeStamp;

        Log.d("sqlite", "url= " + url);

        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds: 100,000,000 ms is about 27.8 hours.
        client.setTimeout(100000000);
        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                Log.d("devoresponse>>", new String (responseBytes));

                String response = new String(responseBytes);
                try {
                    // Populate devotional entity
                    JSONObject object = new JSONObject(response);
                    JSONArray devotion = object.getJSONArray("result");
                    // Every entry overwrites the same fields, so the last entry in "result" wins;
                    // an empty array leaves the previous values, which are then still inserted and
                    // shown.
                    for (int i = 0; i < devotion.length(); i++) {
                        JSONObject data = devotion.getJSONObject(i);
                        devoTitle = data.getString("title");
                        devoExcerpt= data.getString("excerpt");
                        devoImageUrl = data.getString("image");
                        fullDevotion = data.getString("body");
                        furtherStudy = data.getString("study");
                        confession = data.getString("confess");
                        readingPlanA= data.getString("BA");
                        readingPlanB= data.getString("BB");
                    }

                    // The insert result only chooses the log line; the views are filled either
                    // way.
                    if(devoStore.insertDevotional(devoTitle, devoExcerpt, devoImageUrl,fullDevotion, furtherStudy , confession, readingPlanA, readingPlanB , todayDate)){
                        Log.d("sqlite", "Today Devo " + todayDate + " added");
                    }
                    else{
                        Log.d("sqlite", "something wrong with insert " + todayDate);
                    }

                    devoHeaderText.setText("TODAY'S DEVOTIONAL");
                    String firstString = devoExcerpt;
                    String secondString = "<font color=#ff0000> Read More ...</font>";
                    devoDescriptionText.setText(Html.fromHtml(firstString + secondString));
                    devoDescriptionTitleText.setText(devoTitle);

                    // The header, excerpt and title above are set before this check; once
                    // detached, the image, full sections and search listener are skipped.
                    if (getActivity() == null) return;

                    Glide.with(getActivity())
                            .load(devoImageUrl)
                            .thumbnail(0.5f)
                            .centerCrop()
                            .into(devoImageView);

                    fullDevotionalText.setText(Html.fromHtml(fullDevotion));
                    fullConfessionText.setText(Html.fromHtml(confession));
                    furtherStudyText.setText(Html.fromHtml("<font color=#0078d7><u>" + furtherStudy + "</u></font>"));
                    readingPlanAText.setText(Html.fromHtml("<font color=#0078d7><u>" + readingPlanA + "</u></font>"));
                    readingPlanBText.setText(Html.fromHtml("<font color=#0078d7><u>" + readingPlanB + "</u></font>"));

                    // The search button becomes active only here and in loadDevotionalFromDb,
                    // after devoTitle is set.
                    articleSearchButton.setOnClickListener(HomeFragment.this::onSearchClick);


                    // show the subscription dialog to inactive users
                    if (subscriptionStatus.equals("inactive") ) {
                        // subscriptionStatus is the value read when the view was created, not any
                        // status a concurrent subscription check has since stored.
                        showSubscribeDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are silent; the views keep whatever was shown, which is empty on a
            // first run with no stored devotional.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            }
        });

    }

    /**
     * Asks the backend for the user's subscription status by email and device id and mirrors it
     * into userStore and the "login" preferences. Each entry under "EBOOK_APP" rewrites the same
     * keys, so the last entry decides. When the payment method is "google" or null, the Play
     * purchase history is queried, and handlePurchase then overwrites the status stored here.
     * subscriptionStatus itself is not changed here; it follows on the next refreshSubscriptionUi.
     */
    public void checkSubscriptionStatus() {
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String email =  loginPrefs.getString("userEmail", null);
        String device_id = BookDownloadUtils.getDeviceId();
        String data_url = "https://api.example/user_profile_status.php?email=" + email + "&deviceid="+device_id;
        Log.d("updatecheckres>>>", data_url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(data_url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String response = new String(responseBytes);
                Log.e("updatecheckres>>>", response);

                try {
                    // Populate user data
                    JSONObject responseObject = new JSONObject(response);

                    JSONArray resultArray = responseObject.getJSONArray("EBOOK_APP");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject data = resultArray.getJSONObject(i);
                        String status = data.getString("status");
                        String payment_method = data.getString("pay_method");
                        // Any status other than "active" is handled as inactive.
                        if (status.equals("active")) {
                            Log.d("status is-->", data.getString("status"));
                            userStore.updateSubscription("active", email, "");
                            loginPrefsEditor.putString("subscription_status", "active");
                            loginPrefsEditor.putString("payment_method", payment_method);
                            loginPrefsEditor.commit();

                            subscriptionText.setVisibility(View.GONE);
                            subscriptionAfterText.setVisibility(View.VISIBLE);
                            // Both branches query billing, so a Play subscription can turn an
                            // inactive backend status active, or an active one inactive.
                            if (payment_method==null || payment_method.contentEquals("google")){
                                queryBillingHistory();
                            }

                        } else {
                            Log.d("status is-->", "inactive");
                            userStore.updateSubscription("inactive", email, "");
                            loginPrefsEditor.putString("subscription_status", "inactive");
                            loginPrefsEditor.putString("payment_method", payment_method);
                            loginPrefsEditor.commit();
                            // Inactive users see the subscribe dialog on every check, in addition
                            // to the one fetchTodayDevotional may show.
                            showSubscribeDialog();
                            subscriptionText.setVisibility(View.VISIBLE);
                            subscriptionAfterText.setVisibility(View.GONE);
                            if (payment_method==null || payment_method.contentEquals("google")){
                                queryBillingHistory();
                            }
                        }
                        // update profile text
                        if (getActivity() != null) {
                            // Lets the activity redraw its profile area from the values just
                            // stored.
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.updateProfileInfo();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }


    /**
     * Reads update notices and acts on each one. A notice whose update value equals the fixed
     * string only wipes stored devotionals, and only for type "devotional"; any other value opens
     * UpdateActivity as forced or optional, or wipes devotionals for type "devotional". Those
     * other actions are skipped while activityContext is null, and activities start only while the
     * fragment is attached, so several notices can start several activities.
     */
    public void checkAppUpdates() {
        String data_url = ApiUrls.APP_UPDATES_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(data_url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String response = new String(responseBytes);

                try {
                    JSONObject responseObject = new JSONObject(response);

                    JSONArray resultArray = responseObject.getJSONArray("result");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject data = resultArray.getJSONObject(i);

                        String version = data.getString("update");

                        String type = data.getString("type");
                        String title = data.getString("title");
                        String content = data.getString("content");


                        // Compared as an exact string; no version ordering is applied.
                        if (version.equals("4.1")) {
                            if (type.equals("devotional")) {
                                // wipe stored devotionals
                                Log.d("sqlite", "wiping data...");
                                // After a wipe, loadDevotionalFromDb falls back to
                                // fetchTodayDevotional whenever it finds no row for today. The
                                // wipe is asynchronous, so it can land after this screen has
                                // already shown the stored devotional.
                                devoStore.clearDevotionals();
                            }
                        } else {

                            if (activityContext != null) {

                                if (type.equals("forced")) {
                                    Intent updateIntent = new Intent(activityContext, UpdateActivity.class);
                                    updateIntent.putExtra("UPDATE_TYPE", "forced");
                                    updateIntent.putExtra("UPDATE_TITLE", title);
                                    updateIntent.putExtra("UPDATE_CONTENT", content);
                                    if (isAdded()) {
                                        startActivity(updateIntent);
                                    }

                                } else if (type.equals("optional")) {

                                    Intent updateIntent = new Intent(activityContext, UpdateActivity.class);
                                    updateIntent.putExtra("UPDATE_TYPE", "optional");
                                    updateIntent.putExtra("UPDATE_TITLE", title);
                                    updateIntent.putExtra("UPDATE_CONTENT", content);
                                    if (isAdded()) {
                                        startActivity(updateIntent);
                                    }

                                } else if (type.equals("devotional")) {
                                    devoStore.clearDevotionals();

                                }
                            }

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            }
        });
    }

    /**
     * Shows today's devotional from devoStore, falling back to fetchTodayDevotional when there is
     * no row for today's date or its title is null or empty. The fallback makes a network call
     * even from the offline branch of onCreateView, where it then fails silently.
     */
    public void loadDevotionalFromDb() {

        Log.d("devo status->", "loading from sqlite");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        weekdayFormat = new SimpleDateFormat("EEEE, dd MMMM");
        todayDate  = dateFormat.format(new Date());
        Cursor c = devoStore.getDevotional(todayDate);

        if (c != null && c.moveToFirst()) {


            devoTitle = c.getString(c.getColumnIndex("title"));
            // A row whose title is empty counts as missing, so a partly stored devotional is
            // fetched again.
            if(devoTitle==null || devoTitle.isEmpty() ){
                // fetch a new devotional
                fetchTodayDevotional();

            }
            else {

                Log.d("sqlite", "devo  found");

                devoExcerpt = c.getString(c.getColumnIndex("excerpt"));
                devoImageUrl = c.getString(c.getColumnIndex("img"));
                fullDevotion = c.getString(c.getColumnIndex("full_devo"));
                furtherStudy = c.getString(c.getColumnIndex("further"));
                confession = c.getString(c.getColumnIndex("confession"));
                readingPlanA = c.getString(c.getColumnIndex("r1"));
                readingPlanB = c.getString(c.getColumnIndex("r2"));
                String devoSavedDate = c.getString(c.getColumnIndex("devodate"));
                // Closed only after every column has been read; the views below use the fields,
                // not the cursor.
                c.close();

                // load all datas here
                devoHeaderText.setText("TODAY'S DEVOTIONAL");
                String firstString = devoExcerpt;
                String secondString = "<font color=#ff0000> Read more ....</font>";
                devoDescriptionText.setText(Html.fromHtml(firstString + secondString));
                devoDescriptionTitleText.setText(devoTitle);

                // Loads the image straight into devoImageView; the network path loads it with
                // Glide instead.
                Picasso.get().load(devoImageUrl).into(devoImageView);

                fullDevotionalText.setText(Html.fromHtml(fullDevotion));
                Log.d("fulldevo", fullDevotion);
                fullConfessionText.setText(Html.fromHtml(confession));
                furtherStudyText.setText(Html.fromHtml("<font color=#0078d7><u>" + furtherStudy + "</u></font>"));
                readingPlanAText.setText(Html.fromHtml("<font color=#0078d7><u>" + readingPlanA + "</u></font>"));
                readingPlanBText.setText(Html.fromHtml("<font color=#0078d7><u>" + readingPlanB + "</u></font>"));

                // Enables search only now that devoTitle comes from the stored row.
                articleSearchButton.setOnClickListener(HomeFragment.this::onSearchClick);
            }


        }
        else {
            // fetch devotional from cloud
            Log.d("sqlite", "devo not found in sqlite, shifting to cloud");
            fetchTodayDevotional();
        }


    }

    /**
     * Asks the news endpoint whether an item is pending for this user and device on today's device
     * date. Each result with "available" equal to "1" and a status other than "1" opens the news
     * dialog, so several matches open several dialogs. A detached fragment returns at the first
     * match and skips the rest.
     */
    public void checkNews() {
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);;
        String email =  loginPrefs.getString("userEmail", null);
        String device_id = BookDownloadUtils.getDeviceId();
        String device_date = BookDownloadUtils.getDeviceDate();
        // ApiUrls.NEWS_URL must end where the email value begins; a missing email is sent as the
        // text "null".
        String data_url = ApiUrls.NEWS_URL + email + "&deviceid=" + device_id + "&device_date="
                + device_date;
        Log.d("news>>", data_url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(data_url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String response = new String(responseBytes);
                Log.d("news>>", response);

                try {
                    JSONObject responseObject = new JSONObject(response);
                    JSONArray resultArray = responseObject.getJSONArray("result");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject data = resultArray.getJSONObject(i);
                        String status= data.getString("status");

                        if (data.getString("available").equals("1")) {
                            if(!status.equals("1")) {
                                if (getActivity() == null) return;
                                showNewsDialog();

                            }


                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }


    /**
     * Clears the static ApiUrls.relatedBooks list, refills it from "EBOOK_APP[].related_books" and
     * shows related books. Each response entry builds its own list, and every book is added twice:
     * once to that list and once as a separate Book given that list. The adapter shows what the
     * first Book in ApiUrls.relatedBooks returns from getRelatedBooks.
     */
    public void loadRelatedBooks() {

        ApiUrls.relatedBooks.clear();
        String data_url = ApiUrls.RELATED_BOOKS_URL;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(data_url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                String response = new String(responseBytes);
                Log.d("Response", response);

                try {
                    JSONObject responseObject = new JSONObject(response);
                    JSONArray resultArray = responseObject.getJSONArray("EBOOK_APP");

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject data = resultArray.getJSONObject(i);
                        JSONArray related_books_item = data.getJSONArray("related_books");

                        List<Book> relatedList = new ArrayList<>();
                        ArrayList comments = new ArrayList<>();

                        if (related_books_item.length()!=0){
                            for (int l = 0; l < related_books_item.length(); l++) {
                                JSONObject related_book = related_books_item.getJSONObject(l);

                                String book_id = related_book.getString("id");
                                String book_title = related_book.getString("book_title");
                                String book_cover_img = related_book.getString("book_cover_img");
                                String author_name = related_book.getString("author_name");

                                // Only id, title, cover and author come from the response; the
                                // other fields get fixed empty or "0" values, and the cover name
                                // is prefixed with the book image base URL.
                                relatedList.add(new Book(book_id, book_title, "", ApiUrls.BOOK_IMAGE_URL + book_cover_img,
                                        "", "", "", "0", "0", "0", author_name, relatedList, comments));

                                Book relAdded = new  Book(book_id, book_title, "", ApiUrls.BOOK_IMAGE_URL + book_cover_img,
                                        "", "", "", "0", "0", "0", author_name, relatedList, comments);

                                ApiUrls.relatedBooks.add(relAdded);


                            }
                        }

                    }

                    // The adapter is built only while attached, since it needs the activity.
                    if (isAdded()) {


                        // With no related books at all, get(0) throws IndexOutOfBoundsException,
                        // which the general catch below logs; the view-all listener is still
                        // attached afterwards.
                        RelatedBooksAdapter relatedBooksAdapter = new RelatedBooksAdapter(getActivity(), ApiUrls.relatedBooks.get(0).getRelatedBooks());
                        relatedBooksList.setAdapter(relatedBooksAdapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Attached after every successful response, even when parsing failed, but not on
                // network failure, so the button does nothing until a response arrives.
                viewAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                        // Replacing the main frame swaps this fragment out for the category
                        // screen, tagged "most".
                        transaction.replace(R.id.framlayout_main, new CategoryFragment(),"most");
                        transaction.commit();
                        BookDownloadUtils.navigatedFromHome = true ;


                    }
                });


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
            }
        });

    }


    /**
     * Shows the first reading plan in a WebView dialog. Each "&" in the reference becomes ";" so
     * it stays inside the single reading parameter instead of starting a new one; for example "A &
     * B" becomes "A ; B". The client keeps tapped links inside the WebView. readingPlanA must be
     * set, so this only works after a devotional is loaded.
     */
    public void showOneYearPlan() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ONE YEAR READING PLAN");
        WebView wv = new WebView(getActivity());
        String bibleURL= readingPlanA.replace("&", ";");
        wv.loadUrl("https://api.example/bible.php?reading=" + bibleURL);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Same as showOneYearPlan for the second plan; this client only logs page start and finish and
     * does not override link handling.
     */
    public void showTwoYearPlan() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("TWO YEAR READING PLAN");
        WebView wv = new WebView(getActivity());
        String bibleURL= readingPlanB.replace("&", ";");
        Log.d("bible-->", bibleURL);
        wv.loadUrl("https://api.example/bible.php?reading=" + bibleURL);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished (WebView view, String url){
                Log.d("webview", "done") ;
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                Log.d("webview", "loading ...") ;
            }

        });

        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }


    /**
     * Same as showOneYearPlan for the further-study reference; furtherStudy must be set by a
     * devotional load first.
     */
    public void showFurtherStudy() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("FURTHER STUDY");
        WebView wv = new WebView(getActivity());
        String bibleURL= furtherStudy.replace("&", ";");

        wv.loadUrl("https://api.example/bible.php?reading=" + bibleURL);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }


    /**
     * Reads the bundled home JSON asset line by line, joining the lines with no separator, and
     * stores it in jsonStore under key "home" with today's date. Runs only on the offline path of
     * onCreateView; the insert result only chooses the log line.
     */
    public void loadHomeJsonFromAssets() {

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate  = dateFormat.format(new Date());
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            // open and read from file
            reader = new BufferedReader(
                    new InputStreamReader(getActivity().getAssets().open("home_sept.txt")));

            String readJson;
            while ((readJson = reader.readLine()) != null) {
                buffer.append(readJson);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String newsContent = buffer.toString();
        Log.i("JSON HOME FILE", newsContent );

        if( jsonStore.insertJson("home",newsContent, todayDate)) {
            Log.d("(json)sqlite--->", "insert OK at " + todayDate);
        } else {
            Log.d("(json)sqlite--->", "someting wrong" + todayDate);
        }

    }


    /**
     * Shows the news page for the stored email in a WebView dialog; a missing email is sent as the
     * text "null".
     */
    public void showNewsDialog() {
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);;
        String email =  loginPrefs.getString("userEmail", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        WebView wv = new WebView(getActivity());

        // With caching off, each opening fetches the page anew, so a changed news item shows at
        // once.
        wv.getSettings().setAppCacheEnabled(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.loadUrl("https://api.example/api-news/content/?email=" + email);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        builder.setView(wv);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }


    /**
     * Builds the whole screen. Order matters: the stores, preferences and static editor are
     * created before any loader runs, and subscriptionStatus is read first because the ads URL and
     * the offline banner set depend on it. Online it starts the update, devotional, news,
     * related-books and subscription requests plus the devotional service; offline it shows the
     * stored devotional and stores the bundled home JSON. Banners and content cards are requested
     * last, and every callback writes into views bound here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_scdhome, container, false);
        sliderLayout = view.findViewById(R.id.slider);
        devoStore = new DbHelper(getActivity());
        jsonStore = new BookCache(getActivity());
        bookStore = new BookStore(getActivity());
        userStore = new DatabaseHelper(getActivity());
        readerSession = new ReaderSession(getActivity());
        // Kept so checkAppUpdates can build intents inside its network callback.
        activityContext = getActivity();

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        // Logs the screen width in dp: pixel width divided by density, for example 1080 px at
        // density 3.0 gives 360.
        Log.d("width>>", String.valueOf(displayMetrics.widthPixels / density));

        // publicSansFont is applied to the full devotional sections below.
        publicSansFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicSans_Regular.ttf");
        Typeface opensansFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Poppins_Regular.ttf");
        Typeface muliFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Muli_Light.ttf");
        Typeface openSansBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans_Bold.ttf");

        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        // Creates the static editor that every other method commits through.
        loginPrefsEditor = loginPrefs.edit();

        // Defaults to "inactive" when no status has ever been stored, so new users get the
        // free-tier gates.
        subscriptionStatus =loginPrefs.getString("subscription_status", "inactive");

        String user_fullname = loginPrefs.getString("userName", null);

        // Found in the activity's view tree; the host layout must contain these ids, or setText
        // throws NullPointerException.
        greetNameText = getActivity().findViewById(R.id.greet_name);
        greetNameText.setText(user_fullname);
        greetTitleText = getActivity().findViewById(R.id.greet_title);
        profileImageView = getActivity().findViewById(R.id.imageView);

        // Loads the profile photo from the stored local path; decodeFile returns null for a
        // missing or unreadable file, which clears the image.
        Cursor accountQuery =  userStore.getUser(loginPrefs.getString("userEmail", null)) ;

        if (accountQuery != null && accountQuery.moveToFirst()) {

            String file_path_img;

            file_path_img = accountQuery.getString(accountQuery.getColumnIndex("local_img_url"));

            Bitmap pro_img = BitmapFactory.decodeFile(file_path_img);
            profileImageView.setImageBitmap(pro_img);

        }
        greetTitleText.setText("Welcome ");

        Button commentButton = view.findViewById(R.id.button_allComment_scd);
        devoHeaderText = view.findViewById(R.id.textView_bookName_scd);

        TextView authorNameText = view.findViewById(R.id.textView_authorName_scd);

        relatedBooksList = view.findViewById(R.id.recyclerView_relatedBook_scd_1);
        dynaRecycler = view.findViewById(R.id.rv_dyna_content);

        relatedBookLayout =view.findViewById(R.id.linearLayout_relatedBook_scdetail);
        noBookFoundText= view.findViewById(R.id.textView_noBookFound_scdetail);
        noCommentText = view.findViewById(R.id.textView_noComment_scdetail);

        TextView ratingCountText = view.findViewById(R.id.textView_ratingCount_scd);
        TextView viewCountText= view.findViewById(R.id.textView_view_scd);
        ImageView dialogBoxImage = view.findViewById(R.id.imageView_dialogBox_comment);
        EditText editTextComment= view.findViewById(R.id.editText_dialogbox_comment);
        ImageView favoriteImage = view.findViewById(R.id.image_favorite);
        ImageView downloadImage = view.findViewById(R.id.image_download);

        ImageView readImage = view.findViewById(R.id.image_read);
        ImageView commentImage = view.findViewById(R.id.image_report);

        LinearLayout linearLayoutLayout = view.findViewById(R.id.linearLayout_main);
        LinearLayout linearComent= view.findViewById(R.id.lay_report);

        // title variabel for fixed container

        devoDescriptionTitleText = view.findViewById(R.id.text_desc_title);
        commentTitleText = view.findViewById(R.id.text_cmt_title);
        relatedTitleText =  view.findViewById(R.id.text_related_title);
        viewAllButton = view.findViewById(R.id.button_viewall_scd);

        //Initiallize set fonts
        devoHeaderText.setSelected(true);
        devoHeaderText.setTypeface(BookDownloadUtils.titleTypeface);
        devoDescriptionTitleText.setTypeface(BookDownloadUtils.titleTypeface);
        commentTitleText.setTypeface(BookDownloadUtils.titleTypeface);
        noCommentText.setTypeface(BookDownloadUtils.titleTypeface);
        relatedTitleText.setTypeface(BookDownloadUtils.titleTypeface);


        devoDescriptionText = view.findViewById(R.id.textView_description_scdetial);
        devoImageView = view.findViewById(R.id.imageView_scd);



        fullDevotionalText = view.findViewById(R.id.full_devotional);
        fullDevotionalText.setTypeface(publicSansFont);
        RelativeLayout comments_relative = view.findViewById(R.id.relative_comments);

        fullConfessionText = view.findViewById(R.id.full_confession);
        fullConfessionText.setTypeface(publicSansFont);
        confessionTitleText = view.findViewById(R.id.title_confession);
        furtherStudyText = view.findViewById(R.id.full_furtherstudy);
        furtherStudyText.setTypeface(publicSansFont);
        furtherStudyTitleText = view.findViewById(R.id.title_furtherstudy);

        readingPlanAText = view.findViewById(R.id.full_readingplanA);
        readingPlanAText.setTypeface(publicSansFont);

        readingPlanATitleText = view.findViewById(R.id.title_readingplanA);
        readingPlanBText = view.findViewById(R.id.full_readingplanB);
        readingPlanBText.setTypeface(publicSansFont);

        readingPlanBTitleText = view.findViewById(R.id.title_readingplanB);
        LinearLayout llmenu = view.findViewById(R.id.lin_menu);
        TextView pastorchris_body =view.findViewById(R.id.pastorchris_body);

        ImageView pastorchris_img=view.findViewById(R.id.img_pastorchris);

        subscriptionText =view.findViewById(R.id.subscription_text);
        subscriptionAfterText=view.findViewById(R.id.subscription_text_after);

        // The red suffixes are HTML font tags rendered by Html.fromHtml.
        String subscription_String = getString(R.string.subscription_txt) + "<font color=#ff0000> UPGRADE</font>";
        String subscription_after_string = getString(R.string.premium_txt) + "<font color=#ff0000>Open in Devotional App</font>";
        subscriptionText.setText( Html.fromHtml(subscription_String));
        subscriptionAfterText.setText( Html.fromHtml(subscription_after_string));

        // The related-books area starts visible, with the "no book" and "no comment" messages
        // hidden.
        relatedBookLayout.setVisibility(View.VISIBLE);
        noBookFoundText.setVisibility(View.GONE);
        noCommentText.setVisibility(View.GONE);

        //set book recyclerView list
        relatedBooksList.setHasFixedSize(true);
        relatedBooksList.setItemViewCacheSize(20);
        relatedBooksList.setNestedScrollingEnabled(false);
        LinearLayoutManager relatedBookLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        relatedBooksList.setLayoutManager(relatedBookLinearLayoutManager);
        relatedBooksList.setFocusable(false);
        relatedBooksList.setNestedScrollingEnabled(false);

        LinearLayout lay_download = view.findViewById(R.id.lay_download);
        LinearLayout lay_favorite = view.findViewById(R.id.lay_favorite);
        LinearLayout lay_read = view.findViewById(R.id.lay_read);
        timelineButton = view.findViewById(R.id.pcl_button);
        articleSearchButton = view.findViewById(R.id.btn_article_search);


        // Connectivity is checked here and again for the banners below, so the two blocks can
        // disagree if the network changes in between.
        if (BookDownloadUtils.isNetworkAvailable(getActivity())) {


            // All of these requests are asynchronous, so their callbacks can finish in any order
            // regardless of this call order.
            checkAppUpdates();

            // load today's devotional, from the database when stored
            loadDevotionalFromDb();

            checkNews();

            loadRelatedBooks();

            // May also start the Play purchase-history query, which can overwrite the stored
            // status.
            checkSubscriptionStatus();

            //start the devotional service.
            startDevotionalService();

        } else {

            //here we don't have internet.. so load from sqlite
            loadDevotionalFromDb();
            //here if we don't have internet.. just hold json file here
            loadHomeJsonFromAssets();
            Toast.makeText(getActivity(), getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }

       if (BookDownloadUtils.isNetworkAvailable(getActivity())) {
               // The current status is appended to the ads URL, so the adverts returned depend on
               // it.
               String data_url = ApiUrls.ADS_URL + subscriptionStatus;
               Log.d("check_ad_link", data_url);

               AsyncHttpClient client = new AsyncHttpClient();
               client.get(data_url, null, new AsyncHttpResponseHandler() {
                   @Override
                   public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                       String response = new String(responseBytes);
                       Log.d("check_ad>>", response);

                       try {
                           JSONObject responseObject = new JSONObject(response);
                           JSONArray resultArray = responseObject.getJSONArray("ror_ads");

                           for (int i = 0; i < resultArray.length(); i++) {
                               JSONObject data = resultArray.getJSONObject(i);


                               String ad_key_title= data.getString("ad_key_title");
                               String img_src= data.getString("img_src");
                               String img_link= data.getString("img_link");

                               String ad_name = data.getString("ad_name");


                               // A new map per advert with a single key, so the inner loop runs
                               // once per advert and each advert becomes one slide.
                               adImageUrls = new HashMap<>();
                               adImageUrls.put(ad_key_title, img_src);


                               for (String name : adImageUrls.keySet()) {
                                   BaseSliderView sliderView = new com.glide.slider.library.slidertypes.TextSliderView(getActivity());
                                   // build a slider view
                                   sliderView.description(ad_name);
                                   sliderView.setProgressBarVisible(true);
                                   sliderView.image(adImageUrls.get(name));
                                   sliderView.bundle(new Bundle());
                                   sliderView.getBundle().putString("extra", name);
                                   sliderLayout.addSlider(sliderView);
                                   // Online slides use this lambda rather than onSliderClick; it
                                   // captures the advert's own key title and link. "ext" opens the
                                   // link in a browser, "store" and "tv" replace the main frame
                                   // with the category or videos screen, "subscription" opens the
                                   // subscription screen, and any other value does nothing.
                                   sliderView.setOnSliderClickListener(clicked -> {
                                       String type = ad_key_title ;
                                       String url = img_link;
                                       Log.d("sliderclick", "slider has been clicked = "+url);
                                       if (type.equals("ext")) {
                                           // external website links
                                           try {
                                               Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                                               startActivity(intent);
                                           } catch (ActivityNotFoundException e) {
                                               e.printStackTrace();
                                           }

                                       } else if(type.equals("store")) {

                                           FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                           transaction.replace(R.id.framlayout_main, new CategoryFragment(),"most");
                                           transaction.commit();
                                           BookDownloadUtils.navigatedFromHome = true ;

                                       } else if(type.equals("tv")) {

                                           FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                           transaction.replace(R.id.framlayout_main, new VideosFragment(),"most");
                                           transaction.commit();
                                           BookDownloadUtils.navigatedFromHome = true ;

                                       } else if(type.equals("subscription")) {

                                           Intent intent  = new Intent(getActivity(), SubscriptionActivity.class);
                                           startActivity(intent);

                                       }

                                   } );

                               }

                           }

                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                   }

                   @Override
                   public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                   }
               });
           }
        else {
           // load banners from drawables.

           adImageResIds = new HashMap<>();

           // The upgrade banner is added only for inactive users. Slide order follows HashMap
           // iteration, not the order of these puts.
           if (subscriptionStatus.equals("inactive") ) {
               adImageResIds.put("Upgrade Your Subscription", R.drawable.ad_upgrade);
           }
           adImageResIds.put("ropc", R.drawable.ad_ropc);
           adImageResIds.put("Partner with us", R.drawable.ad_partner);
           adImageResIds.put("Sponsor A Language", R.drawable.ad_sponsor);
           adImageResIds.put("Rhapsody Bible", R.drawable.ad_bible);
           adImageResIds.put("RhapsodyBible", R.drawable.ad_bible_2);

           for (String name : adImageResIds.keySet()) {
               BaseSliderView sliderView = new com.glide.slider.library.slidertypes.TextSliderView(getActivity());
               // build a slider view
               sliderView.description(name);
               sliderView.image(adImageResIds.get(name));
               // Offline slides send taps to onSliderClick, which matches the name stored as
               // "extra".
               sliderView.setOnSliderClickListener(this);
               sliderView.bundle(new Bundle());
               sliderView.getBundle().putString("extra", name);
               sliderLayout.addSlider(sliderView);

           }
       }

        //set on click listeners

        devoDescriptionText.setOnClickListener(this::onDevotionalClick);

        // Each scripture link opens its dialog for subscribers and the premium prompt otherwise,
        // using the status field as it stands at click time.
        readingPlanAText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (subscriptionStatus.equals("inactive") ) {
                    showPremiumDialog(getString(R.string.pop_scripturereading));
                } else {
                    showOneYearPlan();
                }

            }
        });
        readingPlanBText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subscriptionStatus.equals("inactive") ) {
                    showPremiumDialog(getString(R.string.pop_scripturereading));
                } else {
                    showTwoYearPlan();
                }

            }
        });

        furtherStudyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (subscriptionStatus.equals("inactive") ) {
                    showPremiumDialog(getString(R.string.pop_scripturereading));
                } else {
                    showFurtherStudy();
                }

            }
        });
        timelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed external page in the browser.
                Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.kingsch.at/timeline"));
                startActivity(i);

            }
        });

        // The free-tier text opens the subscription screen; the subscriber text opens the current
        // month's book.
        subscriptionText.setOnClickListener(this::onUpgradeClick);
        subscriptionAfterText.setOnClickListener(this::onOpenBookClick);


        // dynamic content cards

        List<BlogPost> blogPostList = new ArrayList<>();

        // Requests all content cards; each "CONTENT_CARDS.blog" entry becomes a BlogPost added to
        // the list the callback captures.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = ApiUrls.CONTENT_CARDS_URL + "all";

        JsonObjectRequest contentRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Log.d("RES", response.toString());
                            JSONArray jsonArray = response.getJSONObject("CONTENT_CARDS").getJSONArray("blog");
                            Log.d("JARRAY", jsonArray.toString());

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Log.d("JARRAY2", jsonArray.toString());

                                Log.d("JOBJECT", object.toString());

                                Log.d("JOBJECT2", object.getString("title"));
                                Log.d("URL", object.getString("call_to_action"));

                                BlogPost blogPost =  new BlogPost();
                                blogPost.postId = object.getString("id");
                                blogPost.title = object.getString("title");
                                blogPost.brief = object.getString("excerpt");
                                blogPost.content = object.getString("content");
                                blogPost.imageUrl = object.getString("img_url");
                                blogPost.date = object.getString("postdate");
                                blogPost.cta = object.getString("call_to_action");


                                blogPostList.add(blogPost);

                            }
                            // The response can arrive after the view is destroyed; a null
                            // getView() then skips binding. The recycler is looked up in the view
                            // built by this method.
                            if (getView() != null) {
                                dynaRecycler = view.findViewById(R.id.rv_dyna_content);
                                if (dynaRecycler != null) {

                                    dynaRecycler.setHasFixedSize(true);
                                    dynaRecycler.setItemViewCacheSize(20);
                                    dynaRecycler.setNestedScrollingEnabled(false);
                                    videosRecycler.setDrawingCacheEnabled(true);
                                    videosRecycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                                    // With no posts the recycler gets no adapter and stays empty.
                                    if (!blogPostList.isEmpty()) {
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                        dynaRecycler.setLayoutManager(layoutManager);
                                        dynaContentAdapter = new DynamicContentAdapter(getActivity(), blogPostList);
                                        dynaRecycler.setAdapter(dynaContentAdapter);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            Log.d("JERROR", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DYNA LOG", error.toString());
            }
        });

        queue.add(contentRequest);
        // End dyna_content

        return view;

    }

    // refresh views when fragment resumes
    @Override
    public void onResume() {
        // Runs each time the screen returns, for example after the subscription screen closes, so
        // texts and premium gates follow whatever status was stored meanwhile.
        super.onResume();
        // re-load text, images and respective after-payment buttons


        refreshSubscriptionUi();

        // Session book id stored by onOpenBookClick when an .epub opens; it is only logged here.
        String sessBookId = loginPrefs.getString("sess_book_id", null);

        if (sessBookId!=null && !sessBookId.isEmpty()){

            Log.d("sess_book_id->", sessBookId);

        }

    }

    /**
     * Reloads subscriptionStatus from preferences, shows the upgrade text for "inactive" and the
     * subscriber text for any other value, and reloads the profile photo. Needs an attached
     * activity.
     */
    private void refreshSubscriptionUi() {
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        subscriptionStatus =loginPrefs.getString("subscription_status", "inactive");
        Log.d("on refresh session-->", subscriptionStatus);
        if (subscriptionStatus.equals("inactive")) {
            subscriptionText.setVisibility(View.VISIBLE);
            subscriptionAfterText.setVisibility(View.GONE);
        } else {
            subscriptionText.setVisibility(View.GONE);
            subscriptionAfterText.setVisibility(View.VISIBLE);
        }

        // also update image
        Cursor accountQuery =  userStore.getUser(loginPrefs.getString("userEmail", null)) ;
        if (accountQuery != null && accountQuery.moveToFirst()) {
            String file_path_img;

            file_path_img = accountQuery.getString(accountQuery.getColumnIndex("local_img_url"));

            Bitmap pro_img = BitmapFactory.decodeFile(file_path_img);
            profileImageView.setImageBitmap(pro_img);

        }

    }

    /**
     * Paired with the removal in onStop, so tracker callbacks arrive only while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener( this);
    }

    @Override
    public void onStop() {
        downloadTracker.removeListener(this);
        super.onStop();
    }


    /**
     * Handles taps on offline banners by the name stored as "extra". The upgrade banner opens
     * subscriptions; the partner and sponsor banners open the same partner page with the user's
     * email, country code, name and ANDROID_ID as query values; the other three open fixed launch
     * links. The names are distinct, so at most one branch runs, and an unknown name does nothing.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

        // Read before any branch; a missing code appears in the URL as the text "null".
        String user_locale_code=loginPrefs.getString("user_locale_code",null);

        String url_partner = "";

        if (slider.getBundle().get("extra").equals("Upgrade Your Subscription")){

            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
        }

        if (slider.getBundle().get("extra").equals("Partner with us")){

            loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
            url_partner = "https://api.example/partner/?email="+loginPrefs.getString("userEmail",null)
                    + "&country=" + user_locale_code
                    + "&name=" + loginPrefs.getString("userName",null);

            String device_id  = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String baseUrl = url_partner + "&deviceid=" + device_id;
            Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
            startActivity(i);

        }
        if (slider.getBundle().get("extra").equals("Sponsor A Language")){
            loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
            url_partner = "https://api.example/partner/?email="+loginPrefs.getString("userEmail",null)
                    + "&country=" + user_locale_code
                    + "&name=" + loginPrefs.getString("userName",null);

            String device_id  = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String baseUrl = url_partner + "&deviceid=" + device_id;
            Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
            startActivity(i);
        }

        if (slider.getBundle().get("extra").equals("Rhapsody Bible")){
            String baseUrl = "https://api.example/images/ads/launch.php?d=ad3";
            Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
            startActivity(i);
        }

        if (slider.getBundle().get("extra").equals("RhapsodyBible")){
            String baseUrl = "https://api.example/images/ads/launch.php?d=ad4";
            Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
            startActivity(i);
        }

        if (slider.getBundle().get("extra").equals("ropc")){
            String baseUrl = "https://api.example/images/ads/launch.php?d=ad1";
            Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl));
            startActivity(i);
        }

    }

    /**
     * Registered with the billing client in queryBillingHistory; subscription state there comes
     * from the purchase history rather than from this callback.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    }

    @Override
    public void onDownloadsChanged() {
        // the random-videos strip shows each video's download state
        if (videosRecycler.getAdapter() != null) {
            // Rebinds every item, since this callback does not say which download changed; it does
            // nothing before an adapter is set.
            videosRecycler.getAdapter().notifyDataSetChanged();
        }
    }
}
