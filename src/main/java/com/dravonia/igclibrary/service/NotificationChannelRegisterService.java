/*
 * Registers one Android notification channel for every PushType on API 26 and later, with the
 * constant name as the channel ID that PushMessageService posts to. register has to run before
 * notifications are posted so those channel IDs exist.
 */
package com.dravonia.igclibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.dravonia.igclibrary.domain.enums.PushType;

public class NotificationChannelRegisterService {
    /**
     * Vibration timings in milliseconds: wait 300, vibrate 300, pause 300.
     */
    private static final long[] pattern = new long[]{300, 300, 300};

    public NotificationChannelRegisterService() {
    }

    public void register(NotificationManager mNotificationManager) {
        // Channels exist only from API 26, so older versions do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            for (PushType pushType : PushType.values()) {

                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(pushType.name());
                NotificationChannel newNotificationChannel = new NotificationChannel(pushType.name(), pushType.getName(), NotificationManager.IMPORTANCE_DEFAULT);
                newNotificationChannel.setDescription(pushType.getDesc());
                newNotificationChannel.enableLights(true);
                newNotificationChannel.setLightColor(0xFFFFFF);
                newNotificationChannel.enableVibration(true);
                newNotificationChannel.setVibrationPattern(pattern);
                newNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                // A stored channel equal to the freshly built one is left alone; otherwise the
                // channel is created, or updated when its ID already exists.
                if (notificationChannel != null && notificationChannel.equals(newNotificationChannel)) {
                    // Skip Create
                } else {
                    mNotificationManager.createNotificationChannel(newNotificationChannel);
                }
            }
        }
    }
}
