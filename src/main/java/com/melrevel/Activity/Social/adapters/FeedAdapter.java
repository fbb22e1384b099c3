/*
 * Binds social feed posts to the rows of a RecyclerView and opens the screens and sheets that each
 * row leads to. onBindViewHolder fills a row from one SocialFeedList entry and sets click
 * listeners that lead to openPostDetail, openProfile, openPhotoDetail or showCommentSheet. The
 * comment flow starts in showCommentSheet, which calls loadComments at once. On send it calls
 * postComment, which calls loadComments again after a success so the sheet shows the new comment.
 * Volley callbacks update views inside the dialog and run on the main thread. The prefs and
 * htmlTitle fields are overwritten on each use and hold no lasting state.
 */
package com.melrevel.Activity.Social.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrevel.Activity.Social.DataModel.SocialCommentList;
import com.melrevel.Activity.Social.DataModel.SocialFeedList;
import com.melrevel.Activity.Social.PhotoDetailActivity;
import com.melrevel.Activity.Social.PostDetailActivity;
import com.melrevel.Activity.Social.SocialProfileActivity;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty so getItemCount works before a list is set. The constructor replaces it with
     * the caller's own list object, so later changes to that list reach the adapter only after the
     * caller notifies it.
     */
    List<SocialFeedList> feedList = Collections.emptyList();
    Context context;
    SharedPreferences prefs;
    /**
     * Scratch value that onBindViewHolder rebuilds before every read, so its value between binds
     * means nothing.
     */
    String htmlTitle;

    /**
     * context must be an Activity because openPhotoDetail casts it. It is also used for Glide, the
     * Volley queues, shared preferences and the bottom sheets.
     */
    public FeedAdapter(Context context, List<SocialFeedList> feedList) {
        this.context = context;
        this.feedList = feedList;
    }


    /**
     * Upper-cases the first letter of each run of letters and lower-cases the rest, copying the
     * text between matches unchanged through appendReplacement and appendTail. For example, "hello
     * wORLD-wide" becomes "Hello World-Wide", because the hyphen splits the run. Without
     * UNICODE_CASE, the case-insensitive [a-z] matches only ASCII letters, so accented letters
     * also split a word into separate runs.
     */
    private String capitalizeWords(String text) {
        StringBuffer resultString = new StringBuffer();
        Pattern pattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            matcher.appendReplacement(resultString, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        matcher.appendTail(resultString);
        return resultString.toString();
    }

    /**
     * Null unless the ImageView holds a BitmapDrawable: while the image has not loaded, or for any
     * other drawable.
     */
    private Bitmap getBitmapFromView(ImageView imageView) {
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }

        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return bitmap;
    }

    /**
     * Passes the image as raw bytes in an extra and starts PhotoDetailActivity with a
     * shared-element transition from the tapped view, under the name "post_image". If context is
     * not an Activity, the cast throws ClassCastException.
     */
    private void openPhotoDetail(byte[] imageBytes, View view) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra("image_picture", imageBytes);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, "post_image");
        context.startActivity(intent, options.toBundle());
    }

    @Override
    public int getItemCount() {
        return feedList.size();
    }


    /**
     * Fills every view of the row from position i and sets its listeners. The anonymous listeners
     * capture feed and the holder, so each click acts on the post that was bound when the listener
     * was set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        final FeedViewHolder feedViewHolder = (FeedViewHolder) holder;

        SocialFeedList feed = feedList.get(i);

        Log.d("Adapter Feed_data", String.valueOf(feedList.size()));

        // groupname must not be null. A non-empty group adds " in <group>" in blue after the bold
        // author name, and Html.fromHtml turns these tags into styled text.
        if (feed.groupname.isEmpty()) {
            htmlTitle = "<b>" + capitalizeWords(feed.post_names) + "</b>";
        } else {
            htmlTitle = "<b>" + capitalizeWords(feed.post_names) + "</b>"
                    + " <font color=#0099e5> in "
                    + feed.groupname +
                    "</font>";
        }


        feedViewHolder.ownerName.setText(Html.fromHtml(htmlTitle));

        feedViewHolder.postDate.setText(feed.post_time);

        // Post text stores line breaks as "<br />" tags. They become newlines because this
        // TextView is given plain text, not HTML.
        feedViewHolder.postText.setText(feed.post_text.replaceAll("<br />", "\n"));


        // For example, a post_likes_no of 3 shows "3 Likes". The plural "Likes" is used for every
        // count, including 1.
        feedViewHolder.likesCount.setText(new StringBuilder().append(feed.post_likes_no).append(" Likes").toString());

        feedViewHolder.postText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Great", "great");

                openPostDetail(feed.post_id, feed.post_names, feed.post_time, feed.post_audience, feed.post_text,
                        feed.post_image, feed.post_image_name);
            }
        });


        // Posts with an empty image name skip this block and leave the image view as inflated.
        // Because onCreateViewHolder marks holders as not recyclable, a row never carries over an
        // earlier post's image.
        if (!feed.post_image_name.equals("")) {
            feedViewHolder.postImage.setVisibility(View.VISIBLE);
            feedViewHolder.shimmerLayout.startShimmer();

            // Clears any background resource so only the image loaded by Glide shows.
            feedViewHolder.postImage.setBackgroundResource(0);

            // Glide caches both the source data and the resized result on disk, skips the fade-in,
            // and fills the view asynchronously.
            Glide.with(this.context)
                    .load(feed.post_image)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(feedViewHolder.postImage);

            // Stop the shimmer once the image has had time to load
            Handler handler = new Handler();
            // Checks only once, after 500 ms. If no drawable is set by then, the shimmer keeps
            // running, because no later check is scheduled.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (feedViewHolder.postImage.getDrawable() != null) {

                        feedViewHolder.shimmerLayout.stopShimmer();
                        feedViewHolder.shimmerLayout.hideShimmer();
                    }
                }
            }, 500);

        }

        // A tap does nothing until the view holds a BitmapDrawable. After that, the bitmap is
        // encoded as lossless PNG, where the quality value of 100 is ignored, and the bytes go to
        // openPhotoDetail.
        feedViewHolder.postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bitmap bitmap = getBitmapFromView(feedViewHolder.postImage);
                if (bitmap == null) {
                    return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                openPhotoDetail(byteArray, feedViewHolder.postImage);
            }
        });

        // Every row shows the initials avatar and hides the owner image view.
        String initials = CommonUtils.getInitials(feed.post_names);
        feedViewHolder.initials.setText(initials);
        feedViewHolder.initials.setVisibility(View.VISIBLE);
        feedViewHolder.ownerImage.setVisibility(View.GONE);

        /**
         * Check post privacy and load appropriate icons
         */
        if (feed.post_audience.trim().equalsIgnoreCase("public")) {
            feedViewHolder.audienceIcon.setImageResource(R.drawable.earth);
        } else {
            feedViewHolder.audienceIcon.setImageResource(R.drawable.friends);
        }

        String commentsString = "";
        // Any count other than the string "0" shows the stats bar and a label such as "1 Comment"
        // or "5 Comments". The count must parse as an int, or parseInt throws
        // NumberFormatException. With "0", the label keeps its inflated text.
        if (!feed.post_comments_no.contentEquals("0")) {
            String commentsNumber = feed.post_comments_no;
            feedViewHolder.statsLayout.setVisibility(View.VISIBLE);
            int commentCount = Integer.parseInt(commentsNumber);
            if (commentCount > 1) {
                commentsString = "s";
            } else {
                commentsString = "";
            }
            commentsString = new StringBuilder().append(commentsNumber).append(" Comment").append(commentsString).toString();


            feedViewHolder.commentsCount.setText(commentsString);
        }


        // A post_text equal to the literal string "null" hides the text view. The text was already
        // set above, so this step changes only visibility.
        if (feed.post_text.contentEquals("null")) {
            feedViewHolder.postText.setVisibility(View.GONE);
        }

        // Three views open the same comment sheet for this post: the comment button, the comment
        // icon and the comment count.
        feedViewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentSheet(feed.post_id, feed.post_comments_no);
            }

        });

        feedViewHolder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentSheet(feed.post_id, feed.post_comments_no);
            }
        });

        feedViewHolder.commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentSheet(feed.post_id, feed.post_comments_no);
            }
        });

        // The name and the initials both open the author's profile, identified by name and email.
        feedViewHolder.ownerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(feed.post_names, feed.post_email);
            }
        });

        feedViewHolder.initials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(feed.post_names, feed.post_email);
            }
        });


    }

    /**
     * Marking every holder as not recyclable makes RecyclerView create a fresh row for each
     * position. Views that onBindViewHolder leaves untouched therefore keep their inflated state.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.posts_item, viewGroup, false);

        FeedViewHolder feedViewHolder = new FeedViewHolder(view);
        feedViewHolder.setIsRecyclable(false);
        return feedViewHolder;
    }

    /**
     * Swaps the dialog's send icon for its progress bar, then checks the dialog's edit text before
     * sending anything. The request carries the comment argument, not the edit text directly. On
     * status 1 it clears the field, shows the keyboard and reloads the sheet's comments. On any
     * other status, or on a network error, it only restores the send icon.
     */
    public void postComment(String postId, String usersName, String comment, BottomSheetDialog dialog) {

        final EditText commentEditText = dialog.findViewById(R.id.et_writeComment);
        final ProgressBar progress = dialog.findViewById(R.id.pb_post_comment);
        final ImageView sendIcon = dialog.findViewById(R.id.iv_post_comment_image);

        progress.setVisibility(View.VISIBLE);
        sendIcon.setVisibility(View.GONE);

        String myComment = commentEditText.getText().toString();
        // The empty check reads the raw edit text, before showCommentSheet converts newlines.
        if (TextUtils.isEmpty(myComment)) {
            Toast.makeText(context, "Please add a comment to post", Toast.LENGTH_LONG).show();
            progress.setVisibility(View.GONE);
            sendIcon.setVisibility(View.VISIBLE);
        } else {

            // Uri.encode keeps spaces and "&" in the name or comment from splitting the query
            // string.
            String createCommentUrl = "https://backend.social-app.example/social/index.php?comments&postid="
                    + postId
                    + "&names=" + Uri.encode(usersName) + "&comment=" + Uri.encode(comment);

            Log.d("Post CREATECOMMENT_URL", createCommentUrl);

            /**
             * Volley request, send data to the server.
             */
            RequestQueue reqQueue = Volley.newRequestQueue(context);

            // A new request queue is built for each call. The POST sends all of its data in the
            // URL and no body.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, createCommentUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Success", response);
                            /**
                             * Use JSON to get necessary parameters
                             */
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // A missing or non-integer status throws JSONException, which is
                                // only printed. The progress bar then stays in place of the send
                                // icon.
                                int status = jsonObject.getInt("status");

                                if (status == 1) {

                                    Toast.makeText(context, "Posted comment", Toast.LENGTH_SHORT).show();
                                    commentEditText.setText(null);

                                    CommonUtils.showKeyboardFromContext(context);

                                    loadComments(postId, dialog);

                                    progress.setVisibility(View.GONE);
                                    sendIcon.setVisibility(View.VISIBLE);

                                } else {

                                    progress.setVisibility(View.GONE);
                                    sendIcon.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error", error.toString());
                    progress.setVisibility(View.GONE);
                    sendIcon.setVisibility(View.VISIBLE);
                }
            });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    -1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            reqQueue.add(stringRequest);
        }
    }

    /**
     * Builds a new bottom sheet on every call. Comments are requested before show(), so the sheet
     * opens while the request is still running.
     */
    public void showCommentSheet(String postId, String commentsNumber) {

        View view = LayoutInflater.from(context).inflate(R.layout.add_comment_bottomsheet, null);
        BottomSheetDialog commentsBottomSheet = new BottomSheetDialog(context);
        commentsBottomSheet.setContentView(view);

        // Reassigns the shared prefs field each time a sheet opens. The name read here is null if
        // none is stored, and every comment sent from this sheet uses this one value.
        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userName = prefs.getString("userName", null);

        FloatingActionButton postCommentIcon = view.findViewById(R.id.iv_post_comment);

        postCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EmojiconEditText commentEditText = view.findViewById(R.id.et_writeComment);
                String userComment = commentEditText.getText().toString();
                // Newlines become "<br />" before sending, which is the reverse of the conversion
                // onBindViewHolder applies to post text.
                userComment = userComment.replaceAll("\\n", "<br />");

                Log.d("comment", userComment);

                postComment(postId, userName, userComment, commentsBottomSheet);
            }
        });

        loadComments(postId, commentsBottomSheet);

        commentsBottomSheet.show();

    }


    /**
     * Fetches the post's comments as a JSON array of objects with "names", "comment" and "time",
     * and shows them in the dialog's RecyclerView through a new CommentsAdapter. An empty array or
     * a parse error hides the progress bar and shows the be-the-first text. A network error is
     * only logged. The list is built fresh on every call, so a reload replaces the shown comments
     * instead of adding to them.
     */
    public void loadComments(String id, BottomSheetDialog dialog) {

        TextView commentsTitle = dialog.findViewById(R.id.tv_bottomsheet_comments__no);
        RecyclerView recyclerView = dialog.findViewById(R.id.commentsFeedRV);
        ProgressBar progressBar = dialog.findViewById(R.id.pb_comments_progress);
        TextView beTheFirstText = dialog.findViewById(R.id.tv_be_the_first);

        commentsTitle.setText("Comments");

        List<SocialCommentList> comments = new ArrayList<>();

        RequestQueue queue = Volley.newRequestQueue(context);

        Log.d("POST ID", id);

        String commentsUrl = "https://backend.social-app.example/social/index.php?getcomments&postid=" + id;

        StringRequest request = new StringRequest(Request.Method.GET, commentsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Success", response);
                        try {
                            Log.d("RES", response);
                            JSONArray jsonArray = new JSONArray(response);
                            // If any object lacks one of the three keys, JSONException sends the
                            // whole response to the empty-state branch, even the entries already
                            // read.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                SocialCommentList comment = new SocialCommentList();
                                comment.comment_users_name = jsonObject.getString("names");
                                comment.text_comment = jsonObject.getString("comment");
                                comment.comment_time = jsonObject.getString("time");

                                comments.add(comment);

                            }

                            if (!comments.isEmpty()) {
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setItemViewCacheSize(20);

                                LinearLayoutManager layoutManager
                                        = new LinearLayoutManager(context);
                                recyclerView.setLayoutManager(layoutManager);
                                CommentsAdapter commentsAdapter = new CommentsAdapter(context, comments);

                                progressBar.setVisibility(View.GONE);
                                beTheFirstText.setVisibility(View.GONE);

                                recyclerView.setAdapter(commentsAdapter);


                            } else {
                                progressBar.setVisibility(View.GONE);
                                beTheFirstText.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException error) {
                            Log.d("Show Comments error ", error.toString());
                            progressBar.setVisibility(View.GONE);
                            beTheFirstText.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Error", error.toString());
            }
        });

        queue.add(request);
    }

    /**
     * Passes the post's fields as string extras to PostDetailActivity. The image goes as the same
     * value Glide loads plus its name, not as bitmap bytes as in openPhotoDetail.
     */
    public void openPostDetail(String id, String names, String time, String audience, String postText,
                               String image, String imageName) {
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", names);
        intent.putExtra("date", time);
        intent.putExtra("audience", audience);
        intent.putExtra("post_text", postText);
        intent.putExtra("post_image", image);
        intent.putExtra("post_image_name", imageName);
        context.startActivity(intent);
    }

    /**
     * ProfileFriendsAdapter starts the same screen with the same "name" and "email" keys.
     */
    public void openProfile(String names, String email) {
        Intent intent = new Intent(context, SocialProfileActivity.class);
        intent.putExtra("name", names);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    /**
     * Finds the views of one posts_item row once per holder. onBindViewHolder reads every field
     * kept here.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {

        TextView ownerName, postDate, postText, likesCount, commentsCount, commentButton;

        ImageView ownerImage, audienceIcon, postImage, commentIcon;

        LinearLayout statsLayout;

        TextView initials;

        ShimmerFrameLayout shimmerLayout;


        public FeedViewHolder(View view) {
            super(view);

            ownerImage = view.findViewById(R.id.civ_post_owner);
            audienceIcon = view.findViewById(R.id.iv_post_audience);
            postImage = view.findViewById(R.id.iv_posted_image);

            ownerName = view.findViewById(R.id.tv_post_owner_name);
            postDate = view.findViewById(R.id.tv_post_date);
            postText = view.findViewById(R.id.tv_post_text);
            likesCount = view.findViewById(R.id.tv_likes_no);
            commentsCount = view.findViewById(R.id.tv_comments_no);
            TextView like = view.findViewById(R.id.tv_do_like);
            commentButton = view.findViewById(R.id.tv_do_comment);
            statsLayout = view.findViewById(R.id.ll_social_stats);
            View line = view.findViewById(R.id.v_differential);
            commentIcon = view.findViewById(R.id.iv_comment_icon);

            initials = view.findViewById(R.id.initials);

            shimmerLayout = view.findViewById(R.id.sfl_post_image);

            LinearLayout messageAvi = view.findViewById(R.id.ll_post_text);

        }
    }

}
