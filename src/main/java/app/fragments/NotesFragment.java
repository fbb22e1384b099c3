/*
 * Lists the user's notes from the local NotesDBHelper store and lets the user add, edit, delete
 * and share them, sending each save or delete to a server as well. onCreateView reads all rows
 * through GetData into a SimpleAdapter and wires the clicks. showNoteDialog does the local write
 * for the chosen action and then calls saveOnline, which sends every stored row for that title as
 * a GET request handled by NoteSyncHandler. syncFromServer runs on each resume and from the sync
 * button, and adds server notes whose noteid has no local row. refreshFragment redraws the list by
 * detaching and reattaching this fragment, which reruns onCreateView and so rereads the store.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.folioreader.model.sqlite.NotesDBHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesFragment extends Fragment {

    /**
     * The count, refresh and sync texts act as buttons. nameText and titleText live in the host
     * activity's header.
     */
    TextView nameText, itemCountText, refreshText, syncAllText, titleText;
    ListView notesList;
    SimpleDateFormat dateFormat;
    /**
     * Formatted once per view creation. It is stored as the time of every note inserted or updated
     * until the view is rebuilt.
     */
    String currentDate;
    CircleImageView profileImage;
    NotesDBHelper notesDb;
    Typeface headingFont, bodyFont;
    /**
     * Static and shared by all instances. It is reassigned from the login preferences before each
     * read of userEmail.
     */
    private static SharedPreferences prefs;
    ListAdapter adapter;

    ProgressDialog progressDialog;

    /**
     * Rows from GetData. Each map is read through the keys name, body, time and type.
     */
    ArrayList<HashMap<String, String>> notesData;
    String logTag = "..." + NotesFragment.class.getSimpleName();

    /**
     * action is matched with contains. An update fills the form from the stored row with this
     * title; any other action starts with an empty form. action is also passed to the store on
     * save, and title is read only for an update.
     */
    private void showNoteDialog(final String action, final String title) {
        // The activity's content view serves only as the parent for inflating the form's layout
        // parameters. The form is not attached to it.
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_form_notes, viewGroup, false);

        AlertDialog.Builder builder = new
                AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        final EditText note_title = dialogView.findViewById(R.id.note_title);
        final EditText note_body = dialogView.findViewById(R.id.note_body);

        note_body.setTypeface(bodyFont);
        note_title.setTypeface(bodyFont);

        // Notes are looked up by title, so on update the title field is made read-only and the
        // edited body is saved against the same title it was loaded by. If no row matches, the
        // form stays empty but still saves as an update.
        if (action.contains("update")) {
            Cursor noteRow = notesDb.get_bk_based_on_title(title);
            if (noteRow != null && noteRow.moveToFirst()) {
                String notetitle = noteRow.getString(noteRow.getColumnIndex("notetitle"));
                String notebody = noteRow.getString(noteRow.getColumnIndex("notebody"));


                note_title.setText(notetitle);
                note_title.setInputType(InputType.TYPE_NULL);

                note_body.setText(notebody);

                Log.d("check notes title--->", notetitle);
                noteRow.close();
            }
        }

        TextView close = dialogView.findViewById(R.id.btn_close);
        close.setTypeface(headingFont);

        TextView delete = dialogView.findViewById(R.id.btn_delete);
        delete.setTypeface(headingFont);

        TextView share = dialogView.findViewById(R.id.btn_share);
        share.setTypeface(headingFont);

        TextView dismiss = dialogView.findViewById(R.id.btn_dismiss);
        dismiss.setTypeface(headingFont);

        // Created and shown before the listeners are set, because each listener needs this
        // instance to dismiss it.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        //save called
        close.setOnClickListener(
                (View v) -> {
                    // The text is read at click time, so what the user typed in the dialog is what
                    // gets stored.
                    String ourTitle = note_title.getText().toString();
                    String ourBody = note_body.getText().toString();
                    if (action.contains("insert")) {
                        // random unique id for the new note
                        Random random = new Random();
                        // nextInt(610000) gives 0 to 609999, so ids run from 2000000 to 2609999. A
                        // draw of 123, for example, gives 2000123.
                        int noteNumber = random.nextInt(610000);
                        noteNumber += 2000000;
                        String noteunique = String.valueOf(noteNumber);
                        // The fourth and fifth arguments line up with notestatus and notetype in
                        // syncFromServer's call, so a new note is stored with status insert and
                        // type other. The follow-up steps run only if the store reports success.
                        // saveOnline comes after the write because it reads the row back by title.
                        if (notesDb.insertnote(ourTitle, noteunique, ourBody,
                                action, "other", currentDate, "")) {
                            refreshFragment();
                            alertDialog.dismiss();
                            saveOnline(ourTitle);
                        }

                    } else {
                        // The follow-up runs whatever update_note does. saveOnline then sends
                        // whichever rows the store returns for this title.
                        notesDb.update_note(ourTitle, ourBody, action, currentDate);
                        refreshFragment();
                        alertDialog.dismiss();
                        saveOnline(ourTitle);

                    }
                });

        // delete called
        delete
                .setOnClickListener(
                        (View v) -> {
                            String ourTitle = note_title.getText().toString();
                            // The order matters. update_delete runs on the stored row, then
                            // saveOnline reads that row back and builds its request synchronously,
                            // and only then does deletenote remove it. Deleting first would leave
                            // saveOnline nothing to send.
                            notesDb.update_delete(ourTitle);
                            saveOnline(ourTitle);
                            notesDb.deletenote(ourTitle);
                            refreshFragment();
                            alertDialog.dismiss();

                        });

        //share called
        share
                .setOnClickListener(
                        (View v) -> {
                            String ourTitle = note_title.getText().toString();
                            String ourBody = note_body.getText().toString();
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND); //share itself on all apps with text/plain mime type
                            sendIntent.setType("text/plain");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ourTitle);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, ourBody);
                            // The chooser asks the user which app receives the note each time.
                            startActivity(Intent.createChooser(sendIntent, "Share Notes!"));
                        });

        //dismiss called
        dismiss
                .setOnClickListener(
                        (View v) -> {
                            alertDialog.dismiss();

                        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here because saveOnline and the handlers use it. It is not cancelable, so a tap
        // outside cannot hide a save that is still in flight; only a handler callback or
        // saveOnline's no-row branch dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.details, container, false);
        super.onCreate(savedInstanceState);

        // Loaded on each view creation. bodyFont goes on the form fields, headingFont on the
        // buttons and the three texts below.
        bodyFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/PublicSans_Regular.ttf");
        headingFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Poppins_Regular.ttf");

        nameText = getActivity().findViewById(R.id.greet_name);
        nameText.setText("Notes");

        titleText = getActivity().findViewById(R.id.greet_title);
        titleText.setText("Your ");

        // The activity's profile image is hidden while this screen is shown.
        profileImage = getActivity().findViewById(R.id.imageView);
        profileImage.setVisibility(View.GONE);


        itemCountText = view.findViewById(R.id.textView_number_ofItem_sub_category);
        itemCountText.setTypeface(headingFont);

        refreshText = view.findViewById(R.id.notes_refresh);
        refreshText.setTypeface(headingFont);

        syncAllText = view.findViewById(R.id.notes_syncall);
        syncAllText.setTypeface(headingFont);

        notesDb = new NotesDBHelper(getActivity());
        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        prefs.edit();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only this second pattern is used: the day name, a two-digit day and the full month name,
        // with no year.
        dateFormat = new SimpleDateFormat("EEEE dd MMMM");
        currentDate = dateFormat.format(new Date());

        // Read fresh on every view creation, which is how the rebuild in refreshFragment picks up
        // new rows.
        notesData = notesDb.GetData();

        notesList = view.findViewById(R.id.user_list);

        // Each row map's name, body, time and type values go to the matching TextViews in
        // list_row.
        adapter = new SimpleAdapter(getActivity(), notesData,
                R.layout.list_row, new String[]{"name", "body", "time", "type"}, new
                int[]{R.id.name, R.id.note_excerpt, R.id.notesdate, R.id.notestype});
        notesList.setAdapter(adapter);

        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the row map, and its name value is the title showNoteDialog
                // looks the note up by.
                Map<String, Object> row = (HashMap<String, Object>) adapter.getItem(position);
                String name = (String) row.get("name");
                showNoteDialog("update", name);
            }
        });

        // Tapping the count text opens an empty form for a new note.
        itemCountText
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showNoteDialog("insert", "");
                            }
                        });

        refreshText
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Redraws from the local store only; nothing is fetched here.
                                refreshFragment();
                            }
                        });

        syncAllText
                .setOnClickListener(
                        (View v) -> {
                            onSyncClicked(v);
                        });

        return view;

    }

    /**
     * Sync button path. It does the same as the call in onResume.
     */
    private void onSyncClicked(View v) {
        syncFromServer();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("notes", "frag resume works");

        // Runs on every resume. The detach and attach in refreshFragment bring the fragment back
        // through onResume, so each refresh also starts another sync. Notes inserted by the
        // previous sync are then found by noteid and skipped.
        syncFromServer();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds this fragment's view so onCreateView rereads the store. getFragmentManager needs
     * the fragment to be added, which is why syncFromServer checks isAdded before calling this.
     */
    public void refreshFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.detach(this);
        // the attach goes in a second transaction: within one, androidx fragment keeps the old view
        fragmentTransaction.commit();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.attach(this);

        fragmentTransaction.commit();
    }

    /**
     * Fetches the user's notes from fetchNotesUrl plus the stored userEmail, which is the text
     * null if none is stored. Only notes whose noteid has no local row are inserted, with the
     * server's title, body, status, type and time; local notes that already exist are not changed
     * here. A failed request is ignored.
     */
    public void syncFromServer() {
        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userEmail = prefs.getString("userEmail", null);
        String url_get = ApiUrls.fetchNotesUrl + userEmail;

        Log.d("notesync>>", url_get);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url_get, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.d("notesync>>", response);
                try {
                    JSONObject res = new JSONObject(response);
                    // A body without a result array throws before any insert. A bad item stops the
                    // loop, keeping the notes inserted before it.
                    JSONArray response_array = res.getJSONArray("result");
                    for (int i = 0; i < response_array.length(); i++) {
                        JSONObject note = response_array.getJSONObject(i);
                        String id = note.getString("id");
                        String noteid = note.getString("noteid");
                        String notetitle = note.getString("notetitle");
                        String notebody = note.getString("notebody");
                        String notestatus = note.getString("notestatus");
                        String notestime = note.getString("notestime");
                        String notetype = note.getString("notetype");


                        // Matched by the note's unique id, not by title. The server's id field is
                        // only logged.
                        Cursor noteRow = notesDb.get_bk_based_on_uniqid(noteid);
                        if (noteRow.moveToFirst()) {
                            Log.d("datacheck", id + " exist");
                        } else {

                            Log.d("datacheck", id + " no exist, so insert");
                            notesDb.insertnote(notetitle, noteid, notebody,
                                    notestatus, notetype, notestime, "");

                            // The list is refreshed once for each inserted note, if the user is
                            // still on this screen.
                            if (isAdded()) refreshFragment();

                        }
                        noteRow.close();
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
     * Sends each row that get_bk_based_on_title returns for title, one GET request per row, each
     * with its own NoteSyncHandler. The first reply from any of them dismisses the progress
     * dialog.
     */
    public void saveOnline(String title) {

        Log.d(logTag, "888");
        progressDialog.setMessage("Saving note online...");
        progressDialog.show();

        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userEmail = prefs.getString("userEmail", null);
        // The cursor is read on this thread before any request goes out, so the values sent are
        // those stored at call time, even if the row is deleted right afterwards, as the delete
        // button does.
        Cursor noteRow = notesDb.get_bk_based_on_title(title);
        if (noteRow.moveToFirst()) {
            while (!noteRow.isAfterLast()) {
                final String notetitle = noteRow.getString(noteRow.getColumnIndex("notetitle"));
                String notebody = noteRow.getString(noteRow.getColumnIndex("notebody"));
                String notestatus = noteRow.getString(noteRow.getColumnIndex("notestatus"));
                String notetime = noteRow.getString(noteRow.getColumnIndex("notestime"));
                String notetype = noteRow.getString(noteRow.getColumnIndex("notetype"));
                String nuniqueid = noteRow.getString(noteRow.getColumnIndex("uniqueid"));
                // Every value goes through Uri.encode, so a title of My note becomes My%20note.
                // notetime fills both device_date and notestime, and sync_status is always true.
                final String url_save = ApiUrls.saveNoteUrl + Uri.encode(userEmail) + "&notetitle=" + Uri.encode(notetitle) + "&device_date=" + Uri.encode(notetime)
                        + "&notebody=" + Uri.encode(notebody) + "&notestatus=" + Uri.encode(notestatus) + "&notetype=" + Uri.encode(notetype) + "&notestime=" + Uri.encode(notetime) + "&uniqueId=" + Uri.encode(nuniqueid) + "&sync_status=true";
                Log.d("notes", url_save);
                AsyncHttpClient httpClient = new AsyncHttpClient();
                // Encoding is turned off because the values above are already encoded, so the
                // client sends the URL as built.
                httpClient.setURLEncodingEnabled(false);
                httpClient.get(url_save, null, new NoteSyncHandler(this, title));

                // The loop depends on this step to reach isAfterLast. Without it the same row
                // would be sent again and again.
                noteRow.moveToNext();
            }

        } else {
            // no stored row with this title (a deleted note's retry): nothing is sent, so nothing
            // would dismiss the dialog
            progressDialog.dismiss();
        }
        if (!noteRow.isClosed()) {
            noteRow.close();
        }

    }

    /**
     * Handles one save request. It dismisses the shared progress dialog, then, if the fragment
     * still has an activity, reports each result entry as a toast or offers to retry saveOnline
     * for the same title. It keeps the title so that a retry sends the note's rows as they are
     * stored at that later time.
     */
    class NoteSyncHandler extends AsyncHttpResponseHandler {
        final String title;
        final NotesFragment fragment;

        NoteSyncHandler(NotesFragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d(fragment.logTag, "999");
            // Dismissed before the activity check, so the dialog does not stay up after this
            // reply.
            fragment.progressDialog.dismiss();
            // the user has left the screen: there is nothing to tell it on
            if (fragment.getActivity() == null) return;

            Log.d("notes", new String(responseBody));
            String response = new String(responseBody);
            try {
                JSONObject res = new JSONObject(response);
                JSONArray response_array = res.getJSONArray("result");
                // Each entry in result gives one toast, so a reply with two entries shows two
                // messages.
                for (int i = 0; i < response_array.length(); i++) {
                    JSONObject result = response_array.getJSONObject(i);
                    String msg = result.getString("msg");
                    String status = result.getString("status");
                    // Only a status of "1" is a save; any other tells the user the server's reason.
                    if (status.equals("1")) {
                        Log.d("notes", msg);
                        Toast.makeText(fragment.getContext(), "Successfully saved online", Toast.LENGTH_LONG).show();
                    } else {
                        //failed
                        Log.d("notes", msg);
                        Toast.makeText(fragment.getContext(), "This note could not be saved online. " + msg, Toast.LENGTH_LONG).show();
                    }

                }
            } catch (final JSONException e) {
                Log.d(fragment.logTag, "000");
                e.printStackTrace();



                // A reply that is not the expected JSON offers Retry, which reruns saveOnline for
                // the same title. Cancel only closes the dialog.
                new AlertDialog.
                        Builder(fragment.getActivity()).setCancelable(false).setTitle("Internal Error")
                        .setMessage("There was an issue. \n\n" + e.toString()
                        )
                        .setPositiveButton("Retry", new SyncRetryListener(this))
                        .setNegativeButton("Cancel", null)
                        .show();
            }


        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[]
                responseBody, final Throwable error) {

            // The request itself failed. The progress dialog is dismissed first, then the error
            // dialog is shown if the fragment still has an activity.
            Log.d(fragment.logTag, "777");
            fragment.progressDialog.dismiss();
            if (fragment.getActivity() == null) return;

            // Not cancelable, so the user must choose either Retry, which saves again, or Cancel,
            // which shows a toast saying the note stays on this device.
            new AlertDialog.
                    Builder(fragment.getActivity()).setCancelable(false).setTitle("Error")
                    .setMessage("This note could not be saved online. \n" +
                            "If you cancel and it does not get saved online, it will not be available when you change your device or when you remove the app.\n\n"
                            + error.toString()
                    )
                    .setPositiveButton("Retry", new SaveRetryListener(this))
                    .setNegativeButton("Cancel", new OfflineNoticeListener(this))
                    .show();
        }

        /**
         * Used after a reply that could not be parsed. It does the same as SaveRetryListener.
         */
        class SyncRetryListener implements DialogInterface.OnClickListener {
            final NoteSyncHandler handler;

            SyncRetryListener(NoteSyncHandler handler) {
                this.handler = handler;
            }

            public void onClick(DialogInterface dialog, int whichButton) {
                // saveOnline reads the rows again, so a retry sends the note as it is stored at
                // that moment.
                handler.fragment.saveOnline(handler.title);
            }
        }

        class SaveRetryListener implements DialogInterface.OnClickListener {
            final NoteSyncHandler handler;

            SaveRetryListener(NoteSyncHandler handler) {
                this.handler = handler;
            }

            public void onClick(DialogInterface dialog, int whichButton) {
                handler.fragment.saveOnline(handler.title);
            }
        }

        /**
         * The Cancel action of the failure dialog. It only informs the user and makes no further
         * attempt.
         */
        class OfflineNoticeListener implements DialogInterface.OnClickListener {
            final NoteSyncHandler handler;

            OfflineNoticeListener(NoteSyncHandler handler) {
                this.handler = handler;
            }

            public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(handler.fragment.getContext(), "Note only available on this device offline", Toast.LENGTH_LONG).show();
            }
        }
    }
}
