/*
 * Runs a four-page onboarding screen and, while it is created, seeds local storage with the day's
 * content. onCreate starts one network fetch of daily content, copies four bundled JSON assets
 * into the BookCache keyed by name and today's date, records a preference flag, and sends a
 * device-tracking request. It then builds the slides, attaches them to the ViewPager and adds one
 * indicator dot per page. The page listener keeps the dots in step with the visible page and
 * slides the get-started button in on the last page and out again when the user leaves it. The
 * loaders share the dateFormat and todayDate fields, and each one reassigns them before use.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import cz.msebera.android.httpclient.Header;

import data.local.db.BookCache;
import data.local.db.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingActivity extends AppCompatActivity {
    private ViewPager pager;
    private LinearLayout pageDotsLayout;
    /**
     * Page total taken from the adapter in addPageDots; the page listener loops over it, so it
     * must be set before the first page change.
     */
    private int pageCount;
    /**
     * One indicator per page, indexed by page position, so dotViews[position] is the dot for the
     * page shown.
     */
    private ImageView[] dotViews;
    private SlidePagerAdapter adapter;
    private Button getStartedButton, nextButton;
    /**
     * One more than the last selected position (0 before any selection), so the listener can tell
     * which page it came from.
     */
    int currentPage = 0;
    SharedPreferences prefs;
    SimpleDateFormat dateFormat, longDateFormat;
    /**
     * Shared scratch fields: each loader rewrites todayDate, and the daily fetch fills the content
     * fields from the response before inserting them.
     */
    String todayDate, title, excerpt, image, body, study, confess, firstBadge, secondBadge;
    DbHelper dbHelper;
    BookCache jsonStore;
    /**
     * Filled by buildSlides before the adapter is created; entries are appended, so a second call
     * would double the pages.
     */
    ArrayList<SlideItem> slides = new ArrayList<>();

    /**
     * Index i pages past the visible one, e.g. page 2 with i = 1 gives 3.
     */
    private int pageAfter(int i) {
        return pager.getCurrentItem() + i;
    }

    /**
     * Adds one unselected dot per adapter page with 6-pixel side margins, then marks dot 0 as
     * selected to match the pager's start at item 0. It assumes at least one page, since
     * dotViews[0] is read directly; buildSlides supplies four.
     */
    private void addPageDots() {
        pageCount = adapter.getCount();
        dotViews = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(6, 0, 6, 0);
            pageDotsLayout.addView(dotViews[i], params);
        }
        dotViews[0].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.selected_item_dot));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        dbHelper = new DbHelper(this);
        jsonStore = new BookCache(this);

        // The daily fetch runs in the background, so its database insert may finish after the rest
        // of onCreate.
        fetchDailyContent();
        loadBookData();
        loadHomeData();
        loadLatestData();
        loadCatList();
        // commit writes the flag synchronously before onCreate continues, so it is stored as soon
        // as this screen opens, not when the slides are finished.
        prefs = getSharedPreferences("greet_once_13", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("have_not_seen", false); // Storing boolean - true/false
        editor.commit();
        Log.d("PREF", "FALSE SET");

        trackDevice();


        getStartedButton = findViewById(R.id.btn_get_started);
        pager = findViewById(R.id.pager_introduction);
        pageDotsLayout = findViewById(R.id.viewPagerCountDots);
        nextButton = findViewById(R.id.btn_next);
        // Slides must exist before the adapter is built, because the adapter is given the slides
        // list here.
        buildSlides();
        adapter = new SlidePagerAdapter(this, slides);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets every dot, then highlights only the selected one, so exactly one dot is
                // selected at a time.
                for (int i = 0; i < pageCount; i++) {
                    dotViews[i].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.non_selected_item_dot));
                }
                dotViews[position].setImageDrawable(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.selected_item_dot));
                // With four pages, moving forward page by page leaves currentPage at 3 when
                // position 3 is reached, so 4 == 4 and 3 == 3 show the button. Swiping back to
                // position 2 then finds currentPage 4, so 3 == 3 and 4 == 4 hide it.
                if ((position + 1) == pageCount && currentPage == (pageCount - 1)) {
                    showGetStarted();
                } else if ((position + 1) == (pageCount - 1) && currentPage == pageCount) {
                    hideGetStarted();
                }
                // Stored one-based, so the checks above compare against pageCount and pageCount -
                // 1.
                currentPage = position + 1;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the splash screen without finishing this activity, so it remains on the
                // back stack.
                Intent mainIntent = new Intent(OnBoardingActivity.this, SplashScreenActivity.class);
                startActivity(mainIntent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward with a smooth scroll; reaching the last page this way
                // also goes through onPageSelected.
                pager.setCurrentItem(pageAfter(1), true);
            }
        });
        // Runs last in onCreate, once the adapter is set, because it sizes the dots from
        // adapter.getCount().
        addPageDots();
    }

    /**
     * Pairs the header, description and image at each index into one SlideItem, so all three
     * arrays must keep the same order and hold at least four entries for the fixed loop.
     */
    public void buildSlides() {
        int[] headerResources = {
                R.string.ob_header1,
                R.string.ob_header2,
                R.string.ob_header3,
                R.string.ob_header4
        };

        int[] descResources = {
                R.string.ob_desc1,
                R.string.ob_desc2,
                R.string.ob_desc3,
                R.string.ob_desc4};

        int[] imageResources = {
                R.drawable.screen1,
                R.drawable.screen2,
                R.drawable.screen3,
                R.drawable.screen4};

        SlideItem slideItem;
        for (int i = 0; i < 4; i++) {
            slideItem = new SlideItem();
            slideItem.setImageRes(imageResources[i]);
            slideItem.setTitle(this.getResources().getString(headerResources[i]));
            slideItem.setBody(this.getResources().getString(descResources[i]));
            slides.add(slideItem);
        }
    }

    /**
     * Reads the bundled home.txt asset into one string and stores it in the BookCache under "home"
     * with today's date. If the asset cannot be read, the IOException is only printed, and
     * whatever was read so far, possibly an empty string, is still passed to saveJson.
     */
    public void loadHomeData() {
        //grab the today date
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = dateFormat.format(new Date());

        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("home.txt")));
            // readLine drops line breaks, so the file's lines are joined with nothing between
            // them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        String jsonString = sb.toString();
        Log.i("JSON HOME FILE", jsonString);

        // saveJson reports success as a boolean, and either result is only logged.
        if (jsonStore.saveJson("home", jsonString, todayDate)) {
            Log.d("(json)sqlite--->", "insert OK at " + todayDate);
        } else {
            Log.d("(json)sqlite--->", "someting wrong" + todayDate);
        }
    }

    /**
     * Does the same as loadHomeData, but reads latest_sept.txt and stores it under "latest".
     */
    public void loadLatestData() {
        //grab the today date
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = dateFormat.format(new Date());

        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("latest_sept.txt")));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        String jsonString = sb.toString();
        Log.i("JSON LATEST FILE", jsonString);

        if (jsonStore.saveJson("latest", jsonString, todayDate)) {
            Log.d("(json)sqlite--->", "insert latest OK at " + todayDate);
        } else {
            Log.d("(json)sqlite--->", "someting wrong" + todayDate);
        }
    }

    /**
     * Does the same as loadHomeData, but reads cat_list.txt and stores it under "cat_list".
     */
    public void loadCatList() {
        //grab the today date
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = dateFormat.format(new Date());

        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("cat_list.txt")));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        String jsonString = sb.toString();
        Log.i("JSON cat_list FILE", jsonString);

        if (jsonStore.saveJson("cat_list", jsonString, todayDate)) {
            Log.d("(json)sqlite--->", "insert latest OK at " + todayDate);
        } else {
            Log.d("(json)sqlite--->", "someting wrong" + todayDate);
        }
    }

    /**
     * Requests the daily entry for today by appending the yyyy-MM-dd date to the daily URL, e.g.
     * DAILY_URL followed by 2024-01-31 for that day. On success it parses the "result" array and
     * inserts a single row into DbHelper keyed by today's date.
     */
    public void fetchDailyContent() {

        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        longDateFormat = new SimpleDateFormat("EEEE, dd MMMM");
        todayDate = dateFormat.format(new Date());
        // Formats the long date, but the result is not stored.
        longDateFormat.format(new Date());
        String url = ApiUrls.DAILY_URL + todayDate;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);

        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Log.d("Response", new String(responseBody));
                String response = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(response);

                    // A missing "result" key or any missing field throws JSONException, which
                    // skips the insert entirely.
                    JSONArray results = json.getJSONArray("result");
                    // Each pass overwrites the same fields, so only the last element of "result"
                    // reaches insertDaily. With an empty array the fields keep their earlier
                    // values, which are null on the first call, and the insert still runs.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        title = result.getString("title");
                        excerpt = result.getString("excerpt");
                        image = result.getString("image");
                        body = result.getString("body");
                        study = result.getString("study");
                        confess = result.getString("confess");
                        firstBadge = result.getString("BA");
                        secondBadge = result.getString("BB");
                    }
                    if (dbHelper.insertDaily(title, excerpt, image, body, study, confess, firstBadge, secondBadge, todayDate)) {
                        Log.d("sqlite--->", "insert OK at " + todayDate);
                    } else {
                        Log.d("sqlite--->", "something wrong " + todayDate);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failed requests are ignored and nothing is stored or logged.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Does the same as loadHomeData, but reads scd.txt and stores it under "scd".
     */
    public void loadBookData() {
        //grab the today date
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        todayDate = dateFormat.format(new Date());

        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("scd.txt")));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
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
        String jsonString = sb.toString();
        Log.i("JSON BOOK FILE", jsonString);

        if (jsonStore.saveJson("scd", jsonString, todayDate)) {
            Log.d("(json)sqlite--->", "insert OK at " + todayDate);
        } else {
            Log.d("(json)sqlite--->", "someting wrong" + todayDate);
        }
    }

    /**
     * Plays the slide-up animation on the get-started button. The button becomes visible when the
     * animation starts, and the animation is cleared when it ends so the button rests at its
     * laid-out position.
     */
    public void showGetStarted() {
        //start the animation.

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);

        getStartedButton.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                getStartedButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStartedButton.clearAnimation();
            }
        });
    }

    /**
     * Plays the slide-down animation. Visibility is set to GONE only when the animation ends, so
     * the button stays visible while it slides away.
     */
    public void hideGetStarted() {
        //start the animation.

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_anim);

        getStartedButton.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStartedButton.clearAnimation();
                getStartedButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Avoids repeating the maker's name in the result. For example, manufacturer "Maker" with
     * model "Maker X1" gives "Maker X1", while model "X1" gives "Maker X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Sends one GET request carrying the OS, a fixed "mobile" device type, the Android ID, the
     * Bluetooth name and the device name as query parameters, then logs each status in the
     * response's "result" array.
     */
    public void trackDevice() {

        String deviceBluetoothName = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        String deviceName = getDeviceName();
        Log.d("deviceid->", deviceBluetoothName + "....." + deviceName);

        String device = "mobile";
        String deviceid = Settings.Secure.getString(getContentResolver(), "android_id");

        String url = "https://api.reader-backend.example/track/update_new.php?" + "os=android&device=";
        String finalUrl = url + device + "&deviceid=" + deviceid + "&name=" + deviceBluetoothName + "&devicename=" + deviceName;
        // Only spaces are encoded here, e.g. "Maker X1" becomes "Maker%20X1"; the other characters
        // are sent as they are.
        finalUrl = finalUrl.replaceAll(" ", "%20");
        Log.d("deviceid->", finalUrl);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(finalUrl, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = new String(responseBody);
                Log.d("track response", response);
                try {
                    JSONObject json = new JSONObject(response);

                    JSONArray results = json.getJSONArray("result");

                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        String status = result.getString("status");
                        // An empty status is logged as "empty"; any other value is logged as it
                        // is. Nothing from the response is stored.
                        if (status.isEmpty()) {
                            Log.d("affiliate result->", "empty");

                        } else {
                            Log.d("affiliate result->", status);

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Tracking failures are ignored, so onboarding carries on whether or not the request
            // succeeds.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
}
