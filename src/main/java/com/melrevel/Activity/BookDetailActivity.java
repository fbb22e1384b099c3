/*
 * Shows one book's detail screen. onCreate reads the "login" preferences and the intent extras,
 * then loadBookDetails fetches the book, puts it at index 0 of the static ApiUrls.bookList and
 * fills the cover, text, rating, price state, comments and related books. Most click handlers and
 * callbacks read that index 0 entry, so they rely on the fetch having finished, and onResume puts
 * the fetched book back there. Paid books go through the billing client, whose purchase callback
 * downloads the epub and reports the purchase to the server, and a voucher dialog offers a second
 * route through a Volley request. Download progress arrives as a local broadcast that switches the
 * price button to its purchased look, and reading opens local epub files in FolioReader or remote
 * PDFs in PDFReadActivity.
 */
package com.melrevel.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.AppUtil;
import com.github.ornolfr.ratingview.RatingView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import app.adapter.CommentAdapter2;
import app.adapter.RelatedBooksAdapter;
import data.local.db.BookStore;
import data.local.db.DatabaseHelper;
import data.local.db.ReaderSession;
import app.dialog.MessageDialog.TextGravity;
import app.dialog.MessageDialog.FirstClickListener;
import app.dialog.MessageDialog.DialogBuilder;
import app.model.Book;
import app.model.Comment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the billing client's listener, so the results of the purchase flows
 * started from the price button come back through onPurchasesUpdated.
 */
