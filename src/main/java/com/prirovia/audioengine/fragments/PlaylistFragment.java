/*
 * Runs the playlist screen and its audio: a track list that switches between all tracks and
 * favorites, a footer with pause/play, a now-playing panel and a sleep-timer panel that slide up,
 * and a second MediaPlayer for background music. User actions from the segment control, track
 * rows, now-playing view and sleep-timer view all lead into a few playback methods: beginPlayback
 * builds a fresh MediaPlayer for selectedTrack, setSelectedTrack marks that track in the list, and
 * the completion listener picks the next track. The main player is also kept in
 * Globals.mediaPlayer, so a recreated view can reuse it. Fields such as paused, selectedTrack and
 * the timers are per-fragment state that the handlers read and change. Two java.util.Timer threads
 * post to main-looper Handlers: one refreshes the time labels and progress every 200 ms, the other
 * counts down the sleep timer. Views are looked up and sized only inside a global layout listener
 * that runs once, so methods that touch views assume it has run.
 */
package com.prirovia.audioengine.fragments;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirovia.audioengine.Adapters.TrackAdapter;
import com.prirovia.audioengine.Adapters.TrackAdapterHolder;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Constants.PLAYMODE;
import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Constants.SLEEP_TIMER;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.classes.AudioTrack;
import com.prirovia.audioengine.classes.Tracks;
import com.prirovia.audioengine.customviews.NowPlayingView;
import com.prirovia.audioengine.customviews.SegmentControl;
import com.prirovia.audioengine.customviews.SegmentControl.SEGMENTCONTROLSTATE;
import com.prirovia.audioengine.customviews.SleepTimerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static com.prirovia.audioengine.Constants.TIME_DURATION_FOR_PREVIOUS;
import static com.prirovia.audioengine.Constants.kTimeSleepTimerInterval;

/**
 * Implements the listener interfaces of the segment control, track rows, now-playing panel and
 * sleep-timer panel, so those views call straight into this fragment's playback methods.
 */
