/*
 * Binds a Playlist to RecyclerView rows inflated from R.layout.playlist_item. Each time a row is
 * bound, onBindViewHolder reads the playlist's item, current index and playerState, so changes to
 * any of them show only after the adapter is notified. setPlaylist notifies for a whole new
 * playlist. Each row's holder sends clicks and context-menu requests to the two listeners, using
 * the row's position at the moment of the event.
 */
package com.cydalio.songs.pilal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a {@link Playlist}: the current track's title is bold, and its marker shows
 * whether it plays or is paused. A click goes to the {@link TrackClickListener}; a long press opens
 * a context menu that the {@link TrackContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Public, but assigning it directly skips the notifyDataSetChanged that setPlaylist does, so
	 * rows keep showing the old data.
	 */
	public Playlist playlist;

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never reached while playlist is
		// null.
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
		// the layout's params are applied.
		return new TrackViewHolder(this.inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = this.playlist.getItem(position);
		boolean current = position == this.playlist.getCurrentIndex();

		// A position the playlist has no item for gets a blank title.
		holder.title.setText(item != null ? item.title : null);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

		AudioService.PlayerState state = this.playlist.playerState;
		// Preparing counts as playing, so the play marker already shows while the track is
		// loading; every other state hides the marker.
		if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
			holder.indicator.setImageResource(R.drawable.ic_play);
			holder.indicator.setVisibility(View.VISIBLE);
		} else if (current && state == AudioService.PlayerState.Paused) {
			holder.indicator.setImageResource(R.drawable.ic_pause);
			holder.indicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space in the row's layout.
			holder.indicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Inner, not static, so its callbacks can reach the adapter's two listeners; the constructor
	 * registers it for both events on the row view.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final ImageView indicator;

		TrackViewHolder(View itemView) {
			super(itemView);
			this.title = itemView.findViewById(R.id.track_row_title);
			this.indicator = itemView.findViewById(R.id.track_row_indicator);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			int position = this.getAdapterPosition();
			// getAdapterPosition is NO_POSITION while the row's item is being removed or an update
			// is pending; such events are dropped rather than sent with a stale index.
			if (position != RecyclerView.NO_POSITION) {
				PlaylistAdapter.this.clickListener.onTrackClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = this.getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				PlaylistAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		}
	}
}
