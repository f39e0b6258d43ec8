/*
 * Shows a Playlist in a RecyclerView and passes taps and long-press menus to listeners by row
 * position. The row position is the track index, so getItem and isCurrentIndex are called with it
 * directly. setPlaylist redraws every row. Changing the current index does not, so the adapter has
 * to be notified for the bold title to move.
 */
package com.cyvira.jahana;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// One row per track showing its title; the current track's title is bold.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener
	{
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * Assigning this field directly skips the redraw that setPlaylist does.
	 */
	public Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows, which also keeps onBindViewHolder from being called with
		// it.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		ViewHolder(View view)
		{
			super(view);
			// The row layout's root must be the TextView itself, or this cast throws.
			title = (TextView)view;
			view.setOnClickListener(this);
			// A long press opens the context menu, whose choice goes to the activity.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed, and it is passed on unchanged.
			if(clickListener != null) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if(contextMenuListener != null) contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
		}
	}
}