public class PlaylistFragment extends BaseFragment
        implements SegmentControl.SegmentControlListener,
        TrackAdapterHolder.TrackAdapterListener,
        NowPlayingView.NowPlayingListener,
        SleepTimerView.SleepTimerListener {

    // our layout
    public SlidingPercentRelativeLayout ourLayout;
    TextView footerTitle;

    // top portion
    float headerHeight;
    SegmentControl segmentControl;
    /**
     * Measured heights are kept for the life of the fragment instance; the layout listener
     * measures only while they are still 0, so a recreated view reuses the first measurement.
     */
    float segmentHeight;
    float footerTitleHeight;
    ProgressBar progressBar;

    // track list portion
    RecyclerView trackList;
    TrackAdapter trackAdapter;
    LinearLayoutManager adapterLayoutManager;
    Tracks audioTracks;
    /**
     * True while the list shows favorites; adapter positions then index favorites. The value is
     * persisted through UserDefaults.
     */
    boolean showFavorites;
    View noTracksView;

    // bottom portion
    Button settingsButton;

    // play button
    ImageView pausePlayImage;

    // animating now playing view
    NowPlayingView nowPlayingView;
    float nowPlayingViewHeight;
    /**
     * Set by animateNowPlayingView to the direction last requested; resetAnimationState reads it
     * to slide the panel back down.
     */
    boolean nowPlayingUp;
    View nowPlayingBlocker;

    // sleep timer view
    SleepTimerView sleepTimerView;
    float sleepTimerViewHeight;
    /**
     * Non-null only while a sleep timer is scheduled; the methods that cancel it also set it to
     * null.
     */
    Timer sleepTimer;
    Handler sleepTimerHandler;

    /**
     * Ticks every 200 ms on its own thread; startTimer's handler does work only while this is
     * non-null, so nulling it also stops messages that are already queued.
     */
    Timer timeTracker;
    Handler timeTrackerHandler;

    /**
     * Set together with Globals.mediaPlayer whenever this fragment creates or adopts a player.
     */
    MediaPlayer mediaPlayer;
    AudioTrack selectedTrack;
    /**
     * This fragment's own record of whether the main track is paused; it drives the play/pause
     * icons, the sleep timer's paused-time accounting and whether a track change leaves the new
     * track paused.
     */
    boolean paused;
    /**
     * Guards onPreviousTrackPressed and onNextTrackPressed against re-entry; see
     * onNextTrackPressed for the nested path it stops.
     */
    boolean nextOrBackTrackPressed;
    /**
     * Set by killAudio so the completion listener drops its next callback instead of moving to
     * another track.
     */
    boolean audioKilled;
    /**
     * Held true for 400 ms after an accepted row tap, so rapid repeat taps do not restart playback
     * several times.
     */
    boolean blockPlay;

    /**
     * Set when a track ended under Globals.pauseOnTrackCompletion; the next pause/play press then
     * moves to the next track instead of resuming.
     */
    boolean pausedOnCompletion;

    ImageView artworkImageView;

    // background music
    MediaPlayer backgroundPlayer;

    // play mode, repeat mode
    Constants.PLAYMODE playMode = Constants.PLAYMODE.PLAYMODE_NORMAL;
    Constants.REPEATMODE repeatMode = Constants.REPEATMODE.REPEATMODE_NONE;
    Button repeatModeButton;
    Button playModeButton;
    Drawable playDrawable, pauseDrawable;
    Drawable repeatNoneDrawable, repeatSingleDrawable, repeatAllDrawable;
    Drawable playModeNormalDrawable, playModeRandomDrawable;

    // sleep
    Button sleepButton;
    Drawable sleepDrawable;
    boolean endOfPlay;
    /**
     * Sleep timer length in milliseconds; 0 means no timer.
     */
    int sleepTime;
    /**
     * Wall-clock start of the sleep timer, in milliseconds.
     */
    long sleepStartTime;
    /**
     * Milliseconds spent paused since the sleep timer started, counted in steps of
     * kTimeSleepTimerInterval and subtracted from elapsed time.
     */
    int collectivePauseTime;

    /**
     * Loads every icon once per fragment instance, so Globals.resources and
     * Globals.activityContext must be set before the fragment is constructed. API 21 and later use
     * the theme-aware getDrawable overload.
     */
    public PlaylistFragment() {
        if (Build.VERSION.SDK_INT >= 21) {
            playDrawable = Globals.resources.getDrawable(R.drawable.icon_play,Globals.activityContext.getTheme());
            pauseDrawable = Globals.resources.getDrawable(R.drawable.icon_pause,Globals.activityContext.getTheme());
            repeatNoneDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat,Globals.activityContext.getTheme());
            repeatSingleDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat_one,Globals.activityContext.getTheme());
            repeatAllDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat_all,Globals.activityContext.getTheme());
            playModeNormalDrawable = Globals.resources.getDrawable(R.drawable.icon_shuffle_off,Globals.activityContext.getTheme());
            playModeRandomDrawable = Globals.resources.getDrawable(R.drawable.icon_shuffle,Globals.activityContext.getTheme());
            sleepDrawable = Globals.resources.getDrawable(R.drawable.icon_sleep, Globals.activityContext.getTheme());
        } else {
            playDrawable = Globals.resources.getDrawable(R.drawable.icon_play);
            pauseDrawable = Globals.resources.getDrawable(R.drawable.icon_pause);
            repeatNoneDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat);
            repeatSingleDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat_one);
            repeatAllDrawable = Globals.resources.getDrawable(R.drawable.icon_repeat_all);
            playModeNormalDrawable = Globals.resources.getDrawable(R.drawable.icon_shuffle_off);
            playModeRandomDrawable = Globals.resources.getDrawable(R.drawable.icon_shuffle);
            sleepDrawable = Globals.resources.getDrawable(R.drawable.icon_sleep);
        }

        // Only icons for an active state get the highlight tint: play, pause, repeat one, repeat
        // all and shuffle on. Repeat off and shuffle off keep the drawable's own colors, and
        // onSleepTimerChosen tints the sleep icon later.
        playDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        pauseDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        repeatSingleDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        repeatAllDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        playModeRandomDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Inflates the layout but leaves all view setup to a global layout listener, because the text
     * sizes and panel positions need sizes that exist only after the first layout pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        ourLayout = (SlidingPercentRelativeLayout)rootView;

        // The segment control and the adapter get weak references to this fragment. The
        // now-playing and sleep-timer views get a direct reference further down.
        final WeakReference<SegmentControl.SegmentControlListener> segmentListenerReference = new WeakReference<SegmentControl.SegmentControlListener>(this);
        final WeakReference<TrackAdapterHolder.TrackAdapterListener> trackListenerReference = new WeakReference<TrackAdapterHolder.TrackAdapterListener>(this);

        // Tracks is built once per fragment instance and shared through Globals.audioTracks, so a
        // recreated view keeps the existing list.
        if (audioTracks == null) {
            // setup the array of audio tracks for later use
            audioTracks = new Tracks();
            Globals.audioTracks = audioTracks;
        }

        // Captured for the anonymous classes below, where this refers to the listener object and
        // not to the fragment.
        final PlaylistFragment pf = this;

        ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // setup our background gradient
                int[] gradColors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
                GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
                ourLayout.setBackground(grad);

                // our title
                if (headerHeight == 0)
                    headerHeight = ourLayout.findViewById(R.id.header).getHeight();
                // Text sizes scale from the header height: a 200 px header gives 60 px title text
                // and 51 px footer text (0.85 × 60, truncated).
                float titleHeight = headerHeight * 0.3f;
                TextView textView = (TextView)ourLayout.findViewById(R.id.title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight);
                textView.setText(Globals.appTitle);

                // footer title
                footerTitle = (TextView)ourLayout.findViewById(R.id.trackTitle);
                if (footerTitleHeight == 0) footerTitleHeight = (int)(0.85 * titleHeight);
                footerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, footerTitleHeight);

                // our segment control
                segmentControl = (SegmentControl)ourLayout.findViewById(R.id.segmentControl);
                segmentControl.setTextValues("All", "Favorites");
                segmentControl.setTextColors("#ffffffff", Globals.appHighlightColorString);
                if (segmentHeight == 0)
                    segmentHeight = segmentControl.getHeight();
                // Segment text is 37% of the control height, for example 37 px in a 100 px
                // control.
                segmentControl.setTextSize((int)(0.37 * segmentHeight));
                segmentControl.setState(SEGMENTCONTROLSTATE.LEFT);
                segmentControl.setSegmentControlListener(segmentListenerReference);

                // favorites state
                showFavorites = UserDefaults.INSTANCE.getFavoriteState();
                segmentControl.setState(showFavorites ? SEGMENTCONTROLSTATE.RIGHT : SEGMENTCONTROLSTATE.LEFT);

                // progress bar
                progressBar = (ProgressBar)ourLayout.findViewById(R.id.progress);
                // Progress runs from 0 to 500; startTimer computes its phase on the same scale.
                progressBar.setMax(500);

                // the track list
                trackList = (RecyclerView)ourLayout.findViewById(R.id.trackList);
                trackAdapter = new TrackAdapter(trackListenerReference);
                trackList.setAdapter(trackAdapter);
                adapterLayoutManager = new LinearLayoutManager(Globals.activityContext);
                trackList.setLayoutManager(adapterLayoutManager);
                // The fading edge is 25 dp converted to pixels with the system density, for
                // example 75 px at density 3.0.
                float density = Resources.getSystem().getDisplayMetrics().density;
                int fadingEdgeLength = (int)(density * 25);
                trackList.setFadingEdgeLength(fadingEdgeLength);
                trackAdapter.setTracks(showFavorites ? audioTracks.favorites : audioTracks.allTracks);

                // no tracks view for favorites
                noTracksView = ourLayout.findViewById(R.id.noTracksView);
                setNoTracksView();

                // show now playing button
                Button btn = (Button)ourLayout.findViewById(R.id.showNowPlayingButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateNowPlayingView(true);
                    }
                });

                // pause/play button
                btn = (Button)ourLayout.findViewById(R.id.pausePlayButton);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pausePlayPressed();
                    }
                });
                pausePlayImage = (ImageView)ourLayout.findViewById(R.id.pausePlayImage);

                // now playing view
                nowPlayingView = (NowPlayingView)ourLayout.findViewById(R.id.nowPlayingView);
                if (nowPlayingViewHeight == 0)
                    nowPlayingViewHeight = nowPlayingView.getHeight();
                // Places the panel at a y equal to its own height. animateNowPlayingView(true)
                // then moves it up by one height, for example from 1200 to 0, and false moves it
                // back.
                nowPlayingView.setY(nowPlayingViewHeight);
                nowPlayingView.nowPlayingListener = pf;
                nowPlayingView.setBackgroundColor(Globals.nowPlayingTopColor);
                PercentRelativeLayout controlView = (PercentRelativeLayout)ourLayout.findViewById(R.id.controlView);
                int[] gradColors2 = {Globals.nowPlayingTopColor,Globals.nowPlayingBottomColor};
                GradientDrawable grad2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors2);
                controlView.setBackground(grad2);

                // sleep timer view
                sleepTimerView = (SleepTimerView)ourLayout.findViewById(R.id.sleepTimerView);
                if (sleepTimerViewHeight == 0)
                    sleepTimerViewHeight = sleepTimerView.getHeight();
                // Uses the same resting position as the now-playing panel and is moved by
                // animateSleepTimerView.
                sleepTimerView.setY(sleepTimerViewHeight);
                sleepTimerView.sleepTimerListener = pf;

                nowPlayingBlocker = ourLayout.findViewById(R.id.sleepBackground);
                // The blocker starts fully transparent; animateSleepTimerView changes its alpha
                // while the sleep panel moves.
                nowPlayingBlocker.setAlpha(0.0f);

                // get our current play mode
                playMode = UserDefaults.INSTANCE.getPlayMode();
                repeatMode = UserDefaults.INSTANCE.getRepeatMode();
                repeatModeButton = (Button)ourLayout.findViewById(R.id.repeatButton);
                setRepeatModeButton();
                playModeButton = (Button)ourLayout.findViewById(R.id.shuffleButton);
                setPlayModeButton();

                sleepButton = (Button)ourLayout.findViewById(R.id.sleepButton);

                // launch track
                selectedTrack = audioTracks.launchTrack;
                setSelectedTrack();

                // create a media player and prepare the first track
                if (Globals.mediaPlayer == null) {
                    try {
                        AssetFileDescriptor afd = Globals.applicationContext.getAssets().openFd("audio/" + selectedTrack.trackName);
                        if (afd != null) {
                            if (Globals.mediaPlayer != null) {
                                Globals.mediaPlayer.release();
                            }
                            paused = false;
                            Globals.mediaPlayer = new MediaPlayer();
                            mediaPlayer = Globals.mediaPlayer;
                            // The completion listener is attached before prepare, so it is in
                            // place for this player's whole life.
                            setMediaPlayerCompletionListener();
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                            mediaPlayer.prepare();
                            nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                            footerTitle.setText(selectedTrack.displayTitle);
                            nowPlayingView.setTitle(selectedTrack.displayTitle);

                            // Fills the time labels for a freshly prepared player; at position 0
                            // in a 185000 ms track, played is 00:00 and left is 03:05.
                            int milliseconds = mediaPlayer.getDuration();
                            int millisecondsPassed = mediaPlayer.getCurrentPosition();
                            float totalSeconds = milliseconds / 1000.0f;
                            float secondsPassed = millisecondsPassed / 1000.0f;
                            float secondsLeft = totalSeconds - secondsPassed;
                            double min = Math.floor(secondsLeft / 60.0);
                            double sec = secondsLeft - (min * 60);
                            String timeStringLeft = String.format("%02d:%02d",(int)min, (int)sec);
                            min = Math.floor(secondsPassed / 60.0);
                            sec = secondsPassed - (min * 60);
                            String timeStringPlayed = String.format("%02d:%02d",(int)min, (int)sec);
                            nowPlayingView.setTimePlayedAndLeft(timeStringPlayed, timeStringLeft);
                        }
                        // paused is set true whether or not the descriptor opened, so the first
                        // play press takes pausePlayPressed's position-0 path.
                        paused = true;
                        pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
                        nowPlayingView.setPausePlayDrawable(paused);
                    } catch (Exception e) {
                        Log.e("audio Exception", e.toString());
                        paused = true;
                        pausePlayImage.setBackground(playDrawable);
                        nowPlayingView.setPausePlayDrawable(paused);
                    }
                } else {
                    // Adopting Globals.mediaPlayer keeps audio running across view recreation. The
                    // listener is re-attached so completions reach this fragment's state, and
                    // startTimer resumes the label updates.
                    mediaPlayer = Globals.mediaPlayer;
                    setMediaPlayerCompletionListener();
                    startTimer();
                }

                // footer title
                footerTitle.setText(selectedTrack.displayTitle);

                trackAdapter.notifyDataSetChanged();

                // settings button
                settingsButton = (Button)ourLayout.findViewById(R.id.settingsButton);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppActivity aa = (AppActivity)Globals.activityContext;
                        aa.goToSettingsFragment(pf);
                    }
                });
                final ImageView settingsImage = (ImageView)ourLayout.findViewById(R.id.settingsImage);
                // Dims the settings icon while a finger is down; returning false lets the button
                // still receive its click.
                View.OnTouchListener touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The icon dims only when the touched view is the settings button,
                                // but lifting the finger always restores full opacity.
                                if (v == settingsButton)
                                    settingsImage.setAlpha(0.35f);
                                break;
                            case MotionEvent.ACTION_UP:
                                settingsImage.setAlpha(1.0f);
                                break;

                        }
                        return false;
                    }
                };
                settingsButton.setOnTouchListener(touchListener);

                Globals.appReviewPromo.ShowPromoDialog();

                // title image
                ImageView titleImage = (ImageView)ourLayout.findViewById(R.id.titleImage);
                // With a title graphic, the text title and separator are hidden but keep their
                // space (INVISIBLE); otherwise the image view is hidden.
                if (Globals.useTitleGraphic) {
                    View separatorView = ourLayout.findViewById(R.id.separator);
                    separatorView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                    titleImage.setBackground(Globals.titleDrawable);
                } else {
                    titleImage.setVisibility(View.INVISIBLE);
                }

                // artwork
                artworkImageView = (ImageView)ourLayout.findViewById(R.id.artwork);

                // The listener removes itself, so the setup above runs once per inflated view.
                // Devices older than Jelly Bean use the older method name.
                ViewTreeObserver obs = ourLayout.getViewTreeObserver();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the track data in place and redraws. Unlike updateAdapterTracks, it neither
     * re-points selectedTrack nor gives the adapter a new list.
     */
    public void reload() {
        audioTracks.initialize();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the unlock dialog once per raised flag: showUnlockMessage is cleared right after show,
     * so later calls do nothing until Tracks sets it again.
     */
    public void maybeDisplayUnlockMessage() {
        if (audioTracks.showUnlockMessage) {
            AlertDialog alert = new AlertDialog.Builder(Globals.activityContext).create();
            alert.setTitle(audioTracks.title);
            alert.setMessage(audioTracks.message);
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Not cancelable, so only the OK button closes it.
            alert.setCancelable(false);
            alert.show();
            audioTracks.showUnlockMessage = false;
        }
    }

    /**
     * Runs after Globals.musicOff has changed. Turning music off pauses the background player.
     * Turning it on brings the background player back only while the main track plays, and creates
     * one if none exists yet.
     */
    @Override
    public void onMusicOnOffPressed() {
        if (Globals.musicOff) {
            pauseBackgroundAudio();
        } else {
            if (!paused) {
                if (backgroundPlayer == null) {
                    startBackgroundPlayer(false);
                } else {
                    restartBackgroundAudio();
                }
            }
        }
    }

    /**
     * Both this helper and restartBackgroundAudio do nothing unless Globals.backgroundMusic is
     * set.
     */
    void pauseBackgroundAudio() {
        if (!Globals.backgroundMusic)
            return;
        if (backgroundPlayer != null)
            backgroundPlayer.pause();
    }

    void restartBackgroundAudio() {
        if (!Globals.backgroundMusic)
            return;
        if (!Globals.musicOff && backgroundPlayer != null)
            backgroundPlayer.start();
    }

    /**
     * Builds a fresh background player on each successful call, releasing any previous one, and
     * starts it at the stored ambient volume.
     */
    public void startBackgroundPlayer(boolean fromStart) {
        // Nothing starts without background music, or with Music Off.
        if (!Globals.backgroundMusic || Globals.musicOff)
            return;

        String trackName = UserDefaults.INSTANCE.getBackgroundMusic();
        // The stored name is mapped to an asset name through Globals.reverseBackgroundTracks; a
        // name with no mapping, or one that maps to a zero-length result, plays nothing.
        trackName = Globals.reverseBackgroundTracks.get(trackName);
        if (trackName != null && trackName.length() > 0) {
            try {
                AssetFileDescriptor afd = Globals.applicationContext.getAssets().openFd("audio/background/" + trackName + ".mp3");
                if (afd != null) {
                    if (backgroundPlayer != null) {
                        backgroundPlayer.release();
                    }
                    backgroundPlayer = new MediaPlayer();
                    backgroundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    backgroundPlayer.prepare();
                    backgroundPlayer.start();
                    // The volume is applied after start, using the value that
                    // onVolumeSliderValueChanged stores.
                    float vol = UserDefaults.INSTANCE.getAmbientVolume();
                    backgroundPlayer.setVolume(vol,vol);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Locking applies only when Globals.unlocked is positive and UserDefaults still reports no
     * unlock. Callers then treat positions at or above Globals.unlocked as locked: with 3
     * unlocked, rows 0 to 2 play and row 3 opens the unlock screen.
     */
    boolean needToCheckLock() {
        if (Globals.unlocked > 0 && !UserDefaults.INSTANCE.getUnlocked()) {
            return true;
        } else {
           return false;
        }
    }

    /**
     * Shows the icon for the current repeatMode; it needs repeatModeButton, which the layout
     * listener looks up.
     */
    void setRepeatModeButton() {
        switch (repeatMode) {
            case REPEATMODE_NONE:
                repeatModeButton.setBackground(repeatNoneDrawable);
                break;
            case REPEATMODE_ONE:
                repeatModeButton.setBackground(repeatSingleDrawable);
                break;
            case REPEATMODE_ALL:
                repeatModeButton.setBackground(repeatAllDrawable);
                break;
        }
    }

    /**
     * Shows the icon for the current playMode; it needs playModeButton, which the layout listener
     * looks up.
     */
    void setPlayModeButton() {
        switch (playMode) {
            case PLAYMODE_NORMAL:
                playModeButton.setBackground(playModeNormalDrawable);
                break;
            case PLAYMODE_RANDOM:
                playModeButton.setBackground(playModeRandomDrawable);
                break;
        }
    }

    /**
     * Moves the panel one of its own heights from wherever it is now, over 350 ms. Calls must
     * therefore alternate between up and down; two up calls in a row move it two heights.
     */
    void animateNowPlayingView(boolean up) {
        nowPlayingUp = up;
        float startYPos = nowPlayingView.getY();
        float height = nowPlayingView.getHeight();

        ValueAnimator ani;
        if (up) {
            ani = ValueAnimator.ofFloat(startYPos,startYPos - height);
        } else {
            ani = ValueAnimator.ofFloat(startYPos, startYPos + height);
        }
        ani.setDuration(350);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float newPos = (float) animation.getAnimatedValue();
                nowPlayingView.setY(newPos);
            }
        });
        ani.start();

        // if coming down from the top re-do the playlist
        if (!up)
            trackAdapter.notifyDataSetChanged();
    }

    /**
     * Ticks the checkbox for the stored sleep choice before sliding up. The slide is the same
     * one-height, 350 ms move used for the now-playing panel.
     */
    void animateSleepTimerView(boolean up) {
        if (up) {
            SLEEP_TIMER st = UserDefaults.INSTANCE.getSleepTimerValue();
            sleepTimerView.setCheckBoxVisibilities(st);
        }
        float startYPos = sleepTimerView.getY();
        float height = sleepTimerView.getHeight();

        ValueAnimator ani;
        if (up) {
            ani = ValueAnimator.ofFloat(startYPos,startYPos - height);
        } else {
            ani = ValueAnimator.ofFloat(startYPos, startYPos + height);
        }
        ani.setDuration(350);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float newPos = (float) animation.getAnimatedValue();
                sleepTimerView.setY(newPos);
            }
        });
        ani.start();

        // A second 350 ms animator drives the blocker's alpha: toward 1 when opening and toward 0
        // when closing.
        ValueAnimator ani2;
        if (up) {
            ani2 = ValueAnimator.ofFloat(1.0f);
        } else {
            ani2 = ValueAnimator.ofFloat(0.0f);
        }
        ani2.setDuration(350);
        ani2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                nowPlayingBlocker.setAlpha((float)animation.getAnimatedValue());
            }
        });
        ani2.start();
    }

    // SleepTimerListener
    @Override
    public void onSleepTimerChosen(SLEEP_TIMER newTime) {
        // Closes the panel and restarts the accounting: the start time becomes now and no paused
        // time is counted yet.
        animateSleepTimerView(false);
        collectivePauseTime = 0;
        sleepStartTime = System.currentTimeMillis();
        // Lengths are in milliseconds: 300000 ms is 300 s, i.e. 5 minutes. SLEEPTIMER_OFF and any
        // other value become 0.
        switch(newTime) {
            case SLEEPTIMER_5MINUTES:
                sleepTime = 300000;
                break;
            case SLEEPTIMER_10MINUTES:
                sleepTime = 600000;
                break;
            case SLEEPTIMER_15MINUTES:
                sleepTime = 900000;
                break;
            case SLEEPTIMER_30MINUTES:
                sleepTime = 1800000;
                break;
            case SLEEPTIMER_45MINUTES:
                sleepTime = 2700000;
                break;
            case SLEEPTIMER_ONEHOUR:
                sleepTime = 3600000;
                break;
            default:
                sleepTime = 0;
                break;
        }

        // Re-tints the shared sleep drawable: the highlight color while a timer is set, white when
        // it is off.
        if (newTime != SLEEP_TIMER.SLEEPTIMER_OFF) {
            sleepDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
            sleepButton.setBackground(sleepDrawable);
        } else {
            sleepDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            sleepButton.setBackground(sleepDrawable);
        }

        // drop any sleep timer that is still running
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }

        // A new timer starts only for a positive length, and any running timer was cancelled just
        // above, so at most one sleep timer runs.
        if (sleepTime > 0)
            startSleepTimer();
    }

    @Override
    public void dismissSleepTimerView() {
        animateSleepTimerView(false);
    }

    // SegmentControl listener
    void setNoTracksView() {
        // The empty-favorites message shows only in the favorites view when it has no tracks; the
        // full list never shows it.
        if (showFavorites && audioTracks.favorites.size() ==0)
            noTracksView.setVisibility(View.VISIBLE);
        else
            noTracksView.setVisibility(View.GONE);
    }

    @Override
    public void  segmentControlClicked(SegmentControl source, SEGMENTCONTROLSTATE state) {
        // Points the adapter at allTracks or favorites and stores the choice, so the next layout
        // restores the same segment.
        ArrayList<AudioTrack> newList;
        if (state == SEGMENTCONTROLSTATE.LEFT) {
            newList = audioTracks.allTracks;
            // remember the favorite setting
            UserDefaults.INSTANCE.setFavoriteState(false);
            showFavorites = false;
        } else {
            newList = audioTracks.favorites;
            UserDefaults.INSTANCE.setFavoriteState(true);
            showFavorites = true;
        }

        setNoTracksView();
        trackAdapter.setTracks(newList);
        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreviousTrackPressed() {
        // A nested call during a track change returns at once; see onNextTrackPressed.
        if (nextOrBackTrackPressed)
            return;
        nextOrBackTrackPressed = true;
        // With no player, or once playback is at least TIME_DURATION_FOR_PREVIOUS ms into the
        // track, the current track reloads from its start. Before that point, the previous track
        // is chosen instead.
        if (mediaPlayer == null || mediaPlayer.getCurrentPosition() >= TIME_DURATION_FOR_PREVIOUS) {
            beginPlayback();
        } else {
            selectedTrack = audioTracks.getPreviousTrack(selectedTrack, showFavorites, (playMode == PLAYMODE.PLAYMODE_RANDOM));
            setSelectedTrack();
            if (!paused) {
                beginPlayback();
            } else {
                // While paused, the new track is loaded, which starts it, and then paused at once,
                // so it waits at position 0 with paused still true. The background player is
                // paused too.
                paused = false;
                beginPlayback();
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                if (backgroundPlayer != null)
                    backgroundPlayer.pause();
                paused = true;
            }
        }
        nextOrBackTrackPressed = false;
    }

    @Override
    public void on15SecBackPressed() {
        if (mediaPlayer == null)
            return;
        // Acts only while the player is playing or marked paused. The player is paused around
        // seekTo and restarted only if it had been playing. At 10000 ms, the target of -5000
        // clamps to 0.
        if (mediaPlayer.isPlaying() || paused) {
            int position = mediaPlayer.getCurrentPosition() - 15000;
            if (position < 0) position = 0;
            mediaPlayer.pause();
            mediaPlayer.seekTo(position);
            if (!paused) {
                mediaPlayer.start();
                paused = false;
            }
        }
    }

    @Override
    public void on15SecForwardPressed() {
        if (mediaPlayer == null)
            return;
        if (mediaPlayer.isPlaying() || paused) {
            // Clamped to the track duration: at 170000 ms into a 180000 ms track, the target of
            // 185000 becomes 180000.
            int position = mediaPlayer.getCurrentPosition() + 15000;
            if (position > mediaPlayer.getDuration()) position = mediaPlayer.getDuration();
            mediaPlayer.pause();
            mediaPlayer.seekTo(position);
            if (!paused)
                mediaPlayer.start();
        }
    }

    @Override
    public void onSliderValueChanged(float value, boolean pause) {
        // value is a fraction of the track: 0.5 of a 240000 ms track gives 120 s, labels of 02:00
        // played and 02:00 left, and seekTo(120000).
        if (mediaPlayer != null) {
            int milliseconds = mediaPlayer.getDuration();
            float totalSeconds = milliseconds / 1000.0f;
            float secondsPosition = value * totalSeconds;
            float secondsLeft = totalSeconds - secondsPosition;
            double min = Math.floor(secondsLeft / 60.0);
            double sec = secondsLeft - (min * 60);
            String timeStringLeft = String.format("%02d:%02d",(int)min, (int)sec);
            min = Math.floor(secondsPosition / 60.0);
            sec = secondsPosition - (min * 60);
            String timeStringPlayed = String.format("%02d:%02d",(int)min, (int)sec);
            nowPlayingView.setTimePlayedAndLeft(timeStringPlayed, timeStringLeft);

            mediaPlayer.seekTo((int)(secondsPosition * 1000.0f));
            if (pause) {
                if (!paused) {
                    mediaPlayer.start();
                    paused = false;
                }
            }
        }
    }

    @Override
    public void onVolumeSliderValueChanged(float value, boolean pause) {
        // The volume is stored first, so a background player built later starts at it; it is then
        // applied to any current player.
        UserDefaults.INSTANCE.setAmbientVolume(value);
        if (backgroundPlayer != null) {
            backgroundPlayer.setVolume(value, value);
        }
    }

    // NowPlayingListener
    @Override
    public void onSliderStarted() {
    }

    @Override
    public void onVolumeSliderStarted() {
    }

    @Override
    public void onMusicPressed() {
        // Navigation is handled by AppActivity, so Globals.activityContext must be that activity.
        AppActivity aa = (AppActivity)Globals.activityContext;
        aa.goToMusicFragment(this);
    }

    @Override
    public void onNextTrackPressed() {
        // When pausedOnCompletion is set, pausePlayPressed calls this method, which may call
        // stopSleepTimer. That calls pausePlayPressed again while pausedOnCompletion is still
        // true, and the second onNextTrackPressed returns here instead of recursing.
        if (nextOrBackTrackPressed)
            return;
        nextOrBackTrackPressed = true;
        // Always passes REPEATMODE_ALL rather than the user's repeatMode; only the completion
        // listener passes repeatMode.
        AudioTrack nextTrack = audioTracks.getNextTrack(selectedTrack, showFavorites, (playMode == PLAYMODE.PLAYMODE_RANDOM),Constants.REPEATMODE.REPEATMODE_ALL);
        if (nextTrack != null) {
            selectedTrack = nextTrack;
            setSelectedTrack();
            // Keeps the pause state across the skip, the same way onPreviousTrackPressed does.
            if (!paused) {
                beginPlayback();
            } else {
                paused = false;
                beginPlayback();
                if (mediaPlayer != null)
                    mediaPlayer.pause();
                if (backgroundPlayer != null)
                    backgroundPlayer.pause();
                paused = true;
            }
        } else {
            // no more tracks; kill the sleeptimer is necessary
            stopSleepTimer();
        }
        nextOrBackTrackPressed = false;
    }

    @Override
    public void onPausePlayPressed() {
        pausePlayPressed();
    }

    @Override
    public void onRepeatPressed() {
        // Steps to the next REPEATMODE constant in declaration order and wraps after the third, so
        // ordinal 2 becomes 0. This relies on the enum having exactly three constants.
        int current = repeatMode.ordinal();
        current = (current + 1) % 3;
        repeatMode = REPEATMODE.values()[current];
        UserDefaults.INSTANCE.setRepeatMode(repeatMode);
        setRepeatModeButton();
    }

    @Override
    public void onShufflePressed() {
        if (playMode == PLAYMODE.PLAYMODE_RANDOM) {
            playMode = PLAYMODE.PLAYMODE_NORMAL;
        } else {
            playMode = PLAYMODE.PLAYMODE_RANDOM;
        }
        // The new mode is persisted before the icon is updated, so the next layout reads it back.
        UserDefaults.INSTANCE.setPlayMode(playMode);
        setPlayModeButton();
    }

    @Override
    public void onSleepTimerPressed() {
        animateSleepTimerView(true);
    }

    @Override
    public void onDismissPressed() {
        animateNowPlayingView(false);
    }

    @Override
    public void onFavoritePressed() {
        // add or remove track from favorites
        if (selectedTrack.favorite) {
            audioTracks.removeFavorite(selectedTrack);
        } else {
            audioTracks.addFavorite(selectedTrack);
        }
        // In random mode, Tracks is asked to reset its random state around the current track after
        // favorites change.
        if (playMode == PLAYMODE.PLAYMODE_RANDOM) {
            audioTracks.resetRandomMode(selectedTrack);
        }
        nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the track's artwork, if it has one, then starts the already prepared player. The image
     * name loses its last four characters (cover.jpg becomes cover) and is looked up as a drawable
     * in the app package; getIdentifier returns 0 when nothing matches.
     */
    void startTrack() {
        if (selectedTrack.associatedImage != null) {
            String origName = selectedTrack.associatedImage.substring(0,selectedTrack.associatedImage.length() - 4);
            int resID = getResources().getIdentifier(origName, "drawable", Globals.applicationContext.getPackageName());
            artworkImageView.setImageResource(resID);
        }
        mediaPlayer.start();
    }

    /**
     * Toggles the main and background players and flips paused once at the end. Each branch sets
     * paused so that the final flip gives the right value.
     */
    public void pausePlayPressed() {
        // After a pause at a track's end, the press moves to the next track instead of resuming;
        // the flag is cleared afterwards.
        if (pausedOnCompletion) {
            onNextTrackPressed();
            pausedOnCompletion = false;
            return;
        }

        if (paused) {
            // At position 0, startPlayback rebuilds and starts the track.
            if (mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0) {
                startPlayback();
                paused = true;       // it will become false in a moment
            } else {
                if (mediaPlayer != null) {
                    startTrack();
                    // Music turned back on while paused, with no background player yet, builds one.
                    if (backgroundPlayer == null)
                        startBackgroundPlayer(false);
                    else
                        restartBackgroundAudio();
                } else {
                    startPlayback();
                }
            }
        } else {
            if (mediaPlayer != null) {
                // Pausing also pauses the background player; with no player, the press starts
                // playback instead.
                mediaPlayer.pause();
                if (backgroundPlayer != null)
                    backgroundPlayer.pause();
            } else {
                startPlayback();
            }
        }
        // Both the footer icon and the now-playing icon follow the flipped value.
        paused = !paused;
        pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
        nowPlayingView.setPausePlayDrawable(paused);
    }

    @Override
    public void onPlay(int position) {
        // Taps within 400 ms of the last accepted one are ignored; a main-looper handler clears
        // the block.
        if (blockPlay) return;

        blockPlay = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blockPlay = false;
            }
        },400);

        // this button was clicked from the track adapter
        if (needToCheckLock()) {
            // A locked row opens the unlock screen with the track name minus its last four
            // characters; this lookup indexes allTracks.
            if (position >= Globals.unlocked) {
                AudioTrack selected = audioTracks.allTracks.get(position);
                trackAdapter.notifyDataSetChanged();
                AppActivity aa = (AppActivity)Globals.activityContext;
                aa.goToUnlockFragment(this, selected.trackName.substring(0,selected.trackName.length() - 4), audioTracks.allTracks);
                return;
            }
        }

        // The row position is resolved in favorites or in tracks, depending on which list is
        // shown.
        AudioTrack selected;
        if (showFavorites)
            selected = audioTracks.favorites.get(position);
        else
            selected = audioTracks.tracks.get(position);

        // The index saved as the last playing item is the track's place in audioTracks.tracks,
        // found by identity; a favorite at row 0 that is the fifth track saves 4.
        for (int i=0; i<audioTracks.tracks.size(); i++) {
            if (audioTracks.tracks.get(i) == selected) {
                UserDefaults.INSTANCE.setLastPlayingItem(i);
            }
        }

        // play the track
        if (mediaPlayer == null || selected != selectedTrack ||
                (mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0)) {
            // A different track, no player, or a player still at position 0 reloads and starts
            // playback. Tapping the track already under way only reselects it and opens the panel,
            // leaving its play state unchanged.
            selectedTrack = selected;
            setSelectedTrack();
            footerTitle.setText(selectedTrack.displayTitle);
            startPlayback();
        } else {
            setSelectedTrack();
        }

        // The panel slides up on every tap that gets past the lock check.
        animateNowPlayingView(true);

        pausePlayImage.setBackground(paused ? playDrawable : pauseDrawable);
        nowPlayingView.setPausePlayDrawable(paused);

        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFavorite(int position) {
        // this button was clicked from the track adapter
        if (needToCheckLock()) {
            // Same lock check as onPlay; a locked row opens the unlock screen instead of changing
            // favorites.
            if (position >= Globals.unlocked) {
                AudioTrack selected;
                if (showFavorites)
                    selected = audioTracks.favorites.get(position);
                else
                    selected = audioTracks.allTracks.get(position);
                AppActivity aa = (AppActivity)Globals.activityContext;
                aa.goToUnlockFragment(this, selected.trackName.substring(0,selected.trackName.length() - 4), audioTracks.allTracks);
                return;
            }
        }

        AudioTrack track;
        if (showFavorites) {
            // Out-of-range positions return silently, for example position 3 when favorites holds
            // 3 tracks.
            if (position >= audioTracks.favorites.size())
                return;
            track = audioTracks.favorites.get(position);
        } else {
            if (position >= audioTracks.tracks.size())
                return;
            track = audioTracks.tracks.get(position);
        }

        if (track.favorite) {
            // remove from favorites
            audioTracks.removeFavorite(track);
        } else {
            audioTracks.addFavorite(track);
        }

        // As in onFavoritePressed, random mode resets Tracks' random state around the current
        // track.
        if (playMode == PLAYMODE.PLAYMODE_RANDOM) {
            audioTracks.resetRandomMode(selectedTrack);
        }

        // Refreshes the empty-favorites message, since removing the last favorite empties that
        // list.
        setNoTracksView();
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onResume; it returns early until the layout listener has created the adapter.
     */
    public void updateAdapterTracks() {
        // might be called by other activities or fragments
        if (audioTracks == null || trackAdapter == null)
            return;

        // initialize rebuilds the track objects, so the old selectedTrack no longer matches by
        // identity; the loop below finds it again by trackName.
        audioTracks.initialize();
        // Points selectedTrack at its rebuilt track, so Next, the track's end and the heart find it.
        for (AudioTrack track : audioTracks.tracks) {
            if (selectedTrack != null && track.trackName.equals(selectedTrack.trackName)) {
                selectedTrack = track;
                setSelectedTrack();
            }
        }
        // The adapter gets the rebuilt list for the current segment.
        trackAdapter.setTracks(showFavorites ? audioTracks.favorites : audioTracks.allTracks);
        trackAdapter.notifyDataSetChanged();
        maybeDisplayUnlockMessage();
    }

    /**
     * A playing player is stopped and released here; a paused or stopped one is released inside
     * beginPlayback instead.
     */
    public void startPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        beginPlayback();
    }

    /**
     * Replaces the main player with a new one for selectedTrack and starts it. The audio comes
     * from app assets or, when Globals.usingBlob is set, from Globals.expansionFile. Both paths
     * release the old player, cancel the time tracker, mark the track as playing, attach the
     * completion listener, prepare synchronously, restart the tracker and update the titles before
     * starting.
     */
    public void beginPlayback() {
        if (endOfPlay) {
            AudioTrack nextTrack = audioTracks.getNextTrackAfterStop(selectedTrack, showFavorites, playMode == PLAYMODE.PLAYMODE_RANDOM);
            if (nextTrack == null) {
                // can't find a next track. Kill the sleep timer if necessary
                stopSleepTimer();
                return;
            }
            selectedTrack = nextTrack;
            setSelectedTrack();
            paused = true;          // we're going to change to false in a sec
            footerTitle.setText(selectedTrack.displayTitle);
            if (timeTracker != null)
                timeTracker.cancel();
            timeTracker = null;
            mediaPlayer.seekTo(0);
            endOfPlay = false;
            animateNowPlayingView(false);
            return;
        }

        if (!Globals.usingBlob) {
            try {
                AssetFileDescriptor afd = Globals.applicationContext.getAssets().openFd("audio/" + selectedTrack.trackName);
                if (afd != null) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    if (timeTracker != null) {
                        timeTracker.cancel();
                        timeTracker.purge();
                        timeTracker = null;
                    }
                    paused = false;
                    // The new player is stored in Globals as well, so a later view can adopt it in
                    // onCreateView.
                    Globals.mediaPlayer = new MediaPlayer();
                    mediaPlayer = Globals.mediaPlayer;
                    setMediaPlayerCompletionListener();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();

                    // The tracker restarts only after prepare, because its handler reads
                    // getDuration and getCurrentPosition.
                    startTimer();

                    nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                    footerTitle.setText(selectedTrack.displayTitle);
                    nowPlayingView.setTitle(selectedTrack.displayTitle);
                    startTrack();
                }
            } catch (Exception e) {

            }
        } else {
            try {
                String path = "audio/" + selectedTrack.trackName;
                AssetFileDescriptor afd = Globals.expansionFile.getAssetFileDescriptor(path);
                // A missing path logs and returns before the old player is touched and before the
                // background player is rebuilt.
                if (afd == null) {
                    Log.e("cannot find", path);
                    return;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                if (timeTracker != null) {
                    timeTracker.cancel();
                    timeTracker.purge();
                    timeTracker = null;
                }
                paused = false;
                Globals.mediaPlayer = new MediaPlayer();
                mediaPlayer = Globals.mediaPlayer;
                setMediaPlayerCompletionListener();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();

                startTimer();

                nowPlayingView.setFavoriteDrawable(selectedTrack.favorite);
                footerTitle.setText(selectedTrack.displayTitle);
                nowPlayingView.setTitle(selectedTrack.displayTitle);
                startTrack();

            } catch (Exception a) {
                Log.e("audio Exception", a.toString());
            }
        }

        // Runs after the asset path even if its load failed, and asks startBackgroundPlayer for a
        // new background player.
        startBackgroundPlayer(true);
    }

    /**
     * Must be called for each new player, because the listener belongs to the MediaPlayer instance
     * and not to the fragment.
     */
    public void setMediaPlayerCompletionListener() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Drops one completion after killAudio and clears the flag.
                if (audioKilled) {
                    audioKilled = false;
                    return;
                }

                // With pause-on-completion, the track is paused through the normal press path, and
                // the next press will advance instead of resuming.
                if (Globals.pauseOnTrackCompletion) {
                    pausePlayPressed();
                    pausedOnCompletion = true;
                    return;
                }

                // Otherwise the next track follows the user's repeatMode and play mode. A null
                // result ends any sleep timer, which toggles pause.
                AudioTrack nextTrack = audioTracks.getNextTrack(selectedTrack, showFavorites, (playMode == PLAYMODE.PLAYMODE_RANDOM), repeatMode);
                if (nextTrack != null) {
                    selectedTrack = nextTrack;
                    setSelectedTrack();
                    beginPlayback();
                } else {
                    // can't find a next track. Kill the sleep timer if necessary
                    stopSleepTimer();
                }
            }
        });
    }

    /**
     * The handler is built once and reused. Each call starts a new Timer that posts a message
     * every 200 ms from its worker thread to the main looper, where views may be touched.
     */
    public void startTimer() {
        if (timeTrackerHandler == null) {
            timeTrackerHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (timeTracker == null)
                        return;

                    // At 65000 ms into a 185000 ms track, the played label reads 01:05 and the
                    // left label 02:00.
                    float totalSeconds = mediaPlayer.getDuration() / 1000.0f;
                    float currentPosition = mediaPlayer.getCurrentPosition() / 1000.0f ;
                    float secondsLeft = totalSeconds - currentPosition;

                    // take care of negative secondsLeft
                    if (secondsLeft < 0)
                        secondsLeft = 0.0f;

                    //  update time played and left
                    double min = Math.floor(secondsLeft / 60.0);
                    double sec = secondsLeft - (min * 60);
                    String timeStringLeft = String.format("%02d:%02d",(int)min, (int)sec);
                    min = Math.floor(currentPosition / 60.0);
                    sec = currentPosition - (min * 60);
                    String timeStringPlayed = String.format("%02d:%02d",(int)min, (int)sec);
                    nowPlayingView.setTimePlayedAndLeft(timeStringPlayed, timeStringLeft);

                    // Same example: 65000 / 185000 × 500 = 175.7, stored as 175 on the progress
                    // bar's 0 to 500 scale.
                    int phase = (int)(((float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 500.0f);

                    progressBar.setProgress(phase);
                    nowPlayingView.setSeekBar(phase);
                }
            };
        }

        timeTracker = new Timer();
        timeTracker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick that finds timeTracker null cancels its own task.
                if (timeTracker == null) {
                    cancel();
                    return;
                }
                timeTrackerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 200);
    }

    /**
     * Counts only playing time against sleepTime. Each tick while paused adds one interval to
     * collectivePauseTime; while playing, elapsed wall time minus that sum is compared with the
     * limit.
     */
    public void startSleepTimer() {
        if (sleepTimerHandler == null) {
            sleepTimerHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (sleepTimer == null)
                        return;

                    // if the player is paused, no need to add up time
                    if (paused) {
                        collectivePauseTime += kTimeSleepTimerInterval;
                        return;
                    }

                    // For example, 361000 ms since the start with 60000 ms paused gives 301000,
                    // which is over a 300000 ms limit, so the timer stops.
                    long sleepTimerTime = System.currentTimeMillis() - sleepStartTime - collectivePauseTime;
                    if (sleepTimerTime > sleepTime) {
                        stopSleepTimer();
                    }
                }
            };
        }

        sleepTimer = new Timer();
        sleepTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (sleepTimer == null) {
                    cancel();
                }
                sleepTimerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, kTimeSleepTimerInterval);

        // only used when no sleep timer is on
        endOfPlay = false;
    }

    /**
     * pausePlayPressed is called only when a timer was running, so with no timer the play state is
     * left alone.
     */
    void stopSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            pausePlayPressed();
        }
        sleepTimer = null;
    }

    /**
     * Marks selectedTrack by identity in audioTracks.tracks, clears the flag on every other track,
     * then redraws; an object from another list instance matches none of them.
     */
    void setSelectedTrack() {
        for (AudioTrack track : audioTracks.tracks) {
            if (track == selectedTrack) {
                track.selected = true;
            } else {
                track.selected = false;
            }
        }
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Silences both players and cancels both timers without releasing the main player, which stays
     * in Globals.mediaPlayer.
     */
    public void killAudio() {
        if (mediaPlayer != null) {
            // Set before the pause so the completion listener skips its next call.
            audioKilled = true;
            mediaPlayer.pause();
        }
        pauseBackgroundAudio();
        if (timeTracker != null) {
            timeTracker.cancel();
            timeTracker.purge();
            timeTracker = null;
        }
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
            sleepTimer = null;
        }
    }

    /**
     * Slides the now-playing panel down only if the last animation sent it up, which keeps the
     * one-height moves paired.
     */
    public void resetAnimationState() {
        if (nowPlayingUp) {
            animateNowPlayingView(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the track data, re-points selectedTrack and may show the unlock
        // dialog.
        updateAdapterTracks();
    }

    @Override
    public void onDestroyView() {
        // Stops the time tracker and drops queued update messages, which would otherwise write to
        // views that no longer exist; the players keep running.
        super.onDestroyView();
        segmentControl = null;
        nowPlayingView = null;
        if (timeTrackerHandler != null)
            timeTrackerHandler.removeCallbacksAndMessages(null);
        if (timeTracker != null) {
            timeTracker.cancel();
            timeTracker.purge();
            timeTracker = null;
        }
    }

    @Override
    public void onDestroy() {
        // Closing the app silences it; a stopped app plays on. Only this fragment's reference is
        // cleared. Globals.mediaPlayer still holds the player, so a new view reuses it. The
        // background player is this fragment's own and is released.
        killAudio();
        mediaPlayer = null;
        if (backgroundPlayer != null)
            backgroundPlayer.release();
        super.onDestroy();
    }
}
