package com.prirovia.audioengine.classes;

/**
 * One row of audio/AudioTracks.csv and its state in the playlist.
 */
public class AudioTrack {
    public String trackName;
    public String displayTitle;
    public String associatedImage;
    public boolean selected;
    public boolean favorite;
    public boolean unlocked;
}
