/*
 * A full-screen player panel that inflates one of two layouts, depending on whether background
 * music is enabled, and forwards each button, slider and music-toggle event to a single
 * NowPlayingListener. Only the two-argument constructor builds the content. It styles icons from
 * Globals, wires click and dim-on-touch handlers, and defers text sizing and slider setup to the
 * first layout pass, when the panel's height is known. The host pushes state back through the
 * setters for title, times, seek position and button icons. A shared fingerDown flag stops
 * playback updates from moving the seek bar while the user drags.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class NowPlayingView extends PercentRelativeLayout {

    /**
     * seekBar and volume are assigned only in the first layout callback, so they stay null until
     * then.
     */
    TextView title, timePlayed, timeLeft;
    SeekBar seekBar, volume;
    /**
     * True between a slider's start and stop of touch tracking; the seek and volume sliders share
     * it.
     */
    boolean fingerDown;

    TextView onOffLabel;
    View onOffButton;
    ImageView closeIcon, music;
    Button favoriteButton, pausePlayButton;

    /**
     * Play and pause icons, loaded once and tinted with the app highlight color.
     */
    Drawable playDrawable, pauseDrawable;

    /**
     * Only calls super: no layout is inflated and every child field stays null, so the setters
     * depend on the two-argument constructor's setup.
     */
    public NowPlayingView(Context context) {
        super(context);
    }

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor, the Globals-based setup below is skipped and only the bare view
        // remains.
        if (isInEditMode())
            return;

        // API 21 added the theme-aware getDrawable; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            playDrawable = Globals.resources.getDrawable(R.drawable.icon_play_large, Globals.activityContext.getTheme());
            pauseDrawable = Globals.resources.getDrawable(R.drawable.icon_pause_large, Globals.activityContext.getTheme());
        }
        else {
            playDrawable = Globals.resources.getDrawable(R.drawable.icon_play_large);
            pauseDrawable = Globals.resources.getDrawable(R.drawable.icon_pause_large);
        }
        // SRC_ATOP paints the highlight color over only the icon's opaque pixels, keeping its
        // shape.
        playDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);
        pauseDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The music layout adds the on/off toggle, its label, the music image and the ambient
        // volume slider; those are looked up only when backgroundMusic is set.
        if (Globals.backgroundMusic) {
            inflater.inflate(R.layout.now_playing_with_music, this, true);
        }
        else {
            inflater.inflate(R.layout.now_playing, this, true);
        }

        // A vertical gradient from the top color to the bottom color, replacing any background set
        // in XML.
        int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
        GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        setBackground(backgroundGradient);

        final Button prevTrack, back15Sec, forward15Sec, nextTrack, repeat, shuffle, sleep, pausePlay, favorite;

        prevTrack = (Button) findViewById(R.id.previousTrack);
        back15Sec = (Button)findViewById(R.id.back15Sec);
        forward15Sec = (Button)findViewById(R.id.forward15Sec);
        nextTrack = (Button) findViewById(R.id.nextTrack);
        repeat = (Button)findViewById(R.id.repeatButton);
        shuffle = (Button)findViewById(R.id.shuffleButton);
        sleep = (Button) findViewById(R.id.sleepButton);
        // The final locals are captured by the click listener; the fields let the setters change
        // the icons later.
        pausePlay = pausePlayButton = (Button) findViewById(R.id.pausePlayButton);
        favorite = favoriteButton = (Button)findViewById(R.id.favorite);

        final ImageView onOffImage = (ImageView)findViewById(R.id.onOffImage);
        // The saved music-off flag is copied into Globals so other code sees it before any toggle.
        boolean musicOff = UserDefaults.INSTANCE.getMusicOff();
        Globals.musicOff = musicOff;
        // findViewById returns null when the inflated layout lacks the view, so the icon is set
        // only when the view exists.
        if (onOffImage != null) {
            if (musicOff) {
                onOffImage.setBackgroundResource(R.drawable.icon_music_off);
            } else {
                onOffImage.setBackgroundResource(R.drawable.icon_music_on);
            }
        }

        ImageView artworkImageView = (ImageView)findViewById(R.id.artwork);
        artworkImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Looks up a drawable named artwork at runtime; getIdentifier returns 0 when none exists.
        int resId = getResources().getIdentifier("artwork", "drawable", Globals.applicationContext.getPackageName());
        artworkImageView.setImageResource(resId);

        // One listener serves every control, comparing the clicked view by reference.
        // nowPlayingListener must be set before any click, or the call fails on null.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == prevTrack) {
                    nowPlayingListener.onPreviousTrackPressed();
                }
                else if (v == back15Sec) {
                    nowPlayingListener.on15SecBackPressed();
                }
                else if (v == forward15Sec) {
                    nowPlayingListener.on15SecForwardPressed();
                }
                else if (v == nextTrack) {
                    nowPlayingListener.onNextTrackPressed();
                }
                else if (v == repeat) {
                    nowPlayingListener.onRepeatPressed();
                }
                else if (v == shuffle) {
                    nowPlayingListener.onShufflePressed();
                }
                else if (v == sleep) {
                    nowPlayingListener.onSleepTimerPressed();
                }
                else if (v == favorite) {
                    nowPlayingListener.onFavoritePressed();
                }
                else if (v == closeIcon) {
                    nowPlayingListener.onDismissPressed();
                }
                else if (v == pausePlay) {
                    nowPlayingListener.onPausePlayPressed();
                }
                else if (v == music) {
                    nowPlayingListener.onMusicPressed();
                }
                else if (v == onOffButton) {
                    // toggle Music On/Off
                    boolean musicOff =! UserDefaults.INSTANCE.getMusicOff();
                    UserDefaults.INSTANCE.setMusicOff(musicOff);
                    Globals.musicOff = musicOff;
                    if (musicOff) {
                        onOffImage.setBackgroundResource(R.drawable.icon_music_off);
                    } else {
                        onOffImage.setBackgroundResource(R.drawable.icon_music_on);
                    }
                    nowPlayingListener.onMusicOnOffPressed();
                }
            }
        };

        closeIcon = (ImageView)findViewById(R.id.iconClose);
        closeIcon.setImageDrawable(Globals.closeIcon);
        closeIcon.setOnClickListener(listener);
        prevTrack.setOnClickListener(listener);
        back15Sec.setOnClickListener(listener);
        forward15Sec.setOnClickListener(listener);
        nextTrack.setOnClickListener(listener);
        repeat.setOnClickListener(listener);
        shuffle.setOnClickListener(listener);
        sleep.setOnClickListener(listener);
        favorite.setOnClickListener(listener);
        pausePlay.setOnClickListener(listener);

        // Dims a control to 35% opacity while pressed and restores it on release; returning false
        // lets the click listener still receive the tap.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        // dim the control while pressed
                        v.setAlpha(0.35f);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1.0f);
                    }
                    break;
                }

                return false;
            }
        };

        // These views exist only in the music layout, so they are looked up and wired only then.
        if (Globals.backgroundMusic) {
            onOffLabel = (TextView) findViewById(R.id.onOffLabel);
            onOffButton = findViewById(R.id.onOffButton);
            onOffButton.setOnClickListener(listener);
            music = (ImageView) findViewById(R.id.musicImage);
            music.setOnClickListener(listener);
        }

        // Only these five buttons get the press dimming.
        prevTrack.setOnTouchListener(touchListener);
        back15Sec.setOnTouchListener(touchListener);
        forward15Sec.setOnTouchListener(touchListener);
        nextTrack.setOnTouchListener(touchListener);
        sleep.setOnTouchListener(touchListener);

        title = (TextView) findViewById(R.id.nowPlayingTitle);
        timePlayed = (TextView) findViewById(R.id.timePlayed);
        timeLeft = (TextView) findViewById(R.id.timeLeft);

        final NowPlayingView nowPlaying = this;
        // Sizing and slider setup wait for layout because getHeight is 0 before it; the listener
        // removes itself at the end, so this runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        int nowPlayingHeight = nowPlaying.getHeight();
                        // Text sizes scale with panel height in pixels: a 1000 px panel gives a 28
                        // px title and 22 px time labels.
                        int titleSize = (int)(0.028 * nowPlayingHeight);
                        int timeSize = (int)(0.022 * nowPlayingHeight);
                        title.setTextSize(COMPLEX_UNIT_PX, titleSize);
                        timePlayed.setTextSize(COMPLEX_UNIT_PX, timeSize);
                        timeLeft.setTextSize(COMPLEX_UNIT_PX, timeSize);

                        seekBar = (SeekBar) findViewById(R.id.seekBar);
                        // The progress drawable must be a LayerDrawable whose layer 1 is a
                        // ClipDrawable, or the casts throw; only that layer is tinted, and SRC_IN
                        // keeps its shape.
                        LayerDrawable seekDrawable = (LayerDrawable) seekBar.getProgressDrawable();
                        ClipDrawable clipDrawable = (ClipDrawable) seekDrawable.getDrawable(1);
                        clipDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_IN);
                        seekBar.setMax(500); // slider values are reported as progress / 500

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {

                                // Only drags are forwarded: setSeekBar calls setProgress while
                                // fingerDown is false, so those changes are not echoed back.
                                // Progress 250 gives 0.5.
                                if (fingerDown) {
                                    float value = seekBar.getProgress() / 500.0f;
                                    nowPlayingListener.onSliderValueChanged(value, false);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                                fingerDown = true;
                                nowPlayingListener.onSliderStarted();
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                                // The final position goes out with finished true before the flag
                                // is cleared, so setSeekBar keeps ignoring updates until the
                                // listener has handled it.
                                float value = seekBar.getProgress() / 500.0f;
                                nowPlayingListener.onSliderValueChanged(value, true);
                                fingerDown = false;
                            }
                        });

                        if (Globals.backgroundMusic) {

                            // Same scheme as the seek bar, but reporting through the volume
                            // callbacks.
                            volume = (SeekBar) findViewById(R.id.musicVolume);
                            LayerDrawable volumeDrawable = (LayerDrawable) volume.getProgressDrawable();
                            clipDrawable = (ClipDrawable) volumeDrawable.getDrawable(1);
                            clipDrawable.setColorFilter(Globals.appHighlightColor, PorterDuff.Mode.SRC_IN);
                            volume.setMax(500); // slider values are reported as progress / 500

                            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                              boolean fromUser) {

                                    if (fingerDown) {
                                        float value = seekBar.getProgress() / 500.0f;
                                        nowPlayingListener.onVolumeSliderValueChanged(value, false);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                    fingerDown = true;
                                    nowPlayingListener.onVolumeSliderStarted();
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                    float value = seekBar.getProgress() / 500.0f;
                                    nowPlayingListener.onVolumeSliderValueChanged(value, true);
                                    fingerDown = false;
                                }
                            });

                            float ambientVolume = UserDefaults.INSTANCE.getAmbientVolume();
                            // The saved ambient volume, 0 to 1, sets the start position, so 0.6
                            // gives progress 300; fingerDown is false here, so it is not
                            // forwarded.
                            volume.setProgress((int) (ambientVolume * 500.0f));
                        }


                        ViewTreeObserver observer = nowPlaying.getViewTreeObserver();
                        // API 16 renamed the removal method; older versions need the older name.
                        if (Build.VERSION.SDK_INT < 16) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }


    public NowPlayingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setTitle(String titleText) {

        title.setText(titleText);
    }

    public void setTimePlayedAndLeft(String played, String left) {

        timePlayed.setText(played);
        timeLeft.setText(left);
    }

    /**
     * Playback updates are dropped while the user drags, so the thumb follows the finger; value is
     * on the 0 to 500 scale set in the layout callback, and seekBar is null before that runs.
     */
    public void setSeekBar(int value) {

        if (!fingerDown) {
            seekBar.setProgress(value);
        }
    }

    /**
     * Chooses between the two shared favorite drawables held in Globals.
     */
    public void setFavoriteDrawable(boolean favorite) {

        favoriteButton.setBackground(favorite ? Globals.nowPlayingFavoriteOn : Globals.nowPlayingFavoriteOff);
    }

    /**
     * true shows playDrawable and false shows pauseDrawable.
     */
    public void setPausePlayDrawable(boolean playing) {

        pausePlayButton.setBackground(playing ? playDrawable : pauseDrawable);
    }

    /**
     * Receives every control event; it must be assigned before the user interacts with the panel.
     */
    public NowPlayingListener nowPlayingListener;

    /**
     * Slider values are fractions from 0 to 1, and finished is true only for the value sent when a
     * drag ends.
     */
    public interface NowPlayingListener {

        public void on15SecBackPressed();
        public void on15SecForwardPressed();
        public void onNextTrackPressed();
        public void onPreviousTrackPressed();
        public void onRepeatPressed();
        public void onShufflePressed();
        public void onSleepTimerPressed();
        public void onFavoritePressed();
        public void onDismissPressed();
        public void onPausePlayPressed();
        public void onSliderValueChanged(float value, boolean finished);
        public void onSliderStarted();
        public void onVolumeSliderValueChanged(float value, boolean finished);
        public void onVolumeSliderStarted();
        /**
         * Fires after the music-off flag has already been flipped, saved and mirrored in Globals.
         */
        public void onMusicOnOffPressed();
        public void onMusicPressed();
    }
}
