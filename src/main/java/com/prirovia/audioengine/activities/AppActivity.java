/*
 * Starts the app. Before the activity itself is created, it copies the screen size, colors,
 * strings, icons, background-music list, unlock dates, reminder texts and review-promo setup into
 * the static Globals. On a fresh start it then places the intro as the first screen. Later screens
 * are reached through the goTo methods, which either replace the intro with the playlist or push a
 * screen over the current one on the back stack. It also picks where tracks are read from: the
 * main expansion file in the OBB directory when it exists, otherwise the assets.
 */
package com.prirovia.audioengine.activities;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.classes.AudioTrack;
import com.prirovia.audioengine.fragments.BaseFragment;
import com.prirovia.audioengine.fragments.DailyReminderFragment;
import com.prirovia.audioengine.fragments.IntroFragment;
import com.prirovia.audioengine.fragments.MusicFragment;
import com.prirovia.audioengine.fragments.PlaylistFragment;
import com.prirovia.audioengine.fragments.SettingsFragment;
import com.prirovia.audioengine.fragments.UnlockFragment;
import com.prirovia.audioengine.fragments.WebViewFragment;
import com.prirovia.audioengine.utilities.Utilities;
import com.review_promo.AppReviewPromo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: fills Globals from res/values and the assets, shows the intro, and moves between
 * the screens.
 */
public class AppActivity extends AppCompatActivity {

