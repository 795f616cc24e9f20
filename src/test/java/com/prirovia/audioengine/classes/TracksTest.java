/*
 * Exercises Tracks, the in-memory track lists built from the bundled CSV. The tests cover which
 * rows are playable given the count of free rows and the stored unlock dates, how next, previous
 * and after-stop pick a track in normal, shuffled and favourites modes, and how favourites are
 * saved as indices into tracks. Each test builds fresh Tracks objects after setUp resets the
 * shared Globals, while values in UserDefaults.INSTANCE carry over from one Tracks to the next.
 */
package com.prirovia.audioengine.classes;

import android.app.Application;

import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the track lists, on assets/audio/AudioTracks.csv: Morning, Noon, Afternoon,
 * Evening, Night.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    /**
     * Globals are static and shared between tests, so each test starts with no unlocked items and
     * the first three CSV rows free.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Globals.applicationContext = app;
        Globals.assetManager = app.getAssets();
        Globals.unlockedItems.clear();
        Globals.origUnlocked = Globals.unlocked = 3;
    }

    /**
     * Turns tracks into file names without the .mp3 ending, so Morning.mp3 becomes Morning, which
     * keeps the list asserts short.
     */
    static ArrayList<String> names(ArrayList<AudioTrack> tracks) {
        ArrayList<String> names = new ArrayList<>();
        for (AudioTrack track : tracks)
            names.add(track.trackName.replace(".mp3", ""));
        return names;
    }

    @Test
    public void freeRowsAreKeptAndTracksWhoseDateHasComeAreAdded() {
        Tracks tracks = new Tracks();
        assertEquals(Arrays.asList("Morning", "Noon", "Afternoon"), names(tracks.tracks));
        assertEquals(5, tracks.allTracks.size());

        // One item has a past date and one a far-future date. Only the past one joins tracks,
        // after the free rows, while allTracks holds both, the unlocked one before the
        // still-locked one. The unlocked count goes from 3 to 4, and the message names the new
        // track's title.
        Globals.unlockedItems.put("Night", "01/01/2020");
        Globals.unlockedItems.put("Evening", "12/31/2099");
        tracks = new Tracks();
        assertEquals(Arrays.asList("Morning", "Noon", "Afternoon", "Night"), names(tracks.tracks));
        assertEquals(Arrays.asList("Morning", "Noon", "Afternoon", "Night", "Evening"), names(tracks.allTracks));
        assertEquals(4, Globals.unlocked);
        assertTrue(tracks.showUnlockMessage);
        assertEquals("\nNight Sky\n", tracks.message);
        // told once: the next start already has it stored
        assertFalse(new Tracks().showUnlockMessage);

        // With no unlocked items, a count of 0 and nothing stored, the test expects all five rows
        // in tracks.
        Globals.unlockedItems.clear();
        Globals.unlocked = 0;
        UserDefaults.INSTANCE.setUnlockedItems("");
        assertEquals(5, new Tracks().tracks.size());
    }

    @Test
    public void nextPreviousAndAfterStopInEachMode() {
        Tracks tracks = new Tracks();
        AudioTrack morning = tracks.tracks.get(0), noon = tracks.tracks.get(1), afternoon = tracks.tracks.get(2);

        // In normal order with repeat none, Afternoon is the last of the three playable tracks, so
        // next gives null, and its index 2 is saved as the last playing item.
        assertSame(noon, tracks.getNextTrack(morning, false, false, REPEATMODE.REPEATMODE_NONE));
        assertNull(tracks.getNextTrack(afternoon, false, false, REPEATMODE.REPEATMODE_NONE));
        assertEquals(2, UserDefaults.INSTANCE.getLastPlayingItem());
        assertSame(noon, tracks.getNextTrack(noon, false, false, REPEATMODE.REPEATMODE_ONE));
        // Repeat all wraps from index 2 to 0 and saves 0; previous wraps the other way, from
        // Morning to Afternoon.
        assertSame(morning, tracks.getNextTrack(afternoon, false, false, REPEATMODE.REPEATMODE_ALL));
        assertEquals(0, UserDefaults.INSTANCE.getLastPlayingItem());
        assertSame(afternoon, tracks.getPreviousTrack(morning, false, false));
        assertSame(morning, tracks.getPreviousTrack(noon, false, false));

        // After a stop, the normal list starts again from Morning; in favourites mode with no
        // favourites there is nothing to play.
        assertSame(morning, tracks.getNextTrackAfterStop(afternoon, false, false));
        assertNull(tracks.getNextTrackAfterStop(afternoon, true, false));

        // shuffled: every track but the given one, once each
        tracks.resetRandomMode(noon);
        // The two steps use up the shuffle in whatever order it was drawn, so only the set is
        // compared; a third step with repeat none gives null.
        AudioTrack first = tracks.getNextTrack(noon, false, true, REPEATMODE.REPEATMODE_NONE);
        AudioTrack second = tracks.getNextTrack(first, false, true, REPEATMODE.REPEATMODE_NONE);
        assertEquals(new java.util.HashSet<>(Arrays.asList(morning, afternoon)), new java.util.HashSet<>(Arrays.asList(first, second)));
        assertNull(tracks.getNextTrack(second, false, true, REPEATMODE.REPEATMODE_NONE));
        // After a stop in shuffle mode, the test only requires some track other than Noon.
        assertTrue(tracks.getNextTrackAfterStop(noon, false, true) != noon);
    }

    @Test
    public void previousNextAndTheEndStayInsideEmptyAndReshuffledLists() {
        Tracks tracks = new Tracks();
        AudioTrack morning = tracks.tracks.get(0), noon = tracks.tracks.get(1);
        // back from the launch track, which the shuffle leaves out: the new shuffle's last one
        AudioTrack back = tracks.getPreviousTrack(morning, false, true);
        assertSame(tracks.randomTracks.get(1), back);

        // no favourites: back keeps the track, the end of play is the end
        assertSame(noon, tracks.getPreviousTrack(noon, true, false));
        assertNull(tracks.getNextTrack(noon, true, false, REPEATMODE.REPEATMODE_NONE));

        // the only favourite, shuffled with repeat all, plays again
        tracks.addFavorite(noon);
        tracks.resetRandomMode(null);
        assertSame(noon, tracks.getNextTrack(noon, true, true, REPEATMODE.REPEATMODE_ALL));
    }

    @Test
    public void favouritesAreKeptByTheirIndexInTracks() {
        Tracks tracks = new Tracks();
        // Favourites are saved in the order added, as indices into tracks: Afternoon is 2 and
        // Morning is 0.
        tracks.addFavorite(tracks.tracks.get(2));
        tracks.addFavorite(tracks.tracks.get(0));
        assertEquals(Arrays.asList(2, 0), UserDefaults.INSTANCE.getFavorites());
        // removes the index 0, not the entry at position 0
        tracks.removeFavorite(tracks.tracks.get(0));
        assertEquals(Arrays.asList(2), UserDefaults.INSTANCE.getFavorites());

        // A new Tracks reloads the saved index 2 into favorites and sets that track's favorite
        // flag.
        tracks = new Tracks();
        assertEquals(Arrays.asList("Afternoon"), names(tracks.favorites));
        assertTrue(tracks.tracks.get(2).favorite);
        // the saved favourites are in the shuffle from the start on
        assertEquals(Arrays.asList("Afternoon"), names(tracks.randomFavorites));
    }
}
