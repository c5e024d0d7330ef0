/*
 * Binds a Playlist to RecyclerView rows inflated from audio_list_item. Each bind reads the item
 * and whether it is the active one, then picks a single status text for it. Replacing the playlist
 * or the cache manager rebinds every row. Taps and long presses report the holder's position at
 * the moment of the event.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list screen's rows: each episode's title and its state, the current track in bold. A tap
 * and a long press go to the screen's listeners.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener
	{
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	/**
	 * May be null. getItemCount then reports 0, so onBindViewHolder is never reached without a
	 * playlist.
	 */
	Playlist playlist;
	private CacheManager cacheManager;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist, CacheManager cacheManager)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheManager = cacheManager;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds all rows, since any row's title, bold state or status may
		// differ in the new data.
		notifyDataSetChanged();
	}

	void setCacheManager(CacheManager cacheManager)
	{
		this.cacheManager = cacheManager;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isActive(position);
		holder.titleView.setText(item.title);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The current track shows the list's playback state; any other its cache state.
		String status = "";
		// The active row shows the state's enum name unchanged. When the state is Stopped, the
		// active row falls through to its cache status like any other row, and with no cache
		// manager the status stays blank.
		if (current && playlist.status != AudioService.PlaybackState.Stopped)
			status = playlist.status.name();
		else if (cacheManager != null)
			status = cacheManager.getStatus(item.uri).getDisplayText(context);
		holder.statusView.setText(status);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView statusView;

		TrackViewHolder(View view)
		{
			super(view);
			titleView = (TextView)view.findViewById(R.id.title_text);
			statusView = (TextView)view.findViewById(R.id.status_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is read at tap time, so a row moved since binding reports its
			// current index. It is RecyclerView.NO_POSITION (-1) while the data is being changed,
			// and the listener gets that value too.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The listener fills the menu, and the long-pressed row's position is taken the same
			// way as for a tap.
			contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
