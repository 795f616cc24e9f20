/*
 * Robolectric tests of track locking in the playlist. The free tracks and every track whose unlock
 * date has passed get a plain heart, and later rows show a lock. Tapping a locked row's play or
 * heart button opens the unlock screen for that track and changes neither the selection nor the
 * favorites. A date that passes while the app is stopped is announced once when it comes back.
 */
package com.prirovia.audioengine.fragments;

import android.content.Intent;
import android.widget.ImageView;

import com.prirovia.audioengine.AppTestBase;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Three tracks are free (res/values), Evening unlocked on 01/01/2020, Night unlocks on 12/31/2099.
 */
public class UnlockTest extends AppTestBase {

    ImageView heart(int position) {
        // Returns the heart image of the playlist row at the given position.
        return row(position).findViewById(R.id.favoriteImage);
    }

    @Test
    public void rowsPastTheFreeAndUnlockedOnesShowTheLock() {
        begin();
        // Four means the three free tracks plus Evening, whose date has passed, leaving row 4
        // (Night) locked.
        assertEquals(4, Globals.unlocked);
        for (int i = 0; i < 4; i++)
            assertSame(Globals.favoriteOff, heart(i).getDrawable());
        assertSame(Globals.favoriteLocked, heart(4).getDrawable());
    }

    @Test
    public void aLockedRowsPlayOrHeartOpensTheUnlockScreenForIt() {
        PlaylistFragment pf = begin();
        tapRow(4, R.id.playButton);
        assertTrue(showing() instanceof UnlockFragment);
        assertEquals(Globals.unlockTitle, text(R.id.title));
        assertEquals("Night Sky", text(R.id.trackTitle));
        assertEquals(Globals.unlockMessage, text(R.id.message));
        assertEquals(Globals.unlockSubMessage, text(R.id.subMessage));
        assertEquals("Unlocks on 12/31/2099", text(R.id.unlockDate));
        tap(R.id.learnMoreButton);
        Intent learnMore = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertEquals(Globals.unlockLearnMoreURL, learnMore.getDataString());
        tap(R.id.backButton);
        assertSame(pf, showing());
        // Back from the unlock screen must leave the locked track unselected.
        assertNotEquals("Night.mp3", pf.selectedTrack.trackName);

        tapRow(4, R.id.favoriteButton);
        assertEquals("Night Sky", text(R.id.trackTitle));
        tap(R.id.backButton);
        // The locked row's heart must add nothing to the favorites.
        assertTrue(pf.audioTracks.favorites.isEmpty());
    }

    @Test
    public void aTrackWhoseDateHasComePlaysAndOneThatComesInTheBackgroundIsToldOnce() {
        PlaylistFragment pf = begin();
        tapRow(3, R.id.playButton);
        assertEquals("Evening.mp3", pf.selectedTrack.trackName);

        // Night's date comes while the app is in the background.
        controller.pause().stop();
        // Night's date is set to one day earlier than now (86400000 ms) in MM/dd/yyyy form while
        // the app is stopped, so only the check on resuming can see it.
        Globals.unlockedItems.put("Night", new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() - 86400000L)));
        controller.start().resume();
        idle(500);
        assertEquals("New Audio Unlocked!", latestDialogText(R.id.alertTitle));
        // The message puts the newly unlocked title between two newlines.
        assertEquals("\nNight Sky\n", latestDialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        // Once unlocked, row 4 shows the plain heart instead of the lock.
        assertSame(Globals.favoriteOff, heart(4).getDrawable());
        tapRow(4, R.id.playButton);
        assertEquals("Night.mp3", pf.selectedTrack.trackName);

        controller.pause().stop().start().resume();
        idle(500);
        // A second stop and resume must not show the announcement again, so the latest dialog is
        // still the dismissed one.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
