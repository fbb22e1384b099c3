/*
 * Bottom sheet of actions for one friend, whose name and email come from the arguments set by
 * newInstance. Unfriending sends a Volley POST to the social backend; on a reply it toasts, asks
 * the parent FriendsFragment to refetch its list and closes itself. Messaging chains single-read
 * Firebase Realtime Database queries on Users: the signed-in user by the email saved in the
 * "login" preferences, the friend by email, and the user again by uid. It then writes a Contacts
 * entry in each direction and opens ChatsActivity.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Fragment.SocialFragments.FriendsFragment;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import cc.cloudist.acplibrary.ACProgressFlower;
import ui.toast.styled.StyledToast;

public class FriendOptionsSheet extends BottomSheetDialogFragment {
    DatabaseReference database;
    String tag = "..." + FriendOptionsSheet.class.getSimpleName();
    SharedPreferences prefs;
    String fireId;
    /**
     * Built once in onCreateView and shown while the chat lookups run; it is dismissed when a
     * lookup finds no record or just before ChatsActivity starts.
     */
    ACProgressFlower loadingDialog;

    /**
     * Volley delivers this on the main thread once the request finishes, possibly after the sheet
     * was closed; the getContext() check returns early when the fragment is detached, so no toast
     * is shown and the parent is not refreshed. The body is only logged, so any reply counts as
     * success.
     */
    private void onUnfriendResponse(String response) {
        if (getContext() == null) return;
        Log.d(tag, "unfriend response: ---" + response + "---");
        Toast.makeText(getContext(), "Removed " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
        onUnfriended();
    }

    /**
     * getParentFragment() is cast without a check, so the sheet must be shown as a child of a
     * FriendsFragment; any other host gives a ClassCastException, and no parent gives a
     * NullPointerException.
     */
    public void onUnfriended(){
        ((FriendsFragment) getParentFragment()).fetchFriends();
        dismiss();
    }

    /**
     * Errors only log and show a styled toast; the sheet stays open.
     */
    private void onUnfriendError(VolleyError error) {
        if (getContext() == null) return;
        Log.e(tag, error.toString());
        StyledToast.error(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Use this factory: the other methods read friend_name and friend_email through
     * getArguments(), so a sheet built with the plain constructor fails with a
     * NullPointerException.
     */
    public static FriendOptionsSheet newInstance(String userName, String userEmail) {
        FriendOptionsSheet fragment = new FriendOptionsSheet();
        Bundle bundle = new Bundle();
        bundle.putString("friend_name", userName);
        bundle.putString("friend_email", userEmail);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Both emails are percent-encoded with Uri.encode and sent in the query string, the user's own
     * taken from CommonUtils.getUserEmail. Each call creates a new RequestQueue.
     */
    public void unfriend() {
        Toast.makeText(getContext(), "Please wait...", Toast.LENGTH_SHORT).show();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String me = sharedPreferences.getString("userEmail", null);
        String addEndpoint = "https://backend2.library.example//social/friends.php?request_action&remove&from_email=" + Uri.encode(getArguments().getString("friend_email")) + "&me=" + Uri.encode(CommonUtils.getUserEmail(getContext()));
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                addEndpoint,
                response -> onUnfriendResponse(response),
                error -> onUnfriendError(error)) {

            // The empty map means the POST carries no form fields; the server sees only the
            // query-string values.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                return map;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_friend_clicked_dialog_list_dialog, container, false);
        ((TextView) view.findViewById(R.id.main_tile)).setText(getArguments().getString("friend_name"));
        ((TextView) view.findViewById(R.id.main_detail)).setText(getArguments().getString("friend_email"));
        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        // userEmail, captured for the click listener below, is the email used to find the
        // signed-in user's record in Users.
        final String userEmail = prefs.getString("userEmail", null);
        SharedPreferences.Editor editor = prefs.edit();
        fireId = prefs.getString("fire_id", " ");
        // Root reference of the chat database; Users and Contacts are both read or written as its
        // children.
        database = FirebaseDatabase.getInstance("https://chat-db.example/").getReference();
        Log.d("firebase_user_id",fireId);

        RelativeLayout layoutMessage = view.findViewById(R.id.layout_message);

        ACProgressFlower.Builder dialogBuilder = new ACProgressFlower.Builder(getActivity());
        dialogBuilder.direction(100);
        dialogBuilder.themeColor(Color.WHITE);
        dialogBuilder.text("Encrypting Chat...");
        dialogBuilder.textColor(Color.WHITE);
        dialogBuilder.fadeColor(Color.TRANSPARENT);

        loadingDialog = dialogBuilder.build();
        view.findViewById(R.id.layout_un_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unfriend();
            }
        });

        layoutMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadingDialog.show();

                final DatabaseReference reference = database.child("Users");
                final String chatFriendEmail = getArguments().getString("friend_email");
                Log.d("chat_friend_email",chatFriendEmail);
                // First lookup: Users records whose email child equals the saved login email. A
                // single-value listener reads once and detaches, so each tap issues fresh reads.
                Query query = reference.orderByChild("email").equalTo(userEmail);
                query.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An empty result ends the flow here; the loop below then runs zero times.
                        if (!dataSnapshot.exists()) {
                            loadingDialog.dismiss();
                            Toast.makeText(getContext(), "Could not open a chat with " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
                        }
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // myUid is the fuid child of the matched record; with several matches,
                            // the whole chain below runs once per match.
                            String myUid = snapshot.child("fuid").getValue(String.class);
                            Log.d("THE FINAL UID", myUid);
                            // Second lookup: the friend's Users record, matched by the email from
                            // the arguments.
                            Query friendQuery = reference.orderByChild("email").equalTo(getArguments().getString("friend_email"));
                            friendQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Log.d("Snapshot",dataSnapshot.toString());
                                    if (!dataSnapshot.exists()) {
                                        loadingDialog.dismiss();
                                        Toast.makeText(getContext(), "Could not open a chat with " + getArguments().getString("friend_name"), Toast.LENGTH_LONG).show();
                                    }
                                    for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        String friendUid = snapshot.child("fuid").getValue(String.class);
                                        String friendName = snapshot.child("name").getValue(String.class);
                                        String friendEmail = snapshot.child("email").getValue(String.class);
                                        String friendDeviceToken = snapshot.child("device_token").getValue(String.class);
                                        // friendContact is the signed-in user's entry for this
                                        // friend: uid and device token come from the database
                                        // record, while name and email are the values passed into
                                        // the sheet.
                                        HashMap<String, Object> friendContact = new HashMap<>();
                                        friendContact.put("myuid", myUid);
                                        friendContact.put("contactuid", friendUid);
                                        friendContact.put("name", getArguments().getString("friend_name"));
                                        friendContact.put("email", getArguments().getString("friend_email"));
                                        friendContact.put("device_token", friendDeviceToken);

                                        // Third lookup re-reads the signed-in user's record by uid
                                        // to collect the name, email and device token that go into
                                        // the reverse contact.
                                        Query myQuery = reference.orderByChild("fuid").equalTo(myUid);
                                        myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                Log.d("My Snapshot",dataSnapshot.toString());
                                                for (DataSnapshot mySnapshot : dataSnapshot.getChildren()) {
                                                    String myUserUid = mySnapshot.child("fuid").getValue(String.class);
                                                    String myName = mySnapshot.child("name").getValue(String.class);
                                                    String myEmail = mySnapshot.child("email").getValue(String.class);
                                                    String myDeviceToken = mySnapshot.child("device_token").getValue(String.class);
                                                    HashMap<String, Object> myContact = new HashMap<>();
                                                    // myuid holds the friend's uid and contactuid the
                                                    // user's, mirroring friendContact so this entry
                                                    // reads from the friend's side.
                                                    myContact.put("myuid", friendUid);
                                                    myContact.put("contactuid", myUserUid);
                                                    myContact.put("name", myName);
                                                    myContact.put("email", myEmail);
                                                    myContact.put("device_token", myDeviceToken);
                                                    // Written at Contacts/<friend uid>/<own uid>;
                                                    // setValue replaces what is stored there, so
                                                    // repeating the flow overwrites the entry instead of
                                                    // adding one. Every failure logs the same "Already
                                                    // Exists" text, whatever its cause.
                                                    database.child("Contacts").child(friendUid).child(myUserUid).setValue(myContact).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if(task.isSuccessful()){
                                                                Log.d("Contact : ","Me also Created as their contact");
                                                            }
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            Log.d("Contact : ","Already Exists");
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                            }
                                        });

                                        // This forward entry at Contacts/<own uid>/<friend uid> is
                                        // written without waiting for the third lookup, and
                                        // neither write is awaited before the chat opens, so
                                        // ChatsActivity can start before either contact exists.
                                        database.child("Contacts").child(myUid).child(friendUid).setValue(friendContact).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    Log.d("Contact : ","Created and Details Updated");
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.d("Contact : ","Already Exists");
                                            }
                                        });
                                        Log.d("chat_friend_id",friendUid);
                                        // The chat gets the friend's name, email, uid and device
                                        // token from their database record, not from the
                                        // arguments. One ChatsActivity is started per matching
                                        // friend record.
                                        Intent chatIntent=new Intent(getContext(), ChatsActivity.class);
                                        chatIntent.putExtra("chat_user_fire_name", friendName);
                                        chatIntent.putExtra("chat_user_fire_email", friendEmail);
                                        chatIntent.putExtra("chat_user_fire_id", friendUid);
                                        chatIntent.putExtra("chat_user_fire_device_token",friendDeviceToken);
                                        loadingDialog.dismiss();
                                        startActivity(chatIntent);
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

}
