/*
 * Lists background-music titles in a RecyclerView and keeps track of which one is picked. loadData
 * fills the list from the values of Globals.backgroundTracks and sorts it. It then selects the
 * title saved in UserDefaults and reports that title and a scroll position to a weakly held
 * MusicListener. Tapping a row previews that track and moves selectedRow, while origSelectedRow
 * keeps the last committed row. getCurrentItem commits the selection, getOriginalItem reads the
 * committed title and selectionHasChanged compares the two rows.
 */
package com.prirovia.audioengine.Adapters;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.activities.AppActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * selectedRow is the highlighted row; origSelectedRow is the last committed one, set by
	 * loadData and getCurrentItem.
	 */
	public int selectedRow, origSelectedRow;
	ArrayList<String> music = new ArrayList<>();
	public WeakReference<MusicAdapter.MusicListener> musicListener;

	public interface MusicListener {
		void setMusicTitle(String title);
		void setRecyclerPosition(int row);
	}

	public MusicAdapter() {
	}

	GradientDrawable selectedGd, notSelectedGd;

	/**
	 * Needs at least one background track, because an empty or unmatched saved title falls back to
	 * music.get(0). musicListener must be set before this runs, or nothing is reported.
	 */
	public void loadData()  {
		selectedGd = new GradientDrawable();
		selectedGd.setShape(GradientDrawable.RECTANGLE);
		selectedGd.setColor(Globals.selectedMusicColor);
		selectedGd.setCornerRadius(8.0f * Resources.getSystem().getDisplayMetrics().density);

		for (Map.Entry<String,String> entry: Globals.backgroundTracks.entrySet()) {
			String displayTitle =entry.getValue();
			music.add(displayTitle);
		}

		// Sorting makes row indexes follow alphabetical order, so the saved title is found with
		// indexOf rather than kept as a position.
		Collections.sort(music);

		selectedRow = 0;
		String bgTitle = UserDefaults.INSTANCE.getBackgroundMusic();
		if (bgTitle.length() > 0) {
			selectedRow = music.indexOf(bgTitle);
			if (selectedRow == -1) {
				selectedRow = 0;
				if(this.musicListener != null && this.musicListener.get() != null) {
					this.musicListener.get().setMusicTitle(music.get(0));
				}
			}
			else {
				if(this.musicListener != null && this.musicListener.get() != null) {
					this.musicListener.get().setMusicTitle(bgTitle);
				}
			}
		}
		else {
			if(this.musicListener != null && this.musicListener.get() != null) {
				this.musicListener.get().setMusicTitle(music.get(0));
			}
		}
		origSelectedRow = selectedRow;

		// Interior rows scroll one position past the selection
		if (this.musicListener != null && this.musicListener.get() != null) {
			// With 10 titles, selected row 4 gives position 5, while the first row 0 and the last
			// row 9 stay as they are.
			int pos = selectedRow;
			if (selectedRow > 0 && selectedRow < this.getItemCount()-1)
				pos++;
			this.musicListener.get().setRecyclerPosition(pos);
		}
		this.notifyDataSetChanged();
	}

	public String getCurrentItem() {
		// Reading the current item commits it, so selectionHasChanged returns false until another
		// row is tapped.
		origSelectedRow = selectedRow;
		return music.get(selectedRow);
	}

	public String getOriginalItem() {
		return music.get(origSelectedRow);
	}

	public boolean selectionHasChanged() {
		return selectedRow != origSelectedRow;
	}

	@Override
	public int getItemCount() {
		return music.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.music_selection_item,
						parent,
						false);
		return new BackgroundViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {
		BackgroundViewHolder holder = (BackgroundViewHolder)hold;

		holder.title.setText(music.get(position));
		if (position == selectedRow) {
			holder.layout.setBackground(selectedGd);
		}
		else {
			holder.layout.setBackground(null);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// position is fixed when the row is bound. Tapping the committed row again only
				// moves the highlight back, with no preview.
				selectedRow = position;
				if(selectedRow != origSelectedRow) {
					String currentOrder = UserDefaults.INSTANCE.getBackgroundMusic();
					String newOrder = music.get(position);

					// Preview the chosen track, then restore the saved setting
					UserDefaults.INSTANCE.setBackgroundMusic(newOrder);
					((AppActivity)Globals.activityContext).getPlaylistFragment().startBackgroundPlayer(true);
					// Putting the earlier value back leaves the stored setting unchanged by a tap,
					// so only the preview player sees the clicked title.
					UserDefaults.INSTANCE.setBackgroundMusic(currentOrder);

					if (musicListener != null && musicListener.get() != null)
						musicListener.get().setMusicTitle(newOrder);
				}
				// Rebinds every row so the old highlight is cleared and the new one is drawn.
				notifyDataSetChanged();
			}
		});
	}

	class BackgroundViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		RelativeLayout layout;

		public BackgroundViewHolder(View itemView) {
			super(itemView);

			title = (TextView)itemView.findViewById(R.id.title);
			layout = (RelativeLayout)itemView.findViewById(R.id.layout);
		}
	}
}
