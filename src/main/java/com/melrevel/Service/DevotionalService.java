/*
 * Runs as a started service that, when tomorrow's devotional is not yet in the local devotional
 * store, downloads it, refreshes several cached JSON feeds and then syncs notes with the server.
 * onStartCommand can go foreground, opens the stores, works out tomorrow's date as yyyy-MM-dd and
 * passes the stored dates to fetchIfMissing. Only on a miss does fetchIfMissing fire every fetch
 * and the note push and pull. Each fetch sends an asynchronous GET and stores the reply from its
 * callback, and a failed request is dropped without a trace. The stores, the date format and
 * tomorrowDate are fields shared by all methods, so onStartCommand must create the stores before
 * any fetch runs.
 */
package com.melrevel.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.folioreader.model.sqlite.NotesDBHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import cz.msebera.android.httpclient.Header;

import data.local.db.BookStore;
import data.local.db.BookCache;
import data.local.db.DatabaseHelper;
import data.local.db.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevotionalService extends Service {

    ///////////////PARAMATERS FOR DEVOTIONAL.////////////////////
    BookCache jsonCache;
    /**
     * Holds the devotional articles; its getAllDates list decides in onStartCommand whether any
     * fetching happens at all.
     */
    DbHelper devotionalStore;
    /**
     * Scratch fields that fetchArticle fills from the JSON and reads right after. Every fetch
     * method rewrites tomorrowDate, and each callback reads the field when its reply arrives, not
     * when its request was sent.
     */
    String title, excerpt, image, body, study, confess, bibleVerseA, bibleVerseB,tomorrowDate;
    SimpleDateFormat dateFormat;

    ///////////Params for notes ////////////
    NotesDBHelper notesHelper;
    /**
     * Static and reassigned from the "login" preferences on each use, so no method depends on an
     * earlier one having loaded it.
     */
    private static SharedPreferences loginPrefs;



    /**
     * Display name of the channel whose id is "devotional_notifications", the same id the builder
     * below posts to.
     */
    private static final CharSequence channelName = "Devotional";

    public DevotionalService() {
        String tag = "..." + DevotionalService.class.getSimpleName();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // There are no bound clients.
        return null;
    }

    /**
     * Builds the notification used only when the service is started in foreground mode. On Android
     * O and later the channel has to exist before the notification can be shown, so it is created
     * on every call.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "devotional_notifications");
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle("ROR Devotional");
        builder.setContentText("Updating information...");
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Platform specific code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = channelName;
            // A foreground service's notification must be shown, so the channel is not
            // IMPORTANCE_NONE; low importance shows it without a sound. Recreating an existing
            // channel keeps the importance it was first created with.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("devotional_notifications", name, importance);
            notificationManager.createNotificationChannel(channel);
        }


        return builder.build();
    }


    ///////////////////////////////Devotional Json functions//////////////////////////////////////////
    public void fetchCatList(){
        //////date activity code//////////////////////////////////////////////////
        final Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries over month and year ends, so the last day of a year yields
        // the first day of the next.
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        // Uses the same pattern that dates the article rows inserted in fetchArticle, so the
        // strings compared in fetchIfMissing line up.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        tomorrowDate = dateFormat.format(otherDate);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        // The handler runs later, when the reply arrives. The whole body is cached unparsed under
        // the key cat_list, dated with tomorrowDate.
        client.get(ApiUrls.CAT_LIST_URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response= new String( responseBody );
                Log.d("Response", response);
                String dateOfVerse = new String(tomorrowDate);;
                // The insert result is only logged; a failed insert is not retried until a later
                // start finds tomorrow's devotional still missing.
                Boolean status=jsonCache.insertJson("cat_list",response,dateOfVerse);

                if(status){
                    Log.d("(json cat_list)sqlite","---->insert OK at tomorrow "+ tomorrowDate);
                }else {
                    Log.d("(json latest)sqlite","------->someting wrong"+ tomorrowDate);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }
        });
    }
    ////////////////FETCH HOME PAGE///////////////////////         /  //////////////////    /////////////
    public void fetchHome(){
        //////date activity code//////////////////////////////////////////////////
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        tomorrowDate = dateFormat.format(otherDate);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        // Same flow as fetchCatList, with the body cached under the key home.
        client.get(ApiUrls.HOME_URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response= new String( responseBody );
                Log.d("Response", response);
                String dateOfVerse = new String(tomorrowDate);
                Boolean status=jsonCache.insertJson("home",response,dateOfVerse);
                if(status){
                    Log.d("(json home)sqlite--->","home insert OK at tomorrow "+ tomorrowDate);
                }else {
                    Log.d("(json home)sqlite--->","someting wrong"+ tomorrowDate);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }
        });
    }
    /////////////FETCH LATEST DEVOTIONALS//////////////////////////////        ///////////////////////         ///////////
    public void fetchLatest(){
        //////date activity code//////////////////////////////////////////////////
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        tomorrowDate = dateFormat.format(otherDate);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        // Same flow again, with the body cached under the key latest.
        client.get(ApiUrls.LATEST_URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response= new String( responseBody );
                Log.d("Response", response);
                String dateOfVerse = new String(tomorrowDate);;
                Boolean status=jsonCache.insertJson("latest",response,dateOfVerse);
                if(status){
                    Log.d("(json latest)sqlite--->","latest insert OK at tomorrow "+ tomorrowDate);
                }else {
                    Log.d("(json latest)sqlite--->","someting wrong"+ tomorrowDate);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }
        });
    }
    /////////////////GET DEVOTIONAL ARTICLES///////////////////////////
    public void fetchArticle() {

        //////date activity code//////////////////////////////////////////////////
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        tomorrowDate = dateFormat.format(otherDate);
        // The date is appended directly to DEVOTIONAL_URL, so that constant must end where the
        // date value belongs.
        String url = ApiUrls.DEVOTIONAL_URL + tomorrowDate;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.d("Response", response);
                JSONArray jsonArray;
                try {
                    // Expects an object whose result array holds articles. A missing key or field
                    // throws JSONException, which is printed, and nothing is stored.
                    jsonArray = new JSONObject(response).getJSONArray("result");
                    // Each pass overwrites the same fields, so a result with three items stores
                    // only the third.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        title = item.getString("title");
                        excerpt = item.getString("excerpt");
                        image = item.getString("image");
                        body = item.getString("body");
                        study = item.getString("study");
                        confess = item.getString("confess");
                        bibleVerseA = item.getString("BA");
                        bibleVerseB = item.getString("BB");
                    }
                    // inserting to sql; an empty result stores nothing, so the next start asks again
                    if (jsonArray.length() == 0) return;
                    // The row is dated with tomorrowDate as read at callback time.
                    boolean inserted = devotionalStore.insertDevotional(title, excerpt, image, body, study, confess, bibleVerseA,
                            bibleVerseB, tomorrowDate);
                    if (inserted) {
                        Log.i("sqlite service--->", "Devo article for " + tomorrowDate + " added(Day2)");
                    } else {
                        Log.d("sqlite service--->", "something wrong " + tomorrowDate);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }
        });

    }

    /////////////////GET SCRIPTURE CALENDAR///////////////////////////
    public void fetchScd() {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        tomorrowDate = dateFormat.format(otherDate);
        Log.d("tomorrow date is -->", tomorrowDate);


        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(100000000);
        // Unlike fetchArticle, this request carries no date; the reply is cached whole under the
        // key scd.
        client.get(ApiUrls.SCD_URL, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.d("Response", response);
                String dateOfVerse = new String(tomorrowDate);
                Boolean status = jsonCache.insertJson("scd", response, dateOfVerse);
                if (status) {
                    Log.d("(json-scd)sqlite--->", "service insert OK at tomorrow " + tomorrowDate);
                } else {
                    Log.d("(json-scd)sqlite--->", "ERROR AT " + tomorrowDate);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }
        });
    }
    //////////////////SEARCH FOR DEVOTIONAL AND FETCH IF MISSING//////////////////////////////////
    public void fetchIfMissing(String item, ArrayList<String> list){
        // pos counts from 1, so a match on the second list entry gives position 2. position only
        // feeds the log.
        int pos = 0;
        int position = 0;
        boolean found = false;
        // Uses exact string equality, so a stored date in any other format never matches and every
        // start fetches again.
        for(String date:  list){
            pos++;
            if (date.equals(item))  {
                found = true;
                position = pos;
                break;
            }
        }
        if(found){
            Log.d("search result-->", item + " Devotional Found in position : " + position);
            Log.d("SERVICE",  "...........no need to run");
        }else {
            Log.d("search result -->", item +" Devotional not found");
            Log.d("SERVICE", "...........started: fetching devotional");
            // The five fetches are launched together and may finish in any order; each writes to
            // its own table or key.
            fetchArticle();
            fetchScd();
            fetchHome();
            fetchLatest();
            fetchCatList();

            // Pushing all Notes
            Log.d("SERVICE",  "...........pushing notes");
            // Both methods only queue requests, so the pull starts before the push replies come
            // back. Because the pull skips notes already present locally, the order in which their
            // replies arrive does not change the local result.
            pushNotes();
            // Getting all the Notes
            Log.d("SERVICE",  "...........fetching notes from cloud");
            pullNotes();
        }
    }
    ///////////////Fetching notes from cloud/////////////

    public void pullNotes(){
        // Reloads the shared preferences field before reading the email.
        loginPrefs = getSharedPreferences("login",MODE_PRIVATE);
        // With no stored email no user is logged in: there are no notes of theirs to pull.
        String userEmail=loginPrefs.getString("userEmail",null);
        if (userEmail == null) return;

        // The email is appended without encoding, unlike the values in pushNotes.
        String url = ApiUrls.NOTES_PULL_URL+userEmail;
        Log.d("notesync>>",url);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statuscode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.d("notepull",response);
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONObject(response).getJSONArray("result");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject item=jsonArray.getJSONObject(i);
                        String id=item.getString("id");
                        String uniqueid=item.getString("noteid");
                        String notetitle=item.getString("notetitle");
                        String notebody=item.getString("notebody");
                        String notestatus=item.getString("notestatus");
                        String notestime=item.getString("notestime");
                        String notetype=item.getString("notetype");

                        // Looks up the local note by the server's noteid. A note already present
                        // is left as it is, so repeated pulls add no duplicates and do not
                        // overwrite local copies.
                        Cursor c=notesHelper.get_bk_based_on_uniqid(uniqueid);
                        if(c.moveToFirst()){
                            Log.d("datacheck",id +" exist");
                        }else {
                            Log.d("datacheck",id +" no exist, so insert");
                            notesHelper.insertnote(notetitle,uniqueid,notebody,notestatus,notetype,notestime,"");
                        }
                        // Each cursor is closed inside the loop, so one is open per item at most.
                        c.close();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

            }
        });

    }



    ////////////Pushing notes to cloud//////////////
    public void pushNotes(){
        loginPrefs = getSharedPreferences("login",MODE_PRIVATE);
        String userEmail=loginPrefs.getString("userEmail",null);
        // no user is logged in: there is no account to push the notes to
        if (userEmail == null) return;

        // Each row of this cursor is sent as its own GET request, one client per row, with no
        // batching.
        Cursor c=notesHelper.get_bk_based_on_id();
        if(c.moveToFirst())
        {
            while(!c.isAfterLast())
            {
                // fetch field data
                String notetitle=c.getString(c.getColumnIndex("notetitle"));
                String notebody=c.getString(c.getColumnIndex("notebody"));
                String notestatus=c.getString(c.getColumnIndex("notestatus"));
                String notestime=c.getString(c.getColumnIndex("notestime"));
                String notetype=c.getString(c.getColumnIndex("notetype"));
                String uniqueid=c.getString(c.getColumnIndex("uniqueid"));

                // NOTES_PUSH_URL must end with the email parameter, because userEmail follows it
                // directly. notestime is sent as both device_date and notestime.
                String url= ApiUrls.NOTES_PUSH_URL+Uri.encode(userEmail)+"&notetitle="+Uri.encode(notetitle)+"&device_date="+Uri.encode(notestime)+"&notebody="+Uri.encode(notebody)
                        +"&notestatus="+Uri.encode(notestatus)+"&notetype="+Uri.encode(notetype)
                        +"&notestime="+Uri.encode(notestime)
                        +"&uniqueId="+Uri.encode(uniqueid)
                        +"&sync_status=true";

                Log.d("notes",url);
                AsyncHttpClient client = new AsyncHttpClient();
                // The values are already encoded with Uri.encode above, so the client's own
                // encoding is switched off to keep them from being encoded twice.
                client.setURLEncodingEnabled(false);
                client.get(url, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statuscode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        Log.d("notesresponse",response);
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONObject(response).getJSONArray("result");
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject item=jsonArray.getJSONObject(i);
                                String msg=item.getString("msg");
                                String status=item.getString("status");
                                if(status.equals("1")){

                                }else {

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    }
                });
                // Advances only after the request is queued; without this step isAfterLast never
                // turns true and the loop never ends.
                c.moveToNext();
            }
        }
        // Reached whether or not the cursor had rows, so an empty cursor is closed too.
        if (!c.isClosed())
        {
            c.close();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SERVICE", "Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent != null && intent.getBooleanExtra("KEY_FOREGROUND_SERVICE", false)) {
            // Foreground notification id 1; this runs only when the starter set
            // KEY_FOREGROUND_SERVICE to true.
            startForeground(1, buildNotification());
        }
        Log.d("SERVICE", "Devotional Service started by user");

/////date for tomorrow///////////
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date otherDate = c.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Sets the shared tomorrowDate that fetchIfMissing compares against the stored dates.
        tomorrowDate = dateFormat.format(otherDate);

        // FOR DEVOTIONAL
        devotionalStore = new DbHelper(this);
        jsonCache = new BookCache(this);
        // /////////make request if no devotional for tomorrow////////
        notesHelper = new NotesDBHelper(this);
        DatabaseHelper firebaseStore = new DatabaseHelper(this);
        BookStore bookStore = new BookStore(this);
        // Android ID
        String devicedId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        loginPrefs = getSharedPreferences("login",MODE_PRIVATE);
        SharedPreferences.Editor logineditor = loginPrefs.edit();

        ////////////////////all devotionals in offline db////////////////
        ArrayList<String> all = devotionalStore.getAllDates();
        Log.d("all", all.toString());
        // check whether tomorrow's devotional is stored
        fetchIfMissing(tomorrowDate, all);

        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand again, which repeats the missing-date check.
        return START_STICKY;
    }
}
