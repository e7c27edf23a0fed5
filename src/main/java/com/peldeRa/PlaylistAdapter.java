/*
 * binds a Playlist to a RecyclerView: the row count and each row come from the one playlist field,
 * which setPlaylist swaps before redrawing every row; a bound row shows its item's title, marks
 * the current index, and passes its position to the click and context-menu listeners given at
 * construction.
 */
package com.peldeRa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * a row per track of a playlist, the current track marked; a tap selects the track, a long press opens its menu
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * told the adapter position of a tapped row
	 */
	public interface OnTrackClickListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackContextListener {
		void buildContextMenu(ContextMenu menu, int position);
	}

	/**
	 * looks both child views up once per row, so binding doesn't search the layout again;
	 * rowLayout must hold both ids
	 */
	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View nowPlaying;

		RowHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			nowPlaying = itemView.findViewById(R.id.row_now_playing);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * null is allowed and leaves the list with no rows; every row is rebound since no finer change
	 * is reported
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		// no null check here, unlike getItem: rows are only bound while getItemCount is above
		// zero, which needs a playlist
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// INVISIBLE rather than GONE keeps the marker's space, so the row doesn't shift when the
		// current track moves
		holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setActivated(current);
		// the position is fixed at bind time; both listeners get the index the row had when last
		// bound
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextListener.buildContextMenu(menu, position);
			}
		});
	}
}
