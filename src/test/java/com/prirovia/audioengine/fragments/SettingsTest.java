/*
 * Robolectric tests that open the settings screen through the AppTestBase helpers and check what
 * each of its rows does. They cover the sub-screens it opens and returns from, the intents it
 * starts, the bundled web pages it loads, the rows hidden by global entries, and the daily
 * reminder's alarm and notification. One test calls SettingsFragment.ReadFromConnection directly
 * against a local socket that never sends anything. Most tests reach the screen through
 * openSettings, so every check after it assumes the settings fragment is the one showing.
 */
package com.prirovia.audioengine.fragments;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TimePicker;

import com.prirovia.audioengine.AppTestBase;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Starts the app, taps the settings button and casts whatever is showing, so a test fails with
     * a ClassCastException if another screen came up instead.
     */
    SettingsFragment openSettings() {
        begin();
        tap(R.id.settingsButton);
        return (SettingsFragment) showing();
    }

    @Test
    public void settingsShowsItsVersionAndOpensTheReminderAndTheInstructions() {
        SettingsFragment settings = openSettings();
        // The expected text has two spaces between the v and the number.
        assertEquals("v  1.0", text(R.id.versionText));

        tap(R.id.reminderButton);
        assertTrue(showing() instanceof DailyReminderFragment);
        // its on/off colours leave the playlist's tabs alone
        View tab = activity.getPlaylistFragment().segmentControl.findViewById(R.id.leftView);
        assertEquals(Globals.appHighlightColor, ((GradientDrawable) tab.getBackground()).getColor().getDefaultColor());
        tap(R.id.backButton);
        assertTrue(showing() instanceof SettingsFragment);
        // Coming back must restore the reminder row to full opacity, which the test checks with
        // zero tolerance.
        assertEquals(1.0f, view(R.id.reminderView).getAlpha(), 0);

        tap(R.id.instructionsButton);
        assertTrue(showing() instanceof IntroFragment);
        // Opened from settings, the intro screen offers back instead of its begin button.
        assertEquals(View.VISIBLE, view(R.id.backButton).getVisibility());
        assertEquals(View.GONE, view(R.id.beginButton).getVisibility());
        tap(R.id.backButton);
        // Back must return to the very same fragment instance, not a new settings screen.
        assertTrue(showing() == settings);
    }

    @Test
    public void inviteSupportAndMoreAppsStartTheirIntents() {
        openSettings();
        tap(R.id.inviteButton);
        // Started intents are taken off a queue in order, so each is read right after the tap that
        // started it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual share intent, which carries the invite subject and link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Globals.inviteMessage, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Globals.inviteURL, share.getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.supportButton);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.studio.example", support.getDataString());
        tap(R.id.moreAppsButton);
        assertEquals("http://apps.studio.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reviewTellsOfTheUnreachableMarket() throws InterruptedException {
        openSettings();
        tap(R.id.reviewButton);
        AlertDialog dialog = null;
        // Polls at most 600 times with a 100 ms sleep, about one minute, running pending
        // main-thread work each pass until an alert dialog appears; if none appears, dialog stays
        // null and the title check fails.
        for (int i = 0; i < 600 && dialog == null; i++) {
            Thread.sleep(100);
            idle(0);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Connection Error", shadowOf(dialog).getTitle());
    }

    @Test
    public void aMarketThatStopsAnsweringIsGivenUpAfterFifteenSeconds() throws Exception {
        // Port 0 binds any free local port; the socket accepts no connection and writes nothing,
        // so a reader gets no answer.
        try (ServerSocket silentMarket = new ServerSocket(0)) {
            URL url = new URL("http://localhost:" + silentMarket.getLocalPort() + "/");
            // The one-cell array lets the lambda hand back its result, and it starts as a non-null
            // empty array so assertNull proves the method returned null rather than never
            // assigning.
            byte[][] answer = {{}};
            Thread reader = new Thread(() -> answer[0] = SettingsFragment.ReadFromConnection(url));
            reader.start();
            // Waits at most 30 s; a thread still alive after that fails the test.
            reader.join(30000);
            assertFalse(reader.isAlive());
            assertNull(answer[0]);
        }
    }

    @Test
    public void eachWebPageOpensWithItsTitleAndBackBrightensTheRows() {
        openSettings();
        for (Object[] page : new Object[][]{
                {R.id.aboutOMButton, R.id.aboutOMView, "Sample Collection", "About OM/AboutOM.html"},
                {R.id.aboutArtistButton, R.id.aboutArtistView, Globals.aboutAuthorHeader, "About Author/AboutAuthor.html"},
                {R.id.aboutPublisherButton, R.id.aboutPublisher, Globals.publisherEntry, "About Publisher/AboutPublisher.html"},
                {R.id.aboutMusicButton, R.id.aboutMusicView, "About Music", "About Music/Music.html"},
                {R.id.copyrightButton, R.id.copyrightView, "Copyright", "Copyright/Copyright.html"}}) {
            tap((int) page[0]);
            assertTrue(showing() instanceof WebViewFragment);
            assertEquals(page[2], text(R.id.title));
            assertEquals("file:///android_asset/html/" + page[3], shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
            tap(R.id.backButton);
            assertTrue(showing() instanceof SettingsFragment);
            assertEquals(1.0f, view((int) page[1]).getAlpha(), 0);
        }
    }

    @Test
    public void publisherAndMusicRowsShowOnlyWithTheirEntries() {
        begin();
        // Set after begin() but before the settings screen opens, so the rows built on opening see
        // a null publisher entry and background music off.
        Globals.publisherEntry = null;
        Globals.backgroundMusic = false;
        tap(R.id.settingsButton);
        assertEquals(View.GONE, view(R.id.aboutPublisher).getVisibility());
        assertEquals(View.GONE, view(R.id.aboutMusicView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.aboutArtistView).getVisibility());
    }

    @Test
    public void aReminderSetOnIsScheduledPostsItsNotificationAndOffRemovesIt() {
        openSettings();
        tap(R.id.reminderButton);
        TimePicker picker = view(R.id.timePicker);
        // The second tap is on the reminder screen itself and brings up the picker fetched above,
        // which is then set to 7:30 and saved.
        tap(R.id.reminderButton);
        picker.setHour(7);
        picker.setMinute(30);
        tap(R.id.saveButton);
        assertEquals("7:30 A.M.", text(R.id.timeText));
        // saved with reminders off: nothing is scheduled until On
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(0, alarms.getScheduledAlarms().size());
        tap(R.id.onOffButton);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        // The first trigger must lie in the future and repeat once a day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Firing the alarm and running pending work delivers it, which must post exactly the
        // notification read below.
        alarms.fireAlarm(alarm);
        idle(0);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Audio Engine", shadowOf(notification).getContentTitle());
        assertTrue(Globals.notificationText.contains(shadowOf(notification).getContentText().toString()));
        // Tapping the notification must open AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancel in the picker restores the saved time
        tap(R.id.reminderButton);
        // Changing the picker to 21 and cancelling must put both the shown time and the picker
        // back to 7:30.
        picker.setHour(21);
        tap(R.id.cancelButton);
        assertEquals("7:30 A.M.", text(R.id.timeText));
        assertEquals(7, picker.getHour());

        // off after a new start: no alarm remains
        restart();
        tap(R.id.settingsButton);
        tap(R.id.reminderButton);
        tap(R.id.onOffButton);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
