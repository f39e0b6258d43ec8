/*
 * Drives the playlist manager service through its start intents and checks, in order, the
 * broadcasts it sends and the list it leaves in the shared current-playlist slot. setUp registers
 * one local receiver for the five broadcast names and records each one in events, so a test can
 * compare the whole sequence at once. Intents go through startService and run only when
 * AppHarness.runStartedServices is called, which lets a test queue work and then drain it. Some
 * tests launch the activity to see how it answers those broadcasts by saving, expanding and
 * showing progress.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.cyvira.jahana.Audio569369.PlaylistManager.";
	private static final String EXTRA = "com.cyvira.jahana.PlaylistManager.extra.";
	private static final String FILE = "Audio569369_playlist.json";
	// Each broadcast as "name/status": the status it carries, else the stored one.
	private final List<String> events = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		app = AppHarness.app();
		AppHarness.reset();
		IntentFilter filter = new IntentFilter();
		for(String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) filter.addAction(PREFIX + "broadcast." + name);
		// The filter lists the default category so that broadcasts carrying it, such as those sent
		// by broadcast(), still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Cuts the prefix plus "broadcast." (ten characters) off the action, so
				// "...PlaylistManager.broadcast.PLAYLIST_SAVED" is logged as "PLAYLIST_SAVED"; the
				// stored status covers broadcasts sent without one.
				events.add(intent.getAction().substring(PREFIX.length() + 10) + "/" + (status != null ? status : Audio569369_PlaylistManager.getStatus(app).name()));
			}
		}, filter);
	}

	private Intent intent(String action)
	{
		// Every request names the same file, and a test can override the name by putting the extra
		// again, as the empty-name load does.
		return new Intent(PREFIX + "action." + action, null, app, Audio569369_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expand()
	{
		// Expansion reads its tracks from the same four resource arrays the shipped list is built
		// from, so an expanded list can be compared with PlaylistTest.shipped.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio569369_track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio569369_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio569369_track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio569369_track_types);
	}

	private void run(Intent intent) throws Exception
	{
		// Robolectric only records the start; nothing runs until the harness drains the recorded
		// intents.
		app.startService(intent);
		AppHarness.runStartedServices();
	}

	private PlaylistAdapter launch(String modeKey, String mode)
	{
		Audio569369 activity = AppHarness.launch(null).get();
		// Drops the services the launch started, so only the test's own intents run later. The
		// mode is written after the launch, so a test that sees it applied shows the activity
		// reads it when a list arrives.
		shadowOf(app).clearStartedServices();
		app.getSharedPreferences("com.cyvira.jahana.AudioActivity", 0).edit().putString(modeKey, mode).commit();
		return (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
	}

	private void broadcast(String name, String status)
	{
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATUS", status));
		// Local broadcasts are delivered on the main looper, so idling lets the receivers run
		// before the caller checks anything.
		AppHarness.idle();
	}

	@Test
	public void saveThenLoadFreshReplacesTheActivityListKeepingStoredModes() throws Exception
	{
		PlaylistAdapter adapter = launch("REPEAT_MODE", "ONE_TRACK");
		Playlist saved = adapter.playlist;
		// SAVE writes the list held in this slot; with none set it fails, as the expand test
		// shows.
		Audio569369_PlaylistManager.setCurrentPlaylist(saved);
		run(intent("SAVE"));
		run(intent("LOAD"));
		// The activity saves the list it was given.
		assertEquals(Arrays.asList("PLAYLIST_SAVED/SAVED", "PLAYLIST_LOADED/FRESH", "PLAYLIST_SAVED/SAVED"), events);
		Playlist loaded = Audio569369_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.items, loaded.items);
		// The same object, not an equal copy: the activity takes the loaded list itself and hands
		// it on to the audio service too.
		assertSame(loaded, adapter.playlist);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertSame(loaded, AppHarness.audioService.getPlaylist());
	}

	@Test
	public void loadReportsMissingUnnamedAndStaleFiles() throws Exception
	{
		// No file has been saved yet, so this first load reports NOT_FOUND; the empty name next
		// ends in ERROR_LOADING instead.
		run(intent("LOAD"));
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		Audio569369_PlaylistManager.setCurrentPlaylist(PlaylistTest.shipped(app));
		run(intent("SAVE"));
		File file = app.getFileStreamPath(FILE);
		// Rewrites the saved JSON with a timestamp of one millisecond after the epoch, so the
		// default age limit treats the file as stale.
		Files.write(file.toPath(), new JSONObject(new String(Files.readAllBytes(file.toPath()))).put("timestamp", 1L).toString().getBytes());
		run(intent("LOAD"));
		// With no age limit the old file loads.
		run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "ERROR/ERROR_LOADING", "PLAYLIST_SAVED/SAVED", "PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_LOADED/FRESH"), events);
	}

	@Test
	public void expandNeedsAPlaylistThenSavesAndLoadsFresh() throws Exception
	{
		// With no current playlist, both expanding and saving fail, giving the first two events.
		run(expand());
		run(intent("SAVE"));
		Playlist.Builder builder = new Playlist.Builder(app);
		// Only a path and an owner are set; the expansion fills the tracks from the arrays named
		// in expand().
		builder.path = "Audio569369/playlist_1009489_881808_569369";
		builder.ownerClass = Audio569369.class.getName();
		Audio569369_PlaylistManager.setCurrentPlaylist(builder.build());
		run(expand());
		Playlist expanded = Audio569369_PlaylistManager.getCurrentPlaylist();
		assertEquals(builder.path, expanded.id);
		assertEquals(PlaylistTest.shipped(app).items, expanded.items);
		assertEquals(builder.ownerClass, expanded.owner);
		// Saving after expanding overwrites the EXPANDED status.
		run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		run(intent("LOAD"));
		// The owner survives the round trip through the saved file.
		assertEquals(builder.ownerClass, Audio569369_PlaylistManager.getCurrentPlaylist().owner);
		assertEquals(Arrays.asList("ERROR/ERROR_EXPANDING", "ERROR/ERROR_SAVING", "PLAYLIST_EXPANDED/EXPANDED", "PLAYLIST_EXPANDED/SAVED", "PLAYLIST_SAVED/SAVED", "PLAYLIST_LOADED/FRESH"), events);
	}

	@Test
	public void cancelEndsLaterLoadingAndExpanding() throws Exception
	{
		// The service is built and called directly, so onHandleIntent runs on the test thread in
		// the order written. The cancellation taken by onStartCommand holds for both later jobs,
		// and a playlist is set before expanding so that only the cancellation can end it.
		Audio569369_PlaylistManager manager = Robolectric.buildService(Audio569369_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(intent("LOAD"));
		Audio569369_PlaylistManager.setCurrentPlaylist(PlaylistTest.shipped(app));
		manager.onHandleIntent(expand());
		// The two error broadcasts wait on the main looper until here.
		AppHarness.idle();
		assertEquals(Arrays.asList("ERROR/CANCELLED_LOADING", "ERROR/CANCELLED_EXPANDING"), events);
	}

	@Test
	public void notLoadedMakesTheActivityExpandItsList() throws Exception
	{
		PlaylistAdapter adapter = launch("PLAYLIST_MODE", "SHUFFLE");
		// The test sends NOT_FOUND itself, as if a load had failed. The activity answers by
		// starting an EXPAND, which the next line runs, and its save after expanding gives the
		// last two events.
		broadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
		AppHarness.runStartedServices();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED/SAVED", "PLAYLIST_SAVED/SAVED"), events);
		Playlist expanded = Audio569369_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, adapter.playlist);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		assertSame(expanded, AppHarness.audioService.getPlaylist());
	}

	@Test
	public void expandableActivityShowsRefreshProgressAndSavesOnStop() throws Exception
	{
		// The first launch is ended so that the controller below is the only activity, and
		// clearing its started services keeps them from running later.
		AppHarness.launch(null).pause().stop().destroy();
		shadowOf(app).clearStartedServices();
		// Recreated as an expandable activity while the manager expands: progress shows until it reports.
		app.getSharedPreferences("com.cyvira.jahana.Audio569369.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		Bundle state = new Bundle();
		state.putBoolean("PlaylistIsExpandable", true);
		state.putBoolean("NeedRefreshAction", true);
		ActivityController<Audio569369> controller = Robolectric.buildActivity(Audio569369.class).setup(state);
		Audio569369 activity = controller.get();
		AppHarness.idle();
		// The status stored as EXPANDING tells the recreated activity that a job is in progress,
		// so the refresh progress shows before any service runs.
		assertNotNull(activity.findViewById(R.id.refresh_progress));
		broadcast("ERROR", "ERROR_EXPANDING");
		assertNull(activity.findViewById(R.id.refresh_progress));
		// Refresh starts a new expansion, and the progress shows until that service runs and
		// reports.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		AppHarness.idle();
		assertNotNull(activity.findViewById(R.id.refresh_progress));
		AppHarness.runStartedServices();
		assertNull(activity.findViewById(R.id.refresh_progress));
		// Three rows: the expanded shipped tracks.
		assertEquals(3, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Deleting the file first proves that the save below comes from stopping the activity.
		app.deleteFile(FILE);
		controller.pause().stop();
		AppHarness.runStartedServices();
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
