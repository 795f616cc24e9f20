/*
 * Handles the daily alarm broadcast by posting one notification with a randomly chosen reminder
 * text; tapping it opens AppActivity. When Globals has no reminder texts, it fills them from
 * resources itself.
 */
package com.prirovia.audioengine.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

import java.util.Arrays;

/**
 * Receives the daily reminder alarm and posts the reminder notification, which opens the app.
 */
public class SetCancelAlarm extends BroadcastReceiver {
    static final String CHANNEL_ID = "dailyReminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one that already exists leaves it unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily Reminder", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The process may have been started for this alarm alone, with Globals not filled.
        if (Globals.notificationText.isEmpty())
            Globals.notificationText.addAll(Arrays.asList(context.getResources().getStringArray(R.array.notification_texts)));
        // nextInt(size) gives an index from 0 to size - 1, so with three texts any of 0, 1 or 2 is
        // picked.
        String text = Globals.notificationText.get(Globals.random.nextInt(Globals.notificationText.size()));

        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, AppActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_music_on)
                .setContentTitle(context.getString(R.string.app_title))
                .setContentText(text)
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // The fixed id 1 makes each reminder replace one still shown; auto-cancel removes it once
        // tapped.
        manager.notify(1, builder.build());
    }
}
