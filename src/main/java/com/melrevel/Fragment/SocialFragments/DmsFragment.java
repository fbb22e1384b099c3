/*
 * Shows the signed-in user's chat contacts as a list from a Firebase Realtime Database, filling
 * each row with the contact's name, initials and latest message, and opens ChatsActivity for that
 * contact when a row is tapped. onCreateView reads the login prefs and, when no chat id is stored,
 * starts registration through RegisterUserListener. That listener chain later stores the id under
 * "fire_id" and calls listChatsOf. onStart binds a FirebaseRecyclerAdapter to Contacts/<fireId>
 * and onStop stops it; listChats stops any older adapter before starting a new one.
 */
package com.melrevel.Fragment.SocialFragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.Activity.Social.DataModel.SocialChatContactsList;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

public class DmsFragment extends Fragment {

    /**
     * The chat account's uid as read from prefs; the default " " marks that no id is stored.
     */
    String fireId;
    RecyclerView dmsRecyclerView;
    RelativeLayout chatInfoLayout;
    FirebaseAuth firebaseAuth;
    /**
     * rootRef is set in onCreateView. contactsRef is Contacts/<fireId> and is replaced by
     * listChatsOf, usersRef is Users, and messagesRef is reassigned on every row bind.
     */
    DatabaseReference rootRef, contactsRef, usersRef, messagesRef;
    /**
     * These are the "login" prefs shared with the listener chain, which writes "fire_id" through
     * prefsEditor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Raw type so listChats can replace it; it stays null until the first listChats call.
     */
    FirebaseRecyclerAdapter adapter;


