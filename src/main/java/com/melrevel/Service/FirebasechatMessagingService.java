/*
 * Turns each incoming Firebase message into a chat notification that opens ChatsActivity on the
 * sender's conversation. onMessageReceived copies title and msg_sender_id from the data payload
 * into fields, and showNotification then reads senderId from the field, so those fields must be
 * set before it runs.
 */
package com.melrevel.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.util.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melrevel.Activity.Social.ChatsActivity;
import com.melrevel.R;

public class FirebasechatMessagingService extends FirebaseMessagingService {
    String senderId, title;

    public void showNotification(String title, String message) {
        Intent intent = new Intent(getApplicationContext(), ChatsActivity.class);
        // ChatsActivity opens the chat with the user its chat_user_fire_id names: the sender
        intent.putExtra("chat_user_fire_id", senderId);
        intent.putExtra("chat_user_fire_name", title);
        // Fixed request code 99 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so
        // tapping opens the chat from the newest message's extras. Android 12 and later require a
        // mutability flag.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "chat_notifications");
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification is shown only on an existing channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("chat_notifications", "Chats", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With the fixed id 0, each new message replaces the shown notification instead of adding
        // another.
        manager.notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A key missing from the data map gives null, and the notification is still posted with a
        // null title.
        title = remoteMessage.getData().get("title");
        senderId = remoteMessage.getData().get("msg_sender_id");

        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() != null) {
            Log.d("notifications", remoteMessage.getNotification().getBody());
        }

        String args = remoteMessage.getData().get("msg_sender_id") +
                remoteMessage.getData().get("msg_receiver_id") +
                remoteMessage.getData().get("msg_rec_device_id");
        // The second argument becomes the content text, so the notification shows the sender id as
        // its message.
        showNotification(title, senderId);

    }
}
