/*
 * Holds one playlist's tracks, its play modes, the current index and a shuffle order, and steps
 * through them with next and previous. A playlist comes from one of three places. Builder makes it
 * from parallel resource arrays. Expander uses the same arrays but opens folder entries into their
 * asset files. FileData loads the JSON file that FileData.write produces, and is then passed to
 * the constructor. Builder and Expander both shuffle when they build, so the order is ready
 * whatever the mode.
 */
package com.cyvira.jahana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Playlist
{
	// Kept from the last Builder or load, so an Expander can list the asset folders.
	private static Context appContext;

	public String id;
	public String name;
	public String folder;
	public String owner;
	public String source;
	/**
	 * These defaults stay for an expanded playlist and fill in keys that a loaded file lacks.
	 */
	public Builder.Format format = Builder.Format.UNIVERSAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * Every index elsewhere in this class points into this list.
	 */
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0..size()-1 that gives the play order while shuffling; it is rebuilt
	 * whenever its length stops matching size().
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public String rootFolder;
	public String rootTitle;
	public String rootDescription;
	public String rootTrackType;
	/**
	 * -1 means no current track. The value is never checked against size(), so getCurrentItem
	 * gives null for any out-of-range value.
	 */
	private int currentIndex = -1;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum Trigger { MANUAL, AUTOMATIC }

	/**
	 * Used by Builder and Expander, which fill in the fields themselves.
	 */
	private Playlist()
	{
	}

	// Makes the playlist again from a loaded file.
	public Playlist(FileData data, Context context)
	{
		appContext = context.getApplicationContext();
		// data must have reached LOADED; before that its json is null.
		JSONObject json = data.json;
		id = string(json, "id");
		name = string(json, "name");
		folder = string(json, "folder");
		owner = string(json, "owner");
		source = string(json, "source");
		// A missing enum key keeps the default, but a name the enum doesn't know throws
		// IllegalArgumentException.
		format = Builder.Format.valueOf(json.optString("format", format.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", advanceMode.name()));
		playerState = AudioService.State.valueOf(json.optString("playerState", playerState.name()));
		rootFolder = string(json, "rootFolder");
		rootTitle = string(json, "rootTitle");
		rootDescription = string(json, "rootDescription");
		rootTrackType = string(json, "rootTrackType");
		JSONArray array = json.optJSONArray("items");
		for(int n = 0; array != null && n < array.length(); n++)
		{
			JSONObject object = array.optJSONObject(n);
			// An item without a type is an asset.
			AudioItem item = new AudioItem(string(object, "title"), string(object, "uri"), string(object, "description"), AudioItem.TrackType.valueOf(object.optString("type", AudioItem.TrackType.ASSET.name())));
			item.artist = string(object, "artist");
			item.album = string(object, "album");
			item.year = string(object, "year");
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		// The order is taken as stored; orderAt rebuilds it if its length no longer matches the
		// items.
		for(int n = 0; array != null && n < array.length(); n++) shuffleOrder.add(array.optInt(n));
		// A file without currentIndex starts with no current track.
		currentIndex = json.optInt("currentIndex", -1);
	}

	private static String string(JSONObject json, String key)
	{
		// isNull is true both for a missing key and for JSON null, so either gives null instead of
		// optString's text. Since write leaves null fields out, they come back as null.
		return json.isNull(key) ? null : json.optString(key);
	}

	// A playlist is expandable when its track types name a folder to be expanded into tracks.
	public static boolean isExpandable(Context context)
	{
		// Every entry of the track-types array is checked; one folder entry is enough.
		for(String type : context.getResources().getStringArray(R.array.Audio569369_track_types))
		{
			if(AudioItem.TrackType.parse(type) == AudioItem.TrackType.FOLDER) return true;
		}
		return false;
	}

	public int size()
	{
		// items is public and may be set to null, which counts as empty.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackFile(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isSameAs(Playlist other)
	{
		// Playlists with no id are never the same, not even as themselves.
		return other != null && id != null && id.equals(other.id);
	}

	public void shuffle()
	{
		// A new list is made each time, so code still holding the old list doesn't see it
		// reordered.
		shuffleOrder = new ArrayList<>();
		for(int n = 0; n < size(); n++) shuffleOrder.add(n);
		Collections.shuffle(shuffleOrder);
	}

	// The track order: the shuffle order while shuffling, else the items in turn.
	private int orderAt(int position)
	{
		// Example while shuffling with the order [2, 0, 1]: position 1 gives track 0.
		if(shuffleMode != ShuffleMode.SHUFFLE) return position;
		// A missing order, or one whose length no longer matches the items (for instance after
		// items was replaced), is rebuilt. This changes the play order.
		if(shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
		return shuffleOrder.get(position);
	}

	private int positionOf(int index)
	{
		if(shuffleMode != ShuffleMode.SHUFFLE) return index;
		if(shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
		// indexOf gives -1 for an index that isn't in the order, such as -1 itself, so the next
		// step starts at position 0.
		return shuffleOrder.indexOf(index);
	}

	// Moves to the next track and returns its index, or -1 when the playlist has ended. ONE_TRACK
	// repeats the track on an automatic step; a manual step always moves on, wrapping at the end.
	public int next(Trigger trigger)
	{
		int count = size();
		if(count == 0) return -1;
		// The ONE_TRACK repeat needs a valid current track. With none, it falls through and starts
		// at the first position.
		if(trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return currentIndex;
		// Example with three tracks in order and current track 2: position 3 is past the end.
		// AUTOMATIC with repeat OFF gives -1 and leaves currentIndex at 2, while ALL_TRACKS or a
		// MANUAL step wraps to 0.
		int position = positionOf(currentIndex) + 1;
		if(position >= count)
		{
			if(trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.OFF) return -1;
			position = 0;
		}
		currentIndex = orderAt(position);
		return currentIndex;
	}

	// Moves to the previous track, wrapping to the last one, and returns its index.
	public int previous()
	{
		int count = size();
		if(count == 0) return -1;
		// With no current track, positionOf gives -1, so position -2 wraps to the last track.
		int position = positionOf(currentIndex) - 1;
		if(position < 0) position = count - 1;
		currentIndex = orderAt(position);
		return currentIndex;
	}

	/**
	 * Makes a playlist from parallel resource arrays. Each array entry becomes one track, and
	 * folder entries are kept as they are.
	 */
	public static class Builder
	{
		public enum Format { UNIVERSAL }

		// The path is the playlist's id and its asset folder.
		public String path;
		public Format format = Format.UNIVERSAL;
		public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
			appContext = context.getApplicationContext();
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Replaces any earlier tracks. The four arrays are read at the same index, so none may
			// be shorter than files.
			items.clear();
			for(int n = 0; n < files.length; n++) items.add(new AudioItem(titles[n], files[n], descriptions[n], AudioItem.TrackType.parse(types[n])));
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			// id and folder both take the path; name and source stay null.
			playlist.id = path;
			playlist.folder = path;
			playlist.owner = ownerClass;
			playlist.format = format;
			playlist.advanceMode = advanceMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// This is a copy, so later setTracks calls don't change a playlist that is already
			// built.
			playlist.items = new ArrayList<>(items);
			// Shuffled even in sequential mode, so the order is ready if shuffle is turned on.
			playlist.shuffle();
			return playlist;
		}
	}

	// Loads a playlist file, or saves one as JSON.
	public static class FileData
	{
		/**
		 * load moves IDLE to LOADING and then to LOADED, CANCELLED or FAILED. write never changes
		 * the state.
		 */
		public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * volatile, so a CANCELLED set by another thread is seen by the read loop in load.
		 */
		public volatile State state = State.IDLE;
		// When the file was saved, in ms since the epoch.
		public long timestamp;
		/**
		 * Set only for saving; an instance made with the no-argument form is for loading and can't
		 * write.
		 */
		private final Playlist playlist;
		/**
		 * The parsed file, read by the Playlist constructor; it stays null until a load succeeds.
		 */
		private JSONObject json;

		public FileData()
		{
			playlist = null;
		}

		public FileData(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		// Reads the app-private file; FileNotFoundException when it isn't there.
		public void load(Context context, String name) throws IOException
		{
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream input = context.openFileInput(name);
			try
			{
				byte[] buffer = new byte[8192];
				// The cancel check runs between 8 KB reads, so a cancel takes effect at the next
				// chunk.
				for(int count; (count = input.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, count);
			}
			finally
			{
				input.close();
			}
			// A cancelled load returns without parsing and keeps the state CANCELLED; json stays
			// as it was.
			if(isCancelled()) return;
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp fails in the same way as bad JSON.
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + name, e);
			}
			state = State.LOADED;
		}

		public void write(DataOutputStream output) throws IOException
		{
			try
			{
				// Fields left null are not stored, since put with a null value removes the key;
				// the constructor reads them back as null.
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("owner", playlist.owner);
				json.put("source", playlist.source);
				json.put("format", playlist.format.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("advanceMode", playlist.advanceMode.name());
				json.put("rootFolder", playlist.rootFolder);
				json.put("rootTitle", playlist.rootTitle);
				json.put("rootDescription", playlist.rootDescription);
				json.put("rootTrackType", playlist.rootTrackType);
				JSONArray array = new JSONArray();
				for(AudioItem item : playlist.items)
				{
					JSONObject object = new JSONObject();
					object.put("title", item.title);
					object.put("uri", item.uri);
					object.put("description", item.description);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					object.put("type", item.type.name());
					array.put(object);
				}
				json.put("items", array);
				json.put("currentIndex", playlist.getCurrentIndex());
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				json.put("playerState", playlist.playerState.name());
				// The timestamp is taken at write time and kept in this object, so it can be read
				// after saving.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				// Raw UTF-8 JSON with no length prefix, which is the form load reads back.
				output.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				// JSON errors are wrapped, so write fails only with IOException.
				throw new IOException(e);
			}
		}
	}

	// Expands the resource arrays into tracks: a "folder" entry gives one track per file of its
	// asset folder, any other entry one track.
	public static class Expander
	{
		/**
		 * expand moves PENDING to RUNNING and then to FINISHED or FAILED. cancel may set CANCELLED
		 * at any time, and expand keeps it.
		 */
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile State state = State.PENDING;
		public final String id;
		public final String name;
		// The asset folder that folder entries are found in; the playlist's folder (its id) when
		// empty. Expanded files take rootTrackType (asset by default) and, with no description of
		// their own entry, rootDescription.
		public String rootFolder;
		public String rootTitle;
		public String rootDescription;
		public String rootTrackType;
		public String owner;
		/**
		 * Grows with each expand call and is never cleared.
		 */
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public Expander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		private String getFolder()
		{
			return rootFolder != null && rootFolder.length() > 0 ? rootFolder : id;
		}

		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancelled expander does nothing. One that failed or finished runs again and
			// appends to the items.
			if(isCancelled()) return this;
			state = State.RUNNING;
			// The cancel check between entries stops the loop and leaves the state CANCELLED.
			for(int n = 0; n < files.length && !isCancelled(); n++)
			{
				AudioItem.TrackType type = AudioItem.TrackType.parse(types[n]);
				if(type != AudioItem.TrackType.FOLDER)
				{
					items.add(new AudioItem(titles[n], files[n], descriptions[n], type));
					continue;
				}
				// A null or empty description on the folder entry falls back to rootDescription.
				String description = descriptions[n] != null && descriptions[n].length() > 0 ? descriptions[n] : rootDescription;
				AudioItem.TrackType fileType = rootTrackType != null ? AudioItem.TrackType.parse(rootTrackType) : AudioItem.TrackType.ASSET;
				try
				{
					// Needs appContext, so a Builder or a loaded Playlist must have been made
					// first. For example, folder "x" with entry "bells" lists assets/x/bells.
					String[] names = appContext.getAssets().list(getFolder() + "/" + files[n]);
					// Sorting keeps the track order independent of how the assets are listed.
					Arrays.sort(names);
					for(String file : names)
					{
						// The file name without its extension is the track's title.
						int dot = file.lastIndexOf('.');
						// Example: "intro.mp3" in entry "bells" gives the title "intro" and the
						// uri "bells/intro.mp3", relative to the playlist's folder. A name whose
						// only dot is its first character is kept whole.
						items.add(new AudioItem(dot > 0 ? file.substring(0, dot) : file, files[n] + "/" + file, description, fileType));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					state = State.FAILED;
					// Items added before the failure stay, but toPlaylist gives null.
					return this;
				}
			}
			// Only a run that wasn't cancelled becomes FINISHED.
			if(state == State.RUNNING) state = State.FINISHED;
			return this;
		}

		// The expanded playlist, or null unless the expansion finished.
		public Playlist toPlaylist()
		{
			if(state != State.FINISHED) return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			// The expanded uris are relative to this folder.
			playlist.folder = getFolder();
			playlist.owner = owner;
			playlist.rootFolder = rootFolder;
			playlist.rootTitle = rootTitle;
			playlist.rootDescription = rootDescription;
			playlist.rootTrackType = rootTrackType;
			playlist.items = new ArrayList<>(items);
			playlist.shuffle();
			return playlist;
		}
	}
}
