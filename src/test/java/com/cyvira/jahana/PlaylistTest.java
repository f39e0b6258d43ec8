/*
 * Checks how Playlist steps between tracks under each repeat, shuffle and trigger setting, and how
 * the Expander turns folder entries into track lists. shipped builds the bundled list that the
 * other test classes compare against.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	// The shipped playlist, built from the arrays as the activity builds it.
	static Playlist shipped(Context context)
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.path = "Audio569369/playlist_1009489_881808_569369";
		Resources res = context.getResources();
		builder.setTracks(res.getStringArray(R.array.Audio569369_track_files), res.getStringArray(R.array.Audio569369_track_titles),
				res.getStringArray(R.array.Audio569369_track_descriptions), res.getStringArray(R.array.Audio569369_track_types));
		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowRepeatShuffleAndTrigger()
	{
		Playlist list = shipped(AppHarness.app());
		// Three tracks, with the current one set to the last. Each call moves the current index,
		// as the later results show: after MANUAL wraps to 0, previous wraps back to 2.
		list.setCurrentIndex(2);
		assertEquals(-1, list.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(0, list.next(Playlist.Trigger.MANUAL));
		assertEquals(2, list.previous());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, list.next(Playlist.Trigger.AUTOMATIC));
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, list.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(1, list.next(Playlist.Trigger.MANUAL));
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffle steps through shuffleOrder from the current track's place. Current is 1, so
		// automatic steps give 2, then 0, then -1 past the end, and previous from 0 gives 2.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
		assertEquals(2, list.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(0, list.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(-1, list.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, list.previous());
	}

	@Test
	public void folderEntriesExpandIntoTheirFilesUnlessCancelled()
	{
		assertFalse(Playlist.isExpandable(AppHarness.app()));
		shipped(AppHarness.app());
		Playlist.Expander expander = new Playlist.Expander("list", "List");
		expander.rootFolder = "Audio569369";
		String[] files = {"playlist_1009489_881808_569369", "http://127.0.0.1/a.mp3"};
		// A folder entry becomes one ASSET track per file in that asset folder, ordered by name
		// (one, three, two), with uris under the folder. The url entry keeps its title and becomes
		// a URL track.
		Playlist list = expander.expand(files, new String[]{"Words", "Web"}, new String[]{"", ""}, new String[]{"folder", "url"}).toPlaylist();
		ArrayList<String> tracks = new ArrayList<>();
		for(AudioItem item : list.items) tracks.add(item.title + " " + item.uri.replace(files[0], "") + " " + item.type);
		assertEquals(Arrays.asList("one /one.wav ASSET", "three /three.wav ASSET", "two /two.wav ASSET", "Web " + files[1] + " URL"), tracks);
		assertEquals("Audio569369", list.folder);
		expander = new Playlist.Expander("list", "List");
		expander.cancel();
		// A cancelled expander yields no playlist, whatever it is given.
		assertNull(expander.expand(files, files, files, files).toPlaylist());
	}
}
