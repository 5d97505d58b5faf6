/*
 * Binds a shared Playlist to a RecyclerView, one row per track, and reads every row's content and
 * highlight from the playlist at bind time. A row's click handler and context-menu handler are
 * attached once, when the row view is created, and look up the row's position only when they fire.
 * The context menu gets the screen's own entries first, then the cache and playback entries for
 * that track.
 */
package com.mivorio.dev625086.app601991;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track's row
 * activated. Row clicks and the building of a row's context menu go to the screen, with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackClickListener {
		void onTrackClicked(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final @LayoutRes int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Redraws every row, since the new playlist may differ in size and in which track is current.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Rows are recycled for other positions, so both handlers read getAdapterPosition() when
		// they fire instead of capturing a position now; it is -1 (RecyclerView.NO_POSITION) when
		// the row is no longer bound.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackClicked(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				menuListener.onCreateTrackContextMenu(menu, position);
				// Added after the screen's entries so they follow them in the menu; a position of
				// -1 finds no item and adds nothing.
				addCacheEntries(menu, position);
			}
		});
		return holder;
	}

	/**
	 * The offline cache's entries that every screen's onContextItemSelected handles: the group is
	 * the action, the item id the row position.
	 */
	private void addCacheEntries(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) return;
		// Download entries appear only for tracks that can be downloaded and are not live streams;
		// pause, stop and rewind appear only on the current track's row.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
		if (playlist.isCurrentIndex(position)) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind, true or false, because a recycled row would otherwise keep the
		// highlight of the track it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
