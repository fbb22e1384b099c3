/*
 * Displays one piece of dynamic content fetched by id, with a call-to-action link. onCreate loads
 * fonts, binds views and passes the intent's "postid" extra to fetchContent. The Volley response
 * arrives in bindContent, which fills in the title, body, date, button label and a Picasso-loaded
 * image. The "date" and "cta" extras are used as given: the date shows at once, and both
 * call-to-action buttons open the "cta" link in a Custom Tab through openLink and openTopLink.
 */
package com.melrevel.Activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicContentActivity extends AppCompatActivity {
    ImageView previewImage;
    TextView titleView;
    TextView contentView;
    TextView dateView;
    Button ctaButton;
    Button ctaButtonTop;
    Toolbar toolbar;

    /**
     * Loaded from assets in onCreate before fetchContent runs, so bindContent can apply them.
     */
    Typeface bodyTypeface;
    Typeface titleTypeface;

    /**
     * Expects an object under "CONTENT_CARDS" that holds a "blog" array. Each element overwrites
     * the same views, so with several posts only the last stays visible, and an empty array leaves
     * the views as onCreate set them. A missing key throws a JSONException that is only logged; it
     * stops binding and leaves the fields already set in place.
     */
    private void bindContent(JSONObject response) {

        try {
            Log.d("RES", response.toString());
            JSONObject resObject = response.getJSONObject("CONTENT_CARDS");
            JSONArray posts = resObject.getJSONArray("blog");
                for (int i = 0; i < posts.length(); i++) {

                    JSONObject post = posts.getJSONObject(i);

                    contentView.setText(post.getString("content"));

                    contentView.setTypeface(bodyTypeface);
                    titleView.setText(post.getString("title"));
                    titleView.setTypeface(titleTypeface);
                    dateView.setText(post.getString("postdate"));
                    // Same id as the ctaButton field, so the label goes on the lower button; the
                    // top button's text isn't set here.
                    Button callToActionButton = findViewById(R.id.bt_call_to_action);
                    callToActionButton.setText(post.getString("label"));
                    String imageUrl = post.getString("img_url");
                    Picasso.get()
                            .load(imageUrl)
                            .into(previewImage);

                }
        } catch (JSONException ex) {
            Log.d("volleyerror", ex.toString());
        }

    }


    private void openLink(String url, View v) {
        /*
         * Add a toolbar color. */
        CustomTabsIntent.Builder intentBuilder =
                new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(Color.parseColor("#DAA520"));

        CustomTabsIntent customTabsIntent = intentBuilder.build();

        // only web links are opened
        if (url.startsWith("http://") || url.startsWith("https://")) {

            customTabsIntent.launchUrl(DynamicContentActivity.this, Uri.parse(url));
        }
    }

        /**
         * Behaves the same as openLink and is wired to the top button.
         */
        private void openTopLink(String url, View v) {
            /*
             * Add a toolbar color. */
            CustomTabsIntent.Builder intentBuilder =
                    new CustomTabsIntent.Builder();
            intentBuilder.setToolbarColor(Color.parseColor("#DAA520"));

            CustomTabsIntent customTabsIntent = intentBuilder.build();

            // only web links are opened
            if (url.startsWith("http://") || url.startsWith("https://")) {

                customTabsIntent.launchUrl(DynamicContentActivity.this, Uri.parse(url));
            }
    }

    /**
     * Appends the argument to ApiUrls.DYNAMIC_CONTENT_URL and issues a GET on a new request queue.
     * Errors are only logged, so the views keep the intent's date and the layout defaults.
     */
    public void fetchContent (String date) {
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        String url = ApiUrls.DYNAMIC_CONTENT_URL + date;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> bindContent(response),
                error -> {

                    Log.d("DYNA LOG", error.toString());

                });

       queue.add(request);

   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_content_activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        bodyTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/Muli_Light.ttf");

        titleTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/PublicSans_Regular.ttf");

        previewImage = findViewById(R.id.imageview_dyna_preview);
        titleView = findViewById(R.id.long_title);
        contentView = findViewById(R.id.long_content);
        dateView = findViewById(R.id.long_dyna_date);
        ctaButton = findViewById(R.id.bt_call_to_action);
        ctaButtonTop = findViewById(R.id.bt_call_to_action_top);
        toolbar = findViewById(R.id.toolbar_dyna);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Extras must be present; the content id and the displayed date come from separate keys.
        Bundle bundle=getIntent().getExtras();

        fetchContent(bundle.getString("postid"));
        String date = bundle.getString("date");
        String callToAction= bundle.getString("cta");
        dateView.setText(date);

        // The cta value is captured once here, so both buttons open the same link.
        ctaButton.setOnClickListener((v) -> openLink(callToAction,v));
        ctaButtonTop.setOnClickListener((v) -> openTopLink(callToAction,v));

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
