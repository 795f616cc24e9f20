/*
 * Drives the playlist screen and its now-playing panel as a user would. Each test checks the main
 * player in Globals.mediaPlayer, the fragment's public state and the icons drawn. The tests cover
 * starting rows, pause and resume from the footer and the panel, skips and seeks, repeat and
 * shuffle modes, what happens when a track ends, favourites, leaving and returning to the
 * activity, and the sleep timer. Time moves on through idle(), so a track ends after
 * idle(TRACK_MS), and settings saved in UserDefaults are checked again after restart().
 */
package com.prirovia.audioengine.fragments;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirovia.audioengine.AppTestBase;
import com.prirovia.audioengine.Constants.PLAYMODE;
import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Constants.SLEEP_TIMER;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTestBase {

    /**
     * Returns the resource id a drawable was created from, read from its Robolectric shadow, so
     * icons can be compared by id.
     */
    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    String nowPlayingTitle(PlaylistFragment pf) {
        return ((TextView) pf.nowPlayingView.findViewById(R.id.nowPlayingTitle)).getText().toString();
    }

    /**
     * Panel views share ids with the footer, such as pausePlayButton, so they are looked up inside
     * nowPlayingView.
     */
    void tapPanel(PlaylistFragment pf, int id) {
        tap(pf.nowPlayingView.findViewById(id));
    }

    @Test
    public void aRowsPlayButtonPlaysItAndIsSelectedAtTheNextStart() {
        PlaylistFragment pf = begin();
        // Playing a row selects it, slides the panel to y 0, shows the title in both the panel and
        // the footer, and bolds only that row.
        tapRow(1, R.id.playButton);

        assertTrue(Globals.mediaPlayer.isPlaying());
        assertEquals("Noon.mp3", pf.selectedTrack.trackName);
        assertEquals("Noon Walk", nowPlayingTitle(pf));
        assertEquals("Noon Walk", text(R.id.trackTitle));
        assertEquals(0, pf.nowPlayingView.getY(), 1);
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.trackTitle)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) row(0).findViewById(R.id.trackTitle)).getTypeface().getStyle());

        // The selected track is kept, so the footer still names Noon Walk after a restart.
        restart();
        assertEquals("Noon Walk", text(R.id.trackTitle));
    }

    @Test
    public void footerAndPanelButtonsPauseAndResume() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.playButton);
        View panelButton = pf.nowPlayingView.findViewById(R.id.pausePlayButton);
        // The footer and the panel use different-size icons for the same state, and both must
        // switch together.
        assertEquals(R.drawable.icon_pause, resId(view(R.id.pausePlayImage).getBackground()));
        assertEquals(R.drawable.icon_pause_large, resId(panelButton.getBackground()));

        tap(R.id.pausePlayButton);
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertEquals(R.drawable.icon_play, resId(view(R.id.pausePlayImage).getBackground()));
        assertEquals(R.drawable.icon_play_large, resId(panelButton.getBackground()));

        // The panel button toggles the same player, so it resumes what the footer paused.
        tap(panelButton);
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertEquals(R.drawable.icon_pause, resId(view(R.id.pausePlayImage).getBackground()));
        tap(panelButton);
        assertFalse(Globals.mediaPlayer.isPlaying());
    }

    @Test
    public void panelNextPreviousSkipsSeekAndDismiss() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.playButton);
        // Next and previous right after a start each move by one track; previous within the first
        // seconds goes back a track.
        tapPanel(pf, R.id.nextTrack);
        assertEquals("Noon Walk", nowPlayingTitle(pf));
        tapPanel(pf, R.id.previousTrack);
        assertEquals("Morning Light", nowPlayingTitle(pf));

        // past TIME_DURATION_FOR_PREVIOUS, previous restarts the track
        idle(5000);
        tapPanel(pf, R.id.previousTrack);
        assertEquals("Morning Light", nowPlayingTitle(pf));
        assertTrue(Globals.mediaPlayer.getCurrentPosition() < 1000);

        // Forward 15 s from near 0 lands at 15000 ms or later; back 15 s returns to under 2000 ms,
        // which leaves room for the time already played.
        tapPanel(pf, R.id.forward15Sec);
        assertTrue(Globals.mediaPlayer.getCurrentPosition() >= 15000);
        tapPanel(pf, R.id.back15Sec);
        assertTrue(Globals.mediaPlayer.getCurrentPosition() < 2000);

        // a drag to the middle of the slider
        SeekBar seekBar = pf.nowPlayingView.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Progress 250 is expected to be half the track: it shows as 00:30 at once, and the player
        // reaches it within 200 ms.
        seekBar.setProgress(250);
        drag.onStopTrackingTouch(seekBar);
        // read before idling: a time tick queued before the seek may still show the old time
        assertEquals("00:30", ((TextView) pf.nowPlayingView.findViewById(R.id.timePlayed)).getText().toString());
        idle(100);
        assertEquals(TRACK_MS / 2, Globals.mediaPlayer.getCurrentPosition(), 200);
        assertTrue(Globals.mediaPlayer.isPlaying());

        // Close slides the panel down by its full height, out of view.
        tap(pf.nowPlayingView.findViewById(R.id.iconClose));
        assertEquals(pf.nowPlayingView.getHeight(), pf.nowPlayingView.getY(), 1);
    }

    @Test
    public void repeatAndShuffleCycleAndAreKeptAcrossStarts() {
        PlaylistFragment pf = begin();
        View repeat = pf.nowPlayingView.findViewById(R.id.repeatButton);
        // Repeat cycles through none, one and all, then back to none, with one icon each; the
        // fourth tap leaves it on one.
        assertEquals(R.drawable.icon_repeat, resId(repeat.getBackground()));
        tap(repeat);
        assertEquals(R.drawable.icon_repeat_one, resId(repeat.getBackground()));
        tap(repeat);
        assertEquals(R.drawable.icon_repeat_all, resId(repeat.getBackground()));
        tap(repeat);
        assertEquals(REPEATMODE.REPEATMODE_NONE, pf.repeatMode);
        tap(repeat);
        tapPanel(pf, R.id.shuffleButton);
        assertEquals(R.drawable.icon_shuffle, resId(pf.nowPlayingView.findViewById(R.id.shuffleButton).getBackground()));

        // Both repeat one and shuffle are saved and read back by the new fragment; one more
        // shuffle tap turns shuffle off.
        pf = restart();
        assertEquals(REPEATMODE.REPEATMODE_ONE, pf.repeatMode);
        assertEquals(PLAYMODE.PLAYMODE_RANDOM, pf.playMode);
        tapPanel(pf, R.id.shuffleButton);
        assertEquals(PLAYMODE.PLAYMODE_NORMAL, pf.playMode);
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        PlaylistFragment pf = begin();
        // none: on to the next, and after the last playable one it stops
        tapRow(2, R.id.playButton);
        // Row 2 is Afternoon Breeze; one track length later, Evening Calm plays.
        idle(TRACK_MS);
        assertEquals("Evening Calm", nowPlayingTitle(pf));
        assertTrue(Globals.mediaPlayer.isPlaying());
        // After another track length, Evening ends and nothing follows, while the panel keeps its
        // title.
        idle(TRACK_MS);
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertEquals("Evening Calm", nowPlayingTitle(pf));

        // one: the same track again
        tapPanel(pf, R.id.repeatButton);
        tapRow(1, R.id.playButton);
        idle(TRACK_MS);
        assertEquals("Noon Walk", nowPlayingTitle(pf));
        assertTrue(Globals.mediaPlayer.isPlaying());

        // all: from the last back to the first
        tapPanel(pf, R.id.repeatButton);
        tapRow(3, R.id.playButton);
        idle(TRACK_MS);
        assertEquals("Morning Light", nowPlayingTitle(pf));
        assertTrue(Globals.mediaPlayer.isPlaying());
    }

    @Test
    public void withPauseOnTrackCompletionAFinishedTrackPausesAndPlayMovesOn() {
        PlaylistFragment pf = begin();
        // The flag is static in Globals, so it is set before the row is played.
        Globals.pauseOnTrackCompletion = true;
        tapRow(0, R.id.playButton);
        idle(TRACK_MS);
        // The track ends paused on itself; the next play tap then starts the following track.
        assertTrue(pf.paused);
        assertEquals("Morning Light", nowPlayingTitle(pf));

        tap(R.id.pausePlayButton);
        assertEquals("Noon Walk", nowPlayingTitle(pf));
    }

    @Test
    public void favouritesFromRowsAndPanelAreListedAndKept() {
        PlaylistFragment pf = begin();
        // The right button shows favourites; with none, it shows the empty view, and left returns
        // to all tracks.
        tap(R.id.rightButton);
        assertEquals(View.VISIBLE, view(R.id.noTracksView).getVisibility());
        tap(R.id.leftButton);

        // A row heart and the panel heart each mark a favourite, so Noon and Afternoon both become
        // favourites.
        tapRow(1, R.id.favoriteButton);
        assertEquals(Globals.favoriteOn, ((android.widget.ImageView) row(1).findViewById(R.id.favoriteImage)).getDrawable());
        tapRow(2, R.id.playButton);
        tapPanel(pf, R.id.favorite);
        assertEquals(Globals.nowPlayingFavoriteOn, pf.nowPlayingView.findViewById(R.id.favorite).getBackground());

        tap(R.id.rightButton);
        assertEquals(View.GONE, view(R.id.noTracksView).getVisibility());
        assertEquals(Arrays.asList("Noon Walk", "Afternoon Breeze"), rowTitles());

        // The favourites view and its list survive the restart; unfavouriting row 0 here removes
        // Noon and leaves index 2 saved.
        restart();
        assertEquals(Arrays.asList("Noon Walk", "Afternoon Breeze"), rowTitles());
        tapRow(0, R.id.favoriteButton);
        assertEquals(Arrays.asList("Afternoon Breeze"), rowTitles());
        assertEquals(Arrays.asList(2), UserDefaults.INSTANCE.getFavorites());
    }

    @Test
    public void backInTheAppNextAndThePanelsHeartKeepThePlayingTrack() {
        PlaylistFragment pf = begin();
        tapRow(1, R.id.playButton);
        // The activity goes to the background and comes back; next must still move on from Noon to
        // Afternoon.
        controller.pause().stop().restart().resume();
        tapPanel(pf, R.id.nextTrack);
        assertEquals("Afternoon Breeze", nowPlayingTitle(pf));

        controller.pause().stop().restart().resume();
        // After another round trip, the panel heart still acts on Afternoon, index 2, whose row
        // stays bold.
        tapPanel(pf, R.id.favorite);
        assertEquals(Arrays.asList(2), UserDefaults.INSTANCE.getFavorites());
        assertEquals(Typeface.BOLD, ((TextView) row(2).findViewById(R.id.trackTitle)).getTypeface().getStyle());
    }

    @Test
    public void shuffleOnFavoritesGoesThroughThemRightAfterAStart() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.favoriteButton);
        tapRow(1, R.id.favoriteButton);
        tapRow(2, R.id.favoriteButton);
        // With three favourites, shuffle on and the favourites view open, all three are expected
        // back after the restart.
        tapPanel(pf, R.id.shuffleButton);
        tap(R.id.rightButton);

        pf = restart();
        // Row 0 in the favourites view is Morning; the next two taps give the other two favourites
        // in either order.
        tapRow(0, R.id.playButton);
        assertEquals("Morning Light", nowPlayingTitle(pf));
        tapPanel(pf, R.id.nextTrack);
        String first = nowPlayingTitle(pf);
        tapPanel(pf, R.id.nextTrack);
        String second = nowPlayingTitle(pf);
        assertEquals(new HashSet<>(Arrays.asList("Noon Walk", "Afternoon Breeze")), new HashSet<>(Arrays.asList(first, second)));

        // with repeat none, the shuffled favourites end after the last one
        idle(TRACK_MS);
        assertFalse(Globals.mediaPlayer.isPlaying());
    }

    /**
     * Posts message 1 to the sleep-timer handler and runs the main looper, so one tick is handled
     * before the test goes on.
     */
    void sleepTick(PlaylistFragment pf) {
        pf.sleepTimerHandler.obtainMessage(1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerIsChosenKeptAndPausesAfterItsPlayingTime() {
        PlaylistFragment pf = begin();
        tapRow(0, R.id.playButton);
        // The sleep button slides the timer view up to y 0.
        tapPanel(pf, R.id.sleepButton);
        assertEquals(0, pf.sleepTimerView.getY(), 1);

        // Five minutes closes the view, moves the check mark, saves the value and tints the
        // panel's sleep button with the highlight colour.
        tap(pf.sleepTimerView.findViewById(R.id.fiveButton));
        assertEquals(pf.sleepTimerView.getHeight(), pf.sleepTimerView.getY(), 1);
        assertEquals(View.VISIBLE, pf.sleepTimerView.findViewById(R.id.fiveCheckImage).getVisibility());
        assertEquals(View.GONE, pf.sleepTimerView.findViewById(R.id.offCheckImage).getVisibility());
        assertEquals(SLEEP_TIMER.SLEEPTIMER_5MINUTES, UserDefaults.INSTANCE.getSleepTimerValue());
        assertEquals(new PorterDuffColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP),
                pf.nowPlayingView.findViewById(R.id.sleepButton).getBackground().getColorFilter());

        // Five minutes and a second ago, but three seconds of it paused: not yet.
        pf.sleepStartTime = System.currentTimeMillis() - 301000;
        tap(R.id.pausePlayButton);
        sleepTick(pf);
        sleepTick(pf);
        sleepTick(pf);
        tap(R.id.pausePlayButton);
        sleepTick(pf);
        assertTrue(Globals.mediaPlayer.isPlaying());

        // Moving the start another 60000 ms earlier puts it over six minutes back, well past the
        // five minutes plus the pauses, so the next tick pauses playback.
        pf.sleepStartTime -= 60000;
        sleepTick(pf);
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertTrue(pf.paused);

        // Cancel only closes it
        tapPanel(pf, R.id.sleepButton);
        tap(pf.sleepTimerView.findViewById(R.id.cancelButton));
        assertEquals(pf.sleepTimerView.getHeight(), pf.sleepTimerView.getY(), 1);
        assertEquals(SLEEP_TIMER.SLEEPTIMER_5MINUTES, UserDefaults.INSTANCE.getSleepTimerValue());
    }

    @Test
    public void aStoppedAppPlaysOnUntilItsSleepTimerAndClosingItSilencesAll() {
        PlaylistFragment pf = begin();
        tapRow(1, R.id.playButton);
        tapPanel(pf, R.id.sleepButton);
        tap(pf.sleepTimerView.findViewById(R.id.fiveButton));

        // Pausing and stopping the activity leaves both players running.
        controller.pause().stop();
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertTrue(pf.backgroundPlayer.isPlaying());
        // 302000 ms back is over five minutes, so one tick stops the main player even while the
        // activity is stopped.
        pf.sleepStartTime = System.currentTimeMillis() - 302000;
        sleepTick(pf);
        assertFalse(Globals.mediaPlayer.isPlaying());

        controller.start().resume();
        tap(R.id.pausePlayButton);
        assertTrue(Globals.mediaPlayer.isPlaying());
        // Destroying the activity stops the main player and releases the background one, whose
        // shadow reaches the END state.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(Globals.mediaPlayer.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pf.backgroundPlayer).getState());
    }
}
