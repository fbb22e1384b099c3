/*
 * Shows the signed-in user's profile and lets them change their zone and open their donation
 * history. onCreate wires the views and fills the zone spinner from the bundled zones.json through
 * MapArrayAdapter. It then calls applyZonePref, which decides whether the zone section shows and
 * always calls fetchProfile, and it also calls fetchDonationStatus. The network callbacks write
 * the profile fields, which the edit menu item later forwards, and partnerTimes, which both
 * donation-history clicks pass on. Until those responses arrive, the fields are null and
 * partnerTimes is 0. The profile picture is read from the local database in onCreate and again in
 * onResume, so a picture changed on another screen shows when the user returns.
 */
package com.melrevel.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import data.local.db.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {


    public Toolbar toolbar;
    private TextView nameView, emailView, phoneView, statusView, planView, endDateView, zoneView, userZoneView, donationsHistoryView;


    /**
     * Filled by the fetchProfile response and null until it arrives; the edit menu item forwards
     * user_name, u_email and u_phone.
     */
    private String user_id, user_name, u_email, u_phone, end_date, plan, success, status, zone_name;

    private ProgressBar progressBar;
    CircleImageView profileImage;

    Button buyForAnotherButton, subscriptionButton, donationHistoryButton;

    private BookDownloadUtils appUtils;

    ArrayList<String> suggestions;
    private LinearLayout zoneLayout, donationHistoryLayout;
    private Spinner zoneSpinner;
    private MaterialButton updateZoneButton;
    /**
     * Set by the spinner listener from the chosen entry, and read when the zone update URL is
     * built; both stay null until the spinner reports a selection.
     */
    private String selectedZoneId, selectedZone;


    /**
     * One editor is shared by applyZonePref and the zone update callback; both write the "zone"
     * key into the "login" preferences.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences loginPrefs;
    /**
     * Number of donation entries the server returned. It stays 0 until fetchDonationStatus parses
     * an array, and each history click sends it as a string extra.
     */
    private int partnerTimes = 0;

    DatabaseHelper dbHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        BookDownloadUtils.setRtlLayout(getWindow(), this);

        appUtils = new BookDownloadUtils(this);
        dbHelper = new DatabaseHelper(this);

        toolbar = findViewById(R.id.toolbar_profile);
        toolbar.setTitle(getResources().getString(R.string.edit_profile));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        suggestions = new ArrayList<>();
        progressBar = findViewById(R.id.progressbar_profile);
        nameView = findViewById(R.id.textView_name_profile);
        emailView = findViewById(R.id.textView_email_profile);
        phoneView = findViewById(R.id.textView_phone_profile);
        statusView = findViewById(R.id.textView_status_profile);
        planView = findViewById(R.id.txt_plan);
        endDateView = findViewById(R.id.textView_status_profilex);
        zoneLayout = findViewById(R.id.ll_zone_layout);
        updateZoneButton = findViewById(R.id.btn_update_zone);
        zoneSpinner = findViewById(R.id.spinner_partner_zone);
        zoneView = findViewById(R.id.tv_zone);
        userZoneView = findViewById(R.id.tv_user_zone);
        donationsHistoryView = findViewById(R.id.tv_donations_history);
        donationHistoryLayout = findViewById(R.id.ll_donation_history);
        subscriptionButton = findViewById(R.id.btn_update_subscription);
        donationHistoryButton = findViewById(R.id.bt_donation_history);
        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        // Read once and captured by every listener and URL below; if no "userEmail" is stored,
        // string concatenation puts the text "null" into the URLs.
        final String email = loginPrefs.getString("userEmail", null);


        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, SubscriptionActivity.class));
            }
        });

        // The history row and the history button below do the same thing: they open
        // DonationHistoryActivity only when a network is available, and otherwise show a toast.
        donationHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show the activity
                if (BookDownloadUtils.isNetworkAvailable(ProfileActivity.this)) {
                    Intent intent = new Intent(ProfileActivity.this, DonationHistoryActivity.class);
                    intent.putExtra("user_email", email);
                    // Sends the count known at click time, so a click made before
                    // fetchDonationStatus answers sends "0".
                    intent.putExtra("partner_times", String.valueOf(partnerTimes));
                    startActivity(intent);
                } else {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
        donationHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show the activity
                if (BookDownloadUtils.isNetworkAvailable(ProfileActivity.this)) {
                    Intent intent = new Intent(ProfileActivity.this, DonationHistoryActivity.class);
                    intent.putExtra("user_email", email);
                    intent.putExtra("partner_times", String.valueOf(partnerTimes));
                    startActivity(intent);
                } else {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });


        // readZonesJson returns the whole asset as one string, or null if the asset cannot be
        // read.
        String result = readZonesJson();
        Log.d("Zones", result);
        //Convert zones.json to Array
        try {
            JSONArray jsonArray = new JSONArray(result);
            // LinkedHashMap keeps the file's order for the spinner. If a zone_id appears twice,
            // the later name replaces the earlier one, but the entry keeps its first position.
            LinkedHashMap<String, String> zoneNames = new LinkedHashMap<String, String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject job = jsonArray.getJSONObject(i);
                zoneNames.put(job.getString("zone_id"), job.getString("zonal_name"));
            }

            final MapArrayAdapter adapter = new MapArrayAdapter(this, android.R.layout.simple_spinner_item, zoneNames);
            adapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
            zoneSpinner.setAdapter(adapter);


            zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Items are map entries, whose text form is "zone_id=zonal_name"
                    String[] items = zoneSpinner.getItemAtPosition(position).toString().split("=");
                    // For example, an entry with key 3 and value North has the text "3=North" and
                    // splits into id "3" and name "North".
                    selectedZoneId = items[0];
                    selectedZone = items[1];
                    Log.e("key", items[0]);
                    Log.e("value", items[1]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the spinner is set up. It stores a "default" zone the first time, sets the
        // zone section's visibility and starts the profile request.
        applyZonePref();


        updateZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Keeps the zone that is being sent, so the success callback shows and stores that
                // zone even if the spinner changes while the request is running.
                final String selectedZone = ProfileActivity.this.selectedZone;
                // The query carries the email, an updatezone flag, the zone name and the zone id,
                // all taken from the current fields.
                final String url = "https://backend2.devotional.example/user_profile_update_api.php?email=" + email + "&updatezone&zone=" + ProfileActivity.this.selectedZone + "&zoneid=" + selectedZoneId;

                Log.e("Zone spinner", url);
                //Update the zone


                AsyncHttpClient client = new AsyncHttpClient();
                // loopj timeouts are in milliseconds, so 100000000 is about 27.8 hours.
                client.setTimeout(100000000);

                client.get(url, null, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("profileurl>>", new String(responseBody));
                        String data = new String(responseBody);
                        try {
                            JSONObject jobject = new JSONObject(data);
                            // The response is an object with an EBOOK_APP array; each element has
                            // a "msg" and a "success" string.
                            JSONArray jarray = jobject.getJSONArray("EBOOK_APP");

                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject object = jarray.getJSONObject(i);
                                String msg = object.getString("msg");
                                // This is a substring test, so "1" passes and so would any value
                                // that contains a 1, such as "10". Any other value hides the
                                // progress bar and shows the server's msg.
                                if (object.getString("success").contains("1")) {
                                    progressBar.setVisibility(View.GONE);
                                    zoneView.setText(selectedZone);
                                    // The zone is saved before applyZonePref runs. That call then
                                    // sees a zone that is not "default", shows the zone section
                                    // and fetches the profile again to refresh the fields.
                                    prefsEditor.putString("zone", selectedZone);
                                    prefsEditor.apply();

                                    applyZonePref();
                                    Toast.makeText(getApplicationContext(), "Zone updated Successfully", Toast.LENGTH_LONG).show();


                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressBar.setVisibility(View.GONE);
                        // The error message is logged and shown in a toast; the zone preference is
                        // left unchanged.
                        Log.e("Zones update error", error.getMessage());
                        Toast.makeText(getApplicationContext(), error.getMessage() + " please try again later", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
        //Fetch the donation status
        fetchDonationStatus(email);
        // The task's background step returns null and its other steps only call through to the
        // superclass.
        new ContactLoadTask().execute();
        AutoCompleteTextView textView = findViewById(R.id.textView_status_profile2);
        textView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggestions));
        // A threshold of 1 asks for suggestions after the first typed character, taken from the
        // suggestions list.
        textView.setThreshold(1);
        buyForAnotherButton = findViewById(R.id.btn_buyfor_another);
        buyForAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        profileImage = findViewById(R.id.imageView_profile);


        progressBar.setVisibility(View.GONE);

        // Looks the user up by email in the local database. A non-empty local_img_url path is
        // decoded into the avatar; otherwise the adduser drawable is shown.
        Cursor c = dbHelper.getUserByEmail(appUtils.loginPrefs.getString("userEmail", null));
        if (c != null && c.moveToFirst()) {
            String filename = c.getString(c.getColumnIndex("local_img_url"));
            if (!TextUtils.isEmpty(filename))
                profileImage.setImageBitmap(BitmapFactory.decodeFile(filename));
            else
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.adduser));

        }
    }

    /**
     * Every branch ends with fetchProfile for the stored profile id. The first run only writes
     * "default" and leaves the zone section as the layout set it. After that, a stored zone that
     * contains "default" hides the section and any other zone shows it; fetchProfile can still
     * show it if the server returns a zone name.
     */
    private void applyZonePref() {
        String current_zone;
        if (!loginPrefs.contains("zone")) {
            Log.e("Added zone pref", "true");
            prefsEditor.putString("zone", "default");
            prefsEditor.apply();
            fetchProfile(appUtils.loginPrefs.getString(appUtils.profileIdKey, null));
        } else {
            current_zone = loginPrefs.getString("zone", "default");
            Log.e("Zone present", current_zone);
            // A substring test, so a zone name such as "default north" would also hide the
            // section.
            if (current_zone.contains("default")) {
                zoneLayout.setVisibility(View.GONE);
                fetchProfile(appUtils.loginPrefs.getString(appUtils.profileIdKey, null));
            } else {
                zoneLayout.setVisibility(View.VISIBLE);
                fetchProfile(appUtils.loginPrefs.getString(appUtils.profileIdKey, null));
            }
        }
    }

    /**
     * The server answers in one of two shapes. An object with "status" means there is no list:
     * status "0" shows the not-yet-given text, and any other status toasts the "response" field.
     * Otherwise the donations come as an array under "resonse", spelled that way, and its length
     * becomes partnerTimes.
     */
    private void fetchDonationStatus(String email) {
        final String url = "https://backend2.devotional.example/api-donate/?fetch&email=" + email;

        Log.e("donations_url", url);
        //Fetch the user donations
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);

        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("donations response>>", new String(responseBody));
                String data = new String(responseBody);
                try {
                    JSONObject jobject = new JSONObject(data);
                    if (jobject.has("status")) {
                        String response = jobject.getString("response");
                        String status = jobject.getString("status");
                        if (status.contentEquals("0")) {
                            donationsHistoryView.setText("You have not yet given");
                        } else {
                            Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                        }

                    } else {

                        JSONArray jarray = jobject.getJSONArray("resonse");
                        // For example, three array elements give partnerTimes 3 and the text "You
                        // have partnered 3 time(s)". An empty array leaves the text as the layout
                        // set it.
                        partnerTimes = jarray.length();
                        Log.e("partner times", String.valueOf(partnerTimes));
                        if(partnerTimes > 0){
                            donationsHistoryView.setText("You have partnered " + String.valueOf(partnerTimes) + " time(s)");
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the progress bar is hidden; partnerTimes keeps its previous
                // value.
                progressBar.setVisibility(View.GONE);

            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item. Home acts as back, and edit opens EditProfileActivity with
        // the profile fields, which are null if the profile has not loaded yet.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit:
                Intent editProfileIntent = new Intent(ProfileActivity.this, EditProfileActivity.class)
                        .putExtra("name", user_name)
                        .putExtra("email", u_email)
                        .putExtra("phone", u_phone);
                // The profile id comes from the preferences, not from the server response, so it
                // is available even before fetchProfile answers.
                startActivity(editProfileIntent.putExtra("profileId", appUtils.loginPrefs.getString(appUtils.profileIdKey, null)));
        }
        return true;

    }

    /**
     * Sizes the buffer with available() and fills it with a single read, then decodes the bytes as
     * UTF-8. It returns null if opening or reading throws IOException.
     */
    public String readZonesJson() {
        String json = null;
        try {
            InputStream is = getApplicationContext().getAssets().open("zones.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Appends profileId to PROFILE_URL, so a null id becomes the text "null". The progress bar
     * stays visible until a response or a failure.
     */
    public void fetchProfile(String profileId) {
        progressBar.setVisibility(View.VISIBLE);

        String url = ApiUrls.PROFILE_URL + profileId;
        Log.e("profile_url", url);
        //Fetch the user profile details
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);

        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("profile payload>>", new String(responseBody));
                String data = new String(responseBody);
                try {
                    JSONObject jobject = new JSONObject(data);
                    JSONArray jarray = jobject.getJSONArray("EBOOK_APP");
                    // Each element overwrites the same fields, so the last element wins. An empty
                    // array leaves the earlier values, which are then put into the views.
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = jarray.getJSONObject(i);
                        user_id = object.getString("user_id");
                        user_name = object.getString("name");
                        u_email = object.getString("email");
                        u_phone = object.getString("phone");
                        success = object.getString("success");
                        status = object.getString("status");
                        end_date = object.getString("end_date");
                        plan = object.getString("plan");
                        zone_name = object.getString("zonename");
                    }
                    progressBar.setVisibility(View.GONE);
                    nameView.setText(user_name);
                    emailView.setText(u_email);
                    phoneView.setText(u_phone);
                    statusView.setText(status);
                    planView.setText(plan);
                    endDateView.setText(end_date);

                    // check if zone exists
                    if (zone_name != null && !zone_name.isEmpty() && !zone_name.equals("null") && zone_name.length() != 0) {
                        zoneView.setText(zone_name);
                        userZoneView.setText(zone_name);
                        zoneLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);

            }
        });


    }

    /**
     * Each callback only calls through to the superclass, and doInBackground returns null, so
     * running the task changes nothing on screen.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... unused) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. On a grant the contact task runs again; on a denial a
        // toast explains that contacts can't be shown.
        switch (requestCode) {
            case 100:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    new ContactLoadTask().execute();
                else
                    Toast.makeText(this, "Until you grant the permission, we cannot display your contacts", Toast.LENGTH_SHORT).show();
                return;
        }
    }

    /**
     * Repeats the avatar lookup from onCreate so that a picture changed elsewhere appears when the
     * user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        Cursor c = dbHelper.getUserByEmail(appUtils.loginPrefs.getString("userEmail", null));
        if (c != null && c.moveToFirst()) {
            String filename = c.getString(c.getColumnIndex("local_img_url"));
            if (!TextUtils.isEmpty(filename))
                profileImage.setImageBitmap(BitmapFactory.decodeFile(filename));
            else
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.adduser));

        }
    }


    /**
     * A spinner and filter adapter backed by a LinkedHashMap. items is the map currently shown and
     * originalItems is a snapshot used for filtering; positions are resolved by walking the map in
     * insertion order. Each row shows the entry's value, while getItem returns the whole entry,
     * which is why the activity splits the entry's text to get the id.
     */
    public class MapArrayAdapter<K, V> extends BaseAdapter implements Filterable {

        private LinkedHashMap<K, V> items;
        private LinkedHashMap<K, V> originalItems;
        private MapFilter filter;
        private int itemResource;
        private int dropDownResource;
        private LayoutInflater inflater;
        private final Object lock = new Object();

        /**
         * 0 means the inflated row itself is the TextView; any other value is looked up inside the
         * row.
         */
        private int fieldId = 0;

        /**
         * Bit flags tested with a mask. The default is key-only matching, and the constructor
         * passes this value through because field initializers run before the constructor body.
         */
        private static final int FILTER_MODE_KEY = 1;
        private static final int FILTER_MODE_VALUE = 2;
        private static final int FILTER_MODE_KEY_VALUE = 4;

        private int filterMode = FILTER_MODE_KEY;


        public MapArrayAdapter(Context context, int resource, LinkedHashMap<K, V> items) {
            init(context, resource, 0, items, this.filterMode);
        }

        /**
         * items refers to the caller's map, while originalItems is a separate copy. Both view
         * resources start the same, and setDropDownResource can change the drop-down one later.
         */
        private void init(Context context, int resource, int textViewResourceId, LinkedHashMap<K, V> items, int filterMode) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.dropDownResource = resource;
            this.itemResource = resource;
            this.items = items;
            this.originalItems = new LinkedHashMap<>();
            this.originalItems.putAll(this.items);
            this.fieldId = textViewResourceId;
            this.filterMode = filterMode;
        }

        @Override
        public int getCount() {
            return this.items.entrySet().size();
        }

        /**
         * Linear walk over the entries; a position past the end returns null.
         */
        @Override
        public Map.Entry<K, V> getItem(int position) {
            int i = 0;
            for (Map.Entry<K, V> entry : this.items.entrySet()) {
                if (i++ == position) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Uses the entry's hash, which combines the key and value hashes, so two different entries
         * can share an id. An out-of-range position gives 0.
         */
        public long getItemId(int position) {
            Map.Entry<K, V> item = getItem(position);

            return item == null ? 0 : item.hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, this.itemResource);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent, this.dropDownResource);
        }

        public void setDropDownResource(int resource) {
            this.dropDownResource = resource;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            if (this.filter == null) {
                this.filter = new MapFilter();
            }

            return this.filter;
        }

        /**
         * Reuses convertView when one is given, otherwise inflates the resource. A row that is not
         * a TextView is turned into an IllegalStateException.
         */
        private View createView(int position, View convertView, ViewGroup parent, int resource) {
            View view;
            TextView text;

            if (convertView == null) {
                view = this.inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            try {
                if (this.fieldId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(this.fieldId);
                }
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
            }

            // The entry itself is not a CharSequence, so the row text is the value's toString, for
            // example the zone name and not its id.
            Map.Entry<K, V> item = getItem(position);
            if (item instanceof CharSequence) {
                text.setText((CharSequence) item.getValue());
            } else {
                text.setText(item.getValue().toString());
            }

            return view;
        }


        private class MapFilter extends Filter {

            /**
             * With the key-and-value flag set, the value is returned; otherwise the key is
             * returned. Both are cast to CharSequence.
             */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                @SuppressWarnings("unchecked")
                Map.Entry<K, V> data = (Map.Entry<K, V>) resultValue;
                K key = data.getKey();
                V value = data.getValue();
                if ((MapArrayAdapter.this.filterMode & FILTER_MODE_KEY_VALUE) == FILTER_MODE_KEY_VALUE) {
                    return (CharSequence) value;
                }

                return (CharSequence) key;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                // originalItems is set in init, so this rebuild only happens if it has become
                // null.
                if (MapArrayAdapter.this.originalItems == null) {
                    synchronized (MapArrayAdapter.this.lock) {
                        MapArrayAdapter.this.originalItems = new LinkedHashMap<K, V>(MapArrayAdapter.this.items);
                    }
                }

                if (constraint == null || constraint.length() == 0) {
                    LinkedHashMap<K, V> list = null;
                    synchronized (MapArrayAdapter.this.lock) {
                        list = new LinkedHashMap<K, V>(MapArrayAdapter.this.originalItems);
                    }
                    result.values = list;
                    result.count = list.size();
                } else {
                    String s = constraint.toString().toLowerCase();

                    LinkedHashMap<K, V> list = null;
                    synchronized (MapArrayAdapter.this.lock) {
                        list = new LinkedHashMap<K, V>(MapArrayAdapter.this.originalItems);
                    }

                    final LinkedHashMap<K, V> values = new LinkedHashMap<K, V>();

                    for (Map.Entry<K, V> entry : list.entrySet()) {
                        K key = entry.getKey();
                        String keyString = key.toString().toLowerCase();
                        V value = entry.getValue();
                        String valueString = value.toString().toLowerCase();

                        boolean keep = false;

                        if ((MapArrayAdapter.this.filterMode & FILTER_MODE_KEY) == FILTER_MODE_KEY) {
                            if (!keyString.startsWith(s)) {
                                final String[] keyWords = keyString.split(" ");
                                for (String word : keyWords) {
                                    if (word.startsWith(s)) {
                                        keep = true;
                                        break;
                                    }
                                }
                            } else {
                                keep = true;
                            }
                        }

                        if ((MapArrayAdapter.this.filterMode & FILTER_MODE_VALUE) == FILTER_MODE_VALUE) {
                            if (!valueString.startsWith(s)) {
                                final String[] keyWords = valueString.split(" ");
                                for (String word : keyWords) {
                                    if (word.startsWith(s)) {
                                        keep = true;
                                        break;
                                    }
                                }
                            } else {
                                keep = true;
                            }
                        }

                        if (keep) {
                            values.put(key, value);
                        }
                    }

                    result.values = values;
                    result.count = values.size();
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown map with the filtered result; an empty result marks the data
                // invalid instead of changed.
                MapArrayAdapter.this.items = (LinkedHashMap<K, V>) results.values;
                if (results.count > 0) {
                    MapArrayAdapter.this.notifyDataSetChanged();
                } else {
                    MapArrayAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    }

}// class end
