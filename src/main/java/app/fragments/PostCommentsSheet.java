/*
 * Bottom sheet that lists the comments of one post and lets the user add one. On view creation it
 * first renders the response last cached through CommonUtils for that post id, then fetches fresh
 * comments with Volley; each fresh response is parsed into the shared comments list and cached
 * again. Posting sends the comment in a POST query string and then reloads the list. The inner
 * adapter reads the comments field directly, so each change to that list must be followed by
 * notifyDataSetChanged.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.GroupPostComment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentsSheet extends BottomSheetDialogFragment {
    ProgressBar progressBar;
    TextView emptyText;
    RecyclerView commentsList;
    ImageView postButton;
    EditText commentInput;
    CommentsAdapter commentsAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Backing list for CommentsAdapter; onCommentsLoaded is the only method that fills it.
     */
    ArrayList<GroupPostComment> comments = new ArrayList<>();

    String tag = "..." + PostCommentsSheet.class.getSimpleName();

    public static PostCommentsSheet newInstance(String postId) {
        PostCommentsSheet sheet = new PostCommentsSheet();
        Bundle bundle = new Bundle();
        bundle.putString("post_id", postId);
        sheet.setArguments(bundle);
        return sheet;
    }

    /**
     * Parses a JSON array of objects with names, comment and time keys into comments and switches
     * between the list and the empty text. A null response, or one of six characters or fewer,
     * skips parsing and shows the empty state while the previous comments stay in the list.
     */
    private void onCommentsLoaded(String response) {
        Log.d(tag, "processresponse for comments: " + response);
        if(response!=null && response.length()>6) {
            comments.clear();
            try {
                Log.d("RES", response);
                JSONArray array = new JSONArray(response);
                // getString throws JSONException when a key is missing, which jumps to the catch
                // below; comments parsed before the bad item remain in the list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject commentJson = array.getJSONObject(i);
                    GroupPostComment comment = new GroupPostComment(commentJson.getString("names"),
                            commentJson.getString("comment"), commentJson.getString("time"));
                    comments.add(comment);
                }
                progressBar.setVisibility(View.GONE);
                if (comments.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    commentsList.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    commentsList.setVisibility(View.VISIBLE);
                }
                commentsAdapter.notifyDataSetChanged();
                Log.d(tag, "total count: " + commentsList.getAdapter().getItemCount());
            } catch (JSONException e) {
                // the list was cleared above: shown empty
                commentsAdapter.notifyDataSetChanged();
                emptyText.setVisibility(View.VISIBLE);
                commentsList.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
        else{
            emptyText.setVisibility(View.VISIBLE);
            commentsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    // Percent-encodes a query parameter value; null is passed through unchanged
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        // Every Java platform must support UTF-8, so this catch is not expected to run; it falls
        // back to the raw value.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * name and comment go through encodeParam, while postId is appended as given. An empty comment
     * is sent like any other, since nothing here checks the text.
     */
    public void postComment(String postId, String name, String comment) {
        Toast.makeText(getContext(), "Posting...", Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        String url = "https://backend2.library.example/social/index.php?comments&postid=" + postId + "&names=" + encodeParam(name) + "&comment=" + encodeParam(comment);
        Log.d("Post CREATECOMMENT_URL", url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        Log.d("Success", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getInt throws when status is missing, which skips the reload and
                            // only prints the stack trace. Status 1 clears the input and shows a
                            // toast; any other status still reloads the list.
                            int status = jsonObject.getInt("status");
                            if (status == 1) {
                                Toast.makeText(getContext(), "Posted comment", Toast.LENGTH_SHORT).show();
                                commentInput.setText(null);
                                loadComments(postId);
                            }
                            loadComments(postId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed post only hides the progress bar; the typed comment stays in
                        // the input.
                        progressBar.setVisibility(View.GONE);
                        Log.d("Error", error.toString());
                    }
                });
        requestQueue.add(stringRequest);
    }

    /**
     * Each call creates its own RequestQueue and shows the progress bar until onCommentsLoaded or
     * the error listener hides it.
     */
    public void loadComments(String postId){
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        String url = "https://backend2.library.example/social/index.php?getcomments&postid=" + postId;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is rendered first and cached afterwards, whether or not it
                        // parsed, under a fixed prefix plus the post id, the same key
                        // onViewCreated reads.
                        onCommentsLoaded(response);
                        // Cache the response so it can be shown on the next open
                        CommonUtils.saveResponse(getContext(), "RESPONSE_KEY_COMMENTS_FOR_GROUP_" + postId, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, whatever was rendered before, such as the cached response,
                        // stays on screen.
                        Log.d("Error", error.toString());
                        progressBar.setVisibility(View.GONE);
                    }
                });
        requestQueue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_group_comment_list_dialog_list_dialog, container, false);
        commentInput = view.findViewById(R.id.et_writeComment);
        progressBar = view.findViewById(R.id.pb_comments_progress);
        progressBar.setVisibility(View.VISIBLE);
        emptyText = view.findViewById(R.id.tv_be_the_first);
        emptyText.setVisibility(View.GONE);
        commentsList = view.findViewById(R.id.commentsFeedRV);
        layoutManager = new LinearLayoutManager(getActivity());
        commentsList.setLayoutManager(layoutManager);
        commentsList.setVisibility(View.VISIBLE);
        // The adapter must exist before onViewCreated runs, because onCommentsLoaded calls
        // notifyDataSetChanged on it.
        commentsAdapter = new CommentsAdapter();
        commentsList.setAdapter(commentsAdapter);

        postButton = view.findViewById(R.id.iv_post_comment);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.showKeyboard(getActivity());
                layoutManager.scrollToPositionWithOffset(0,0);
                // The post id comes from the arguments set by newInstance and the author name from
                // CommonUtils.
                postComment(getArguments().getString("post_id"), CommonUtils.getUserName(getContext()), commentInput.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cached response is rendered at once so the sheet is not blank while loadComments
        // waits on the network; if the cached value is null or too short, the empty state shows
        // until the fetch returns.
        String savedResponse = CommonUtils.readSavedValue(getContext(),
                "RESPONSE_KEY_COMMENTS_FOR_GROUP_" + getArguments().getString("post_id"));
        onCommentsLoaded(savedResponse);
        loadComments(getArguments().getString("post_id"));
    }

    /**
     * Holds the three text views of one comment row, looked up once when the row is inflated.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView commentText;
        TextView timeText;

        CommentViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.fragment_group_comment_list_dialog_list_dialog_item, container, false));
            nameText = itemView.findViewById(R.id.tv_commenters_name);
            commentText = itemView.findViewById(R.id.tv_comment);
            timeText = itemView.findViewById(R.id.tv_comment_time);
        }
    }

    /**
     * Reads comments directly by position and keeps no copy, so the count and bindings follow the
     * current contents of the list.
     */
    private class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            GroupPostComment comment = comments.get(position);
            holder.nameText.setText(comment.getName());
            holder.commentText.setText(comment.getComment());
            holder.timeText.setText(comment.getTime());
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
    }
}
