package com.prirovia.audioengine;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.fragments.PlaylistFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as the README's start does it: MediaPlayer gets the media's facts (every track
 * TRACK_MS long), then AppActivity starts. Taps go to the real views of the screen showing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int TRACK_MS = 60000;
    static final int HEAD = 256;

    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void setUpHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // A player's source is told by the bytes it starts with, wherever they are stored.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(HEAD);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return Arrays.toString(head.array());
        });
        // Globals outlive a test in Robolectric's sandbox, as they would outlive an activity.
        Globals.mediaPlayer = null;
    }

    @After
    public void tearDownHost() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected void start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle(500);
    }

    /**
     * Starts, then Begin on the intro.
     */
    protected PlaylistFragment begin() {
        start();
        tap(R.id.beginButton);
        return activity.getPlaylistFragment();
    }

    /**
     * Leaves the app and starts it again, as a new process would: the saved settings stay.
     */
    protected PlaylistFragment restart() {
        controller.pause().stop().destroy();
        Globals.mediaPlayer = null;
        return begin();
    }

    /**
     * The source of an asset's bytes, to compare with what a player plays.
     */
    protected DataSource asset(String path) throws IOException {
        byte[] head = new byte[HEAD];
        try (InputStream in = activity.getAssets().open(path)) {
            new DataInputStream(in).readFully(head);
        }
        return DataSource.toDataSource(Arrays.toString(head));
    }

    protected static DataSource source(MediaPlayer player) {
        return shadowOf(player).getDataSource();
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The screen on top: the last visible fragment.
     */
    protected Fragment showing() {
        Fragment top = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment.isVisible())
                top = fragment;
        return top;
    }

    protected <T extends View> T view(int id) {
        return showing().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        tap(view(id));
    }

    protected void tap(View view) {
        view.performClick();
        idle(500);
    }

    /**
     * A text of the support AlertDialog shown last: R.id.alertTitle or android.R.id.message.
     */
    protected static String latestDialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    protected RecyclerView trackList() {
        return view(R.id.trackList);
    }

    /**
     * The views of a playlist row, by position.
     */
    protected View row(int position) {
        return trackList().findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tapRow(int position, int id) {
        tap(row(position).findViewById(id));
    }

    protected ArrayList<String> rowTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList().getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.trackTitle)).getText().toString());
        return titles;
    }
}
