/*
 * Shows a list of AudioTrack rows, each in a TrackAdapterHolder whose height is a fixed share of
 * Globals.viewHeight. Every holder the adapter creates gets the same weak listener reference the
 * adapter was built with. Binding passes the track and its position to setParameters.
 */
package com.prirovia.audioengine.Adapters;

import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.classes.AudioTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapterHolder> {
	ArrayList<AudioTrack> tracks;
	WeakReference<TrackAdapterHolder.TrackAdapterListener> trackAdapterListenerWeakReference;

	public TrackAdapter(WeakReference<TrackAdapterHolder.TrackAdapterListener> trackAdapterListenerWeakReference) {
		this.trackAdapterListenerWeakReference = trackAdapterListenerWeakReference;
	}

	/**
	 * Stores the list itself and calls no notify method. tracks is null until this runs, so
	 * getItemCount needs it to be called first.
	 */
	public void setTracks(ArrayList<AudioTrack> t) {
		tracks = t;
	}

	@Override
	public int getItemCount() {
		return tracks.size();
	}

	@Override
	public TrackAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		PercentRelativeLayout v = (PercentRelativeLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.track_adapter_holder, parent, false);

		double height = Globals.viewHeight;
		// Rows are 8.5% of the view height, so a viewHeight of 1600 gives 136 px.
		PercentRelativeLayout.LayoutParams lp = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(height * 0.085));
		v.setLayoutParams(lp);

		final PercentRelativeLayout theView = v;

		ViewTreeObserver vto = v.getViewTreeObserver();
		// The listener only unregisters itself on the first layout pass. Before API 16 only the
		// older removal method name is available.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = theView.getViewTreeObserver();
				if(Build.VERSION.SDK_INT < 16)
					obs.removeGlobalOnLayoutListener(this);
				else
					obs.removeOnGlobalLayoutListener(this);
			}
		});
		final TrackAdapterHolder holder = new TrackAdapterHolder(v);
		holder.trackAdapterListenerWeakReference = this.trackAdapterListenerWeakReference;

		return holder;
	}

	@Override
	public void onBindViewHolder(TrackAdapterHolder holder, int position) {
		holder.setParameters(tracks.get(position), position);
	}

}
