/*
 * Runs AudioCacheService against a local HTTP server inside the test process. setUp clears the
 * stored cache maps and process state, serves three paths whose content type and status decide how
 * a download ends, and listens for the service's local broadcasts. The listener records the last
 * segment of each action and keeps the latest ERROR intent. Tests launch the activity so the
 * service is bound and its cache is loaded, then send action intents and let AppHarness run the
 * started services. They then check files, cache maps, broadcasts and foreground state.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The audio cache service's intents, its replies from the downloader, saver, loader and updater, and the activity's bind and cache pass.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The bytes every path returns until a test replaces body; downloaded files are compared
	 * against them.
	 */
	private static final byte[] BODY = "ID3 not quite a song".getBytes();
	/**
	 * Shared start of the service's action and broadcast names: send appends action., and setUp
	 * appends broadcast..
	 */
	private static final String PREFIX = "com.cyvira.jahana.AudioCache.";
	private HttpServer server;
	// What the server sends for each file.
	private volatile byte[] body = BODY;
	private String base;
	/**
	 * The last dot-separated segment of each broadcast action received, in arrival order, so the
	 * tests can check with plain names.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * The latest ERROR broadcast, kept so its extras can be read.
	 */
	private Intent error;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			if(intent.getAction().endsWith("ERROR")) error = intent;
		}
	};

	@Before
	public void setUp() throws Exception
	{
		AppHarness.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stores null under every file name the tests use, so no map loaded by an earlier test is
		// still held.
		for(String name : new String[]{"audio_cache.dat", "Audio569369_cache.dat", "saved.dat", "other.dat"}) AudioCacheService.putCacheMap(name, null);
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One body is served under three outcomes: audio, an HTML content type, and a 404.
		serve("/song.mp3", "audio/mpeg", 200);
		serve("/page.mp3", "text/html; charset=utf-8", 200);
		serve("/gone.mp3", "audio/mpeg", 404);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for(String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"}) filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(AppHarness.app()).unregisterReceiver(receiver);
		server.stop(0);
	}

	private void serve(String path, final String type, final int code)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is read from the current body, so replacing body changes both the header
			// and the payload.
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	// Launches the activity and runs the cache loads its bind starts.
	private static AudioCacheService launch() throws Exception
	{
		AppHarness.launch(null);
		AppHarness.runStartedServices();
		return AppHarness.cacheService;
	}

	private static void send(String action, String extra, String value) throws Exception
	{
		// The intent names its component, which runStartedServices needs in order to find the
		// service class.
		AppHarness.app().startService(new Intent(PREFIX + "action." + action, null, AppHarness.app(), AudioCacheService.class).putExtra(extra, value));
		AppHarness.runStartedServices();
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception
	{
		AudioCacheService service = launch();
		String uri = base + "/song.mp3";
		// A PendingIntent with an action the test can spot among the activities started after the
		// download.
		PendingIntent autoplay = PendingIntent.getActivity(AppHarness.app(), 0, new Intent("test.AUTOPLAY"), 0);
		AppHarness.app().startService(new Intent(PREFIX + "action.DOWNLOAD", null, AppHarness.app(), AudioCacheService.class)
				.putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri).putExtra("com.cyvira.jahana.extra.AUTOPLAY", true)
				.putExtra(AudioCacheService.INTENT_EXTRA_AUTOPLAY_INTENT, autoplay));
		AppHarness.runStartedServices();
		assertArrayEquals(BODY, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.isCached(uri));
		assertTrue(broadcasts.contains("DOWNLOADED"));
		// Foreground mode ends once no download is left running, and the download notification is
		// gone as well.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
		// The autoplay PendingIntent was sent, which started the activity intent it wraps.
		assertEquals("test.AUTOPLAY", shadowOf(AppHarness.app()).getNextStartedActivity().getAction());

		// A second download of a cached URI only answers with ALREADY_IN_CACHE.
		send("DOWNLOAD", AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
		assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));

		// With OVERWRITE the server's new version replaces the cached file.
		body = "ID3 a newer song".getBytes();
		AppHarness.app().startService(new Intent(PREFIX + "action.DOWNLOAD", null, AppHarness.app(), AudioCacheService.class)
				.putExtra(AudioCacheService.INTENT_EXTRA_FROM_URI, uri).putExtra(AudioCacheService.INTENT_EXTRA_OVERWRITE, true));
		AppHarness.runStartedServices();
		// The file now holds the new body, not BODY.
		assertArrayEquals(body, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		// The ALREADY_IN_CACHE answer left no download counted, so foreground ends with this one.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadRefusesHtmlAndMissingFiles() throws Exception
	{
		AudioCacheService service = launch();
		// Both the HTML content type and the 404 must end as ERROR, with the file and a message in
		// the extras, and with nothing in the map or on disk.
		for(String uri : new String[]{base + "/page.mp3", base + "/gone.mp3"})
		{
			// Cleared on each pass, so the ERROR check covers only this URI.
			broadcasts.clear();
			send("DOWNLOAD", AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertTrue(broadcasts.contains("ERROR"));
			assertEquals(uri, error.getStringExtra(AudioCacheService.INTENT_EXTRA_FILE));
			assertNotNull(error.getStringExtra(AudioCacheService.INTENT_EXTRA_ERROR_MESSAGE));
			assertFalse(service.isCached(uri) || new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		AudioCacheService service = launch();
		String uri = base + "/song.mp3";
		send("DOWNLOAD", AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
		File file = new File(service.getItemPath(uri));
		assertTrue(file.exists());
		send("DELETE", AudioCacheService.INTENT_EXTRA_FROM_URI, uri);
		// DELETED arrives from work off the main thread, so the test polls rather than checking at
		// once.
		AppHarness.await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception
	{
		AudioCacheService service = launch();
		String uri = base + "/song.mp3";
		// Fills in a record by hand, with flag, size and a relative path, without any download.
		service.setItemFlag(uri, true);
		service.setItemSize(uri, 42);
		service.cacheMap.setPath(uri, "song.mp3");
		send("SAVE_CACHE", AudioCacheService.INTENT_EXTRA_FILENAME, "saved.dat");
		assertTrue(broadcasts.contains("SAVED"));

		// Drops the in-memory map, so LOAD_CACHE has to read saved.dat from disk.
		AudioCacheService.putCacheMap("saved.dat", null);
		// A service built apart from launch shows that the map comes from the file, not from the
		// first instance.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// onStartCommand is called directly; the service work it starts runs in the next line.
		fresh.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE").putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "saved.dat"), 0, 1);
		AppHarness.runStartedServices();
		AudioCacheMap map = AudioCacheService.getCacheMap("saved.dat");
		assertTrue(map.isCached(uri));
		assertEquals(42, map.getItem(uri).size);
		// The stored relative path resolves to the same full path in both maps.
		assertEquals(service.getItemPath(uri), map.getItemPath(uri));
		assertTrue(fresh.isCached(uri));

		broadcasts.clear();
		// A file that was never written must end with an ERROR broadcast.
		fresh.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE").putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, "missing.dat"), 0, 2);
		AppHarness.runStartedServices();
		assertTrue(broadcasts.contains("ERROR"));
	}

	@Test
	public void bindSelectsTheSharedCacheAndMergesTheActivityCache() throws Exception
	{
		// Both cache files are written before launch: the shared one and the activity's own.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setFlag("http://x/shared.mp3", true);
		AudioCacheSaver.write(AppHarness.app(), "audio_cache.dat", shared);
		AudioCacheMap own = new AudioCacheMap(null);
		own.setFlag("http://x/own.mp3", true);
		AudioCacheSaver.write(AppHarness.app(), "Audio569369_cache.dat", own);

		AudioCacheService service = launch();
		assertEquals("audio_cache.dat", service.currentFilename);
		assertTrue(service.isCached("http://x/shared.mp3"));
		assertTrue(service.isCached("http://x/own.mp3"));
		// The activity's own file disappears once merged; this happens off the main thread, so the
		// test waits for it.
		AppHarness.await(() -> !AppHarness.app().getFileStreamPath("Audio569369_cache.dat").exists());
		assertTrue(AudioCacheService.isMarkedNotFound(AppHarness.app(), "Audio569369_cache.dat"));
		// Both entries were saved back into the shared file.
		AudioCacheMap saved = AudioCacheLoader.read(AppHarness.app(), "audio_cache.dat");
		assertTrue(saved.isCached("http://x/shared.mp3") && saved.isCached("http://x/own.mp3"));
	}

	@Test
	public void cachePassClearsLostFilesAndMarksThePlayingTrack() throws Exception
	{
		// Tracks prepare at once and last 60 s, so playback is still running when the cache pass
		// happens.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Audio569369> controller = AppHarness.launch(null);
		AppHarness.runStartedServices();
		AudioCacheService service = AppHarness.cacheService;
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.getChildAt(0).performClick();
		AppHarness.runStartedServices();
		assertTrue(AppHarness.audioService.isPlaying());
		String playing = AppHarness.audioService.getCurrentItem().uri;
		// Row 0 was clicked, so the track at index 1 is a different one from the playing track.
		String lost = AppHarness.audioService.getPlaylist().getItem(1).uri;
		service.setItemFlag(lost, true);
		// Marked as cached with a file that was never written, so the pass finds it missing.
		service.cacheMap.setPath(lost, "lost.mp3");

		// Stopping and restarting the activity makes it run its cache pass again.
		controller.stop();
		controller.restart();
		AppHarness.idle();
		AppHarness.await(() -> !service.isCached(lost) && service.getItem(playing).status == CacheItem.Status.PLAYING);
	}

	@Test
	public void downloadFromAnotherCacheFileIsRecordedInThatFile() throws Exception
	{
		AudioCacheService service = launch();
		String uri = base + "/song.mp3";
		service.download(uri);
		// The download is queued but has not run yet when the service switches to other.dat.
		service.selectCache("other.dat", false);
		broadcasts.clear();
		// Runs the queued download now; its record must go to audio_cache.dat, the file that was
		// current when the download was asked for.
		AppHarness.runStartedServices();
		AudioCacheMap recorded = AudioCacheLoader.read(AppHarness.app(), "audio_cache.dat");
		assertTrue(recorded.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(uri));
		assertTrue(new File(recorded.getItemPath(uri)).exists());
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
