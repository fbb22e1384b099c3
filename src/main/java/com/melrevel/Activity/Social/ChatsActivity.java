/*
 * Shows and sends the direct messages between the signed-in Firebase user and one other user,
 * keeping a separate copy of the conversation under each user's branch of Messages. A live
 * listener on the signed-in user's copy rebuilds the list on every change and scrolls to the
 * newest message. sendMessage and markSeen each write to both copies under the same key. The
 * showing flag, true between onResume and onPause, decides whether incoming messages are marked
 * seen by the live listener, and onResume also marks seen, in a single pass, whatever arrived
 * while the screen was away.
 */
package com.melrevel.Activity.Social;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melrevel.Activity.Social.DataModel.SocialMessagesList;
import com.melrevel.Activity.Social.adapters.MessageAdapter;
import com.melrevel.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The direct messages between the signed-in user and the user of the extras chat_user_fire_id,
 * chat_user_fire_name (chat_user_fire_email and chat_user_fire_device_token come along). The
 * messages are kept under Messages/&lt;me&gt;/&lt;other&gt; and Messages/&lt;other&gt;/&lt;me&gt;
 * (the chat list, DmsFragment, reads them there); each is written to both, and the other user's
 * messages are marked seen on both sides while this screen shows them. Without a chat user it
 * closes.
 */
public class ChatsActivity extends AppCompatActivity {

    Toolbar toolbar;
    EditText messageInput;
    RecyclerView messagesView;
    DatabaseReference rootRef;
    String currentUserId, chatUserId;
    /**
     * MessageAdapter is built over this list, and it is refilled in place and then notified, never
     * replaced.
     */
    private final List<SocialMessagesList> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    /**
     * While false, incoming messages stay unseen until the next onResume.
     */
    private boolean showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        chatUserId = getIntent().getStringExtra("chat_user_fire_id");
        // Closes before any layout or listener is set up, and returns so that nothing below runs.
        if (currentUser == null || chatUserId == null) {
            finish();
            return;
        }
        currentUserId = currentUser.getUid();
        setContentView(R.layout.activity_chats);

        toolbar = findViewById(R.id.toolbar_chats);
        toolbar.setTitle(getIntent().getStringExtra("chat_user_fire_name"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Uses the database instance at this address, not the app's default instance.
        rootRef = FirebaseDatabase.getInstance("https://chat-db.example/").getReference();

        messagesView = findViewById(R.id.recyclerView_chats);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Rows fill from the bottom, so a short conversation sits next to the input box.
        layoutManager.setStackFromEnd(true);
        messagesView.setLayoutManager(layoutManager);
        messageAdapter = new MessageAdapter(messages);
        messagesView.setAdapter(messageAdapter);

        messageInput = findViewById(R.id.editText_chat_message);
        findViewById(R.id.button_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is only whitespace is neither sent nor cleared from the box.
                String message = messageInput.getText().toString().trim();
                if (!message.isEmpty()) {
                    sendMessage(message);
                    messageInput.setText("");
                }
            }
        });

        // Firebase calls this once with the current data and then after every change, including
        // this screen's own sends and seen-marks.
        rootRef.child("Messages").child(currentUserId).child(chatUserId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Rebuilt from the full snapshot each time. Children arrive in key order, and keys
                // are send times in milliseconds with the same digit count, so the oldest message
                // comes first.
                messages.clear();
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    SocialMessagesList message = messageSnapshot.getValue(SocialMessagesList.class);
                    messages.add(message);
                    // Only the other user's unseen messages are marked. The resulting writes fire
                    // this listener again, but those messages are then seen, so the marking does
                    // not repeat.
                    if (showing && chatUserId.equals(message.getFrom()) && !message.getSeen()) {
                        markSeen(messageSnapshot.getKey());
                    }
                }
                messageAdapter.notifyDataSetChanged();
                // Skips the scroll when the conversation is empty, where the last position would
                // be -1.
                if (!messages.isEmpty()) {
                    messagesView.scrollToPosition(messages.size() - 1);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /** A text message from me, under one key (the time it was sent) in both users' copies. */
    public void sendMessage(String text) {
        // One Date supplies both the displayed date and time and the key, so the three always
        // agree.
        Date now = new Date();
        HashMap<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("type", "text");
        message.put("from", currentUserId);
        // The date and time strings are formatted in the device locale and serve only for display;
        // ordering rests on the key.
        message.put("date", new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(now));
        message.put("time", new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now));
        message.put("seen", false);

        // The same key is used in both copies, so markSeen can address the message on each side.
        String key = String.valueOf(now.getTime());
        rootRef.child("Messages").child(currentUserId).child(chatUserId).child(key).setValue(message);
        rootRef.child("Messages").child(chatUserId).child(currentUserId).child(key).setValue(message);
    }

    private void markSeen(String key) {
        // Marks both copies, so the sender's copy also shows the message as seen.
        rootRef.child("Messages").child(currentUserId).child(chatUserId).child(key).child("seen").setValue(true);
        rootRef.child("Messages").child(chatUserId).child(currentUserId).child(key).child("seen").setValue(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the one-time read, so the live listener also marks messages that arrive from
        // now on.
        showing = true;
        // Messages that came while the screen was away are seen now.
        rootRef.child("Messages").child(currentUserId).child(chatUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot messageSnapshot : dataSnapshot.getChildren()) {
                    SocialMessagesList message = messageSnapshot.getValue(SocialMessagesList.class);
                    // Same test as the live listener: messages from the other user that are not
                    // yet seen.
                    if (chatUserId.equals(message.getFrom()) && !message.getSeen()) {
                        markSeen(messageSnapshot.getKey());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so messages that arrive while the screen is hidden stay unseen.
        showing = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