public class BookDetailActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * These views are filled by loadBookDetails once the server reply arrives, and until then they
     * keep their layout contents.
     */
    private TextView authorNameText, bookNameText, ratingCountText, viewCountText,commentsTitleText, descriptionTitleText, noCommentsText, noBooksText;
    TextView relatedTitleText;
    private RecyclerView commentList, relatedBooksList;
    private ProgressBar progressBar;
    private RelativeLayout relatedBooksContainer;
    /**
     * Static, so one reference is shared by every instance of this screen. It is found in onCreate
     * and gets its label and click listener only after the details load.
     */
    public static Button commentsButton;
    private Button viewAllRelatedButton;
    private ImageView frontCoverImage, ratingButton,backgroundImage ;
    private RatingView ratingView;
    private TextView descriptionText;
    EditText commentInput;
    private InputMethodManager inputMethodManager;
    ImageView commentSendButton;
    private CommentAdapter2 commentAdapter;
    private Menu optionsMenu;
    /**
     * bookId and openType come from the intent extras "bookId" and "type". userEmail and
     * subscriptionStatus are read once from the "login" preferences in onCreate, and each is null
     * when its key is missing.
     */
    private String bookId, openType, userEmail, subscriptionStatus;
    /**
     * Holds the loaded book so onResume can put it back at index 0 of the shared ApiUrls.bookList.
     * It stays null until loadBookDetails parses a reply.
     */
    private Book ownBook;
    private BookDownloadUtils userSession;
    public Toolbar toolbar;
    /**
     * selectedRating is written by the rating dialog's listener and sent by submitRating. position
     * is this book's row in the search list the screen was opened from, and it is used to update
     * that row's view count.
     */
    private int selectedRating,position=0;


    ImageView subscriptionLockIcon;
    LinearLayout menuLayout;
    LinearLayout reportLayout;

    Typeface primaryTypeface;
    Typeface boldTypeface;
    TextView downloadStatusText;
    ImageView favoriteIcon;
    LinearLayout favoriteLayout, downloadLayout, readLayout;

    /**
     * Local favourites store. Its isFavourite answer picks both the icon and what the favourite
     * toggle does.
     */
    private BookStore favoritesStore;


    /**
     * Static handles on the "login" preferences. The editor stores "sess_book_id" when a book is
     * opened from the read row, and onResume reads that key back.
     */
    private static SharedPreferences loginPreferences;
    private static SharedPreferences.Editor loginPreferencesEditor;

    DialogBuilder infoDialog;

    /**
     * Receives the current date each time a local epub is opened from the read row.
     */
    ReaderSession progressSyncer;

    private Button priceButton;
    private Button promoButton;


    /**
     * Built and connected in onCreate with this activity as the purchase listener. The buy button
     * uses it to look up the product and start the purchase flow.
     */
    private BillingClient billingClient;
    /**
     * Static product code taken from the loaded book. handlePurchase acts only on purchases whose
     * first SKU equals it.
     */
    static String googleProductCode;


    /**
     * Inflates the voucher layout against the content view only to get layout parameters, without
     * attaching it, and hands it to an AlertDialog. OK passes the typed code to submitVoucher,
     * which queues the request and closes the dialog. Cancel only closes it.
     */
    private void showVoucherDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_voucher, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        TextView dialogHead = dialogView.findViewById(R.id.txt_dialog_title);
        dialogHead.setText("Book Purchase");
        Button buttonOk = dialogView.findViewById(R.id.buttonok);
        Button buttonCancel = dialogView.findViewById(R.id.buttoncancel);
        EditText editTextName = dialogView.findViewById(R.id.voucher_code);


        AlertDialog alertDialog = builder.create();
        alertDialog.show();


        buttonOk.setOnClickListener(v -> submitVoucher(editTextName, alertDialog,v));

        buttonCancel.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Reads the same bundled locator asset whatever book is open. If the asset cannot be read,
     * readAssetText returns null and that null is what goes to ReadLocator.fromJson.
     */
    private ReadLocator readLastLocator() {
        String input = readAssetText("Locators/LastReadLocators/last_read_locator_1.json");
        return ReadLocator.fromJson(input);
    }


    /**
     * Reads a text asset line by line and rejoins the lines with a newline between them but none
     * after the last, so lines "a" and "b" give "a\nb" and the file's own line endings are not
     * kept. After logging, it returns null when opening or reading fails.
     */
    private String readAssetText(String fileName){
        BufferedReader reader = null;
        try{
            StringBuilder buf = new StringBuilder();
            InputStream stream = getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            boolean isFirst = true;
            while((line = reader.readLine()) != null){
                // The flag puts the separator in front of every line except the first, which is
                // what keeps the result free of a trailing newline.
                if(isFirst){
                    isFirst = false;
                } else{
                    buf.append('\n');
                }
                buf.append(line);
            }
            return buf.toString();
        } catch(IOException e){
            Log.d("HomeActivity", "Error opening asset " + fileName);
        } finally{
            // Closing the BufferedReader also closes the asset stream it wraps. A failure here is
            // only logged, so the text or the null already chosen is still returned.
            if(reader != null){
                try{
                    reader.close();
                } catch (IOException e){
                    Log.d("HomeActivity", "Error closing asset " + fileName);
                }
            }
        }
        return null;
    }

    //function to handle payment
    private void handlePurchase(Purchase purchase) {
        // Acts only on a completed purchase whose first SKU is this book's product code. A
        // purchase in any other state, or for another code, passes through with nothing done.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getSkus().get(0).equals(googleProductCode)) {
            // Each check has its own fallback: no network gives a toast, a false storage flag asks
            // for permission, and isReady false gives the downloading message with no download
            // started.
            if (BookDownloadUtils.isNetworkAvailable(this)) {

                if (BookDownloadUtils.storagePermissionGranted) {
                    if (BookDownloadUtils.isReady) {

                        //Suppose if file type is epub then download the book into epub format
                        if (ApiUrls.bookList.get(0).getFileUrl().contains(".epub")) {
                            userSession.downloadBook(ApiUrls.bookList.get(0).getId(), ApiUrls.bookList.get(0).getTitle(), ApiUrls.bookList.get(0).getCoverImage(), ApiUrls.bookList.get(0).getAuthor(), ApiUrls.bookList.get(0).getFileUrl(), "epub");
                            //sync the purchase with the server
                            String deviceDate = BookDownloadUtils.getCurrentDate();

                            // The amount sent is the price button's label at that moment, for
                            // example "BUY $4.99" for a price of "4.99". bookId goes in as
                            // syncPurchase's second argument.
                            syncPurchase(userEmail, bookId, "success", priceButton.getText().toString(),deviceDate);

                        }


                    } else {
                        Toast.makeText(BookDetailActivity.this, getString(R.string.downloading_message), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The permission answer arrives later in onRequestPermissionsResult, and this
                    // purchase is not handled again from there.
                    requestStoragePermission();
                }
            } else {
                Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
            }


        }

    }


    /**
     * Reads the email again from the "login" preferences instead of using userEmail, and reassigns
     * the static preferences handle while doing so. It stamps the request with the device date and
     * closes the dialog right after queuing, so handleVoucherResponse deals with the reply later.
     */
    private void submitVoucher(EditText editTextName, AlertDialog alertDialog, View v) {

        loginPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String email = loginPreferences.getString("userEmail", null);
        String enteredText = editTextName.getText().toString();
        String deviceDate = BookDownloadUtils.getCurrentDate();

        sendVoucherRequest(enteredText, email,bookId,deviceDate);
        alertDialog.dismiss();
    }

    /**
     * Target of the promo button's method reference. The View parameter is there only to match the
     * click listener's shape.
     */
    private void onPromoClicked(View view) {
        showVoucherDialog();
    }

    /**
     * Parses the voucher reply. Status 1 opens a non-cancelable dialog that offers the download,
     * and any other status opens a non-cancelable "Invalid!" dialog showing the server's msg. A
     * reply without "status" or "msg" throws JSONException, which is only printed, so no dialog
     * appears.
     */
    private void handleVoucherResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Log.d("vouchercode>>>", response);
            int status = jsonObject.getInt("status");

            String msg = jsonObject.getString("msg");
            if (status == 1) {
                // sendVoucherRequest showed the bar before sending, and each branch here hides it
                // again.
                progressBar.setVisibility(View.GONE);
                DialogBuilder builder = new DialogBuilder(BookDetailActivity.this);
                builder.setIconResId(R.drawable.ic_bkdownload);
                builder.setTitleText("Download");
                builder.setMessageText(msg);
                builder.setDetailText("Please proceed to download the book to your device");
                builder.setDetailTypefaceAsset("fonts/PublicSans_Regular.ttf");
                builder.setSecondaryButtonColor(R.color.red);
                builder.setPrimaryButtonText( "Download now");
                builder.setPrimaryButtonColor(R.color.reon_blue);
                builder.setFirstListener(new FirstClickListener() {
                            @Override
                            public void onClick(View view, Dialog dialog) {
                                // isReady is checked when Download now is pressed, not when the
                                // reply arrived. Only an epub URL starts a download from this
                                // dialog.
                                if (BookDownloadUtils.isReady) {

                                    //Suppose if file type is epub then download the book into epub format
                                    if (ApiUrls.bookList.get(0).getFileUrl().contains(".epub")) {
                                        userSession.downloadBook(ApiUrls.bookList.get(0).getId(), ApiUrls.bookList.get(0).getTitle(), ApiUrls.bookList.get(0).getCoverImage(), ApiUrls.bookList.get(0).getAuthor(), ApiUrls.bookList.get(0).getFileUrl(), "epub");
                                    }


                                } else {
                                    Toast.makeText(BookDetailActivity.this, getString(R.string.downloading_message), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                builder.setDetailGravity(TextGravity.CENTER);
                builder.setTitleGravity(TextGravity.CENTER);
                builder.setMessageGravity(TextGravity.CENTER);
                builder.setCancelable(false);
                builder.build();

                // infoDialog keeps only the most recent dialog builder, and each voucher reply
                // replaces it.
                infoDialog = builder;
                builder.show();


            } else {
                progressBar.setVisibility(View.GONE);

                DialogBuilder builder = new DialogBuilder(BookDetailActivity.this);
                builder.setIconResId(R.drawable.ic_failed);
                builder.setTitleText("Invalid!");
                builder.setMessageText(msg);
                builder.setSecondaryButtonColor(R.color.red);
                builder.setSecondaryButtonText("Close");
                // With cancel turned off, this Close button is how the failure dialog is
                // dismissed.
                builder.setSecondListener((view, dialog) -> {
                            dialog.dismiss();
                        });
                builder.setDetailGravity(TextGravity.LEFT);
                builder.setTitleGravity(TextGravity.CENTER);
                builder.setMessageGravity(TextGravity.CENTER);
                builder.setCancelable(false);
                builder.build();

                infoDialog = builder;
                builder.show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any Volley error from the voucher request ends here and shows the generic network toast,
     * built from the application context.
     */
    private void onVoucherError(VolleyError error) {
        Context context = getApplicationContext();
        if (context != null) {
            Toast.makeText(context, getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the voucher code, email, book id and date into the query string after
     * ApiUrls.voucherUrl. payment_status is fixed as Completed. A code typed as "AB 12" is sent as
     * "AB%2012".
     */
    private void sendVoucherRequest(String enteredText, String email, String bookId,String deviceDate) {

        URI baseUrl = null;
        String url = ApiUrls.voucherUrl + enteredText + "&email=" + email + "&book_id=" + bookId + "&payment_status=Completed"+ "&device_date=" + deviceDate;

        Log.d("bookurl", url);
        progressBar.setVisibility(View.VISIBLE);
        try {
            // Only spaces are encoded here, because java.net.URI rejects a raw space by throwing
            // URISyntaxException.
            String urlWithSpaces = url.replace(" ", "%20");
            baseUrl = new URI(urlWithSpaces);
            Log.d("vouchercode>>>", String.valueOf(baseUrl));

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }


        Context context = getApplicationContext();
        if (context != null) {
            // A new Volley queue is created for every voucher request.
            RequestQueue requestQueue = Volley.newRequestQueue(context);

            // Method 1 is Volley's POST. The body map returned by getParams is empty, so all the
            // data travels in the URL. The reply goes to handleVoucherResponse, and errors go to
            // onVoucherError.
            Request<String> request = new StringRequest(
                    1,
                    String.valueOf(baseUrl),
                    this::handleVoucherResponse,
                    this::onVoucherError
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    return params;
                }
            };

            // DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum retry
            // count and the backoff multiplier, in that order.
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1));
            requestQueue.add(request);
        }
    }

    /**
     * Checks the store with bookId from the intent rather than the loaded book, so it does not
     * wait for the details. It is called from onCreateOptionsMenu.
     */
    private void updateFavoriteIcon() {
        if (favoritesStore.isFavourite(bookId)) {
            favoriteIcon.setImageResource(R.drawable.ic_favourite);
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_unfavorite);
        }
    }

    /**
     * The request runs only when the self-permission check does not report granted. On API 23 and
     * later it asks for the three storage permissions with code 101, which
     * onRequestPermissionsResult matches. Older versions grant permissions at install time, so the
     * shared flag is set directly.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE" + "android.permission.WRITE_INTERNAL_STORAGE" + "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_INTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 101);
            } else {
                BookDownloadUtils.storagePermissionGranted = true;
            }
        }
    }

    /**
     * OK with a list passes each purchase to handlePurchase. A user cancel is logged.
     * ITEM_ALREADY_OWNED falls through silently. Every other case, including OK with a null list,
     * is logged as going wrong.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);

            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //user canceled
            Log.d("INAPP-->", "User Canceled" + billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //something went wrong
            Log.d("INAPP->", "something went wrong");

        }
    }


    /**
     * Sends the rating as a GET with the device's ANDROID_ID and the stored profile id. Each
     * EBOOK_APP row of the reply carries a MSG, and unless it equals "You have already rated" the
     * row's figures replace the stars, the count text and the shared book's rating values. The
     * message is toasted either way, and request failures are ignored.
     */
    public void submitRating(int selectedRating) {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null when the profile key is missing, and in that case the text "null" is what gets
        // appended as user_id.
        final String profileId = userSession.loginPrefs.getString(userSession.profileIdKey, null);
        String url = ApiUrls.ratingUrl + bookId + "&device_id=" +deviceId + "&user_id=" + profileId + "&rate=" + selectedRating;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("Response", new String(responseBody));
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("EBOOK_APP");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject row = jsonArray.getJSONObject(j);
                        final String message = row.getString("MSG");
                        if (!("You have already rated".equals(message))) {
                            final String totalRate = row.getString("total_rate");
                            final String rateAvg = row.getString("rate_avg");
                            // Example: rate_avg "3.5" sets the stars to 3.5, and total_rate "12"
                            // replaces the count text and the shared book's count.
                            ratingView.setRating(Float.parseFloat(rateAvg));
                            ApiUrls.bookList.get(0).setRateAverage(rateAvg);
                            ApiUrls.bookList.get(0).setRateCount(String.valueOf(totalRate));
                            ratingCountText.setText(totalRate);


                        }

                        Toast.makeText(BookDetailActivity.this, message, Toast.LENGTH_SHORT).show();


                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

            }
        });
    }

    /**
     * Clears the shared ApiUrls.bookList and GETs this book's details, turning each EBOOK_APP row
     * into a Book with its related books and comments and appending it to that list. From then on
     * index 0 is treated as this screen's book. The cover, comments, related, rating and
     * comment-send click handlers are attached only when a reply arrives, so those views do
     * nothing before that. On failure only the progress bar is hidden.
     */
    public void loadBookDetails() {
        // Cleared before the request so rows from an earlier book are not mixed with this one.
        ApiUrls.bookList.clear();
        progressBar.setVisibility(View.VISIBLE);
        String url = ApiUrls.bookDetailsUrl + bookId + "&d=android";

        Log.d("bookurl>>", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.d("Response", new String(bytes));
                String response = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("EBOOK_APP");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        // This local bookId shadows the field, and the field keeps the intent's
                        // value.
                        final String bookId = obj.getString("id");
                        final String title = obj.getString("book_title");
                        final String description = obj.getString("book_description");
                        final String coverImage = obj.getString("book_cover_img");
                        final String backgroundImage = obj.getString("book_bg_img");
                        final String fileType = obj.getString("book_file_type");
                        final String fileUrl = obj.getString("book_file_url");
                        Log.d("bookurl>>", fileUrl);

                        // google_product_code becomes the SKU that is queried when the buy button
                        // is pressed.
                        final String productCode = obj.getString("google_product_code");
                        final String price = obj.getString("price");
                        final String totalRate = obj.getString("total_rate");
                        final String rateAvg = obj.getString("rate_avg");
                        final String views = obj.getString("book_views");
                        final String author = obj.getString("author_name");
                        JSONArray relatedJsonArray = obj.getJSONArray("related_books");
                        List<Book> relatedBooks = new ArrayList<>();
                        // Related books are built with the shorter Book constructor from their id,
                        // title, description, cover with ApiUrls.imageBaseUrl prefixed, file type,
                        // rating figures, views and author.
                        if (relatedJsonArray.length() != 0) {
                            for (int k = 0; k < relatedJsonArray.length(); k++) {
                                JSONObject relatedJsonObject = relatedJsonArray.getJSONObject(k);
                                final String relatedBookId = relatedJsonObject.getString("id");
                                final String relatedTitle = relatedJsonObject.getString("book_title");
                                final String relatedDescription = relatedJsonObject.getString("book_description");
                                final String relatedImageUrl = relatedJsonObject.getString("book_cover_img");
                                final String relatedFileType = relatedJsonObject.getString("book_file_type");
                                final String relatedTotalRate = relatedJsonObject.getString("total_rate");
                                final String relatedRateAvg = relatedJsonObject.getString("rate_avg");
                                final String relatedViews = relatedJsonObject.getString("book_views");
                                final String relatedAuthor = relatedJsonObject.getString("author_name");
                                relatedBooks.add(new Book(relatedBookId, relatedTitle, relatedDescription, ApiUrls.imageBaseUrl + relatedImageUrl, relatedFileType, relatedTotalRate, relatedRateAvg, relatedViews, relatedAuthor));

                            }
                        }


                        // Comments keep the server's dt_rate text as their time, unchanged.
                        JSONArray commentJsonArray = obj.getJSONArray("user_comments");
                        List<Comment> comments = new ArrayList<>();

                        if (commentJsonArray.length() != 0) {
                            for (int k = 0; k < commentJsonArray.length(); k++) {
                                JSONObject commentJsonObject = commentJsonArray.getJSONObject(k);
                                final String commentBookId = commentJsonObject.getString("book_id");
                                final String commentName = commentJsonObject.getString("user_name");
                                final String commentText = commentJsonObject.getString("comment_text");
                                final String commentTime = commentJsonObject.getString("dt_rate");

                                comments.add(new Comment(commentBookId, commentName, commentText, commentTime));

                            }
                        }
                        // Both the cover and the background path get ApiUrls.imageBaseUrl prefixed
                        // before they are stored.
                        ApiUrls.bookList.add(new Book(bookId, title, description, ApiUrls.imageBaseUrl + coverImage,ApiUrls.imageBaseUrl + backgroundImage , fileType, fileUrl, totalRate, rateAvg, productCode, price, views, author, relatedBooks, comments));

                    }

                    // Counts this visit: a views value of "41" becomes "42". The new value is
                    // stored in the shared book and, when the screen was opened from a search, in
                    // the row at position of that screen's static list.
                    int incrementedViews = Integer.parseInt(ApiUrls.bookList.get(0).getViews()) + 1;
                    ApiUrls.bookList.get(0).setViews(String.valueOf(incrementedViews));
                    ownBook = ApiUrls.bookList.get(0);
                    // openType picks which search list to update, and any other type updates
                    // neither list.
                    if (openType.equals("search")){
                        SearchActivity.bookList.get(position).setViews(String.valueOf(incrementedViews));
                    }
                    else if (openType.equals("categorysearch")){
                        CategorySearchActivity.bookList.get(position).setViews(String.valueOf(incrementedViews));
                    }
                 toolbar.setTitle(ApiUrls.bookList.get(0).getTitle());


                    // Picasso loads both images asynchronously and shows the same placeholder
                    // until each one arrives.
                    RequestCreator requestCreator = Picasso.get().load(ApiUrls.bookList.get(0).getCoverImage());
                    requestCreator.placeholder(R.drawable.placeholder_portable);
                    requestCreator.into(frontCoverImage);

                    RequestCreator backgroundRequestCreator = Picasso.get().load(ApiUrls.bookList.get(0).getBackgroundImage());

                    backgroundRequestCreator.placeholder(R.drawable.placeholder_portable);
                    backgroundRequestCreator.into(backgroundImage);


                    // The description arrives as HTML and is rendered through Html.fromHtml.
                    descriptionText.setText(Html.fromHtml(ApiUrls.bookList.get(0).getDescription()));
                    bookNameText.setText(ApiUrls.bookList.get(0).getTitle());

                    authorNameText.setText(getString(R.string.author_by)+" "+ApiUrls.bookList.get(0).getAuthor());

                    ratingCountText.setText(ApiUrls.bookList.get(0).getRatingCount());
                    Log.d("check total rate -->", ApiUrls.bookList.get(0).getGoogleProductCode());
                    // The static code is refreshed for this book here, before the buy listener
                    // that reads it is attached further down.
                    googleProductCode=ApiUrls.bookList.get(0).getGoogleProductCode();
                    // The incremented count is shown in compact form through
                    // BookDownloadUtils.formatCompactNumber.
                    viewCountText.setText(BookDownloadUtils.formatCompactNumber(Integer.parseInt(ApiUrls.bookList.get(0).getViews())));
                    // rate_avg is parsed as a float for the stars, so "4.0" shows four.
                    ratingView.setRating(Float.parseFloat(ApiUrls.bookList.get(0).getRating()));

                    Log.d("check price -->", ApiUrls.bookList.get(0).getPrice());

                    // A price of "0" means free. With subscription status "inactive" the button
                    // reads UPGRADE, shows the lock and opens SubscriptionActivity. Any other
                    // status shows FREE and the menu row. Paid books check the device for a
                    // downloaded file instead.
                    if (ApiUrls.bookList.get(0).getPrice().equals("0")){
                        if (subscriptionStatus.equals("inactive")){
                            priceButton.setText("UPGRADE");
                            subscriptionLockIcon.setVisibility(View.VISIBLE);
                            priceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent=new Intent(getApplicationContext(),SubscriptionActivity.class);
                                    startActivity(intent);
                                }
                            });

                        }else {
                            priceButton.setText("FREE");
                            menuLayout.setVisibility(View.VISIBLE);
                        }
                    }


                    else
                    {
                        // A downloaded book may sit under either name, with one or two ".epub"
                        // extensions, so both are checked, and either file makes the book count as
                        // bought.
                        final String defaultPath = BookDetailActivity.this.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub";
                        final String secondPath = BookDetailActivity.this.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub.epub";
                        File defaultPathFile = new File(defaultPath);
                        File secondPathFile = new File(secondPath);

                        // When the file is found the button takes the purchased look, gets no
                        // click listener, and the download row is shown.
                        if (defaultPathFile.exists() || secondPathFile.exists()){
                            //Check if book exist on the device show a book found message
                            Log.d("checkbook", "book found");
                            priceButton.setText("PURCHASED");
                            promoButton.setVisibility(View.GONE);
                            priceButton.setBackgroundColor(Color.parseColor("#DAA520"));
                            priceButton.setTextColor(Color.parseColor("#000000"));
                            menuLayout.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.VISIBLE);

                        }
                        else {
                            //Book doesn't exist on the device, so show a buy button
                            Log.d("checkbook", "book not found");
                            // When no file is found, a price of "4.99" gives "BUY $4.99", and the
                            // download row stays hidden until the progress receiver reports
                            // completion.
                            priceButton.setText("BUY "+ "$"+ApiUrls.bookList.get(0).getPrice());
                            downloadLayout.setVisibility(View.GONE);
                            priceButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The click queries googleProductCode as an in-app SKU. Only
                                    // an OK result with at least one match starts the billing flow
                                    // for the first match.
                                    try {
                                        //inapp purchase gateway code here
                                        Log.e("GOOGLE CODE", googleProductCode);
                                        List<String> skuList = new ArrayList<>();
                                        skuList.add(googleProductCode);
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                        params.setSkusList(skuList);
                                        params.setType(BillingClient.SkuType.INAPP);


                                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    // A null or empty list means no product came back
                                                    // for the code.
                                                    if (list != null && list.size() > 0) {
                                                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                        builder.setSkuDetails(list.get(0));
                                                        BillingFlowParams billingFlowParams = builder.build();
                                                        // The flow needs this activity, and its outcome is
                                                        // delivered to onPurchasesUpdated.
                                                        billingClient.launchBillingFlow(BookDetailActivity.this, billingFlowParams);
                                                    } else {

                                                        Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), "Please check your connection and try again", Toast.LENGTH_LONG).show();
                                    }


                                }
                            });
                        }

                    }


                    // The label is the view-all text followed by the loaded comment count, so 3
                    // comments give " (3)".
                    String commentViewAll = getResources().getString(R.string.button_view_all_scd) + " (" + ApiUrls.bookList.get(0).getComments().size()+ ")";
                    commentsButton.setText(commentViewAll);

                    // With no related books the list container is hidden and the empty text shown.
                    // Otherwise the adapter gets the related list of the book at index 0.
                    if (ApiUrls.bookList.get(0).getRelatedBooks().size() == 0) {
                        relatedBooksContainer.setVisibility(View.GONE);
                        noBooksText.setVisibility(View.VISIBLE);
                    } else {
                        RelatedBooksAdapter relatedBooksAdapter = new RelatedBooksAdapter(BookDetailActivity.this, ApiUrls.bookList.get(0).getRelatedBooks());
                        relatedBooksList.setAdapter(relatedBooksAdapter);
                    }

                    if (ApiUrls.bookList.get(0).getComments().size()== 0) {
                        noCommentsText.setVisibility(View.VISIBLE);
                    }

                    else {
                        // CommentAdapter2 is given the whole shared book list rather than the
                        // comment list, and postComment adds to the comments of index 0 and then
                        // notifies it. With zero comments the adapter stays null, which
                        // postComment checks.
                        commentAdapter = new CommentAdapter2(BookDetailActivity.this, ApiUrls.bookList);
                        commentList.setAdapter(commentAdapter);
                    }

                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // These listeners are set outside the try, so they are attached whenever the
                // request succeeds, even when the JSON could not be parsed.
                backgroundImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the background image needs a network connection even for a local
                        // epub. An epub also needs the storage flag and a file under either name,
                        // and it opens without the session date or the saved locator that the read
                        // row uses. Other URLs go to PDFReadActivity as a "link".
                        if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {

                                        if (ApiUrls.bookList.get(0).getFileUrl().contains(".epub")) {
                                            if (BookDownloadUtils.storagePermissionGranted) {
                                                final String firstPath = getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub";
                                                final String secondPath = getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub.epub";
                                                File firstPathFile = new File(firstPath);
                                                File secondPathFile = new File(secondPath);
                                                // When neither name exists, a dialog is shown whose
                                                // Close button only dismisses it.
                                                if (!firstPathFile.exists() && !secondPathFile.exists()) {
                                                    Log.d("FILE CHECK", " no file found");
                                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(BookDetailActivity.this);
                                                    alertDialog.setMessage("This Book is not in your library. Please Download it first");
                                                    alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {


                                                        }
                                                    });
                                                    AlertDialog dialog = alertDialog.create();
                                                    dialog.show();

                                                } else {
                                                    Log.d("FILE CHECK", "file found");

                                                    // FolioReader.get returns the library's shared
                                                    // reader. It is given the saved config, or a new one
                                                    // when none is saved, with both scroll directions
                                                    // allowed.
                                                    FolioReader folioReader = FolioReader.get();
                                                    Config config = AppUtil.getSavedConfig(BookDetailActivity.this);
                                                    if (config == null)
                                                        config = new Config();
                                                    config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                                                    // the file that is there: the plain name, else the doubled extension
                                                    folioReader.setConfig(config, true).openBook(firstPathFile.exists() ? firstPath : secondPath);


                                                }

                                            } else {
                                                requestStoragePermission();
                                            }
                                        } else {
                                            startActivity(new Intent(BookDetailActivity.this, PDFReadActivity.class).putExtra("link", ApiUrls.bookList.get(0).getFileUrl()).putExtra("toolbarTitle", ApiUrls.bookList.get(0).getTitle()).putExtra("type", "link"));
                                        }





                        } else {
                            Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                        }

                    }
                });


                commentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the field bookId, which holds the intent's value, to the comment
                        // list screen.
                        startActivity(new Intent(BookDetailActivity.this, CommentActivity.class).putExtra("bookId", bookId));
                    }
                });

                viewAllRelatedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // RelatedBookActivity is started with no extras.
                        startActivity(new Intent(BookDetailActivity.this, RelatedBookActivity.class));
                    }
                });

                ratingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rating needs the stored login flag. Without it, loginFromApp is set and
                        // LoginActivity opens.
                        if (userSession.loginPrefs.getBoolean(userSession.loginPrefKey, false)) {
                            final Dialog dialogBox = new Dialog(BookDetailActivity.this);
                            dialogBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // Opens a title-less dialog at full width. Its stars start at 0, and
                            // each change is truncated into selectedRating as an int, so 3.5
                            // becomes 3.
                            dialogBox.setContentView(R.layout.dialogbox_rating);
                            dialogBox.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            Button submitButton = dialogBox.findViewById(R.id.button_dialogBox_rating);
                            ImageView closeButton = dialogBox.findViewById(R.id.image_close);
                            RatingView dialogBoxRatingView = dialogBox.findViewById(R.id.ratingBar_dialogbox_comment);
                            TextView ratingTitle=dialogBox.findViewById(R.id.text_rating_title);
                            ratingTitle.setTypeface(BookDownloadUtils.bookTypeface);
                            dialogBoxRatingView.setRating(0);
                            dialogBoxRatingView.setOnRatingChangedListener(new RatingView.OnRatingChangedListener() {
                                @Override
                                public void onRatingChange(float oldRating, float newRating) {
                                    selectedRating = (int) newRating;
                                }
                            });
                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogBox.dismiss();
                                }
                            });
                            submitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Submit sends selectedRating and closes the dialog only when
                                    // the network is up. Otherwise the dialog stays open and a
                                    // toast is shown.
                                    if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {
                                        submitRating(selectedRating);
                                        dialogBox.dismiss();
                                    } else {
                                        Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                            dialogBox.show();
                        } else {
                            // Same login route as for commenting and reporting: the static
                            // loginFromApp flag is set on BookDownloadUtils first.
                            BookDownloadUtils.loginFromApp = true;
                            startActivity(new Intent(BookDetailActivity.this, LoginActivity.class));
                        }


                    }
                });
                commentSendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Commenting also needs the login flag. Empty text puts an error on the
                        // field and keeps focus there, while text made only of spaces counts as
                        // non-empty.
                        if (userSession.loginPrefs.getBoolean(userSession.loginPrefKey, false)) {
                            commentInput.setError(null);
                            String commentText = commentInput.getText().toString();
                            if (commentText.isEmpty()) {
                                commentInput.requestFocus();
                                commentInput.setError(getResources().getString(R.string.please_enter_comment));

                            } else {
                                // The field is cleared and the keyboard hidden before the request
                                // is sent, so from here the typed text lives only in commentText.
                                if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {
                                    commentInput.clearFocus();
                                    commentInput.getText().clear();
                                    inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                                    // The display name comes from the login preferences under
                                    // userSession.userNameKey.
                                    String userName = userSession.loginPrefs.getString(userSession.userNameKey, null);
                                    postComment(userName, commentText);
                                } else {
                                    Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                                }


                            }
                        } else {
                            BookDownloadUtils.loginFromApp = true;
                            startActivity(new Intent(BookDetailActivity.this, LoginActivity.class));
                        }


                    }
                });


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the shared list stays empty and the click handlers set in onSuccess
                // stay unset.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * GETs the comment URL with bookId, the user name and the text. For each reply row whose
     * success is "1", the msg is toasted and the comment is added locally, with the "Today" string
     * as its time, instead of reloading the details.
     */
    public void postComment(String userName, String commentText) {

        String url = ApiUrls.commentUrl + bookId + "&user_name=" + userName + "&comment_text=" + commentText;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("Response", new String(responseBody));
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("EBOOK_APP");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject row = jsonArray.getJSONObject(j);
                        final String message = row.getString("msg");

                        // Rows whose success is anything other than "1" are dropped without a
                        // message.
                        if (row.getString("success").equals("1")) {
                            Toast.makeText(BookDetailActivity.this, message, Toast.LENGTH_SHORT).show();

                            // A null adapter means the screen loaded with zero comments, so one is
                            // created on the shared list and the comment is appended. Otherwise
                            // the comment is inserted at position 0 so it shows first. In both
                            // cases the count is rebuilt, so 3 loaded comments become " (4)".
                            if (commentAdapter==null){
                                commentAdapter = new CommentAdapter2(BookDetailActivity.this, ApiUrls.bookList);
                                commentList.setAdapter(commentAdapter);
                                ApiUrls.bookList.get(0).getComments().add(new Comment(bookId, userSession.loginPrefs.getString(userSession.userNameKey, null), commentText, getResources().getString(R.string.Today)));

                                commentAdapter.notifyDataSetChanged();

                                String commentsViewAll = getResources().getString(R.string.button_view_all_scd) + " (" + ApiUrls.bookList.get(0).getComments().size() + ")";
                                commentsButton.setText(commentsViewAll);

                            }else {
                                ApiUrls.bookList.get(0).getComments().add(0, new Comment(bookId, userSession.loginPrefs.getString(userSession.userNameKey, null), commentText, getResources().getString(R.string.Today)));

                                commentAdapter.notifyDataSetChanged();

                                String commentsViewAll = getResources().getString(R.string.button_view_all_scd) + " (" + ApiUrls.bookList.get(0).getComments().size() + ")";
                                commentsButton.setText(commentsViewAll);
                            }
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {

            }
        });

    }

    /**
     * Reports a purchase result with a GET that carries the email, then the second argument as
     * device_id, then status, amount and date. handlePurchase fills that second argument with the
     * book id. Each row of the reply's "result" array has its msg toasted, and request failures
     * are ignored.
     */
    public void syncPurchase(String email, String id, String status, String amt,String date) {

        String syncUrl = ApiUrls.purchaseSyncUrl + email
                + "&device_id=" + id
                + "&payment_status=" + status
                + "&amt_paid=" + amt
                + "&device_date=" +date;
        Log.d("check sync link-->", syncUrl);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(syncUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                Log.d("Response", new String(bytes));
                String response = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        final String message = obj.getString("msg");
                        // Both branches show the same toast, so status changes nothing on the
                        // device and only the server's text differs.
                        if (obj.getString("status").equals("1")) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });


    }

    /**
     * Sets the screen up in this order: layout and orientation, fonts, the progress receiver, the
     * "login" preferences, the intent extras, views and stores, the details request, the billing
     * connection, and last the click handlers that read index 0 of the shared list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scd);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        primaryTypeface = Typeface.createFromAsset(getAssets(), "fonts/PublicSans_Regular.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/Poppins_Regular.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/OpenSans_Light.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro_SemiBold.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans_Bold.ttf");
        // progressReceiver is a field initializer, so it already exists when onCreate registers it
        // for the local "speedExceeded" action.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("speedExceeded"));

        Log.d("ACTIVITY", "Book-Detail-Activity");

        loginPreferences=getSharedPreferences("login",MODE_PRIVATE);
        loginPreferencesEditor=loginPreferences.edit();
        // subscriptionStatus decides later whether a free book shows UPGRADE or FREE.
        subscriptionStatus=loginPreferences.getString("subscription_status",null);
        userEmail=loginPreferences.getString("userEmail",null);
        Log.d("subscription check-->",String.valueOf(subscriptionStatus));
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookId");
        // type is compared with "search" and "categorysearch" in loadBookDetails. position falls
        // back to 0 when the extra is absent.
        openType = intent.getStringExtra("type");
        position=intent.getIntExtra("position",0);


        menuLayout=findViewById(R.id.linear_menu);

        downloadStatusText = findViewById(R.id.download_txt);

        favoritesStore = new BookStore(this);
        new DatabaseHelper(this);
        // userSession supplies the login preferences, their keys and the download call used by the
        // handlers below.
        userSession = new BookDownloadUtils(this);
        progressSyncer=new ReaderSession(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the keyboard hidden when the screen opens, even though the screen has a comment
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        toolbar = findViewById(R.id.toolbar_scd);
        setSupportActionBar(toolbar);
        // The title is blanked here and set to the book title once the details arrive. The up
        // arrow is handled as home in onOptionsItemSelected.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        backgroundImage = findViewById(R.id.imageView_scd);
        frontCoverImage = findViewById(R.id.imageView_book_scd);
        ratingButton = findViewById(R.id.imageView_rating_scd);
        commentsButton = findViewById(R.id.button_allComment_scd);
        viewAllRelatedButton = findViewById(R.id.button_viewall_scd);


        descriptionText = findViewById(R.id.textView_description_scdetial);
        descriptionText.setTypeface(primaryTypeface);
        bookNameText = findViewById(R.id.textView_bookName_scd);
        authorNameText = findViewById(R.id.textView_authorName_scd);
        progressBar = findViewById(R.id.progresbar_scd);


        relatedBooksList = findViewById(R.id.recyclerView_relatedBook_scd);
        commentList = findViewById(R.id.recyclerView_comment_scd);
        relatedBooksContainer = findViewById(R.id.linearLayout_relatedBook_scdetail);
        noBooksText = findViewById(R.id.textView_noBookFound_scdetail);
        noCommentsText = findViewById(R.id.textView_noComment_scdetail);
        ratingCountText = findViewById(R.id.textView_ratingCount_scd);
        viewCountText = findViewById(R.id.textView_view_scd);
        ratingView = findViewById(R.id.ratingBar_scd);
        commentSendButton = findViewById(R.id.imageView_dialogBox_comment);
        commentInput = findViewById(R.id.editText_dialogbox_comment);
        favoriteIcon = findViewById(R.id.image_favorite);
        LinearLayout mainLayout = findViewById(R.id.linearLayout_main);
        reportLayout=findViewById(R.id.lay_report);
        descriptionTitleText=findViewById(R.id.text_desc_title);
        descriptionTitleText.setTypeface(boldTypeface);
        commentsTitleText=findViewById(R.id.text_cmt_title);
        relatedTitleText=findViewById(R.id.text_related_title);
        // A TextView must be selected for a marquee ellipsis to scroll, so a long title can move
        // if the layout enables it.
        bookNameText.setSelected(true);

        bookNameText.setTypeface(BookDownloadUtils.bookTypeface);
        commentsTitleText.setTypeface(BookDownloadUtils.bookTypeface);
        noCommentsText.setTypeface(BookDownloadUtils.bookTypeface);
        relatedTitleText.setTypeface(BookDownloadUtils.bookTypeface);

        // These are the visibilities before loading: the related list shown and both empty texts
        // hidden. loadBookDetails flips them when the lists come back empty.
        relatedBooksContainer.setVisibility(View.VISIBLE);
        noBooksText.setVisibility(View.GONE);
        noCommentsText.setVisibility(View.GONE);

        // Both lists scroll with the page rather than on their own. Comments stack vertically, and
        // related books run horizontally.
        commentList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(linearLayoutManager);
        commentList.setFocusable(false);
        commentList.setNestedScrollingEnabled(false);

        relatedBooksList.setHasFixedSize(true);
        LinearLayoutManager relatedBooksLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedBooksList.setLayoutManager(relatedBooksLayoutManager);
        relatedBooksList.setFocusable(false);
        relatedBooksList.setNestedScrollingEnabled(false);

        downloadLayout = findViewById(R.id.lay_download);
        favoriteLayout = findViewById(R.id.lay_favorite);
        readLayout = findViewById(R.id.lay_read);
        priceButton=findViewById(R.id.price_button);
        subscriptionLockIcon=findViewById(R.id.susbcription_lock);

        promoButton=findViewById(R.id.promo_button);


        // Without a network only a toast is shown, and this screen makes no later attempt to load.
        if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {
            loadBookDetails();
        } else {
            Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }

        // Set after the details request is queued. The voucher flow sends the intent's bookId, but
        // its download step reads index 0 of the shared list.
        promoButton.setOnClickListener(this::onPromoClicked);

        // Pending purchases are enabled and purchase updates go to this activity. The connection
        // result is only logged, and a disconnect starts no reconnect here.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {


            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.d("billing client is ", "ok");

                } else

                {
                    Log.d("billing client is ", "not ok" + billingResult.getResponseCode());

                }


            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });


        // The download row needs network, the storage flag and isReady, checked in that order, and
        // each failed check gets its own response.
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {
                    if (BookDownloadUtils.storagePermissionGranted) {
                        if (BookDownloadUtils.isReady) {
                            // Unlike the purchase paths, this row also downloads non-epub files,
                            // passed as "pdf".
                            if (ApiUrls.bookList.get(0).getFileUrl().contains(".epub")) {
                                userSession.downloadBook(ApiUrls.bookList.get(0).getId(), ApiUrls.bookList.get(0).getTitle(),ApiUrls.bookList.get(0).getCoverImage(), ApiUrls.bookList.get(0).getAuthor(), ApiUrls.bookList.get(0).getFileUrl(), "epub");

                            } else {
                                userSession.downloadBook(ApiUrls.bookList.get(0).getId(), ApiUrls.bookList.get(0).getTitle(), ApiUrls.bookList.get(0).getCoverImage(), ApiUrls.bookList.get(0).getAuthor(), ApiUrls.bookList.get(0).getFileUrl(), "pdf");
                            }

                        } else {
                            Toast.makeText(BookDetailActivity.this, getString(R.string.downloading_message), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        requestStoragePermission();
                    }


                } else {
                    Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }


            }
        });


        // Toggles on the store's answer for the loaded book's id. When the book is already stored,
        // userSession.addToFavourites is called with the store and index 0 and the icon turns to
        // unfavourite. Otherwise the book at index 0 is added, the icon is filled and a toast is
        // shown.
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favoritesStore.isFavourite(ApiUrls.bookList.get(0).getId())) {

                    userSession.addToFavourites(favoritesStore, 0);
                    favoriteIcon.setImageResource(R.drawable.ic_unfavorite);
                } else {

                    favoritesStore.addFavourite(ApiUrls.bookList.get(0));
                    favoriteIcon.setImageResource(R.drawable.ic_favourite);
                    Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.add_to_favourite), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // The read row opens the local epub. Both names are tried, the single-extension one first,
        // and the two branches differ only in the path they open. The reader starts at the locator
        // from the bundled asset and uses the saved config, or a new one allowing both directions.
        readLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BookDownloadUtils.isNetworkAvailable(BookDetailActivity.this)) {
                    if (ApiUrls.bookList.get(0).getFileUrl().contains(".epub")) {
                        if (BookDownloadUtils.storagePermissionGranted) {
                            final String firstPath = getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub";
                            final String secondPath = getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + ApiUrls.bookList.get(0).getId() + ".epub.epub";
                            File firstPathFile = new File(firstPath);
                            File secondPathFile = new File(secondPath);
                            if (firstPathFile.exists()) {
                                // commit writes "sess_book_id" synchronously, so onResume can read
                                // it when the reader is closed.
                                loginPreferencesEditor.putString("sess_book_id", ApiUrls.bookList.get(0).getId());
                                loginPreferencesEditor.commit();
                                Log.d("FILE CHECK", "file found");
                                 String date= BookDownloadUtils.getCurrentDate();

                                // progressSyncer gets the open date only when a book is opened
                                // from this row, not from the background image.
                                progressSyncer.updateSession(date);
                                FolioReader folioReader = FolioReader.get();
                                ReadLocator lastReadLocator = readLastLocator();
                                Config config = AppUtil.getSavedConfig(BookDetailActivity.this);
                                if (config == null)
                                    config = new Config();
                                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);

                                // Set before openBook so that the reader starts at that locator.
                                folioReader.setReadLocator(lastReadLocator);
                                folioReader.setConfig(config, true).openBook(firstPath);
                                Log.d("opening book-->", firstPath);

                            } else if (secondPathFile.exists()) {
                                loginPreferencesEditor.putString("sess_book_id", ApiUrls.bookList.get(0).getId());
                                loginPreferencesEditor.commit();
                                Log.d("FILE CHECK", "file found");

                                String date = BookDownloadUtils.getCurrentDate();

                                progressSyncer.updateSession(date);


                                FolioReader folioReader = FolioReader.get();
                                ReadLocator lastReadLocator = readLastLocator();
                                Config config = AppUtil.getSavedConfig(BookDetailActivity.this);
                                if (config == null)
                                    config = new Config();
                                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);

                                folioReader.setReadLocator(lastReadLocator);
                                folioReader.setConfig(config, true).openBook(secondPath);
                                Log.d("opening book-->", secondPath);

                            } else {
                                // When neither file exists, the dialog asks the user to download
                                // the book first, and its Close button only dismisses it.
                                Log.d("FILE CHECK", " no file found" + ApiUrls.bookList.get(0).getId());
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BookDetailActivity.this);
                                alertDialog.setMessage("This Book is not in your library. Please Download it first");
                                alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                });

                                AlertDialog dialog = alertDialog.create();
                                dialog.show();
                            }

                        } else {
                            requestStoragePermission();
                        }
                    } else {
                        // PDFs are not looked up on disk. The file URL and title go to
                        // PDFReadActivity with type "link".
                        startActivity(new Intent(BookDetailActivity.this, PDFReadActivity.class).putExtra("link", ApiUrls.bookList.get(0).getFileUrl()).putExtra("toolbarTitle", ApiUrls.bookList.get(0).getTitle()).putExtra("type", "link"));
                    }
                } else {
                    Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }


            }
        });

        reportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting needs the login flag. The report screen gets the id, title, author and
                // cover of the book at index 0.
                if (userSession.loginPrefs.getBoolean(userSession.loginPrefKey, false)){
                    Intent intent=new Intent(BookDetailActivity.this,ReportBookActivity.class);
                    intent.putExtra("BookId",ApiUrls.bookList.get(0).getId());
                    intent.putExtra("BookName",ApiUrls.bookList.get(0).getTitle());
                    intent.putExtra("BookAuthor",ApiUrls.bookList.get(0).getAuthor());
                    intent.putExtra("BookImage",ApiUrls.bookList.get(0).getCoverImage());
                    startActivity(intent);

                }else {
                    BookDownloadUtils.loginFromApp = true;
                    startActivity(new Intent(BookDetailActivity.this, LoginActivity.class));
                }
            }
        });


    }

    // Receives download progress; a value of 100 or more means the download has finished.
    private final BroadcastReceiver progressReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // A missing extra reads as 0 and is only logged. For example, 37 shows "37 %".
                    int lastSpeedReceived = intent.getIntExtra("currentSpeed", 0);
                    if (lastSpeedReceived == 0) {
                        Log.d("BROADCAST--->","Empty");
                    }
                    else {
                        Log.d("BROADCAST--->", String.valueOf(lastSpeedReceived));

                        if (lastSpeedReceived < 100) {
                            downloadStatusText.setText(lastSpeedReceived + " %");
                        }

                        else {
                            priceButton.setText("PURCHASED");
                           promoButton.setVisibility(View.GONE);
                            downloadLayout.setVisibility(View.VISIBLE);
                            priceButton.setBackgroundColor(Color.parseColor("#DAA520"));
                            priceButton.setTextColor(Color.parseColor("#000000"));
                            menuLayout.setVisibility(View.VISIBLE);

                            downloadStatusText.setText("Downloaded");
                            Log.d("completed->", ApiUrls.bookList.get(0).getId());

                        }

                    }
                }
            };

    /**
     * The menu is inflated and kept in optionsMenu. The favourite icon is refreshed here because
     * onCreate has already found it by then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_scd, menu);
        this.optionsMenu = menu;
        updateFavoriteIcon();

        return true;
    }


    /**
     * Home goes back. Share needs the storage flag: it sets shouldShareImage and passes the cover,
     * title, author, description and file URL of index 0 to downloadAndShareImage, and otherwise
     * it asks for permission. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;


            case R.id.menu_share:
                if (BookDownloadUtils.storagePermissionGranted) {

                    BookDownloadUtils.shouldShareImage = true;
                    BookDownloadUtils.downloadAndShareImage(ApiUrls.bookList.get(0).getCoverImage(),ApiUrls.bookList.get(0).getTitle(),ApiUrls.bookList.get(0).getAuthor(),ApiUrls.bookList.get(0).getDescription(),ApiUrls.bookList.get(0).getFileUrl());

                } else {
                    requestStoragePermission();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Only request 101 is handled, and only the first result is looked at, so granting the first
     * of the three permissions sets the shared flag to true. An empty result array, as from an
     * interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            boolean grantStatus = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (grantStatus) {
                BookDownloadUtils.storagePermissionGranted = true;
            }
            if (!grantStatus) {
                Toast.makeText(this, getResources().getString(R.string.cannot_use_save_permission), Toast.LENGTH_SHORT).show();
                BookDownloadUtils.storagePermissionGranted = false;
            }

        }
    }

    /**
     * Logs the stored sess_book_id if there is one. Then the shared list is made to hold only
     * ownBook, so index 0 is this screen's book again when the user comes back. Before the first
     * parsed reply ownBook is null and the list is left as it is.
     */
    @Override
    public void onResume(){
        super.onResume();

        String sessionBookId = loginPreferences.getString("sess_book_id", null);
        if(sessionBookId != null && !sessionBookId.isEmpty()){
            Log.d("sess_book_id->", sessionBookId);
        }
        if (ownBook != null) {
            ApiUrls.bookList.clear();
            ApiUrls.bookList.add(ownBook);
        }
    }

    @Override
    protected void onDestroy() {
        // The download progress receiver registered in onCreate goes with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

}
