/*
 * Covers two start-up behaviours through the full activity: where a track's sound is read from,
 * and when the rating prompt appears. The first test writes a real expansion zip into the OBB
 * folder and restarts, so the app finds it on the next start. The second counts starts with
 * restart() and works the dialog's buttons.
 */
package com.prirovia.audioengine.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirovia.audioengine.AppTestBase;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpansionAndPromoTest extends AppTestBase {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Reads a whole asset into memory with a single read into an array sized by available().
     */
    static byte[] assetBytes(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return bytes;
        }
    }

    /**
     * Adds one entry to the zip. For stored entries, ZipOutputStream needs the size and CRC32 set
     * before putNextEntry; all other entries are deflated.
     */
    static void put(ZipOutputStream zip, String name, byte[] bytes, boolean stored) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(bytes);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bytes.length);
            entry.setCrc(crc.getValue());
            // In the local header, the extra field sits between the entry's name and its data, so
            // its length shifts where the data starts.
            entry.setExtra(new byte[]{(byte) 0xca, (byte) 0xfe, 4, 0, 1, 2, 3, 4});
        }
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    @Test
    public void aRowPlaysFromTheExpansionZipWhenItIsThereElseFromTheAssets() throws Exception {
        begin();
        // With no zip yet, Globals.usingBlob stays false and row 1 plays Noon from the assets.
        tapRow(1, R.id.playButton);
        assertFalse(Globals.usingBlob);
        assertEquals(asset("audio/Noon.mp3"), source(Globals.mediaPlayer));

        // The zip's Noon holds Night's sound, so what plays tells where it came from.
        byte[] sound = assetBytes("audio/Night.mp3");
        // the host's part: a device's shared storage, where the OBB folder is
        ShadowEnvironment.addExternalDir(temporary.getRoot().getPath());
        // The name follows the main expansion-file pattern, with version 1 and the package name.
        File obb = new File(activity.getObbDir(), "main.1.com.prirovia.audioengine.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            put(zip, "readme.txt", "compressed".getBytes(), false);
            put(zip, "audio/Morning.mp3", assetBytes("audio/Morning.mp3"), true);
            put(zip, "audio/Noon.mp3", sound, true);
        }
        restart();
        assertTrue(Globals.usingBlob);
        assertEquals(obb.getPath(), Globals.externalExpansionFile);
        tapRow(1, R.id.playButton);
        assertTrue(Globals.mediaPlayer.isPlaying());
        assertEquals(asset("audio/Night.mp3"), source(Globals.mediaPlayer));
        // The descriptor's length is the stored entry's size; an entry that is not in the zip
        // gives null.
        assertEquals(sound.length, Globals.expansionFile.getAssetFileDescriptor("audio/Noon.mp3").getLength());
        assertNull(Globals.expansionFile.getAssetFileDescriptor("audio/Evening.mp3"));
    }

    @Test
    public void thePromoAsksFromTheThirdStartOnUntilRate() {
        // Start one shows no prompt; the latest dialog is kept so the next check can show that
        // start two adds none.
        begin();
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        restart();
        assertSame(none, ShadowAlertDialog.getLatestAlertDialog());

        // Start three shows the prompt; the negative button only dismisses it, so start four shows
        // it again.
        restart();
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        assertEquals("Enjoying the app?", shadowOf(promo).getTitle());
        promo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(promo.isShowing());

        restart();
        promo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(promo.isShowing());
        // The positive button opens the store page for this package, and after that start five
        // adds no new dialog.
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.prirovia.audioengine", shadowOf(activity).getNextStartedActivity().getDataString());

        restart();
        assertSame(promo, ShadowAlertDialog.getLatestAlertDialog());
    }
}
