/*
 * Shows a screen about one locked track once its layout has been measured. It sets up the header,
 * the track's display title, the unlock texts, the unlock date when unlockedItems has an entry for
 * the key, and a button that opens the learn-more page. The caller sets trackKey and tracks before
 * the fragment is added.
 */
package com.prirovia.audioengine.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.classes.AudioTrack;

import java.util.ArrayList;

/**
 * Tells about a locked track: its title, the unlock messages and, where it has one, the date it
 * unlocks on.
 */
public class UnlockFragment extends BaseFragment {
   /**
    * The locked track's file name without ".mp3", and the list to find it in.
    */
   public String trackKey;
   public ArrayList<AudioTrack> tracks;

   public SlidingPercentRelativeLayout ourLayout;

   public UnlockFragment() {
      TAG = Constants.unlockTag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_unlock, container, false);
      ourLayout = (SlidingPercentRelativeLayout) view;

      // The work waits for the first layout pass because setUpHeader sizes text from the header's
      // measured height, which is 0 before then.
      ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {

            setUpHeader(ourLayout, Globals.unlockTitle);

            for (AudioTrack track : tracks) {
               // Key "calm" matches trackName "calm.mp3"; if no track matches, the title keeps the
               // layout's text, and if several match, the last one wins.
               if (track.trackName.equals(trackKey + ".mp3"))
                  ((TextView) ourLayout.findViewById(R.id.trackTitle)).setText(track.displayTitle);
            }
            ((TextView) ourLayout.findViewById(R.id.message)).setText(Globals.unlockMessage);
            ((TextView) ourLayout.findViewById(R.id.subMessage)).setText(Globals.unlockSubMessage);
            // The value has the form "date|...", as Tracks reads it.
            String item = Globals.unlockedItems.get(trackKey);
            // Without an entry, the date view keeps the layout's text.
            if (item != null)
               ((TextView) ourLayout.findViewById(R.id.unlockDate)).setText("Unlocks on " + item.split("\\|")[0]);

            Button learnMore = (Button) ourLayout.findViewById(R.id.learnMoreButton);
            learnMore.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.unlockLearnMoreURL)));
               }
            });

            // Removed after the first run so later layout passes do not set up the screen and its
            // listener again.
            ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
      });
      return view;
   }
}
