/*
 * Displays today's devotional, the first book from a book feed, and an image slider holding one
 * partner slide. onCreate finds and styles the views, starts loadDevotional() and
 * loadBookDetails() only if the network is up at that moment, and then builds the slider.
 * loadDevotional() fills the devotional fields and the text views, then makes the excerpt expand
 * into the full sections when tapped. loadBookDetails() refills the static ApiUrls.books list,
 * which the cover-image click handler later reads to open the first book as an epub or a PDF. Both
 * requests ignore failures, so a failed load simply leaves the views as set in the layout.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.melrevel.Util.EpubDownloader;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import app.adapter.RelatedBooksAdapter;
import app.model.Book;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener {
    /**
     * Static so that it is reachable without this instance. loadBookDetails() sets its label to
     * include the first book's comment count.
     */
    public static Button commentsButton;
    public Toolbar toolbar;
    LinearLayout menuLayout;
    TextView relatedTitle;
    /**
     * The devotional fields hold the values of the last entry parsed by loadDevotional(). They are
     * read only inside that success handler.
     */
    String devotionalTitle;
    String devotionalExcerpt;
    String devotionalImage;
    String devotionalBody;
    String devotionalStudy;
    String devotionalConfession;
    String readingPlanA;
    String readingPlanB;
    private TextView titleText;
    private RecyclerView relatedBooksList;
    private RecyclerView commentsList;
    private RelativeLayout commentsLayout;
    private RelativeLayout relatedBooksLayout;
    private TextView noBookFoundText;
    private TextView noCommentText;
    private TextView viewCountText;
    private TextView descriptionText;
    private TextView devotionalFullText;
    private TextView confessionFullText;
    private TextView confessionTitle;
    private TextView studyFullText;
    private TextView studyTitle;
    private TextView descriptionTitle;
    private TextView commentsTitle;
    private TextView readingPlanAText;
    private TextView readingPlanATitle;
    private ImageView coverImage;
    private TextView readingPlanBText;
    private TextView readingPlanBTitle;
    private SliderLayout imageSlider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scdhome);
        imageSlider = findViewById(R.id.slider);
        // Applies BookDownloadUtils' layout-direction setting to this window before the rest of
        // the UI is configured.
        BookDownloadUtils.setRtlLayout(getWindow(), HomeActivity.this);

        //-----------  code for setting soft keyboard not show when show the activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // code for toolbar
        toolbar = findViewById(R.id.toolbar_scd);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        //---- code for find the view by id
        commentsButton = findViewById(R.id.button_allComment_scd);
        titleText = findViewById(R.id.textView_bookName_scd);
        TextView authorNameText = findViewById(R.id.textView_authorName_scd);
        relatedBooksList = findViewById(R.id.recyclerView_relatedBook_scd);
        commentsList = findViewById(R.id.recyclerView_comment_scd);
        relatedBooksLayout = findViewById(R.id.linearLayout_relatedBook_scdetail);
        noBookFoundText = findViewById(R.id.textView_noBookFound_scdetail);
        noCommentText = findViewById(R.id.textView_noComment_scdetail);
        TextView ratingCountText = findViewById(R.id.textView_ratingCount_scd);
        viewCountText = findViewById(R.id.textView_view_scd);
        ImageView commentDialogImage = findViewById(R.id.imageView_dialogBox_comment);
        EditText commentEditText = findViewById(R.id.editText_dialogbox_comment);
        ImageView favoriteImage = findViewById(R.id.image_favorite);

        LinearLayout mainLayout = findViewById(R.id.linearLayout_main);
        LinearLayout reportLayout = findViewById(R.id.lay_report);

        descriptionTitle = findViewById(R.id.text_desc_title);
        commentsTitle = findViewById(R.id.text_cmt_title);
        relatedTitle = findViewById(R.id.text_related_title);

        // Selecting the title TextView is what lets a marquee-style text view scroll, if the
        // layout enables that.
        titleText.setSelected(true);

        //--  setting fonts for all custom fonts
        titleText.setTypeface(BookDownloadUtils.bookTypeface);
        descriptionTitle.setTypeface(BookDownloadUtils.bookTypeface);
        commentsTitle.setTypeface(BookDownloadUtils.bookTypeface);
        noCommentText.setTypeface(BookDownloadUtils.bookTypeface);
        relatedTitle.setTypeface(BookDownloadUtils.bookTypeface);


        //link to the views/ widget
        descriptionText = findViewById(R.id.textView_description_scdetial);
        coverImage = findViewById(R.id.imageView_scd);
        devotionalFullText = findViewById(R.id.full_devotional);
        commentsLayout = findViewById(R.id.relative_comments);
        confessionFullText = findViewById(R.id.full_confession);
        confessionTitle = findViewById(R.id.title_confession);
        studyFullText = findViewById(R.id.full_furtherstudy);
        studyTitle = findViewById(R.id.title_furtherstudy);
        readingPlanAText = findViewById(R.id.full_readingplanA);
        readingPlanATitle = findViewById(R.id.title_readingplanA);
        readingPlanBText = findViewById(R.id.full_readingplanB);
        readingPlanBTitle = findViewById(R.id.title_readingplanB);
        menuLayout = findViewById(R.id.lin_menu);

        TextView pastorBody = findViewById(R.id.pastorchris_body);


        // set visibility of that UI element which are used for loading and show the error message
        relatedBooksLayout.setVisibility(View.VISIBLE);
        noBookFoundText.setVisibility(View.GONE);
        noCommentText.setVisibility(View.GONE);


        // set up the comments and related books lists
        commentsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentsList.setLayoutManager(layoutManager);
        commentsList.setFocusable(false);
        commentsList.setNestedScrollingEnabled(false);

        relatedBooksList.setHasFixedSize(true);
        LinearLayoutManager relatedLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedBooksList.setLayoutManager(relatedLayoutManager);
        relatedBooksList.setFocusable(false);
        relatedBooksList.setNestedScrollingEnabled(false);


        //.....   action layouts
        LinearLayout downloadLayout = findViewById(R.id.lay_download);
        LinearLayout favoriteLayout = findViewById(R.id.lay_favorite);
        LinearLayout readLayout = findViewById(R.id.lay_read);


        //load the devotional and book details only when the internet is available
        if (BookDownloadUtils.isNetworkAvailable(HomeActivity.this)) {
            loadDevotional();
            loadBookDetails();
        } else {
            Toast.makeText(this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }


        // Maps each slide's caption to a drawable. It holds one entry, so the loop below adds a
        // single slide.
        HashMap<String, Integer> file_maps = new HashMap<String, Integer>();
        file_maps.put("Ad Four", R.drawable.ad_partner);

        for (String name : file_maps.keySet()) {
            // Each slide shows its caption as the description and stores the same caption under
            // "extra" in its bundle. Every slide reports clicks to onSliderClick().
            BaseSliderView textSliderView = new TextSliderView(this);
            // the slider library was built for Picasso 2.5.2 (Picasso.with); hand it the served 2.71828 instance
            textSliderView.setPicasso(Picasso.get());
            // configure a slide
            textSliderView.description(name);
            textSliderView.image(file_maps.get(name));
            textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
            textSliderView.setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", name);

            imageSlider.addSlider(textSliderView);
        }

        //set Slider Transition Animation
        imageSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);

        imageSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        imageSlider.setCustomAnimation(new DescriptionAnimation());
        // Sets the slider's timing value to 4000 ms.
        imageSlider.setDuration(4000);
    }

    //code for Load Devotional
    public void loadDevotional() {


        // Latin digits whatever the device's locale: the API reads the date as yyyy-MM-dd
        String datestring = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        Log.d("Device Date ->", datestring);
        // The formatted date is appended straight onto devotionalUrl, so that base must end
        // exactly where the date parameter goes.
        String url = com.melrevel.Util.ApiUrls.devotionalUrl + datestring;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String datastring;
                Log.d("Response", new String(responseBody));
                datastring = new String(responseBody);
                JSONArray jsonArray;        //json array
                JSONObject jobject;         //json object

                try {
                    jobject = new JSONObject(datastring);
                    // The reply must be an object whose "result" key holds an array. Any other
                    // shape throws and skips all the setText calls below.
                    jsonArray = jobject.getJSONArray("result");


                    //code for get values from devotional api by using json key
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject datajobject = jsonArray.getJSONObject(i);
                        devotionalTitle = datajobject.getString("title");
                        devotionalExcerpt = datajobject.getString("excerpt");
                        devotionalImage = datajobject.getString("image");
                        devotionalBody = datajobject.getString("body");
                        devotionalStudy = datajobject.getString("study");
                        devotionalConfession = datajobject.getString("confess");
                        readingPlanA = datajobject.getString("BA");
                        readingPlanB = datajobject.getString("BB");
                    }

                    titleText.setText("TODAY'S DEVOTIONAL");
                    // The excerpt is rendered as HTML with a blue "Read More" suffix, which tells
                    // the user that the text can be tapped to expand it.
                    String excerpt = devotionalExcerpt + "<font color=#037ef3> Read More ...</font>";
                    descriptionText.setText(Html.fromHtml(excerpt));
                    descriptionTitle.setText(devotionalTitle);
                    // The devotional image loads into coverImage, the same view whose click later
                    // opens the first book.
                    Picasso.get().load(devotionalImage).into(coverImage);

                    devotionalFullText.setText(Html.fromHtml(devotionalBody));
                    confessionFullText.setText(Html.fromHtml(devotionalConfession));
                    studyFullText.setText(Html.fromHtml(devotionalStudy));
                    readingPlanAText.setText(Html.fromHtml(readingPlanA));
                    readingPlanBText.setText(Html.fromHtml(readingPlanB));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The listener is attached after the try block, so tapping the excerpt expands the
                // sections even when parsing failed.
                descriptionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Expanding hides the excerpt and reveals the full devotional, confession,
                        // further study, both reading plans, the comments and the menu. Nothing
                        // here collapses them again.
                        descriptionText.setVisibility(View.GONE);
                        devotionalFullText.setVisibility(View.VISIBLE);
                        commentsLayout.setVisibility(View.VISIBLE);
                        confessionFullText.setVisibility(View.VISIBLE);
                        confessionTitle.setVisibility(View.VISIBLE);
                        studyFullText.setVisibility(View.VISIBLE);
                        studyTitle.setVisibility(View.VISIBLE);
                        readingPlanAText.setVisibility(View.VISIBLE);
                        readingPlanATitle.setVisibility(View.VISIBLE);
                        readingPlanBText.setVisibility(View.VISIBLE);
                        readingPlanBTitle.setVisibility(View.VISIBLE);
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    //code for Load ALl Book details
    public void loadBookDetails() {
        // The shared static list is emptied first, so the books from a previous load never mix
        // with this reply. Until the reply arrives, the cover click finds the list empty and does
        // nothing.
        com.melrevel.Util.ApiUrls.books.clear();
        // The fixed id 28 is appended to booksUrl.
        String url = com.melrevel.Util.ApiUrls.booksUrl + "28";
        Log.d("Response url->", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String datastring;
                Log.d("Response", new String(responseBody));
                datastring = new String(responseBody);
                JSONArray jsonArray;        //json array
                JSONObject jobject;         //json object
                try {
                    jobject = new JSONObject(datastring);
                    // Expects an object whose "EBOOK_APP" array holds the books. Every key read
                    // below must be present, or the whole parse stops in the catch block.
                    jsonArray = jobject.getJSONArray("EBOOK_APP");


                    //code for get values from book apI by using json key
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject datajobject = jsonArray.getJSONObject(i);
                        String id = datajobject.getString("id");
                        String title = datajobject.getString("book_title");
                        String description = datajobject.getString("book_description");
                        String coverImage = datajobject.getString("book_cover_img");
                        String bgImage = datajobject.getString("book_bg_img");
                        String fileType = datajobject.getString("book_file_type");
                        String fileUrl = datajobject.getString("book_file_url");
                        String totalRate = datajobject.getString("total_rate");
                        String rateAvg = datajobject.getString("rate_avg");
                        String views = datajobject.getString("book_views");
                        String authorName = datajobject.getString("author_name");

                        //code for  get all the related book details from related books JSONArray
                        JSONArray relatedBookArray = datajobject.getJSONArray("related_books");
                        List<Book> relatedBooks = new ArrayList<>();
                        if (relatedBookArray.length() != 0) {
                            for (int j = 0; j < relatedBookArray.length(); j++) {
                                JSONObject relatedJobject = relatedBookArray.getJSONObject(j);
                                String relatedId = relatedJobject.getString("id");
                                String relatedTitle = relatedJobject.getString("book_title");
                                String relatedDescription = relatedJobject.getString("book_description");
                                String relatedCoverImage = relatedJobject.getString("book_cover_img");
                                String relatedFileType = relatedJobject.getString("book_file_type");
                                String relatedTotalRate = relatedJobject.getString("total_rate");
                                String relatedRateAvg = relatedJobject.getString("rate_avg");
                                String relatedViews = relatedJobject.getString("book_views");
                                String relatedAuthorName = relatedJobject.getString("author_name");
                                // Cover paths from the reply are prefixed with imageBaseUrl, and
                                // the same prefix is applied to the main book's cover and
                                // background below.
                                relatedBooks.add(new Book(relatedId, relatedTitle, relatedDescription, com.melrevel.Util.ApiUrls.imageBaseUrl + relatedCoverImage,
                                        relatedFileType, relatedTotalRate, relatedRateAvg, relatedViews, relatedAuthorName));
                            }
                        }

                        //code for get all the comment details from user_comments JSONArray
                        JSONArray commentsArray = datajobject.getJSONArray("user_comments");
                        List<app.model.Comment> comments = new ArrayList<>();
                        if (commentsArray.length() != 0) {
                            for (int k = 0; k < commentsArray.length(); k++) {
                                JSONObject commentJobject = commentsArray.getJSONObject(k);
                                String commentBookId = commentJobject.getString("book_id");
                                String userName = commentJobject.getString("user_name");
                                String commentText = commentJobject.getString("comment_text");
                                String commentRate = commentJobject.getString("dt_rate");
                                comments.add(new app.model.Comment(commentBookId, userName, commentText, commentRate));
                            }
                        }

                        //adding book modal in list
                        com.melrevel.Util.ApiUrls.books.add(new Book(id, title, description, com.melrevel.Util.ApiUrls.imageBaseUrl + coverImage,
                                com.melrevel.Util.ApiUrls.imageBaseUrl + bgImage, fileType, fileUrl, totalRate, rateAvg, views, authorName, relatedBooks, comments));
                    }

                    // set the Detail of the first Book into the views
                    Picasso.get().load(com.melrevel.Util.ApiUrls.books.get(0).getCoverImageUrl()).placeholder(R.drawable.placeholder_portable);

                    String viewCount = com.melrevel.Util.ApiUrls.books.get(0).getViews();
                    // views arrives as a string and must parse as an int. Any other value throws
                    // NumberFormatException, which the catch below absorbs, leaving the rest of
                    // the details unset.
                    viewCountText.setText(BookDownloadUtils.formatCompactNumber(Integer.parseInt(viewCount)));
                    // For example, with three comments the button reads the string resource
                    // followed by " (3)".
                    String buttonText = getResources().getString(R.string.button_view_all_scd) + " (" + com.melrevel.Util.ApiUrls.books.get(0).getComments().size() + ")";
                    commentsButton.setText(buttonText);


                    //.. code for set the related book into the related book list
                    if (com.melrevel.Util.ApiUrls.books.get(0).getRelatedBooks().size() == 0) {
                        relatedBooksLayout.setVisibility(View.GONE);
                        noBookFoundText.setVisibility(View.VISIBLE);
                    } else {
                        RelatedBooksAdapter relatedBooksAdapter = new RelatedBooksAdapter(HomeActivity.this, com.melrevel.Util.ApiUrls.books.get(0).getRelatedBooks());
                        relatedBooksList.setAdapter(relatedBooksAdapter);
                    }


                } catch (JSONException | IndexOutOfBoundsException | NumberFormatException e) {
                    // no book in the reply, or a view count that is no number: the details stay unset
                    e.printStackTrace();
                }

                // This listener is attached whether or not parsing succeeded, so it guards against
                // an empty list before touching books.get(0).
                coverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no book was loaded, so there is nothing to open
                        if (com.melrevel.Util.ApiUrls.books.isEmpty()) return;
                        if (BookDownloadUtils.isNetworkAvailable(HomeActivity.this)) {
                            //code for read epub book if book file url contains .epub
                            if (com.melrevel.Util.ApiUrls.books.get(0).getFileUrl().contains(".epub")) {
                                if (BookDownloadUtils.epubDownloadEnabled) {
                                    //code for download the epub
                                    new EpubDownloader(HomeActivity.this).downloadAndOpen(com.melrevel.Util.ApiUrls.books.get(0).getFileUrl(), com.melrevel.Util.ApiUrls.books.get(0).getFileType());
                                }
                            }
                            // code for read the pdf book by using book url by the help of pdf viewer
                            else {
                                // Any file URL without ".epub" opens in PDFReadActivity. The
                                // activity receives the URL under "link", the book title for its
                                // toolbar, and "link" as the type.
                                Intent intent = new Intent(HomeActivity.this, PDFReadActivity.class)
                                        .putExtra("link", com.melrevel.Util.ApiUrls.books.get(0).getFileUrl())
                                        .putExtra("toolbarTitle", com.melrevel.Util.ApiUrls.books.get(0).getTitle())
                                        .putExtra("type", "link");
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(HomeActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    // The one slide is the partner banner (ad_partner): like HomeFragment's partner banner, it opens the partner page.
    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Each preference is concatenated as read, so a missing key puts the text "null" into that
        // parameter. The device's ANDROID_ID is appended as deviceid.
        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String baseUrl = "https://api.example/partner/?email=" + loginPrefs.getString("userEmail", null)
                + "&country=" + loginPrefs.getString("user_locale_code", null)
                + "&name=" + loginPrefs.getString("userName", null)
                + "&deviceid=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ACTION_VIEW hands the URL to whatever app handles it on the device, such as a browser,
        // rather than opening it inside this app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl)));
    }
}
