/*
 * Shows one track row with its title and favorite icon, and forwards favorite and play taps to a
 * TrackAdapterListener. setParameters refreshes the row for a track and records its index. The
 * click handlers read that index at tap time, so a recycled holder reports its current position.
 */
package com.prirovia.audioengine.Adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.classes.AudioTrack;

import java.lang.ref.WeakReference;

public class TrackAdapterHolder extends RecyclerView.ViewHolder {
	TextView trackTitle;
	View parent;
	int idx;
	ImageView favoriteImage;
	Typeface typeface;
	WeakReference<TrackAdapterHolder.TrackAdapterListener> trackAdapterListenerWeakReference;

	/**
	 * True when a free-row limit is set and the user has not unlocked. With unlocked at 3, rows 0
	 * to 2 behave normally and later rows show the locked icon.
	 */
	boolean needToCheckLock() {
		return Globals.unlocked > 0 && !UserDefaults.INSTANCE.getUnlocked();
	}

	public TrackAdapterHolder(View holder) {
		super(holder);

		parent = holder;
		trackTitle = (TextView)holder.findViewById(R.id.trackTitle);
		// The layout's own typeface is kept, so bold and normal are always derived from it rather
		// than from a previous style.
		typeface = trackTitle.getTypeface();
		favoriteImage = (ImageView) holder.findViewById(R.id.favoriteImage);
		favoriteImage.setScaleType(ImageView.ScaleType.FIT_XY);
		Button favoriteButton = (Button)holder.findViewById(R.id.favoriteButton);
		favoriteButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (trackAdapterListenerWeakReference != null) {
							trackAdapterListenerWeakReference.get().onFavorite(idx);
						}
					}
				}
		);
		Button playButton = (Button)holder.findViewById(R.id.playButton);
		playButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (trackAdapterListenerWeakReference != null) {
							trackAdapterListenerWeakReference.get().onPlay(idx);
						}
					}
				}
		);

	}

	public void setParameters(AudioTrack at, int index) {
		// About a third of the row height TrackAdapter uses: a viewHeight of 1600 gives 136 px
		// times 0.33, which is cast down to 44 px.
		int textSize = (int)(Globals.viewHeight * 0.085f * 0.33f);
		trackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		idx = index;
		if(at.selected) {
			trackTitle.setTypeface(typeface, Typeface.BOLD);
		}
		else {
			trackTitle.setTypeface(typeface, Typeface.NORMAL);
		}

		trackTitle.setText(at.displayTitle);
		if(needToCheckLock()) {
			if (index >= Globals.unlocked) {
				favoriteImage.setImageDrawable(Globals.favoriteLocked);
			} else {
				if (at.favorite) {
					favoriteImage.setImageDrawable(Globals.favoriteOn);
				} else
					favoriteImage.setImageDrawable(Globals.favoriteOff);
			}
		}
		else {
			if (at.favorite) {
				favoriteImage.setImageDrawable(Globals.favoriteOn);
			}
			else
				favoriteImage.setImageDrawable(Globals.favoriteOff);
		}
	}

	public interface TrackAdapterListener {
		void onFavorite(int index);
		void onPlay(int index);
	}

}
