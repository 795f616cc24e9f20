/*
 * Lets the user pick background music from a list that MusicAdapter supplies and fills, and stores
 * the choice through UserDefaults. The adapter reports the chosen title and the list position back
 * through MusicListener, holding this fragment only by a weak reference. Save stores the current
 * item and stays on the screen. Back asks first if the selection changed: YES stores the current
 * item, and NO stores the original item and calls the playlist fragment's
 * startBackgroundPlayer(true). Setup runs once, in a global-layout callback.
 */
package com.prirovia.audioengine.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Adapters.MusicAdapter;
import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;
import com.prirovia.audioengine.utilities.Utilities;

import java.lang.ref.WeakReference;

public class MusicFragment extends BaseFragment implements MusicAdapter.MusicListener {

   public SlidingPercentRelativeLayout ourLayout;
   RecyclerView recyclerView;
   MusicAdapter adapter;
   TextView chosenMusic;


   public MusicFragment() {
      TAG = Constants.backgroundTag;
   }


   @Override
   public void onDestroy() {
      super.onDestroy();
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View viewFromTop = inflater.inflate(R.layout.fragment_music_picker, container, false);
      ourLayout = (SlidingPercentRelativeLayout) viewFromTop;

      // The adapter gets only a weak reference to this fragment as its listener.
      final WeakReference mListenerReference = new WeakReference(this);


      ViewTreeObserver observer = viewFromTop.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {

            final View view = viewFromTop;
            int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ourLayout.setBackground(gd);

            PercentRelativeLayout child = (PercentRelativeLayout) view.findViewById(R.id.header);
            float convertedSize = child.getHeight();
            TextView text = (TextView)view.findViewById(R.id.headerText);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .5f);

            TextView backTextView = (TextView)view.findViewById(R.id.backText);
            backTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);

            // setMusicTitle writes to this label, so it must be assigned before the adapter
            // reports a title.
            chosenMusic = (TextView) view.findViewById(R.id.chosen);
            chosenMusic.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);

            adapter = new MusicAdapter();

            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutMan = new LinearLayoutManager(view.getContext());
            recyclerView.setLayoutManager(layoutMan);
            // Uses the system display density to turn 50 dp into pixels: a density of 2.0 gives a
            // 100 px fading edge.
            Resources r = Resources.getSystem();
            float density = r.getDisplayMetrics().density;
            int edgeLength = (int) (50.0f * density);
            recyclerView.setFadingEdgeLength(edgeLength);

            // The listener is set before loadData, so callbacks raised while loading reach this
            // fragment.
            adapter.musicListener = mListenerReference;
            adapter.loadData();


            TextView textView = (TextView) view.findViewById(R.id.save);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .4f);
            textView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                  // Saves the current item at once and confirms with an alert, but does not leave
                  // the screen.
                  String title = adapter.getCurrentItem();
                  UserDefaults.INSTANCE.setBackgroundMusic(title);
                  Utilities.displaySimpleAlert("Selection Saved", "");
               }
            });


            Button button = (Button) view.findViewById(R.id.backButton);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                  // Asks only when the adapter reports a changed selection. Otherwise back just
                  // pops the fragment.
                  if (adapter.selectionHasChanged()) {

                     AlertDialog.Builder builder = new AlertDialog.Builder(Globals.activityContext);
                     AlertDialog alertDialog = builder.create();
                     alertDialog.setTitle("Background Music");
                     alertDialog.setMessage("Save Changes?");

                     alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES",
                        new DialogInterface.OnClickListener() {

                           public void onClick(DialogInterface dialog, int which) {

                              String title = adapter.getCurrentItem();
                              UserDefaults.INSTANCE.setBackgroundMusic(title);
                              dialog.dismiss();
                              getFragmentManager().popBackStack();

                           }
                        });

                     alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO",
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {

                              String title = adapter.getOriginalItem();
                              UserDefaults.INSTANCE.setBackgroundMusic(title);
                              ((AppActivity)Globals.activityContext).getPlaylistFragment().startBackgroundPlayer(true);
                              dialog.dismiss();
                              getFragmentManager().popBackStack();
                           }
                        });

                     // The dialog cannot be dismissed without choosing, so one of the two branches
                     // always runs before leaving.
                     alertDialog.setCancelable(false);
                     alertDialog.show();

                  } else {
                     getFragmentManager().popBackStack();
                  }
               }
            });


            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
      });

      return viewFromTop;
   }



   /**
    * Called by the adapter and relies on chosenMusic, which is set only in the layout callback.
    */
   @Override
   public void setMusicTitle(String title) {
      chosenMusic.setText(title);
   }

   @Override
   public void setRecyclerPosition(int position) {
      recyclerView.scrollToPosition(position);
   }
}