    /**
     * Set only by goToPlaylistFragmentFromIntro; null until that runs.
     */
    PlaylistFragment playlistFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Globals are filled first: fragments that the system restores read them.
        fillGlobals();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        // A null bundle means a fresh start; after recreation the fragment manager restores the
        // screens itself, so adding the intro again would stack a second one.
        if (savedInstanceState == null) {
            IntroFragment intro = new IntroFragment();
            intro.isStartup = true;
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, intro, intro.TAG).commit();
        }
    }

    void fillGlobals() {
        Resources r = getResources();
        Globals.applicationContext = getApplicationContext();
        Globals.activityContext = this;
        Globals.resources = r;
        Globals.assetManager = getAssets();
        Globals.packageName = getPackageName();
        Globals.sdk = Build.VERSION.SDK_INT;

        DisplayMetrics metrics = r.getDisplayMetrics();
        Globals.deviceWidth = Globals.viewWidth = metrics.widthPixels;
        Globals.deviceHeight = Globals.viewHeight = metrics.heightPixels;
        Globals.deviceDensity = metrics.density;
        // Width over height as a float, e.g. 1080 by 1920 pixels gives 0.5625; the cast keeps the
        // division from truncating to 0.
        Globals.deviceAspectRatio = (float) metrics.widthPixels / metrics.heightPixels;
        Globals.sideMargin = 0;

        Globals.backgroundTopColor = r.getColor(R.color.background_top);
        Globals.backgroundBottomColor = r.getColor(R.color.background_bottom);
        Globals.appHighlightColor = r.getColor(R.color.app_highlight);
        // Formats the ARGB int as eight hex digits, alpha first: an opaque color 0xFF336699 is
        // negative as an int but prints as "#ff336699".
        Globals.appHighlightColorString = String.format("#%08x", Globals.appHighlightColor);
        Globals.selectedMusicColor = r.getColor(R.color.selected_music);
        Globals.groupColor = r.getColor(R.color.group);
        Globals.nowPlayingTopColor = r.getColor(R.color.now_playing_top);
        Globals.nowPlayingBottomColor = r.getColor(R.color.now_playing_bottom);
        Globals.introButtonTextColor = r.getColor(R.color.intro_button_text);
        Globals.introButtonBackgroundColor = r.getColor(R.color.intro_button_background);

        Globals.appTitle = r.getString(R.string.app_title);
        Globals.introHeader = r.getString(R.string.intro_header);
        Globals.aboutAuthorHeader = r.getString(R.string.about_author_header);
        Globals.publisherEntry = r.getString(R.string.publisher_entry);
        Globals.inviteMessage = r.getString(R.string.invite_message);
        Globals.inviteURL = r.getString(R.string.invite_url);
        Globals.projectName = r.getString(R.string.project_name);
        Globals.pauseOnTrackCompletion = r.getBoolean(R.bool.pause_on_track_completion);

        Globals.favoriteOn = r.getDrawable(R.drawable.icon_favorite_on);
        Globals.favoriteOff = r.getDrawable(R.drawable.icon_favorite_off);
        Globals.nowPlayingFavoriteOn = r.getDrawable(R.drawable.icon_favorite_on);
        Globals.nowPlayingFavoriteOff = r.getDrawable(R.drawable.icon_favorite_off);
        Globals.favoriteLocked = r.getDrawable(R.drawable.icon_favorite_locked);
        Globals.closeIcon = r.getDrawable(R.drawable.icon_close);

        // background music: file name and display title
        Globals.backgroundTracks.clear();
        // Both maps are cleared because Globals outlive the activity; a recreated activity would
        // otherwise keep the old rows as well.
        Globals.reverseBackgroundTracks.clear();
        for (ArrayList<String> row : Utilities.readCSVFileFromAssets("audio/background/BackgroundTracks.csv", true)) {
            // Column 0 is the file name and column 1 the title; the reverse map lets a saved title
            // be turned back into its file. With repeated names or titles, the later row wins.
            Globals.backgroundTracks.put(row.get(0), row.get(1));
            Globals.reverseBackgroundTracks.put(row.get(1), row.get(0));
        }
        // Background music is offered only when the CSV gave at least one row.
        Globals.backgroundMusic = Globals.backgroundTracks.size() > 0;
        Globals.defaultBackground = r.getString(R.string.default_background);
        // The default is written only when nothing is saved yet, so a user's own choice is kept
        // across starts.
        if (Globals.backgroundMusic && UserDefaults.INSTANCE.getBackgroundMusic().length() == 0)
            UserDefaults.INSTANCE.setBackgroundMusic(Globals.defaultBackground);

        // free tracks, and the dates that unlock the others: "key|MM/dd/yyyy"
        Globals.origUnlocked = Globals.unlocked = r.getInteger(R.integer.free_tracks);
        Globals.unlockedItems.clear();
        for (String item : r.getStringArray(R.array.unlocked_items)) {
            // Splits at the first bar only: "key|rest" stores key as the map key and everything
            // after the bar, further bars included, as the value.
            int bar = item.indexOf('|');
            Globals.unlockedItems.put(item.substring(0, bar), item.substring(bar + 1));
        }
        Globals.unlockTitle = r.getString(R.string.unlock_title);
        Globals.unlockMessage = r.getString(R.string.unlock_message);
        Globals.unlockSubMessage = r.getString(R.string.unlock_sub_message);
        Globals.unlockLearnMoreURL = r.getString(R.string.unlock_learn_more_url);

        Globals.notificationText.clear();
        Globals.notificationText.addAll(Arrays.asList(r.getStringArray(R.array.notification_texts)));

        Globals.appReviewPromo = new AppReviewPromo(this, r.getInteger(R.integer.review_promo_starts));

        // tracks play from the main expansion file when it is there, else from the assets
        Globals.usingBlob = false;
        Globals.expansionFile = null;
        try {
            // The expected name follows the main.<versionCode>.<package>.obb pattern, so each new
            // version code looks for its own file.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            File obb = new File(getObbDir(), "main." + versionCode + "." + getPackageName() + ".obb");
            // Without the file, usingBlob stays false and expansionFile null, so tracks come from
            // the assets; any exception here leaves that same state.
            if (obb.exists()) {
                Globals.externalExpansionFile = obb.getPath();
                Globals.expansionFile = new ZipResourceFile(obb.getPath());
                Globals.usingBlob = true;
            }
        } catch (Exception e) {
        }
    }

    public PlaylistFragment getPlaylistFragment() {
        return playlistFragment;
    }

    /**
     * Replaces the intro instead of hiding it and adds no back-stack entry, so back does not
     * return to the intro; the playlist is kept for getPlaylistFragment.
     */
    public void goToPlaylistFragmentFromIntro() {
        playlistFragment = new PlaylistFragment();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                .replace(R.id.fragmentContainer, playlistFragment, Constants.playlistTag)
                .commit();
    }

    /**
     * Hides from and slides the new screen in over it; back (popBackStack) shows from again.
     */
    void goToFragment(BaseFragment from, BaseFragment to) {
        // The four animations are enter and exit for this push, then enter and exit for its
        // reversal when back pops it.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                        R.animator.slide_in_left, R.animator.slide_out_right)
                .hide(from)
                .add(R.id.fragmentContainer, to, to.TAG)
                .addToBackStack(null)
                .commit();
    }

    public void goToSettingsFragment(BaseFragment from) {
        goToFragment(from, new SettingsFragment());
    }

    public void goToDailyReminderFragment(BaseFragment from) {
        goToFragment(from, new DailyReminderFragment());
    }

    public void goToIntroFragment(BaseFragment from) {
        goToFragment(from, new IntroFragment());
    }

    public void goToMusicFragment(BaseFragment from) {
        goToFragment(from, new MusicFragment());
    }

    /**
     * title and url are set on the instance before the transaction commits, so they are in place
     * when its view is built.
     */
    public void goToWebViewFragment(BaseFragment from, String title, String url) {
        WebViewFragment webView = new WebViewFragment();
        webView.title = title;
        webView.url = url;
        goToFragment(from, webView);
    }

    /**
     * trackKey is the file name without .mp3; UnlockFragment appends .mp3 to find the track in
     * tracks.
     */
    public void goToUnlockFragment(BaseFragment from, String trackKey, ArrayList<AudioTrack> tracks) {
        UnlockFragment unlock = new UnlockFragment();
        unlock.trackKey = trackKey;
        unlock.tracks = tracks;
        goToFragment(from, unlock);
    }
}
