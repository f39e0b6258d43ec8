/*
 * Tests the track info dialog opened from a row's context menu. For an asset it shows metadata;
 * for a live stream it also fetches a status page from the stream's host; for a missing asset it
 * shows only the title and description. The stream is served by a local HttpServer whose one
 * handler counts requests, waits on gate and returns page. A test can therefore change the reply,
 * hold it back or count fetches. The activity's fields showingTrackInfo, trackInfoTask,
 * trackInfoTitle, trackInfoShoutcast and lastBadHtml are read directly to follow the background
 * fetch.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private ActivityController<Audio569369> controller;
	private Audio569369 activity;
	private HttpServer server;
	/**
	 * Comma-separated status fields, which the stream test reads as: 5 listeners, 1 online, peak
	 * 9, max 100, 4 unique, 128 kbps, then the song title with its comma kept.
	 */
	private volatile String page = "<html><body>5,1,9,100,4,128,Song, with comma</body></html>";
	/**
	 * Volatile because the server thread reads page and gate; a count of zero lets requests
	 * through at once.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private final AtomicInteger requests = new AtomicInteger();
	// Long enough for the dialog to scroll.
	private static final String LOST = "Lost" + new String(new char[80]).replace("\0", "\nline");

	@Before
	public void setUp() throws Exception
	{
		AppHarness.reset();
		controller = AppHarness.launch(null);
		activity = controller.get();
	}

	@After
	public void tearDown()
	{
		DataSource.reset();
		// Releasing the gate first lets a handler that is still waiting finish before the server
		// stops.
		gate.countDown();
		if(server != null) server.stop(0);
	}

	// Long-clicks a row and picks "Track info" (group 6) from the context menu the app builds.
	private void openTrackInfo(int row)
	{
		activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		AppHarness.idle();
		ListView menu = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		AppHarness.idle();
	}

	private String text(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden view, so assertNull means the section is hidden.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	// Puts a live stream served from 127.0.0.1 and an asset with no file into the activity, as the
	// manager does after a load.
	private void loadStreamPlaylist() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below for the stream uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The app asks for this page on the stream's host, and only these requests are counted;
		// the handler waits on gate before answering.
		server.createContext("/7.html", exchange ->
		{
			requests.incrementAndGet();
			try
			{
				gate.await();
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "Audio569369/playlist_1009489_881808_569369";
		builder.format = Playlist.Builder.Format.UNIVERSAL;
		builder.setTracks(new String[]{ "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "missing.wav" },
				new String[]{ "Radio", "Gone" }, new String[]{ "Live", LOST }, new String[]{ "stream", "asset" });
		Audio569369_PlaylistManager.setCurrentPlaylist(builder.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		AppHarness.idle();
	}

	@Test
	public void assetInfoShowsItsTagsAndHidesEmptySections() throws Exception
	{
		long offset;
		try (AssetFileDescriptor file = activity.getAssets().openFd("Audio569369/playlist_1009489_881808_569369/one.wav"))
		{
			offset = file.getStartOffset();
		}
		// Every file descriptor the retriever gets becomes the key "asset@" plus its start offset.
		// Metadata added for the asset's offset is therefore found when the app opens one.wav from
		// the assets.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		openTrackInfo(0);
		AppHarness.await(() -> activity.showingTrackInfo);
		assertEquals("One", text(R.id.title_text));
		assertEquals("Artist", text(R.id.artist_text));
		assertEquals("Album", text(R.id.album_text));
		assertEquals("1999", text(R.id.year_text));
		assertEquals("The word one, spoken.", text(R.id.description_text));
		// An asset has no stream section: its text is null and its heading gone.
		assertNull(text(R.id.shoutcast_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void streamInfoShowsStatusAndABadPageIsNotAskedAgain() throws Exception
	{
		loadStreamPlaylist();
		openTrackInfo(0);
		AppHarness.await(() -> activity.showingTrackInfo);
		String sep = System.getProperty("line.separator");
		// The song title from the page follows the track title after a blank line.
		assertEquals("Radio" + sep + sep + "Song, with comma", text(R.id.title_text));
		assertEquals("Stream is online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 9" + sep + "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
		assertEquals("Live", text(R.id.description_text));
		// A page not in the status form is remembered: the dialog opens without stream lines, now and
		// later. Robolectric prepares a dialog only when it creates it, so the fields are read here.
		page = "<html><body>Not found</body></html>";
		for(int n = 0; n < 2; n++)
		{
			ShadowDialog.getLatestDialog().cancel();
			AppHarness.idle();
			openTrackInfo(0);
			AppHarness.await(() -> activity.showingTrackInfo);
			assertEquals("Radio", activity.trackInfoTitle);
			assertEquals("", activity.trackInfoShoutcast);
			// There are two requests in both rounds. The first reopen fetches the bad page; the
			// second finds it remembered and sends none.
			assertEquals(2, requests.get());
		}
	}

	@Test
	public void missingAssetShowsTitleAndDescriptionAndNoItemToasts() throws Exception
	{
		loadStreamPlaylist();
		openTrackInfo(1);
		// No await is needed: with no file to read, the dialog is already showing.
		assertTrue(activity.showingTrackInfo);
		assertEquals("Gone", text(R.id.title_text));
		assertNull(text(R.id.artist_text));
		assertNull(text(R.id.year_text));
		assertEquals(LOST, text(R.id.description_text));
		// The progress dialog with no item, as when it comes back after its fetch ended.
		activity.showDialog(3);
		AppHarness.idle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception
	{
		// A closed gate holds back the server reply, so the task is still fetching when its
		// progress dialog is cancelled.
		gate = new CountDownLatch(1);
		loadStreamPlaylist();
		openTrackInfo(0);
		TrackInfoTask task = activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		AppHarness.idle();
		assertTrue(task.isCancelled());
		// Cancelling also drops the activity's reference to the task.
		assertNull(activity.trackInfoTask);
		gate.countDown();
		AppHarness.await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertFalse(activity.showingTrackInfo);
		// Once the held reply lets the cancelled task finish, nothing is shown and no bad page is
		// recorded.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void dialogComesBackAfterRecreation() throws Exception
	{
		loadStreamPlaylist();
		openTrackInfo(1);
		// The scroll position of 40 must survive recreation.
		ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
		AppHarness.idle();
		controller.recreate();
		activity = controller.get();
		// Robolectric keeps no managed dialogs in the saved state; show dialog 2 again as
		// Activity.restoreManagedDialogs does.
		activity.showDialog(2);
		AppHarness.idle();
		assertEquals("Gone", text(R.id.title_text));
		assertEquals(LOST, text(R.id.description_text));
		assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void pendingAssetFetchComesBackWhileAnExpandableListLoads() throws Exception
	{
		// Recreated while the manager loads the list, so the activity has no playlist yet.
		AppHarness.app().getSharedPreferences("com.cyvira.jahana.Audio569369.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		Bundle state = new Bundle();
		state.putBoolean("PlaylistIsExpandable", true);
		// The saved state says a fetch for this asset item was under way.
		state.putParcelable("GettingTrackInfo", new AudioItem("One", "one.wav", "Spoken", AudioItem.TrackType.ASSET));
		activity = Robolectric.buildActivity(Audio569369.class).setup(state).get();
		// The progress dialog again, as Activity.restoreManagedDialogs does.
		activity.showDialog(3);
		AppHarness.idle();
		// The item comes from the saved state, so its title shows even though no playlist has
		// loaded.
		assertEquals("One", text(R.id.title_text));
	}
}
