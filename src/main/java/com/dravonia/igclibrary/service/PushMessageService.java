/*
 * Turns each incoming Firebase message into a system notification. The message's "type" data value
 * picks a PushType and so the channel, with ETC as the default. Title and body come from the
 * notification payload, and the "title" and "body" data entries override them when present.
 * Tapping the notification opens MainActivity in a fresh task, with the message ID in the
 * "push-click" extra.
 */
package com.dravonia.igclibrary.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravonia.igclibrary.MainActivity;
import com.dravonia.igclibrary.R;
import com.dravonia.igclibrary.domain.enums.PushType;

import java.util.Map;

public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        PushType pushType = PushType.ETC;

        // A missing "type" key keeps ETC, and unknown values also fall back to ETC in
        // convertPushType.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("type")) {
            pushType = convertPushType(remoteMessage.getData().get("type"));
        }

        String title = "";
        String body = "";

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // Data entries win over the payload: a payload title "A" with a data title "B" shows "B".
        Map<String, String> data = remoteMessage.getData();
        if (data.get("title") != null) {
            title = data.get("title");
        }

        if (data.get("body") != null) {
            body = data.get("body");
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task makes a tap start MainActivity in a new task rather than resume
        // earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("push-click", remoteMessage.getMessageId());

        // The request code is the notification's ID, so each notification keeps its own message ID
        // instead of reusing the extras of an earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, remoteMessage.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder;

        // On API 26+ the builder names a channel, matching the IDs created by
        // NotificationChannelRegisterService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, pushType.name());
        } else {
            notificationBuilder = new Notification.Builder(this);
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(pushType.name());
        }

        // Messages with different hashes show as separate notifications, while a repeated ID
        // replaces the earlier one.
        notificationManager.notify(remoteMessage.hashCode(), notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        // The refreshed token goes only to the superclass; nothing here stores or sends it.
        super.onNewToken(s);

    }

    /**
     * valueOf needs the exact, case-sensitive constant name: "FAC_PRE_ALARM" maps to that
     * constant, while "fac_pre_alarm" throws and becomes ETC.
     */
    private PushType convertPushType(String type) {

        PushType pushType;
        try {
            pushType = PushType.valueOf(type);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            pushType = PushType.ETC;
        }

        return pushType;
    }


}
