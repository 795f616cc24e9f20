package com.prirovia.audioengine;

/**
 * Fragment tags, web view names, the player's modes and its timings.
 */
public class Constants {
    public static final String introTag = "IntroFragment";
    public static final String playlistTag = "PlaylistFragment";
    public static final String settingsTag = "SettingsFragment";
    public static final String dailyReminderTag = "DailyReminderFragment";
    public static final String backgroundTag = "MusicFragment";
    public static final String webViewTag = "WebViewFragment";
    public static final String unlockTag = "UnlockFragment";

    public static final String WEBVIEW_ARTIST = "artist";
    public static final String WEBVIEW_OM = "om";

    /**
     * Milliseconds into a track past which "previous" restarts it instead of going back.
     */
    public static final int TIME_DURATION_FOR_PREVIOUS = 3000;
    /**
     * The sleep timer's tick in milliseconds.
     */
    public static final int kTimeSleepTimerInterval = 1000;

    public enum PLAYMODE {
        PLAYMODE_NORMAL,
        PLAYMODE_RANDOM
    }

    public enum REPEATMODE {
        REPEATMODE_NONE,
        REPEATMODE_ONE,
        REPEATMODE_ALL
    }

    public enum SLEEP_TIMER {
        SLEEPTIMER_OFF,
        SLEEPTIMER_5MINUTES,
        SLEEPTIMER_10MINUTES,
        SLEEPTIMER_15MINUTES,
        SLEEPTIMER_30MINUTES,
        SLEEPTIMER_45MINUTES,
        SLEEPTIMER_ONEHOUR
    }
}
