/*
 * Builds the app's track catalogue from a CSV asset, works out which tracks are playable from
 * saved unlock state and date-based unlock entries, and answers next, previous and after-stop
 * queries for the player. initialize must run first, and the constructor calls it; it fills tracks
 * and allTracks, applies unlocks, restores the launch track and saved favorites, then shuffles.
 * Navigation picks one of four lists: tracks, favorites, or their shuffled copies. When
 * getNextTrack or getPreviousTrack advances, it saves the returned track's position in tracks as
 * the last playing item, which is what initialize reads back as the launch track. Favorites are
 * kept both as track objects and as persisted positions in tracks.
 */
package com.prirovia.audioengine.classes;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class Tracks {

    /**
     * The playable tracks. After initialize this is either the first Globals.origUnlocked CSV rows
     * plus the unlocked ones, or a trimmed prefix of the CSV. Saved favorite indices and the last
     * playing item are positions in this list.
     */
    public ArrayList<AudioTrack> tracks;
    public ArrayList<AudioTrack> favorites;
    public AudioTrack launchTrack;
    public String title, message;
    /**
     * Every CSV track. When anything is unlocked, it is rebuilt with the playable tracks first and
     * the still-locked ones after them.
     */
    public ArrayList<AudioTrack> allTracks;
    /**
     * Set when a due track was not in the unlocked list saved before this run; message then holds
     * the newly unlocked display titles, one per line.
     */
    public boolean showUnlockMessage;

    /**
     * Shuffled copies of tracks and favorites, filled by resetRandomMode. addFavorite and
     * removeFavorite do not touch randomFavorites, so it lags until the next reshuffle.
     */
    ArrayList<AudioTrack> randomTracks;
    ArrayList<AudioTrack> randomFavorites;
    /**
     * Positions in tracks of each favorite, in the order added, persisted through UserDefaults on
     * every change.
     */
    ArrayList<Integer> favoritesIndices;

    public Tracks() {

        initialize();
    }

    /**
     * Rebuilds all state in order: CSV parse, unlock processing, trimming of tracks, launch track,
     * favorites, shuffle. The order matters because the launch track and favorites are looked up
     * by position in the trimmed tracks list.
     */
    public void initialize() {
        // process the AudioTracks.csv file in assets/audio folder

        tracks = new ArrayList<AudioTrack>();
        allTracks = new ArrayList<>();
        favorites = new ArrayList<AudioTrack>();
        favoritesIndices = new ArrayList<>();
        randomTracks = new ArrayList<AudioTrack>();
        randomFavorites = new ArrayList<AudioTrack>();


        // Column 0 is the file name without extension, so ".mp3" is appended; each row needs at
        // least two columns or get(1) throws.
        ArrayList<ArrayList<String>> tracksFile = Utilities.readCSVFileFromAssets("audio/AudioTracks.csv", true);
        for (int i=0; i<tracksFile.size(); i++) {

            AudioTrack track = new AudioTrack();
            ArrayList<String> trackData = tracksFile.get(i);
            track.trackName = trackData.get(0) + ".mp3";
            track.displayTitle = trackData.get(1);
            // A third column that is present but empty falls back to artwork.png; rows with only
            // two columns leave associatedImage unset.
            if (trackData.size() > 2) {
                String associatedImage = trackData.get(2);
                if (associatedImage != null && associatedImage.length() > 0) {
                    track.associatedImage = associatedImage;
                }
                else {
                    track.associatedImage = "artwork.png";
                }
            }
            tracks.add(track);
            allTracks.add(track);
        }

        // has the timer unlocked any new files?
        String allUnlocked = UserDefaults.INSTANCE.getUnlockedItems();
        // Entries saved before this run are kept so the code can tell which unlocks are new; empty
        // pieces from a blank string or a trailing comma are skipped.
        String[] allUnlockedArray = allUnlocked.split(",");
        ArrayList<String> originals = new ArrayList<> ();
        if (allUnlockedArray != null) {
            for (int i=0; i<allUnlockedArray.length; i++) {
                if (allUnlockedArray[i].length() > 0) {
                    originals.add(allUnlockedArray[i]);
                }
            }
        }

        // Cleared so the loop below rebuilds the saved list from only the entries whose dates have
        // passed.
        UserDefaults.INSTANCE.setUnlockedItems("");

        message = "\n";
        showUnlockMessage = false;
        Set<String> keys = Globals.unlockedItems.keySet();
        Iterator<String> keyIterator = keys.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String val = Globals.unlockedItems.get(key);
            // The pipe is escaped because split takes a regex; only the part before the first
            // pipe, a MM/dd/yyyy date, is used.
            String[] valArray = val.split("\\|");
            String date = valArray[0];

            // A date that fails to parse skips just that entry, through the empty catch.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Date itemDate = sdf.parse(date);

                Date now = new Date();
                // An entry is due once the current time reaches midnight, in the default time
                // zone, of its parsed date.
                if (now.getTime() >= itemDate.getTime()) {
                    allUnlocked = UserDefaults.INSTANCE.getUnlockedItems();
                    AudioTrack newTrack = null;
                    String newDisplayTitle = "";
                    for (AudioTrack file : allTracks) {
                        // The key is matched against the track name minus its last four
                        // characters, so key rain matches rain.mp3.
                        if (file.trackName.substring(0, file.trackName.length() - 4).equals(key)) {
                            newTrack = file;
                            newDisplayTitle = file.displayTitle;
                            break;
                        }
                    }
                    if (newTrack != null) {
                        // Appends with a comma separator, or stores the name alone while the saved
                        // list is still empty.
                        if (allUnlocked != null && allUnlocked.length() > 0) {
                            allUnlocked += ",";
                            allUnlocked += newTrack.trackName;
                            UserDefaults.INSTANCE.setUnlockedItems(allUnlocked);
                        }
                        else {
                            UserDefaults.INSTANCE.setUnlockedItems(newTrack.trackName);
                        }

                        // Only tracks absent from the pre-run list count as new, so reopening the
                        // app after an unlock does not repeat the message.
                        if (!originals.contains(key + ".mp3")) {
                            showUnlockMessage = true;
                            message += newDisplayTitle;
                            message += "\n";
                        }
                    }
                    // Set for any due entry, even one with no matching track; showUnlockMessage is
                    // what says there is something to show.
                    title = "New Audio Unlocked!";
                }
            } catch (Exception ex) {

            }
        }

        allUnlocked = UserDefaults.INSTANCE.getUnlockedItems();
        if (allUnlocked.length() > 0) {
            // Keeps only the first Globals.origUnlocked tracks, then appends the unlocked ones.
            // With 10 CSV rows and origUnlocked 4, six are removed, and each saved name found in
            // allTracks is added back in saved order.
            int pops = tracks.size() - Globals.origUnlocked;
            for (int i=0; i<pops; i++) {
                tracks.remove(tracks.size() - 1);
            }
            for (AudioTrack track:tracks) {
                track.unlocked = true;
            }
            // Globals.unlocked restarts at the base count and grows by one for each saved name
            // matched below.
            Globals.unlocked = Globals.origUnlocked;
            allUnlockedArray = allUnlocked.split(",");
            for (int i=0; i<allUnlockedArray.length; i++) {
                String unlockedFile = allUnlockedArray[i];
                for (AudioTrack file : allTracks) {
                    if (file.trackName.equals(unlockedFile)) {
                        tracks.add(file);
                        Globals.unlocked++;
                        file.unlocked = true;
                        break;
                    }
                }
            }

            // reconstruct allTracks
            ArrayList<AudioTrack> newUnlocked = new ArrayList<> ();
            for (AudioTrack file:allTracks) {
                if (!file.unlocked) {
                    newUnlocked.add(file);
                }
            }

            allTracks = new ArrayList<> ();
            for (AudioTrack file:tracks) {
                allTracks.add(file);
            }
            for (AudioTrack file:newUnlocked) {
                allTracks.add(file);
            }
        }
        else if (Globals.unlocked > 0) {
            // Without the unlocked flag from UserDefaults, tracks is cut to its first
            // Globals.unlocked entries; with it, every CSV track stays playable.
            if (!UserDefaults.INSTANCE.getUnlocked()) {
                // remove all but unlocked
                int pops = tracks.size() - Globals.unlocked;
                for (int i = 0; i < pops; i++) {
                    tracks.remove(tracks.size() - 1);
                }
            }
        }

        // The saved position refers to the trimmed tracks list; a value at or beyond its size
        // makes get throw.
        int lastPlayed = UserDefaults.INSTANCE.getLastPlayingItem();

        AudioTrack firstTrack = tracks.get(lastPlayed);
        this.launchTrack = firstTrack;

        ArrayList<Integer> savedFavoritesIndices = UserDefaults.INSTANCE.getFavorites();
        // Each saved index must be valid for the current tracks list; the track gets its favorite
        // flag and is added in saved order.
        for (int i=0; i<savedFavoritesIndices.size(); i++) {
            int favoritesIndex = savedFavoritesIndices.get(i);
            AudioTrack track = tracks.get(favoritesIndex);
            track.favorite = true;
            this.favorites.add(track);
            favoritesIndices.add(favoritesIndex);
        }

        // Runs after the saved favorites are loaded, so both shuffles hold them. The launch track
        // is left out of both.
        resetRandomMode(firstTrack);
    }


    /**
     * Appends to favorites and, if the track is found by reference in tracks, saves its position.
     * A track not in tracks joins favorites without a saved position, and repeated calls add
     * duplicates.
     */
    public void addFavorite(AudioTrack track) {

        track.favorite = true;
        this.favorites.add(track);
        for (int i=0; i<tracks.size(); i++) {
            AudioTrack track1 = tracks.get(i);
            if (track1 == track) {
                favoritesIndices.add(i);
                UserDefaults.INSTANCE.setFavorites(favoritesIndices);
                break;
            }
        }
    }

    /**
     * Clears the flag, removes the first entry equal to track from favorites, then drops its
     * position from the saved list and persists.
     */
    public void removeFavorite(AudioTrack track) {
        track.favorite = false;
        this.favorites.remove(track);
        for (int i=0; i<tracks.size(); i++) {
            AudioTrack track1 = tracks.get(i);
            if (track1 == track) {
                // Boxing makes this remove(Object), so it drops the stored value i rather than the
                // entry at index i.
                favoritesIndices.remove(new Integer(i));
                UserDefaults.INSTANCE.setFavorites(favoritesIndices);
                break;
            }
        }
    }

    /**
     * Picks the shuffled or ordered list, favorites or all, and steps forward from track. A track
     * not in the list gives indexOf -1, so the next index is 0 and the first entry plays.
     */
    public AudioTrack getNextTrack(AudioTrack track, boolean showFavorites, boolean randomMode, Constants.REPEATMODE repeatMode) {
        ArrayList<AudioTrack> list;
        if (randomMode) {
            if (showFavorites) {
                list = this.randomFavorites;
            }
            else {
                list = this.randomTracks;
            }
        }
        else {
            if (showFavorites) {
                list = this.favorites;
            }
            else {
                list = this.tracks;
            }
        }

        int index = list.indexOf(track);
        switch (repeatMode) {
            case REPEATMODE_NONE: {
                index++;
                // At the end with no repeat, the last track's position is saved (none for an empty
                // list) and null is returned.
                if (index == list.size()) {
                    // stop auto-advancing
                    for (int i=0; index > 0 && i<tracks.size(); i++) {
                        AudioTrack track1 = tracks.get(i);
                        if (track1 == list.get(index - 1)) {
                            UserDefaults.INSTANCE.setLastPlayingItem(i);
                        }
                    }
                    return null;
                }
            }
            break;
            case REPEATMODE_ONE:
                // Repeat one returns the same track without saving a position.
                return track;
            case REPEATMODE_ALL:
                // An empty list returns the given track unchanged.
                if (list.size() == 0) {
                    return track;
                }
                index++;
                if (index == list.size()) {
                    // start at the beginning with another random list
                    resetRandomMode(track);
                    index = 0;
                }
                // The new random list leaves out the given track, so it may now be empty.
                if (list.size() == 0) {
                    return track;
                }
                break;
        }

        // Saves the chosen track's position in tracks, compared by reference, so initialize can
        // restore it as the launch track.
        for (int i=0; i<tracks.size(); i++) {
            AudioTrack track1 = tracks.get(i);
            if (track1 == list.get(index)) {
                UserDefaults.INSTANCE.setLastPlayingItem(i);
            }
        }
        return list.get(index);
    }

    /**
     * Used after playback stops. Random mode reshuffles without track and starts at the new first
     * entry; ordered mode restarts at the list's first entry. An empty list gives null, and no
     * position is saved.
     */
    public AudioTrack getNextTrackAfterStop(AudioTrack track, boolean showFavorites, boolean randomMode) {
        ArrayList<AudioTrack> list;
        if (randomMode) {
            // start at the beginning with another random list
            resetRandomMode(track);

            if (showFavorites) {
                list = this.randomFavorites;
            }
            else {
                list = this.randomTracks;
            }
        }
        else {
            if (showFavorites) {
                list = this.favorites;
            }
            else {
                list = this.tracks;
            }
        }

        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Moving back from the first element, or from a track not in the list, wraps to the last one.
     * In random mode a fresh shuffle is made first, which leaves out the given track. An empty list
     * gives back the given track.
     */
    public AudioTrack getPreviousTrack(AudioTrack track, boolean showFavorites, boolean randomMode) {
        ArrayList<AudioTrack> list;
        if (randomMode) {
            if (showFavorites) {
                list = this.randomFavorites;
            }
            else {
                list = this.randomTracks;
            }
        }
        else {
            if (showFavorites) {
                list = this.favorites;
            }
            else {
                list = this.tracks;
            }
        }

        // indexOf gives -1 for an absent track, so index becomes -2 and also takes the wrap path.
        int index = list.indexOf(track) - 1;
        if (index < 0) {
            // wrap around with another random list
            resetRandomMode(track);
            // The reshuffle refills list in place, so its new size gives the last index; in
            // ordered mode the list is unchanged.
            index = list.size() - 1;        // go to last track
        }
        // Only reached when the list is empty.
        if (index < 0) {
            return track;
        }

        for (int i=0; i<tracks.size(); i++) {
            AudioTrack track1 = tracks.get(i);
            if (track1 == list.get(index)) {
                UserDefaults.INSTANCE.setLastPlayingItem(i);
            }
        }

        return list.get(index);
    }

    /**
     * Draws without replacement: each pick removes the chosen track from the pool. Math.random()
     * is below 1, so with 4 left the index is 0-3. The lists are cleared, not replaced, so
     * references held by callers stay valid.
     */
    public void resetRandomMode(AudioTrack track) {
        // The pools are copies, so draining them leaves tracks and favorites intact.
        ArrayList<AudioTrack> tempTracks = new ArrayList<AudioTrack>(this.tracks);
        ArrayList<AudioTrack> tempFavorites = new ArrayList<AudioTrack>(this.favorites);
        this.randomTracks.clear();
        this.randomFavorites.clear();

        for (int i=0; i<tracks.size(); i++) {
            // The pool shrinks by one each pass, so after tracks.size() passes it is empty and
            // every track has been placed once.
            int temp = (int)(Math.random() * tempTracks.size());
            AudioTrack tempTrack = tempTracks.get(temp);
            this.randomTracks.add(tempTrack);
            tempTracks.remove(tempTrack);
        }
        for (int i=0; i<favorites.size(); i++) {
            int temp = (int)(Math.random() * tempFavorites.size());
            AudioTrack tempTrack = tempFavorites.get(temp);
            this.randomFavorites.add(tempTrack);
            tempFavorites.remove(tempTrack);
        }

        // The given track is dropped from both shuffles, so each is one shorter when it held the
        // track; null keeps every track.
        if (track != null) {
            randomTracks.remove(track);
            randomFavorites.remove(track);
        }
    }
}
