package com.melrevel.Activity.Social.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.Social.DataModel.SocialMessagesList;
import com.melrevel.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Renders chat rows. A message counts as outgoing when its sender id equals the signed-in user's
 * uid. auth and context are assigned in onCreateViewHolder, so binding depends on at least one
 * holder having been created first.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private Context context;
    private List<SocialMessagesList> messages;
    private FirebaseAuth auth;
    private DatabaseReference userRef;

    public MessageAdapter(List<SocialMessagesList> messages){
        this.messages = messages;
    }


    public class MessageViewHolder extends RecyclerView.ViewHolder{

        TextView senderText, receiverText;
        CircleImageView profileImage;
        TextView senderTime, receiverTime;
        RoundedImageView senderImage, receiverImage;
        ImageView deliveryIcon;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);

            senderText = (TextView) itemView.findViewById(R.id.sender_messsage_text);
            receiverText = (TextView) itemView.findViewById(R.id.receiver_message_text);
            profileImage = (CircleImageView) itemView.findViewById(R.id.message_profile_image);
            senderTime = (TextView) itemView.findViewById(R.id.tv_sender_chat_time);
            receiverTime = (TextView) itemView.findViewById(R.id.tv_receiver_chat_time);
            senderImage = (RoundedImageView) itemView.findViewById(R.id.message_sender_image_view);
            receiverImage = (RoundedImageView) itemView.findViewById(R.id.message_receiver_image_view);
            deliveryIcon = (ImageView) itemView.findViewById(R.id.iv_delivery);

        }
    }
    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MessageAdapter.MessageViewHolder messageViewHolder,final int i) {

        // A user must be signed in, because FirebaseAuth returns null from getCurrentUser()
        // otherwise.
        String current_user_id = auth.getCurrentUser().getUid();
        SocialMessagesList messagesList = messages.get(i);

        String fromUserId = messagesList.getFrom();
        String fromMessageType = messagesList.getType();

        userRef = FirebaseDatabase.getInstance("https://chat-db.example/").getReference().child("Users").child(fromUserId);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.hasChild("image")){
                    String receiverImage = dataSnapshot.child("image").getValue().toString();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Message types other than "text" and "image" leave the row as inflated. Text rows first
        // hide both sides and both images, and then show only the side that applies.
        if(fromMessageType.equals("text")){

            messageViewHolder.receiverText.setVisibility(View.INVISIBLE);
            messageViewHolder.profileImage.setVisibility(View.INVISIBLE);
            messageViewHolder.senderText.setVisibility(View.INVISIBLE);
            messageViewHolder.senderTime.setVisibility(View.INVISIBLE);
            messageViewHolder.senderImage.setVisibility(View.GONE);
            messageViewHolder.receiverImage.setVisibility(View.GONE);


            // Outgoing text shows the sender bubble, the time and the delivery icon. The receiver
            // time is hidden.
            if(fromUserId.equals(current_user_id)){
                messageViewHolder.senderText.setVisibility(View.VISIBLE);
                messageViewHolder.senderTime.setVisibility(View.VISIBLE);
                messageViewHolder.receiverTime.setVisibility(View.INVISIBLE);
                messageViewHolder.deliveryIcon.setVisibility(View.VISIBLE);


                messageViewHolder.senderText.setBackgroundResource(R.drawable.senders_bg);
                messageViewHolder.senderText.setText(messagesList.getMessage());
                // Date and time are joined with two spaces, for example "12/03  10:15".
                messageViewHolder.senderTime.setText(messagesList.getDate() + "  " + messagesList.getTime());

                // The tint shows that a message is seen; a row reused for an unseen one is cleared.
                if(messagesList.getSeen()) {
                    messageViewHolder.deliveryIcon.setColorFilter(Color.parseColor("#F0E68C"));
                } else {
                    messageViewHolder.deliveryIcon.clearColorFilter();
                }

            }else{

                messageViewHolder.profileImage.setVisibility(View.VISIBLE);
                messageViewHolder.receiverText.setVisibility(View.VISIBLE);
                messageViewHolder.receiverTime.setVisibility(View.VISIBLE);
                messageViewHolder.deliveryIcon.setVisibility(View.INVISIBLE);


                messageViewHolder.receiverText.setBackgroundResource(R.drawable.receivers_bg);
                messageViewHolder.receiverText.setText(messagesList.getMessage());
                messageViewHolder.receiverTime.setText(messagesList.getDate() + "  " + messagesList.getTime());

            }

        }else if(fromMessageType.equals("image")){
            // For image rows, getMessage() holds the image location rather than text.
            if(fromUserId.equals(current_user_id)){
                messageViewHolder.senderImage.setVisibility(View.VISIBLE);
                messageViewHolder.senderTime.setVisibility(View.INVISIBLE);
                messageViewHolder.receiverText.setVisibility(View.INVISIBLE);
                messageViewHolder.senderText.setVisibility(View.INVISIBLE);
                messageViewHolder.receiverImage.setVisibility(View.GONE);
                messageViewHolder.profileImage.setVisibility(View.INVISIBLE);
                messageViewHolder.receiverTime.setVisibility(View.INVISIBLE);

                Glide.with(context).load(messagesList.getMessage()).centerCrop().placeholder(R.drawable.placeholder_portable).into(messageViewHolder.senderImage);

            }else {

                messageViewHolder.receiverImage.setVisibility(View.VISIBLE);
                messageViewHolder.profileImage.setVisibility(View.VISIBLE);
                messageViewHolder.senderText.setVisibility(View.INVISIBLE);
                messageViewHolder.receiverTime.setVisibility(View.VISIBLE);
                messageViewHolder.receiverText.setVisibility(View.INVISIBLE);
                messageViewHolder.senderImage.setVisibility(View.GONE);
                messageViewHolder.senderTime.setVisibility(View.INVISIBLE);
                messageViewHolder.deliveryIcon.setVisibility(View.INVISIBLE);
                messageViewHolder.receiverTime.setText(messagesList.getDate() + "  " + messagesList.getTime());

                Glide.with(context).load(messagesList.getMessage()).centerCrop().placeholder(R.drawable.placeholder_portable).into(messageViewHolder.receiverImage);
            }

        }
    }

    /**
     * The context and the FirebaseAuth instance used by every bind are taken here.
     */
    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup,final int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_item, viewGroup, false);
        MessageViewHolder messageViewHolder = new MessageViewHolder(view);

        auth = FirebaseAuth.getInstance();
        context = view.getContext();

        return messageViewHolder;
    }

}
