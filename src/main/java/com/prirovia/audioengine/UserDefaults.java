/*
 * Stores and reads each user setting under its own key in one private SharedPreferences file named
 * "UserDefaults". Every getter supplies the default used before anything is saved, and every
 * setter writes with apply(). Enum settings are kept by constant name, and favorites are kept as
 * one comma-joined string. All access goes through prefs(), which reads
 * Globals.applicationContext, so AppActivity.fillGlobals must have run first.
 */
package com.prirovia.audioengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovia.audioengine.Constants.PLAYMODE;
import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Constants.SLEEP_TIMER;

import java.util.ArrayList;

/**
 * The user's settings, each kept in SharedPreferences so that it lasts across starts. Reads
 * Globals.applicationContext, so it is used only after the activity has set it.
 */
public enum UserDefaults {
    /**
     * The single instance; callers go through UserDefaults.INSTANCE.
     */
    INSTANCE;

    /**
     * Looked up on every call rather than cached, so each call uses the context Globals holds at
     * that moment.
     */
    SharedPreferences prefs() {
        return Globals.applicationContext.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public String getBackgroundMusic() {
        return prefs().getString("backgroundMusic", "");
    }

    public void setBackgroundMusic(String title) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs().edit().putString("backgroundMusic", title).apply();
    }

    public boolean getUnlocked() {
        return prefs().getBoolean("unlocked", false);
    }

    public String getUnlockedItems() {
        return prefs().getString("unlockedItems", "");
    }

    public void setUnlockedItems(String items) {
        prefs().edit().putString("unlockedItems", items).apply();
    }

    public int getLastPlayingItem() {
        // Defaults to index 0 when nothing was saved.
        return prefs().getInt("lastPlayingItem", 0);
    }

    public void setLastPlayingItem(int index) {
        prefs().edit().putInt("lastPlayingItem", index).apply();
    }

    public boolean getFavoriteState() {
        return prefs().getBoolean("favoriteState", false);
    }

    public void setFavoriteState(boolean showFavorites) {
        prefs().edit().putBoolean("favoriteState", showFavorites).apply();
    }

    /**
     * Kept as the indices joined by commas, in their order.
     */
    public ArrayList<Integer> getFavorites() {
        ArrayList<Integer> favorites = new ArrayList<>();
        // An empty stored string splits into one empty piece, which the length check drops, so no
        // favorites gives an empty list; "3,7,1" gives [3, 7, 1].
        for (String index : prefs().getString("favorites", "").split(",")) {
            if (index.length() > 0)
                favorites.add(Integer.valueOf(index));
        }
        return favorites;
    }

    public void setFavorites(ArrayList<Integer> favorites) {
        StringBuilder joined = new StringBuilder();
        for (Integer index : favorites) {
            // A comma goes before every index but the first: [3, 7] becomes "3,7" and an empty
            // list becomes the empty string.
            if (joined.length() > 0)
                joined.append(",");
            joined.append(index);
        }
        prefs().edit().putString("favorites", joined.toString()).apply();
    }

    public boolean getMusicOff() {
        return prefs().getBoolean("musicOff", false);
    }

    public void setMusicOff(boolean musicOff) {
        prefs().edit().putBoolean("musicOff", musicOff).apply();
    }

    public float getAmbientVolume() {
        return prefs().getFloat("ambientVolume", 0.5f);
    }

    public void setAmbientVolume(float volume) {
        prefs().edit().putFloat("ambientVolume", volume).apply();
    }

    public SLEEP_TIMER getSleepTimerValue() {
        // Stored by name(), so a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException on read.
        return SLEEP_TIMER.valueOf(prefs().getString("sleepTimerValue", SLEEP_TIMER.SLEEPTIMER_OFF.name()));
    }

    public void setSleepTimerValue(SLEEP_TIMER value) {
        prefs().edit().putString("sleepTimerValue", value.name()).apply();
    }

    public String getNotificationsTime() {
        return prefs().getString("notificationsTime", "");
    }

    public void setNotificationsTime(String time) {
        prefs().edit().putString("notificationsTime", time).apply();
    }

    public boolean getNotificationsOn() {
        return prefs().getBoolean("notificationsOn", false);
    }

    public void setNotificationsOn(boolean on) {
        prefs().edit().putBoolean("notificationsOn", on).apply();
    }

    public PLAYMODE getPlayMode() {
        return PLAYMODE.valueOf(prefs().getString("playMode", PLAYMODE.PLAYMODE_NORMAL.name()));
    }

    public void setPlayMode(PLAYMODE mode) {
        prefs().edit().putString("playMode", mode.name()).apply();
    }

    public REPEATMODE getRepeatMode() {
        return REPEATMODE.valueOf(prefs().getString("repeatMode", REPEATMODE.REPEATMODE_NONE.name()));
    }

    public void setRepeatMode(REPEATMODE mode) {
        prefs().edit().putString("repeatMode", mode.name()).apply();
    }
}
