/*
 * Drives AudioService through the controls of Audio569369 under Robolectric, where every media
 * source is a shadow player of fixed length. Each action helper clicks a view or a menu item and
 * then runs the started services and the main looper, so the service has handled the intent before
 * the assertions. play moves the looper's clock forward to let playback time pass. Results are
 * read from the service and from the activity's views, its adapter's playlist and its stored
 * preferences.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Playback as the user drives it: the launched activity, its controls and menu, and AudioService behind them.
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Length in ms of every shadow track; 5000 ms shows as 0:05 and is the time play needs to end
	 * a track.
	 */
	private static final int DURATION = 5000;
	/**
	 * Set by launch; one test replaces it with a newly built activity.
	 */
	private Audio569369 activity;

	@Before
	public void setUp() throws Exception
	{
		AppHarness.reset();
		// Every track the app opens decodes as 5 s of audio, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
	}

	// Launches the app and lets its service start the first track, as the launcher does.
	private void launch() throws Exception
	{
		// The service only starts the first track once its start intents are delivered by run.
		activity = AppHarness.launch(null).get();
		run();
	}

	private static void run() throws Exception
	{
		AppHarness.runStartedServices();
		AppHarness.idle();
	}

	private void click(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		run();
	}

	private void menu(int id) throws Exception
	{
		shadowOf(activity).clickMenuItem(id);
		run();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Playlist playlist()
	{
		// The adapter's own playlist, which can differ from the service's once a test sets another
		// one.
		return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private static void play(long ms)
	{
		// Moves the main looper's clock forward, firing the progress updates and track completions
		// that fall within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void tappedRowPlaysAndPausesAndResumes() throws Exception
	{
		launch();
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		run();
		assertEquals(AudioService.State.Playing, AppHarness.audioService.getState());
		assertEquals("Two", text(R.id.track_title));
		assertEquals(DURATION, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", text(R.id.time_total));
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, AppHarness.audioService.getState());
		assertTrue(shown(R.id.play));
		play(500);
		// After 500 ms in the paused state the current-time view is not visible; resuming shows it
		// again.
		assertFalse(shown(R.id.time_current));

		click(R.id.play);
		assertEquals(AudioService.State.Playing, AppHarness.audioService.getState());
		assertEquals(1, playlist().getCurrentIndex());
		assertTrue(shown(R.id.pause));
		assertTrue(shown(R.id.time_current));
	}

	@Test
	public void pauseWhilePreparingHoldsTheTrack() throws Exception
	{
		// The track takes 2 s to buffer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 2000));
		launch();
		assertEquals(AudioService.State.Preparing, AppHarness.audioService.getState());
		// The pause arrives while the track is still preparing; after the 2 s buffer the track
		// ends up Paused, not Playing.
		click(R.id.pause);
		play(2000);
		assertEquals(AudioService.State.Paused, AppHarness.audioService.getState());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, AppHarness.audioService.getState());
	}

	@Test
	public void prevNextStopAndSeek() throws Exception
	{
		launch();
		click(R.id.next);
		assertEquals("Two", AppHarness.audioService.getNowPlayingText());
		assertEquals("Two", text(R.id.track_title));
		// From index 1, the first prev goes back to One; the second wraps from the first track to
		// Three, the last track.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Three", AppHarness.audioService.getNowPlayingText());

		// A drag on the seek bar reports its progress from the user.
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser true marks a user drag; the service seeks to 3000 ms, which shows as 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		AppHarness.idle();
		assertEquals(3000, AppHarness.audioService.getPosition());
		assertEquals("0:03", text(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, AppHarness.audioService.getState());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("", text(R.id.track_title));

		// With another playlist in the service, next and prev move only the selection here.
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "other";
		builder.setTracks(new String[]{"x.wav"}, new String[]{"X"}, new String[]{""}, new String[]{"asset"});
		Playlist other = builder.build();
		AppHarness.audioService.setPlaylist(other);
		// The selection was at Three (index 2), so next wraps to 0 and then moves to 1, while the
		// service keeps the other playlist and stays stopped.
		click(R.id.next);
		assertEquals(0, playlist().getCurrentIndex());
		click(R.id.next);
		assertEquals(1, playlist().getCurrentIndex());
		assertSame(other, AppHarness.audioService.getPlaylist());
		assertEquals(AudioService.State.Stopped, AppHarness.audioService.getState());
	}

	@Test
	public void shuffleAndRepeatModesAreSetAndStored() throws Exception
	{
		launch();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHarness.audioService.getShuffleMode());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		// Repeat cycles from OFF through ONE_TRACK and ALL_TRACKS back to OFF; ALL_TRACKS and OFF
		// use the same icon.
		for(int n = 0; n < 3; n++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[n], AppHarness.audioService.getRepeatMode());
			assertEquals(modes[n].name(), prefs("REPEAT_MODE"));
			assertEquals(icons[n], shadowOf(((ImageView)activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		}

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		// A PopupMenu supplies a Menu on which the activity's own create and prepare callbacks can
		// run, so the checked items can be read.
		Menu options = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());

		// A new activity builds its playlist with the stored modes.
		launch();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHarness.audioService.getRepeatMode());
	}

	private String prefs(String key)
	{
		return activity.getSharedPreferences("com.cyvira.jahana.AudioActivity", 0).getString(key, null);
	}

	@Test
	public void trackEndAdvancesByTheModes() throws Exception
	{
		launch();
		// Repeat starts OFF, so the end of One moves on to Two.
		play(DURATION);
		assertEquals("Two", text(R.id.track_title));
		click(R.id.indicator_repeat);
		// With ONE_TRACK, the end of Two restarts Two at index 1.
		play(DURATION);
		assertEquals(1, playlist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, AppHarness.audioService.getState());
		click(R.id.indicator_repeat);
		click(R.id.next);
		// With ALL_TRACKS, the end of Three wraps to One.
		play(DURATION);
		assertEquals("One", text(R.id.track_title));
		click(R.id.indicator_repeat);
		click(R.id.prev);
		// With OFF, prev from One wraps to Three, and the end of the last track stops playback.
		play(DURATION);
		assertEquals(AudioService.State.Stopped, AppHarness.audioService.getState());
	}

	@Test
	public void playerErrorShowsItsMessage() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(DURATION, 0);
			// The error is scheduled 1 s into every track; its two codes are passed on as given.
			info.scheduleErrorAtOffset(1000, 1, -1004);
			return info;
		});
		launch();
		play(1000);
		assertEquals(AudioService.State.Stopped, AppHarness.audioService.getState());
		// The error stops the service, and the title shows the failure for track One.
		assertEquals("Unable to play One", text(R.id.track_title));
	}

	@Test
	public void gotoCurrentTrackAndShare() throws Exception
	{
		launch();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		// The share text names the track One.
		assertEquals("Listening to One", share());

		// A shareable track adds its URI.
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "web";
		builder.setTracks(new String[]{"http://127.0.0.1/song.mp3"}, new String[]{"Song"}, new String[]{""}, new String[]{"url"});
		AppHarness.audioService.setPlaylist(builder.build());
		// Playback is started by sending the service its own play action directly, without the
		// activity.
		AppHarness.audioService.onStartCommand(new Intent(AppHarness.audioService.getPlayAction()), 0, 1);
		AppHarness.idle();
		assertTrue(AppHarness.audioService.isStreaming());
		assertEquals("Listening to Song http://127.0.0.1/song.mp3", share());

		// With nothing playing: the selected track, else the activity's title.
		menu(R.id.stop);
		// After stop, the activity's selected index supplies the shared title; -1 leaves only the
		// activity title.
		playlist().setCurrentIndex(2);
		assertEquals("Listening to Three", share());
		playlist().setCurrentIndex(-1);
		assertEquals("Listening to Audio", share());
	}

	private String share() throws Exception
	{
		menu(R.id.share);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void notificationReopensTheActivityWithoutRestarting() throws Exception
	{
		launch();
		click(R.id.next);
		Notification notification = shadowOf(AppHarness.audioService).getLastForegroundNotification();
		assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
		// Sending the notification's intent starts the activity with the fromNotification extra.
		notification.contentIntent.send();
		Intent intent = shadowOf(AppHarness.app()).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("fromNotification", false));

		// 2 s of playback pass first, so a position of at least 2000 shows the track was not
		// restarted.
		play(2000);
		activity = Robolectric.buildActivity(Audio569369.class, intent).setup().get();
		run();
		assertEquals(AudioService.State.Playing, AppHarness.audioService.getState());
		assertTrue(AppHarness.audioService.getPosition() >= 2000);
		assertEquals("Two", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		// Opened again from the launcher, the activity leaves the playing track alone too.
		activity = Robolectric.buildActivity(Audio569369.class).setup().get();
		run();
		assertEquals("Two", text(R.id.track_title));

		// A reloaded playlist with the same id replaces the service's, keeping its track.
		Playlist.Builder builder = new Playlist.Builder(activity);
		// Reuses the id of the playlist now playing; Two sits at index 1 of the new list, and that
		// index becomes current.
		builder.path = playlist().id;
		builder.setTracks(new String[]{"zero.wav", "two.wav"}, new String[]{"Zero", "Two"}, new String[]{"", ""}, new String[]{"asset", "asset"});
		Playlist reloaded = builder.build();
		AudioService.notifyPlaylistLoaded(reloaded);
		assertSame(reloaded, AppHarness.audioService.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
	}
}