    /**
     * Creates a Firebase Auth account with the stored login password. RegisterUserListener then
     * saves the user record and the id, or signs in when creation fails.
     */
    public void registerUser(String userName, String userEmail) {

        Log.d("No pref UserData", userName + " " + userEmail);

        // The chat account's password is the user's own, which LoginActivity keeps in the session prefs
        String userPassword = prefs.getString("userPassword", null);

        firebaseAuth.createUserWithEmailAndPassword(userEmail, userPassword)
                .addOnCompleteListener(new RegisterUserListener(DmsFragment.this, userName, userEmail, userPassword))
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(String.valueOf(e.getMessage()).contains("already in use")){
                }
            }
        });
    }

    /**
     * Attaches a lasting listener to Users/<currentUserId> that logs whether the record has a
     * name. It stays attached after this call, so it logs again on every later change to that
     * record.
     */
    public void verifyUser(String currentUserId) {

        Log.d("FUID VERIFIER", currentUserId);

        rootRef.child("Users").child(currentUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.child("name").exists()) {
                    Log.d("Verify User", "Welcome");
                } else {
                    Log.d("Verify User", "You are new do something");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dms, container, false);

        //FireBase Origin
        String firebaseUrl = "https://chat-db.example/";
        // Every database reference used by this fragment and its listeners derives from this root.
        rootRef = FirebaseDatabase.getInstance(firebaseUrl).getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        
        //Prefs and fire
        prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String userName = prefs.getString("userName", null);
        String userEmail = prefs.getString("userEmail", null);


        dmsRecyclerView = view.findViewById(R.id.rv_dms);
        dmsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        chatInfoLayout = view.findViewById(R.id.rl_chat_info);

        // A missing id reads as " ", which contains a space, so a missing id always triggers
        // registration below.
        fireId = prefs.getString("fire_id", " ");



        if (fireId.contains(" ")) {
            registerUser(userName, userEmail);
        }

        // With no stored id this points at Contacts/" " until listChatsOf replaces it after
        // sign-in.
        contactsRef = rootRef.child("Contacts").child(fireId);
        usersRef = rootRef.child("Users");

        if(!prefs.contains("fire_id")){
            registerUser(userName, userEmail);
        }

        Log.d("UserData", userName + " " + userEmail + " " + fireId);

        verifyUser(fireId);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        listChats();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the startListening in listChats. onStart runs before onStop, so adapter
        // is already set here.
        adapter.stopListening();
    }

    /** The chat sign-in has stored the account's id after onStart listed the chats of none: its chats are listed. */
    void listChatsOf(String fireId) {
        contactsRef = rootRef.child("Contacts").child(fireId);
        listChats();
    }

    private void listChats() {
        // Stopping the old adapter first leaves one adapter listening when listChatsOf rebinds
        // after onStart.
        if (adapter != null) adapter.stopListening();

        // Each child of Contacts/<fireId> becomes one row, and onBindViewHolder identifies the
        // contact from that child's key rather than from its value.
        FirebaseRecyclerOptions<SocialChatContactsList> options =
                new FirebaseRecyclerOptions.Builder<SocialChatContactsList>().setQuery(contactsRef, SocialChatContactsList.class).build();


        adapter = new FirebaseRecyclerAdapter<SocialChatContactsList, DmsViewHolder>(options) {

            @Override
            protected void onBindViewHolder(@NonNull final DmsViewHolder holder, final int position, @NonNull SocialChatContactsList model) {
                // the record's key is its fuid
                final String fuid = getRef(position).getKey();

                // One-time read of the contact's user record. Rows whose record is missing stay
                // unfilled and get no click handler.
                usersRef.child(fuid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {

                            // The empty-state layout is hidden as soon as any contact's record
                            // loads.
                            chatInfoLayout.setVisibility(View.GONE);

                            final String name = dataSnapshot.child("name").getValue(String.class);
                            final String email = dataSnapshot.child("email").getValue(String.class);
                            final String deviceToken = dataSnapshot.child("device_token").getValue(String.class);
                            String currentUserId = firebaseAuth.getCurrentUser().getUid();

                            // Conversations are stored per pair as Messages/<own uid>/<contact
                            // uid>, so this path holds the exchange with this contact.
                            messagesRef = rootRef.child("Messages").child(currentUserId).child(fuid);


                            // Keeps only messages whose from field is the contact, then the last
                            // of those in key order.
                            messagesRef.orderByChild("from").equalTo(fuid).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    Log.d("Messages Error:", dataSnapshot.toString());
                                }

                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Log.d("Messages Success:", dataSnapshot.toString());
                                    // When the contact has sent nothing, the row shows a blue
                                    // Delivered marker instead of message text.
                                    if(dataSnapshot.getValue() != null){
                                        // limitToLast(1) leaves at most one child, so this loop
                                        // sets the row once.
                                        for(DataSnapshot ds : dataSnapshot.getChildren()){

                                            String lastSentMsg = ds.child("message").getValue(String.class);
                                            String lastMsgFrom = ds.child("from").getValue(String.class);
                                            String lastMsgTime = ds.child("time").getValue(String.class);
                                            String lastMsgDate = ds.child("date").getValue(String.class);

                                            holder.lastMsgView.setText(lastSentMsg);
                                            // The row reads, for example, "<date> at <time>" built
                                            // from the stored strings; a missing field prints as
                                            // null.
                                            holder.timeView.setText(lastMsgDate + " at " + lastMsgTime);
                                        }
                                    }else{
                                        holder.lastMsgView.setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.message_delivered, 0, 0, 0);
                                        holder.lastMsgView.setText("Delivered");
                                        holder.lastMsgView.setTextColor(Color.parseColor("#0099e5"));
                                    }
                                }
                            });


                            // This runs before the message read returns, so the name shows before
                            // the last message arrives.
                            holder.friendNameView.setText(name);

                            holder.initialsView.setText(CommonUtils.getInitials(name));


                            // The handler captures this row's fuid, name, email and token, so
                            // ChatsActivity opens the matching conversation.
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {


                                    Intent chatIntent = new Intent(getContext(), ChatsActivity.class);
                                    chatIntent.putExtra("chat_user_fire_id", fuid);
                                    chatIntent.putExtra("chat_user_fire_name", name);
                                    chatIntent.putExtra("chat_user_fire_email", email);
                                    chatIntent.putExtra("chat_user_fire_device_token", deviceToken);
                                    startActivity(chatIntent);

                                }
                            });


                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            @NonNull
            @Override
            public DmsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

                // Each row uses dms_item. Inflating with attachToRoot false lets the RecyclerView
                // attach it.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dms_item, viewGroup, false);

                return new DmsViewHolder(view);
            }
        };

        dmsRecyclerView.setAdapter(adapter);
        // startListening begins the Contacts query, and rows bind as its children arrive.
        adapter.startListening();
    }

    /**
     * Holds the row views, which are looked up once for each inflated dms_item.
     */
    static public class DmsViewHolder extends RecyclerView.ViewHolder {

        TextView friendNameView, lastMsgView, timeView ;
        TextView initialsView;


        public DmsViewHolder(@NonNull View itemView) {
            super(itemView);
            friendNameView = itemView.findViewById(R.id.tv_dm_friend_name);
            lastMsgView = itemView.findViewById(R.id.tv_dm_last_msg);
            timeView = itemView.findViewById(R.id.tv_dms_time);
            initialsView = itemView.findViewById(R.id.tv_chat_user_initials);
            ImageView profileImageView = itemView.findViewById(R.id.civ_dms_friend_profile);
        }
    }
}
