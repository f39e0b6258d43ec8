/*
 * Started service that owns a single MediaPlayer and plays the current Playlist's tracks. Intents
 * bring PLAY, PAUSE, STOP, PREVIOUS and NEXT. play either resumes the loaded track or releases the
 * player and prepares a new one asynchronously, and the player's listeners then move the state on,
 * advance to the next track or fail. Every state change is copied into the playlist and sent as a
 * local broadcast. The service stays in the foreground while preparing or playing, leaves it on
 * pause, and stops itself on stop or failure.
 */
package com.cyvira.jahana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist through a MediaPlayer and broadcasts every change of state,
 * track, text and position to the activity.
 */
public class AudioService extends Service {
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running instance, so the playlist manager can hand it a reloaded playlist.
	 */
	private static AudioService instance;

	public int retryCount;
	private boolean autoResume;
	/**
	 * Taken from each PLAY intent and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. MediaPlayer calls for position, duration,
	 * seek, start and pause are made only while it is set.
	 */
	private boolean prepared;
	private LocalBroadcastManager broadcaster;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here and cleared in onDestroy, so takePlaylist only reaches a service that is alive.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);

		// Notification channels exist only from Android O on; earlier versions ignore the channel
		// id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent leaves action null, and null matches no branch because equals is called on
		// the action constants.
		String action = intent != null ? intent.getAction() : null;

		if(getPlayAction().equals(action)) {
			playerType = intent.getIntExtra("com.cyvira.jahana.extra.PLAYER_TYPE", 0);
			// A missing TRACK_INDEX gives -1, which play reads as the current track.
			play(intent.getIntExtra("com.cyvira.jahana.extra.TRACK_INDEX", -1));
		} else if(getPauseAction().equals(action)) {
			pause();
		} else if(getStopAction().equals(action)) {
			stop();
		} else if(getPreviousAction().equals(action)) {
			if(playlist != null) {
				// play stores the returned index as the current one. If next returns -1, play
				// falls back to the current track instead of stopping.
				play(playlist.previous());
			}
		} else if(getNextAction().equals(action)) {
			if(playlist != null) {
				play(playlist.next(Playlist.Trigger.MANUAL));
			}
		}

		// Once the system kills the service, it is not recreated until a new command arrives.
		return Service.START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return "com.cyvira.jahana.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.cyvira.jahana.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.cyvira.jahana.audio.action.STOP";
	}

	public String getPreviousAction()
	{
		return "com.cyvira.jahana.audio.action.PREVIOUS";
	}

	public String getNextAction()
	{
		return "com.cyvira.jahana.audio.action.NEXT";
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean hasCurrentTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isStreaming()
	{
		// Asset tracks and tracks with no URI never count as streaming, whatever their scheme.
		if(currentItem == null || currentItem.isAsset() || currentItem.uri == null) {
			return false;
		}

		String scheme = Uri.parse(currentItem.uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public String getNowPlayingText()
	{
		// A missing or empty title falls back to no_track; this text is also the notification
		// title.
		if(currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}

		return getString(R.string.no_track);
	}

	/**
	 * Position and duration are known only once the player is prepared; -1 otherwise.
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		// A seek before preparation is ignored and sends no POSITION_CHANGED.
		if(prepared) {
			player.seekTo(position);
			Intent intent = newBroadcast("com.cyvira.jahana.broadcast.POSITION_CHANGED");
			intent.putExtra("com.cyvira.jahana.extra.SEEK_POSITION", position);
			broadcaster.sendBroadcast(intent);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public static void notifyPlaylistLoaded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	public static void notifyPlaylistExpanded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	/**
	 * A running service holding a playlist with the same id takes the new one, with the track it
	 * is playing selected in it.
	 */
	private static void takePlaylist(Playlist playlist)
	{
		AudioService service = instance;

		if(service == null || playlist == null || !playlist.isSameAs(service.playlist)) {
			return;
		}

		// The search uses AudioItem.same, so a track whose URI differs only in percent-encoding or
		// surrounding spaces still matches. With no match, the new playlist keeps its own current
		// index.
		for(int n = 0; n < playlist.size(); n++) {
			if(AudioItem.same(playlist.getItem(n), service.currentItem)) {
				playlist.setCurrentIndex(n);
				break;
			}
		}

		// The MediaPlayer is left alone; only the list that next and previous use is replaced.
		service.playlist = playlist;
	}

	/**
	 * Plays the playlist's track at index; -1 means its current track, else the first. The track
	 * already loaded resumes when paused and keeps playing otherwise.
	 */
	private void play(int index)
	{
		// With no playlist or an empty one this does nothing, so PLAY before setPlaylist has no
		// effect.
		if(playlist == null || playlist.size() == 0) {
			return;
		}

		if(index < 0) {
			// For example, a current index of -1 plays track 0, and a current index of 3 plays
			// track 3.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}

		AudioItem item = playlist.getItem(index);

		if(item == null) {
			return;
		}

		// The index is stored before the resume check, so resuming also marks this track as
		// current.
		playlist.setCurrentIndex(index);

		// The same track while playing or paused is not reloaded. A playing track keeps going. A
		// paused track that was prepared starts again. A paused track that was still preparing
		// goes back to Preparing, and onPrepared will then start it.
		if(player != null && AudioItem.same(currentItem, item) && (isPlaying() || isPaused())) {
			if(isPaused()) {
				if(prepared) {
					player.start();
				}

				// The service enters the foreground again, because pause took it out.
				startForeground(NOTIFICATION_ID, buildNotification());
				setState(prepared ? State.Playing : State.Preparing);
			}

			return;
		}

		// Every other case, a Stopped service included, releases the old player before creating a
		// new one.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// prepared is set even while paused, so a later play can start the track at once.
				prepared = true;

				// A track paused while preparing waits for Play.
				if(!isPaused()) {
					mediaPlayer.start();
					setState(State.Playing);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				// The automatic step repeats, wraps or ends by the playlist's modes.
				int next = playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;

				// -1 comes from the playlist having no next track, or from an advance mode other
				// than AUTOMATIC, and either way the service stops.
				if(next == -1) {
					stop();
				} else {
					// Releasing first matters when the next index is the same track, as under a
					// repeat of one track. The state is still Playing, so without a null player
					// play would see the same track and return without restarting it.
					releasePlayer();
					play(next);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
			{
				fail(getString(R.string.unable_to_play, getNowPlayingText()));
				// Returning true marks the error as handled, so MediaPlayer does not also call
				// onCompletion.
				return true;
			}
		});

		// TRACK_CHANGED and the new text go out before the source is opened, so the activity shows
		// the new track even if opening it fails.
		broadcaster.sendBroadcast(newBroadcast("com.cyvira.jahana.broadcast.TRACK_CHANGED"));
		Intent textIntent = newBroadcast("com.cyvira.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.cyvira.jahana.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcaster.sendBroadcast(textIntent);

		try {
			// An asset track is a file in the playlist's asset folder; any other track is a URI.
			if(item.isAsset()) {
				// For example, folder jazz and uri intro.mp3 open the asset jazz/intro.mp3.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(this, Uri.parse(item.uri));
			}

			setState(State.Preparing);
			// The service enters the foreground as preparation begins, before any sound plays.
			startForeground(NOTIFICATION_ID, buildNotification());
			player.prepareAsync();
		} catch(Exception e) {
			fail(getString(R.string.unable_to_play, getNowPlayingText()));
		}
	}

	private void pause()
	{
		// Pausing while Preparing leaves the player untouched, and onPrepared then holds the track
		// until play is called.
		if(isPlaying() || state == State.Preparing) {
			if(prepared) {
				player.pause();
			}

			// Passing false leaves the service's foreground state but keeps the notification on
			// screen.
			stopForeground(false);
			setState(State.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		// With currentItem cleared, the next play loads the track again, even if it is the same
		// one.
		currentItem = null;
		stopForeground(true);
		setState(State.Stopped);
		// stopSelf ends the started service; it lives on only while something stays bound to it.
		stopSelf();
	}

	/**
	 * Stops, then sends the message, so the activity shows it after clearing the stopped title.
	 */
	private void fail(String message)
	{
		stop();
		Intent intent = newBroadcast("com.cyvira.jahana.broadcast.ERROR");
		intent.putExtra("com.cyvira.jahana.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private void releasePlayer()
	{
		if(player != null) {
			player.release();
			player = null;
			// prepared is reset along with the player, so position and duration return -1 and
			// seeks do nothing until the next prepare.
			prepared = false;
		}
	}

	private void setState(State state)
	{
		this.state = state;

		if(playlist != null) {
			// The state is also written into the playlist, so code holding only the playlist can
			// read it.
			playlist.playerState = state;
		}

		Intent intent = newBroadcast("com.cyvira.jahana.broadcast.STATE_CHANGED");
		intent.putExtra("com.cyvira.jahana.extra.STATE", state.name());
		intent.putExtra("com.cyvira.jahana.extra.PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);
	}

	private Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Shows the track playing; a tap reopens the playlist's owner activity without restarting it.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false);

		// Without an owner class the notification has no tap action.
		if(playlist.owner != null) {
			Intent intent = new Intent().setClassName(this, playlist.owner);
			intent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
		}

		return builder.build();
	}
}
