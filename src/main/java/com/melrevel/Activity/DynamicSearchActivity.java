/*
 * Shows one article looked up by the "date" extra, which fetchSearchResult sends as the "brand"
 * query parameter. The Volley response goes to bindSearchResult, which renders HTML fields into
 * the title, body and confession views, sets the toolbar title and loads the image with Glide.
 */
package com.melrevel.Activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicSearchActivity extends AppCompatActivity {
    ImageView previewImage;
    TextView titleView;
    TextView bodyView;
    TextView dateView;
    TextView confessionView;
    TextView studyView;
    Toolbar toolbar;

    Typeface bodyTypeface;

    /**
     * Reads a "result" array whose elements need "body", "title", "pdate", "image", "confess" and
     * "study". Later elements overwrite earlier ones, so only the last result stays visible. A
     * missing key stops binding at that point and is only logged.
     */
    private void bindSearchResult(JSONObject response) {

        try {
            JSONArray results = response.getJSONArray("result");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    bodyView.setText(Html.fromHtml(result.getString("body")));
                    bodyView.setTypeface(bodyTypeface);
                    titleView.setText(Html.fromHtml(result.getString("title")));
                    toolbar.setTitle(Html.fromHtml(result.getString("title")));
                    titleView.setTypeface(bodyTypeface);
                    dateView.setText(result.getString("pdate"));
                    String urlString = result.getString("image");

                    // Glide shows the launcher drawable while the image loads.
                    Glide.with(getApplicationContext())
                            .load(urlString)
                            .placeholder(R.drawable.rd_launcher)
                            .into(previewImage);

                    String confession = result.getString("confess");
                    confessionView.setText(Html.fromHtml(confession));
                    // Set as plain text, unlike the HTML-rendered fields above.
                    studyView.setText(result.getString("study"));

                }
        } catch (JSONException ex) {
            Log.d("volleyerror1", ex.toString());
        }

    }

   /**
    * Appends the argument to the brand query parameter and issues a GET on a new request queue;
    * failures are only logged, leaving the date that onCreate set.
    */
   public void fetchSearchResult (String brandString) {
       RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

       String url = "https://api.devotionals.example/api_read.php?brand=" + brandString;
       Log.d("searchurl", url);

       JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> bindSearchResult(response),
               error -> Log.d("volleyerror2", error.toString()));

       queue.add(request);

   }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_search_activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/Muli_Light.ttf");

        // The one typeface bindSearchResult applies to both the title and the body.
        bodyTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/PublicSans_Regular.ttf");

        previewImage = findViewById(R.id.imageview_dyna_preview);
        titleView = findViewById(R.id.long_title);
        bodyView = findViewById(R.id.long_content);
        dateView = findViewById(R.id.long_dyna_date);
        confessionView = findViewById(R.id.long_confession);
        studyView = findViewById(R.id.long_furtherstudy_1);
        toolbar = findViewById(R.id.toolbar_dyna);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Bundle bundle=getIntent().getExtras();
        // The same "date" extra is both the search key and the text in dateView until a result
        // replaces it with "pdate".
        fetchSearchResult(bundle.getString("date"));
        String date = bundle.getString("date");
        dateView.setText(date);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
