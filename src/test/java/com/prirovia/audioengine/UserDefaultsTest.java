/*
 * Checks what the preference store returns before anything has been saved, and that a saved
 * favourites list and sleep-timer choice read back unchanged. It runs on Robolectric, with the
 * application context put into Globals by hand before the singleton is used.
 */
package com.prirovia.audioengine;

import com.prirovia.audioengine.Constants.PLAYMODE;
import com.prirovia.audioengine.Constants.REPEATMODE;
import com.prirovia.audioengine.Constants.SLEEP_TIMER;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {

    @Test
    public void unsetValuesHaveTheirDefaultsAndFavouritesKeepTheirOrder() {
        // Globals.applicationContext is assigned before the first UserDefaults call; the test does
        // no other setup.
        Globals.applicationContext = RuntimeEnvironment.getApplication();
        UserDefaults defaults = UserDefaults.INSTANCE;
        assertEquals("", defaults.getBackgroundMusic());
        assertEquals("", defaults.getNotificationsTime());
        assertEquals(0, defaults.getLastPlayingItem());
        assertTrue(defaults.getFavorites().isEmpty());
        assertEquals(SLEEP_TIMER.SLEEPTIMER_OFF, defaults.getSleepTimerValue());
        assertEquals(REPEATMODE.REPEATMODE_NONE, defaults.getRepeatMode());
        assertEquals(PLAYMODE.PLAYMODE_NORMAL, defaults.getPlayMode());

        // The order 3, 10, 0 is neither sorted nor reversed, so reading back an equal list shows
        // the stored order is kept, a zero index included.
        defaults.setFavorites(new ArrayList<>(Arrays.asList(3, 10, 0)));
        assertEquals(Arrays.asList(3, 10, 0), defaults.getFavorites());
        defaults.setSleepTimerValue(SLEEP_TIMER.SLEEPTIMER_45MINUTES);
        assertEquals(SLEEP_TIMER.SLEEPTIMER_45MINUTES, defaults.getSleepTimerValue());
    }
}
