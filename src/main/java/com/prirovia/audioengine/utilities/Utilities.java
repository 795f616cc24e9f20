package com.prirovia.audioengine.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.classes.SetCancelAlarm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class Utilities {

    /**
     * Rows of comma-separated columns from an asset, blank lines left out. With skipHeader the
     * first row is left out too. An unreadable asset gives the rows read so far.
     */
    public static ArrayList<ArrayList<String>> readCSVFileFromAssets(String path, boolean skipHeader) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Globals.assetManager.open(path), "UTF-8"))) {
            String line;
            boolean header = skipHeader;
            while ((line = reader.readLine()) != null) {
                if (header) {
                    header = false;
                    continue;
                }
                if (line.trim().length() > 0)
                    rows.add(new ArrayList<>(Arrays.asList(line.split(",", -1))));
            }
        } catch (IOException e) {
        }
        return rows;
    }

    public static void displaySimpleAlert(String title, String message) {
        new AlertDialog.Builder(Globals.activityContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SetCancelAlarm.class), 0);
    }

    /**
     * Repeats daily from the next hour:minute to come; SetCancelAlarm receives it.
     */
    public static void setAlarm(int hour, int minute, Context context) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if (time.getTimeInMillis() <= System.currentTimeMillis())
            time.add(Calendar.DAY_OF_YEAR, 1);

        Globals.alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Globals.alarmIntent = alarmIntent(context);
        Globals.alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, Globals.alarmIntent);
    }

    /**
     * Also cancels an alarm that an earlier start set: the intent is made again to match it.
     */
    public static void cancelAlarm() {
        Context context = Globals.applicationContext;
        Globals.alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Globals.alarmMgr.cancel(alarmIntent(context));
        Globals.alarmIntent = null;
    }
}
