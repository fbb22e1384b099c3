/*
 * Shows the user's downloaded books by checking database download records against the epub files
 * actually present under the app's files directory. A DownloadTask scans the "AndroidEBook" folder
 * off the main thread, reloads the records into the shared SharedData list, keeps those whose URL
 * file name appears in a found path, and deletes the rest from the database. Its onPostExecute
 * then installs a new adapter on the list. The task runs once when the view is created and again
 * on each swipe refresh, and on resume a session book id from the "login" preferences is handed to
 * BookDownloadUtils for encryption.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.DownloadAdapter;
import data.local.db.BookStore;
import app.model.DownloadItem;

import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.melrevel.Util.SharedData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DownloadsFragment extends Fragment {
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DownloadAdapter adapter;


    private ProgressDialog progressDialog;
    private BookStore downloadDatabase;
    /**
     * Static, so all instances share it. It is set in onCreateView, which runs before onResume
     * reads it.
     */
    private static SharedPreferences loginPrefs;
    TextView nameView, titleView;

    /**
     * Holds the records whose file exists on disk. It is replaced with a new list at the start of
     * each scan.
     */
    private List<DownloadItem> matchedItems;
    /**
     * Holds the epub files found by the latest scan. It must exist before the first task runs,
     * because onPreExecute clears it.
     */
    private List<File> localFiles;
    private String downloadDir;

    String logTag = "..."+ DownloadsFragment.class.getSimpleName();

    class DownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Runs on a worker thread, so the tree walk and the database deletions in
            // matchDownloads stay off the main thread.
            File dir = new File(downloadDir);
            scanEpubFiles(dir);
            Log.d(logTag, "num files size: "+ localFiles.size());
            matchDownloads(localFiles);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A fragment left (or its activity recreated) while the scan ran has no activity for
            // the adapter and no window for the dialog; its newer instance loads the list anew.
            if (getActivity() == null) return;
            adapter = new DownloadAdapter(getActivity(), matchedItems);

            recyclerView.setAdapter(adapter);
            progressDialog.dismiss();
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setMessage(getResources().getString(R.string.loading_update));
            progressDialog.setCancelable(false);

            // All three lists start empty, so a swipe refresh does not append duplicates to the
            // last run. The matches go to a new list: the shown adapter keeps its own until
            // onPostExecute replaces it.
            SharedData.downloadItems.clear();
            localFiles.clear();
            matchedItems = new ArrayList<>();

            SharedData.bookStore = new BookStore(getContext());
            SharedData.downloadItems = SharedData.bookStore.loadDownloadItems();

            super.onPreExecute();
        }
    }

    /**
     * For each record, the last '/' in its URL starts the suffix to look for. A URL ending in
     * "/books/abc.epub" gives "/abc.epub", which matches a scanned ".../AndroidEBook/abc.epub".
     * The first matching file adds the record and ends the inner loop. A record that reaches the
     * last file without a match is deleted from the database, though it stays in
     * SharedData.downloadItems until the next load. With no scanned files, the inner loop never
     * runs, so nothing is matched or deleted.
     */
    private List<DownloadItem> matchDownloads(List<File> bookFiles){


        for(int i = 0; i < SharedData.downloadItems.size(); i++){
            for (int j = 0; j < bookFiles.size(); j++) {


                int index = SharedData.downloadItems.get(i).getUrl().lastIndexOf('/');
                String  fileNameOfFileInDb = SharedData.downloadItems.get(i).getUrl().substring(index);
                Log.d(logTag, "fileNameOfFileInDb: " + fileNameOfFileInDb);
                Log.d(logTag,"tostring: "+ bookFiles.get(j).toString()+".  url: "+ SharedData.downloadItems.get(i).getUrl() );
                if (bookFiles.get(j).toString().contains(fileNameOfFileInDb)) {
                    matchedItems.add(SharedData.downloadItems.get(i));
                    Log.d(logTag, "yes it contains....");
                    break;
                } else {
                    Log.d(logTag, "No it does not contain");
                    if (j == bookFiles.size() - 1) {
                        // this file is not in local disk. delete downloaditems from database
                        downloadDatabase.deleteDownload(SharedData.downloadItems.get(i).getId());
                    }
                }
            }
        }
        return matchedItems;
    }

    /**
     * Walks the tree breadth-first with a queue and adds every file whose name ends in ".epub"
     * (case-sensitive) to localFiles. If a folder cannot be listed, listFiles returns null and
     * Arrays.asList throws. The catch only logs this, so localFiles keeps whatever was collected
     * so far.
     */
    private List<File> scanEpubFiles(File dir) {
        try {

            Queue<File> pending = new LinkedList<File>();
            pending.addAll( Arrays.asList(dir.listFiles()) );
            while ( ! pending.isEmpty() )
            {
                File file = pending.remove();
                if ( file.isDirectory() )
                    pending.addAll( Arrays.asList( file.listFiles() ) );
                else
                {
                    if ( file.getName().endsWith( ( ".epub" ) ) )
                        localFiles.add(file);
                }
            }
        } catch (Exception ex) {
            Log.d("error", ex.toString());
        }
        return  localFiles;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.download_fragment, container, false);

        // These views belong to the host activity's layout, not to rootView, so this sets the
        // activity's header to "Your " and "Downloads".
        nameView = getActivity().findViewById(R.id.greet_name);
        nameView.setText("Downloads");

        titleView = getActivity().findViewById(R.id.greet_title);
        titleView.setText("Your ");
        
        downloadDatabase = new BookStore(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        loginPrefs.edit();

        localFiles = new ArrayList<>();
        matchedItems = new ArrayList<>();
        // This is the same folder that doInBackground walks; the trailing slash does not change
        // the File it names.
        downloadDir = getActivity().getFilesDir()+"/AndroidEBook/";
        

        swipeRefresh = rootView.findViewById(R.id.swipeRefresh_category_fragment);
        progressBar = rootView.findViewById(R.id.progressbar_category_fragment);
        recyclerView = rootView.findViewById(R.id.recyclerView_category_fragment);

        progressBar.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);

        swipeRefresh.setColorSchemeResources(R.color.toolbar);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, and the task's progress dialog shows the
                // loading state instead.
                new DownloadTask().execute();
                swipeRefresh.setRefreshing(false);
            }
        });

        new DownloadTask().execute();

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // A null or empty session book id means there is nothing to encrypt.
        String bookId = loginPrefs.getString("sess_book_id",null);
        if (bookId!=null && !bookId.isEmpty()) {
            Log.d("sess_book_id->", bookId);
            BookDownloadUtils.encryptDownloadedBook(bookId);
        }
    }
    
    
}
