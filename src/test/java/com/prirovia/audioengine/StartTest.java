/*
 * Checks the first two screens through the running app: a fresh start shows the intro with its
 * welcome title and Begin button, and begin() moves on to the playlist listing all five track
 * titles in file order.
 */
package com.prirovia.audioengine;

import com.prirovia.audioengine.fragments.IntroFragment;
import com.prirovia.audioengine.fragments.PlaylistFragment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheIntroWithBegin() {
        start();
        assertTrue(showing() instanceof IntroFragment);
        assertEquals("Welcome", text(R.id.title));
        assertEquals("Begin", text(R.id.beginButton));
    }

    @Test
    public void beginShowsThePlaylistWithTheTracksTitles() {
        // Unlike start(), begin() is expected to land on the playlist fragment, not the intro.
        begin();
        assertTrue(showing() instanceof PlaylistFragment);
        assertEquals("Audio Engine", text(R.id.title));
        assertEquals(Arrays.asList("Morning Light", "Noon Walk", "Afternoon Breeze", "Evening Calm", "Night Sky"), rowTitles());
    }
}
