/*
 * Tests the background music that plays under each track, and the screen for choosing it, all
 * through taps on the running app. The music player lives in PlaylistFragment.backgroundPlayer and
 * follows the main player's play and pause. Its on/off switch, volume and chosen sound are saved
 * in UserDefaults and checked again after restart(). The picker previews a sound on tap, but saves
 * it only on Save or on Yes in the back dialog.
 */
package com.prirovia.audioengine.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirovia.audioengine.AppTestBase;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends AppTestBase {

    @Test
    public void aTrackStartsItsBackgroundMusicAtTheSavedVolumeAndPauseTakesItAlong() throws Exception {
        PlaylistFragment pf = begin();
        // Row 0's track is expected to bring rain.mp3, with its left channel at the saved ambient
        // volume.
        tapRow(0, R.id.playButton);
        assertTrue(pf.backgroundPlayer.isPlaying());
        assertEquals(asset("audio/background/rain.mp3"), source(pf.backgroundPlayer));
        assertEquals(UserDefaults.INSTANCE.getAmbientVolume(), shadowOf(pf.backgroundPlayer).getLeftVolume(), 0.001);

        tap(R.id.pausePlayButton);
        assertFalse(pf.backgroundPlayer.isPlaying());
        // Next while paused moves on to another track but must not wake the music; only the play
        // button does.
        tap(pf.nowPlayingView.findViewById(R.id.nextTrack));
        assertFalse(pf.backgroundPlayer.isPlaying());
        tap(R.id.pausePlayButton);
        assertTrue(pf.backgroundPlayer.isPlaying());
    }

    @Test
    public void musicOffSilencesItAlsoForTheNextTracksAndAcrossStartsAndOnBringsItBack() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.playButton);
        // Off stops the music at once and swaps the panel icon; the following track, a pause and a
        // resume all stay silent.
        tap(pf.nowPlayingView.findViewById(R.id.onOffButton));
        assertFalse(pf.backgroundPlayer.isPlaying());
        assertEquals(R.drawable.icon_music_off, PlaybackTest.resId(pf.nowPlayingView.findViewById(R.id.onOffImage).getBackground()));
        tap(pf.nowPlayingView.findViewById(R.id.nextTrack));
        assertFalse(pf.backgroundPlayer.isPlaying());
        idle(1000);
        tap(R.id.pausePlayButton);
        tap(R.id.pausePlayButton);
        assertFalse(pf.backgroundPlayer.isPlaying());

        // Off is kept across the restart: playing a track now creates no background player at all,
        // and switching on creates one that plays and clears the saved flag.
        pf = restart();
        tapRow(1, R.id.playButton);
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertNull(pf.backgroundPlayer);
        tap(pf.nowPlayingView.findViewById(R.id.onOffButton));
        assertTrue(pf.backgroundPlayer.isPlaying());
        assertFalse(UserDefaults.INSTANCE.getMusicOff());

        // Music On while paused, with no background player yet: play brings the music.
        tap(pf.nowPlayingView.findViewById(R.id.onOffButton));
        pf = restart();
        tapRow(2, R.id.playButton);
        idle(1000);
        tap(R.id.pausePlayButton);
        tap(pf.nowPlayingView.findViewById(R.id.onOffButton));
        tap(R.id.pausePlayButton);
        assertTrue(pf.backgroundPlayer.isPlaying());
    }

    @Test
    public void theVolumeBarSetsAndKeepsTheVolume() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.playButton);
        SeekBar volume = pf.nowPlayingView.findViewById(R.id.musicVolume);
        // The drag is replayed through the bar's own listener (start, progress, stop), in the
        // order a touch would call it.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        volume.setProgress(100);
        drag.onStopTrackingTouch(volume);
        // The test expects progress 100 to set a player volume of 0.2.
        assertEquals(0.2f, shadowOf(pf.backgroundPlayer).getLeftVolume(), 0.001);

        // After the restart, the bar shows the saved progress, and a new track's music gets the
        // same 0.2.
        pf = restart();
        assertEquals(100, ((SeekBar) pf.nowPlayingView.findViewById(R.id.musicVolume)).getProgress());
        tapRow(0, R.id.playButton);
        assertEquals(0.2f, shadowOf(pf.backgroundPlayer).getLeftVolume(), 0.001);
    }

    /**
     * Returns the holder at an adapter position in the picker's list, or null if that row is not
     * laid out.
     */
    RecyclerView.ViewHolder musicRow(int position) {
        return ((RecyclerView) view(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
    }

    /**
     * Taps back with an unsaved change, checks the question, answers it with the given button, and
     * idles 500 ms before the caller checks the result.
     */
    void back(int answer) {
        tap(R.id.backButton);
        assertEquals("Save Changes?", latestDialogText(android.R.id.message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        idle(500);
    }

    @Test
    public void thePickerPreviewsSavesAndAsksOnBack() throws Exception {
        PlaylistFragment pf = begin();
        tap(pf.nowPlayingView.findViewById(R.id.musicImage));
        assertTrue(showing() instanceof MusicFragment);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            titles.add(((TextView) musicRow(i).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Forest Birds", "Ocean Waves", "Soft Rain"), titles);
        // The saved choice, Soft Rain, is both the highlighted row and the chosen label.
        assertNotNull(musicRow(2).itemView.findViewById(R.id.layout).getBackground());
        assertEquals("Soft Rain", text(R.id.chosen));

        // a tap previews, Save keeps it
        tap(musicRow(1).itemView);
        assertEquals("Ocean Waves", text(R.id.chosen));
        assertEquals(asset("audio/background/waves.mp3"), source(pf.backgroundPlayer));
        // A preview plays the new sound but leaves the saved choice as it was until Save.
        assertEquals("Soft Rain", UserDefaults.INSTANCE.getBackgroundMusic());
        tap(R.id.save);
        assertEquals("Selection Saved", latestDialogText(R.id.alertTitle));
        assertEquals("Ocean Waves", UserDefaults.INSTANCE.getBackgroundMusic());
        ShadowDialog.getLatestDialog().dismiss();
        // With nothing unsaved, back returns straight away without asking.
        tap(R.id.backButton);
        assertTrue(showing() instanceof PlaylistFragment);

        // back after a change: NO plays and keeps the old one
        tap(pf.nowPlayingView.findViewById(R.id.musicImage));
        tap(musicRow(0).itemView);
        back(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(showing() instanceof PlaylistFragment);
        assertEquals("Ocean Waves", UserDefaults.INSTANCE.getBackgroundMusic());
        assertEquals(asset("audio/background/waves.mp3"), source(pf.backgroundPlayer));

        // YES keeps the new one
        tap(pf.nowPlayingView.findViewById(R.id.musicImage));
        tap(musicRow(0).itemView);
        back(DialogInterface.BUTTON_POSITIVE);
        assertTrue(showing() instanceof PlaylistFragment);
        assertEquals("Forest Birds", UserDefaults.INSTANCE.getBackgroundMusic());
    }
}
