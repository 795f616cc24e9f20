/*
 * Holds app-wide state in static fields that activities, adapters and players share, with no
 * instance needed. The adapters read its sizes, colors, drawables, track map and unlock count when
 * they bind rows, so these must be filled in before any list is shown.
 */
package com.prirovia.audioengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prirovia.audioengine.classes.SetCancelAlarm;
import com.prirovia.audioengine.classes.Tracks;
import com.review_promo.AppReviewPromo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Globals {
    public static boolean usingBlob;
    public static String inviteMessage = "";
    public static String aboutAuthorHeader = "";
    public static String packageName;
    public static String inviteURL = "";
    public static CustomAPEZProvider apezProvider = null;

    /**
     * Seeded with the current time, so the sequence differs between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Its values are the display titles that MusicAdapter lists and sorts; the keys are never
     * shown in the list.
     */
    public static HashMap<String, String> backgroundTracks = new HashMap<>();
    public static HashMap<String, String> reverseBackgroundTracks = new HashMap<>();
    public static boolean backgroundMusic = false;
    public static boolean pauseOnTrackCompletion = false;

    public static String playStoreId = "";
    public static int maxMemory;
    public static String projectName = "";
    public static String projectSKU = "";
    public static String publicKey = "";
    public static String defaultBackground;

    public static HashMap<String, String> unlockedItems = new HashMap<>();

    public static float xNormalization = 1080.0f;
    public static float yNormalization = 1920.0f;
    public static float deviceDensity;
    /**
     * viewHeight sets the track row height and title text size, and selectedMusicColor fills the
     * chosen music row. unlocked is the number of track rows that are free before unlocking, and 0
     * turns the limit off.
     */
    public static int deviceWidth, deviceHeight, viewWidth, viewHeight, sideMargin, topMargin, backgroundTopColor, backgroundBottomColor,
            appHighlightColor, selectedMusicColor, introTitleColor, groupColor, nowPlayingLabelColor, nowPlayingBackgroundColor,
            tableViewLabelColor, alarmIcon, introButtonTextColor, introButtonBackgroundColor, nowPlayingTopColor, nowPlayingBottomColor,
            defaultReminderHour, defaultReminderMinute, sdk, origUnlocked, unlocked;
    public static String appHighlightColorString = "#ffffffff";
    public static AppReviewPromo appReviewPromo = null;
    public static String introHeader = "";
    public static String appTitle = "";
    public static Drawable titleDrawable;
    public static Drawable artworkDrawable;
    public static boolean useTitleGraphic = false;
    public static Context applicationContext;
    /**
     * MusicAdapter casts this to AppActivity to start a preview, so it has to hold that activity
     * whenever music rows are tapped.
     */
    public static Context activityContext;
    public static float deviceAspectRatio;
    public static String packageString;
    public static AssetManager assetManager;
    public static MediaPlayer mediaPlayer;
    public static MediaPlayer backgroundPlayer;
    public static String whichWebview = "", externalExpansionFile, externalStorageDir;
    public static boolean musicOff = false, licenseChecked = false;
    public static String store = "01", publisherEntry;
    public static ColorMatrix mCmNormal, mCmDark;
    public static ColorMatrixColorFilter cmfNormal, cmfDark;
    public static SetCancelAlarm setCancelAlarm;
    public static AlarmManager alarmMgr;
    public static PendingIntent alarmIntent;
    public static Resources resources;
    public static CustomAPEZProvider APEZProvider;
    public static String APEZProviderAuthority;
    public static CustomAssetsProvider assetsProvider;
    public static ArrayList<String> notificationText = new ArrayList<>();
    public static Tracks audioTracks;
    /**
     * Shared by every track row: favoriteLocked marks rows past the unlocked count, and the other
     * two show a track's favorite flag.
     */
    public static Drawable favoriteOn, favoriteOff, nowPlayingFavoriteOn, nowPlayingFavoriteOff,
            favoriteLocked, closeIcon;
    public static String unlockTitle, unlockMessage, unlockSubMessage, unlockLearnMoreURL;
    public static String unlockCode;
    public static ZipResourceFile expansionFile = null;

}
