/*
 * An Android activity that shows one audio playlist in a RecyclerView and puts play, pause,
 * previous, next, shuffle and repeat controls over a bound AudioService, with downloads going
 * through a bound AudioCacheService. The playlist is either built straight from four string-array
 * resources or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio569369_PlaylistManager, which hands the result back through its static current-playlist
 * slot and a local broadcast. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them, so service callbacks and broadcasts arrive only between
 * those two calls. Service broadcasts drive the seek bar, times, title and play/pause buttons,
 * while context-menu items set system sounds after permission steps, manage cached downloads,
 * share, or fetch track info through dialogs 2 and 3. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the activity's playlist and the service's.
 */
package com.cyvira.jahana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so all three input paths come back into methods of this class.
 */
public class Audio569369 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so once one instance has computed whether ads are supported, every later instance in
	 * the same process reuses that value.
	 */
	private static AndromoActivity.LazyFlag adState = new AndromoActivity.LazyFlag();
	private int controlsColor;
	private String statusText;

	@Override
	protected final boolean isAdSupported()
	{
		// The check runs only on the first call; after that the cached value is returned without
		// consulting AdConfig again.
		if (!adState.computed)
		{
			// The string comparison term is false, so the stored value is decided by whether
			// AdConfig.forActivity returns a non-null config.
			adState.value = (!"none".equals("none") || AdConfig.forActivity(this) != null);
			adState.computed = true;
		}
		return adState.value;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio569369_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final void applyToolbarColors(int backgroundColor, int foregroundColor)
	{
		// A background color of -1 means none was supplied, so the controls bar keeps its layout
		// color; the foreground color is applied either way.
		if(backgroundColor != -1)
		{
			controlsColor = backgroundColor;
			LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearlayout != null) linearlayout.setBackgroundColor(controlsColor);
		}
		applyColors(foregroundColor);
	}

	private static String getEventName()
	{
		// Yields "audio_event" from the lower-cased type name.
		return "Audio".toLowerCase() + "_event";
	}

	private AudioService audioService;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * The inflated track info dialog layout, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what dialog 2 shows; each is written to the instance-state bundle
	 * and read back in onCreate, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null from a context-menu request until
	 * showTrackInfo or a cancel clears it, and onCreate treats a restored non-null value as a
	 * dialog to bring back.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's uri equals this value, onPrepareDialog skips the online fetch and shows
	 * empty stream info at once; volatile so a value written off the main thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Allows one automatic play of track 0 on a fresh launch; refreshAdapter or the connection
	 * callback clears it after it is used.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh began before the options menu existed, so onCreateOptionsMenu can
	 * start the progress view once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item is kept in the options menu; saved in the bundle so
	 * rotation keeps the same menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private CacheServiceApi.StatusListener cacheStatusListener;
	/**
	 * Position of this class in the activity class array, used to look up the title for share
	 * text; stays -1 when no entry matches.
	 */
	int classIndex = -1;

	/**
	 * The pending pair remembers a set-as-sound request (type 1 ringtone, 2 notification, 3 alarm)
	 * across permission dialogs and the system settings screen; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colors start as a mostly opaque white until applyColors takes them from the toolbar
	 * theme or from a given foreground color.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is true from bindService until onStop, so onStart does not bind a second time
	 * while a connection is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches, each gating one context-menu entry; all are on here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean titleBlinking = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private final Handler handler = new Handler();

	/**
	 * Each run flips the elapsed-time view: with titleBlinking false it hides the view and sets
	 * the flag, so the next run shows it again, which makes the time flash while playback is
	 * paused.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView == null) return;
			if(titleBlinking) currentTimeView.setVisibility(View.VISIBLE);
			else currentTimeView.setVisibility(View.INVISIBLE);
			titleBlinking = !titleBlinking;
		}
	});

	/**
	 * Polls the service once a second while it plays; it re-posts itself only while isPlaying is
	 * true, so it stops by itself once playback pauses or ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService == null) return;
			if(seekBar != null)
			{
				int position = audioService.getPosition();
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					// A position of -1 means the service has none; the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label shows 0:00.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Posting through the seek bar ties the callback to that view; onStop nulls the
				// field, so a run after that returns early at the seekBar check.
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else return;
		}
	};

	/**
	 * Builds the UI, restores saved state and then either asks the playlist manager for the
	 * playlist or builds it directly from resources; both services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null)
		{
			actionbar.show();
			actionbar.setTitle(R.string.Audio569369_activity_title);
		}
		// The controls are a ViewStub; setInflatedId(View.NO_ID) lets the inflated layout keep the
		// id given in its own file rather than taking the stub's id.
		ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
		if(viewstub != null)
		{
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if(view == null) viewstub.setVisibility(View.GONE);
		}
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons only need this activity as their listener.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
		if(imagebutton != null) imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton)findViewById(R.id.next);
		if(imagebutton != null) imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imagebutton != null) imagebutton.setOnClickListener(this);
		imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imagebutton != null) imagebutton.setOnClickListener(this);
		// Later code such as playTrack and the receivers calls recyclerView.getAdapter() without a
		// null check, so the layout must provide this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The class list is searched once per instance, matching the full class name against the
		// package name plus each entry.
		if(classIndex == -1)
		{
			// Position of this activity in the app's activity class list
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for(int n = 0; n < classes.length; n++)
			{
				// Entries are package-relative, so "Audio569369" matches
				// "com.cyvira.jahana.Audio569369".
				if(className.equals(prefix + classes[n]))
				{
					index = n;
					break;
				}
			}
			classIndex = index;
		}
		// restoringTrackInfo becomes true when a track info dialog was open, or its fetch was
		// running, before the activity was recreated.
		boolean restoringTrackInfo = false;
		// A non-null bundle means recreation, so the dialog, status text and menu flags are taken
		// from it instead of being worked out again.
		if(bundle != null)
		{
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// A fetch that was running counts as track info to restore, even when the info dialog
			// itself was not yet showing.
			if(trackInfoItem != null) restoringTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Puts the last title back at once, before the service connects and supplies a new
			// one.
			if(statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			// AutoPlayTrack names a track index to start once both the service and the playlist
			// are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a launch that is neither a recreation nor a tap on the notification may start track
		// 0 automatically.
		boolean firstStart = bundle == null && !fromNotification;
		initialLoad = firstStart;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is sent and only the refresh state is set up.
		if(!Audio569369_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit passed to the manager is 86,400,000 ms (one day) normally, and 0
				// when a track info dialog is open or being restored.
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// The static playlist is built from four parallel resource arrays (files, titles,
				// descriptions, types) plus the saved shuffle and repeat modes.
				Playlist.Builder playlist_builder = new Playlist.Builder(this);
				playlist_builder.path = "Audio569369/playlist_1009489_881808_569369";
				playlist_builder.format = Playlist.Builder.Format.UNIVERSAL;
				Resources resources = getResources();
				playlist_builder.setTracks(resources.getStringArray(R.array.Audio569369_track_files),
						resources.getStringArray(R.array.Audio569369_track_titles),
						resources.getStringArray(R.array.Audio569369_track_descriptions),
						resources.getStringArray(R.array.Audio569369_track_types));
				playlist_builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				playlist_builder.shuffleMode = getShuffleMode();
				playlist_builder.repeatMode = getRepeatMode();
				playlist_builder.ownerClass = getClass().getName();
				currentPlaylist = playlist_builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On recreation these flags already came from the bundle, so only a fresh start asks
			// Playlist.isExpandable again.
			if(bundle == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			// Expansion already under way shows the refresh progress now, or as soon as the menu
			// exists.
			if(Audio569369_PlaylistManager.isExpanding(this)) startRefresh();
		}
		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, linearLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) lastRotation = display.getRotation();
		// Passing -1 makes applyColors take the primary color from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Sets the tint of the control icons and time labels: color -1 reads the primary color from
	 * the toolbar theme, any other value is used as is.
	 */
	private void applyColors(int color)
	{
		if(color == -1)
		{
			int themeResId = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				primaryColor = ThemeUtil.getColor(ThemeUtil.resolveStyle(this, themeResId));
			}
		}
		else primaryColor = color;
		// The secondary color falls back to the primary one and is then replaced by the theme
		// color if it resolves; the shuffle and repeat indicators use it while their mode is off.
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtil.getColorOrDefault(ThemeUtil.resolveStyle(this, toolbarThemeResId), primaryColor);
		}
		ImageView imageview = (ImageView)findViewById(R.id.play);
		if(imageview != null) imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView)findViewById(R.id.pause);
		if(imageview != null) imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) textView.setTextColor(primaryColor);
		imageview = (ImageView)findViewById(R.id.prev);
		if(imageview != null) imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView)findViewById(R.id.next);
		if(imageview != null) imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageview != null) imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageview = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageview != null) imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) textView.setTextColor(primaryColor);
	}

	/**
	 * Binds the player and cache services and registers the local receivers; the player type is
	 * re-read from PodcastPreferences on each start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.cyvira.jahana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyvira.jahana.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Started as well as bound, so the cache service outlives this activity's binding.
		Intent cacheIntent = new Intent(AudioCacheService.INTENT_ACTION_START, null, this, AudioCacheService.class);
		startService(cacheIntent);
		// bindService returns whether the binding began, so a failed bind leaves the flag false
		// and the next onStart tries again.
		if(!cacheServiceBound) cacheServiceBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is created only when its field is null, and onStop nulls it after
		// unregistering, so every start registers each receiver once.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.cyvira.jahana.broadcast.STATE_CHANGED");
			filter.addAction("com.cyvira.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyvira.jahana.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyvira.jahana.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyvira.jahana.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.cyvira.jahana.SetRingtoneService.RINGTONE_SET");
			intentfilter.addAction("com.cyvira.jahana.SetRingtoneService.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentfilter = new IntentFilter("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter.addAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter.addAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter.addAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter.addAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
		}
		// On a first start audioService is still null here, so this shows the idle state;
		// onServiceConnected runs it again once the service is available.
		updateTrackDisplay();
	}

	/**
	 * Restarting from the stopped state re-syncs an expandable playlist: EXPANDED status starts a
	 * new expansion, SAVED asks for the saved file with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			// Resets the ad loader's state before the playlist is reloaded or expanded.
			AdLoader.reset();
			PlaylistStatus status = Audio569369_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) requestPlaylistLoad(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the list scroll position and current track whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		// Cleared here because onRetainCustomNonConfigurationInstance sets it only during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes everything onStart set up, and also saves an expandable playlist and cancels the
	 * cache check task.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The save is skipped while the manager is saving or expanding, so a second save request
		// is not sent while one is already running.
		if(playlistExpandable && !Audio569369_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();
		if(cacheUpdateTask != null)
		{
			// The task checks isCancelled in its loop and before updating the list, so cancelling
			// it here stops it touching the activity afterwards.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// A binding still waiting for its connection is unbound too.
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling the title view makes the next updateTrackDisplay fetch the now-playing text from
		// the service again, and the seek bar is looked up afresh.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * Cancels a running track info fetch so its result is not delivered to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while the info dialog is showing and its scroll view is
	 * present; otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(trackInfoItem != null) bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			View view = trackInfoView;
			if(view != null)
			{
				view = view.findViewById(R.id.scrollview);
				if(view != null)
				{
					trackInfoScrollY = view.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays; the builder
	 * carries only the path and modes, and the filled playlist comes back through a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio569369_PlaylistManager.class);
		Playlist.Builder playlist_builder = new Playlist.Builder(this);
		playlist_builder.path = "Audio569369/playlist_1009489_881808_569369";
		playlist_builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		playlist_builder.shuffleMode = getShuffleMode();
		playlist_builder.repeatMode = getRepeatMode();
		playlist_builder.ownerClass = getClass().getName();
		// The manager is given the skeleton playlist through its static slot before the intent is
		// sent, so the service finds it when it starts.
		Audio569369_PlaylistManager.setCurrentPlaylist(playlist_builder.build());
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio569369_track_files);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio569369_track_titles);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio569369_track_descriptions);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio569369_track_types);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", "Audio569369_playlist.json");
		// Asks the manager to save the expanded playlist itself; the PLAYLIST_EXPANDED handler
		// therefore does not call savePlaylistFile the way the LOADED handler does.
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	/**
	 * Points the adapter at currentPlaylist, restores the saved scroll row and, once the service
	 * is bound, runs any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null) return;
		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into the existing one.
		if(recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
		else
		{
			PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(currentPlaylist);
		}
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			// The saved row defaults to 0, so with no stored state the list opens at the top.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// Without a bound service nothing is auto-played here; onServiceConnected runs the same
		// logic when the binding completes.
		if(currentPlaylist != null && audioService != null)
		{
			// An explicit track plays only when the service is stopped, or paused on another
			// playlist; for example, if it is paused on this same playlist the paused track is
			// kept and the request is dropped.
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no explicit track, track 0 plays only on a first launch and under the same
				// stopped-or-paused-elsewhere rule.
				if(!initialLoad) return;
				boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
			}
			// Clearing the flag here means that later playlist reloads never restart playback by
			// themselves.
			initialLoad = false;
		}
	}

	/**
	 * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio569369_activity_title);
	}

	/**
	 * Selects the track in currentPlaylist, hands that playlist to the service and sends a play
	 * intent carrying the index; nothing happens when the adapter has no item at that index or the
	 * service is not bound.
	 */
	private void playTrack(int index)
	{
		if(currentPlaylist != null) currentPlaylist.setCurrentIndex(index);
		// The item is read from the adapter's playlist, which refreshAdapter and the broadcast
		// handlers keep equal to currentPlaylist.
		PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyvira.jahana.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updateTrackDisplay to replace the title with the service's now-playing text.
			trackTitleView = null;
			// If the binding was dropped, this binds again with the same intent, and
			// onServiceConnected refreshes the display; otherwise the display is refreshed now.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else updateTrackDisplay();
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position uses
	 * getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.cyvira.jahana.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist, the indicator and the preferences in
	 * that order; the menu passes a null message so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null) audioService.setRepeatMode(mode);
		if(currentPlaylist != null) currentPlaylist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode call right after this reads the
				// new value.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's, trying to keep one
	 * shuffle order between them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist playlist = null;
		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			// Reshuffles every time shuffle is chosen, even when it was already on.
			if(mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
		}
		if(audioService != null) playlist = audioService.getPlaylist();
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean orderCopied = false;
				// The order is copied only when the sizes agree or the service list is empty; for
				// example, a 10-entry order is copied onto a 10-item service list, but a 12-item
				// service list is shuffled on its own.
				if(currentPlaylist != null && currentPlaylist.shuffleOrder != null && (playlist.items == null || playlist.items.size() == 0 || currentPlaylist.shuffleOrder.size() == playlist.items.size()))
				{
					playlist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
					orderCopied = true;
				}
				// A copied order is a new list, so later reshuffles of one playlist do not change
				// the other.
				if(!orderCopied) playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF; Enum.valueOf throws
	 * IllegalArgumentException if an unknown name was stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if(sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		// The playlist and service fallbacks are reached only when the preferences object is null.
		if(mode == null)
		{
			if(currentPlaylist != null) mode = currentPlaylist.repeatMode;
			else if(audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if(sharedPreferences != null)
		{
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if(mode == null)
		{
			if(currentPlaylist != null) mode = currentPlaylist.shuffleMode;
			else if(audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index in
	 * this activity's preferences.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row
			// is fully visible, which is stored as row 0.
			if(listIndex == -1) listIndex = 0;
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(currentPlaylist != null)
					{
						editor.putString("playerState",currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu: share is pinned to the action bar with an icon when enabled, and
	 * refresh is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareIconEnabled)
		{
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null)
			{
				menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuitem != null)
				{
					menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed gets its progress view now that
			// refreshMenuItem is set.
			if(startProgressWhenReady) startRefresh();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.finishCreateOptionsMenu(menuinflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, since
	 * either mode can change from the control buttons in between.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(id);
				if(item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		boolean handled = false;
		switch (menuitem.getItemId())
		{
		// Only shows a toast; the list is not scrolled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll row first so the list returns to it once the expanded playlist is
		// swapped in.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio569369_activity_title);
			handled = true;
			break;
		// Repeat choices need a playlist; without one the item stays unhandled and falls through
		// to the superclass.
		case R.id.repeat_mode_off:
			if(currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(currentPlaylist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
			// them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			// The stop intent is sent only when the service is bound, but the item counts as
			// handled either way.
			if(audioService != null) { Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); startService(intent); }
			handled = true;
			break;
		case R.id.share:
		{
			// Share text comes from the service's current track first, then the playlist's current
			// item, and finally the activity title.
			String shareText = "";
			if(audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				// For example, a now-playing text of "Song" and a shareable item with uri "u" give
				// the listening_to text for "Song" followed by " u"; the no-track placeholder is
				// never shared.
				if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) shareText = getString(R.string.listening_to, nowPlayingText);
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isShareable())
				{
					if(shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			}
			else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) shareText = getShareText(currentPlaylist.getCurrentItem());
			// An empty result still shares something: the listening_to text around this activity's
			// title from ActivityTitles.
			if(shareText.length() == 0) shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		}
		if(handled) return true;
		return super.onOptionsItemSelected(menuitem);
	}

	/**
	 * False when either side is missing; otherwise whether the service's playlist counts as the
	 * same one according to Playlist.isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if(audioService == null || currentPlaylist == null) return false;
		return currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	private int autoPlayTrack = -1;
	/**
	 * Runs when the player binding completes: it stores the service, refreshes the display,
	 * reconciles the two playlists and starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			// audioService can still be null after this line, which is why the calls below check
			// it.
			audioService = (AudioService)((LocalBinder)ibinder).serviceReference.get();
			serviceBound = true;
			updateTrackDisplay();
			// A service paused on this playlist starts the elapsed-time blink right away.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) startTitleBlink();
			if(currentPlaylist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that matches ours, its
				// instance is adopted so both share one current index; a non-matching playlist is
				// left with the service, and an empty or missing one is replaced by ours.
				if(playlist != null && playlist.size() != 0)
				{
					if(currentPlaylist.isSameAs(playlist))
					{
						currentPlaylist = playlist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(playlist);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// The explicit track is played whatever state the service is in; only the
				// automatic track 0 below checks the service state.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else if(initialLoad)
				{
					// As in refreshAdapter, a playing service, or one paused on this playlist, is
					// left alone.
					if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) playTrack(0);
					initialLoad = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			serviceBound = false;
		}
	};

	/**
	 * Sets the cache service onto the shared cache file, asks it to merge this activity's own
	 * cache file, and then starts the task that reconciles cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)ibinder).serviceReference.get();
			cacheServiceBound = true;
			// Switch the service to the shared cache file, saving the one it had open
			if("audio_cache.dat".length() > 0)
			{
				// With a map already loaded under another name, an empty current name selects the
				// shared file with true; a named one is saved first and then the shared file is
				// selected with false.
				if(audioCacheService.cacheMap != null)
				{
					if(!"audio_cache.dat".equals(audioCacheService.currentFilename))
					{
						if(audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) audioCacheService.selectCache("audio_cache.dat", true);
						else
						{
							// The old map stays registered, since its saver reads it from there.
							audioCacheService.requestSave(audioCacheService.currentFilename);
							audioCacheService.selectCache("audio_cache.dat", false);
						}
					}
				}
				else audioCacheService.selectCache("audio_cache.dat", false);
			}
			// Merge this activity's own cache file into the shared one
			if("Audio569369_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio569369_cache.dat") && !"Audio569369_cache.dat".equals(audioCacheService.currentFilename))
			{
				// The merge is skipped when the service marks the file as not found or already has
				// it open as its current cache.
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.cyvira.jahana.extra.FILENAME", "Audio569369_cache.dat");
				intent.putExtra("com.cyvira.jahana.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// Reconcile the cache records with the files and the player
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio569369.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentname)
		{
			// The status listener is dropped together with the binding.
			cacheServiceBound = false;
			cacheStatusListener = null;
		}
	};

	/**
	 * Builds a row's context menu: the item id is the row position and the group id picks the
	 * action, so onContextItemSelected reads the track index from getItemId.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu contextmenu, int position)
	{
		// An invalid position gets no menu items at all.
		if(currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if(item != null)
			{
				contextmenu.setHeaderTitle(item.title);
				// Group 6 (track info) is added only when the item exists; groups 1 to 4 depend
				// only on the switches.
				contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices with a phone radio.
			if(ringtoneEnabled && isVoiceCapable()) contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled) contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled) contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled) contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context-menu choice on its group id, using the item id as the track index;
	 * every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem)
	{
		int index = menuitem.getItemId();
		if(index != -1)
		{
			switch (menuitem.getGroupId())
			{
			case 1:
				// Writing a system sound needs the write-settings grant first: with it the storage
				// permission step follows, and without it the settings screen is opened and
				// onActivityResult continues from the stored pending values.
				if(ringtoneEnabled) if(canWriteSettings()) requestStoragePermission(1, index);
				else requestWriteSettings(1, index);
				break;
			case 2:
				if(notificationEnabled) if(canWriteSettings()) requestStoragePermission(2, index);
				else requestWriteSettings(2, index);
				break;
			case 3:
				if(alarmEnabled) if(canWriteSettings()) requestStoragePermission(3, index);
				else requestWriteSettings(3, index);
				break;
			// Group 11 downloads the item and plays it when the download finishes, through a
			// PendingIntent aimed at AudioService.
			case 11:
				if(currentPlaylist != null)
				{
					AudioItem singleItem = currentPlaylist.getItem(index);
					// Live streams and items not marked cacheable are never downloaded.
					if(singleItem != null && singleItem.isCacheable() && !singleItem.type.isLiveStream())
					{
						// A fresh request code for each PendingIntent keeps Android from reusing
						// an earlier one built from an equal intent.
						int reqid = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String title = singleItem.title;
						Intent intent = new Intent("com.cyvira.jahana.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.cyvira.jahana.extra.TRACK_INDEX", index);
						intent.putExtra("com.cyvira.jahana.extra.PLAYER_TYPE", 0);
						if(playlist != null) intent.putExtra("com.cyvira.jahana.extra.PLAYLIST_ID", playlist.id);
						intent.putExtra("com.cyvira.jahana.extra.PLAYLIST_MANAGER_PREFIX", Audio569369_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) intent.putExtra("com.cyvira.jahana.extra.TITLE", title);
						// The play intent also carries a PendingIntent that starts the manager's
						// load of the saved playlist file, along with the playlist id and the
						// manager's action prefix.
						Intent loadIntent = Audio569369_PlaylistManager.createLoadIntent(this, "Audio569369_playlist.json");
						intent.putExtra("com.cyvira.jahana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, reqid, intent, 0);
						if(pendingIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent asks it to start and carries the autoplay
							// PendingIntent.
							if(audioCacheService != null) audioCacheService.startDownload(singleItem.uri, false, true, pendingIntent);
							else
							{
								intent = new Intent("com.cyvira.jahana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvira.jahana.extra.FROM_URI", singleItem.uri);
								intent.putExtra("com.cyvira.jahana.extra.AUTOPLAY", true);
								intent.putExtra("com.cyvira.jahana.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio569369_activity_title);
						}
						else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Group 12 downloads without autoplay, under the same cacheable and non-live rules.
			case 12:
				if(currentPlaylist != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null) audioCacheService.download(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.cyvira.jahana.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyvira.jahana.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.cyvira.jahana.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Group 13 cancels a download, but only when the cache map shows the uri as queued or
			// downloading; it needs the bound cache service.
			case 13:
				if(currentPlaylist != null && audioCacheService != null)
				{
					AudioItem audioItem = currentPlaylist.getItem(index);
					if(audioItem != null)
					{
						String uri = audioItem.uri;
						if(audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
						{
							CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
							// The cancel goes to FileDownloader with the current time and the
							// cache service's open file name.
							if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
							{
								Intent intent = new Intent("com.cyvira.jahana.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.cyvira.jahana.extra.FROM_URI", uri);
								intent.putExtra("com.cyvira.jahana.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.cyvira.jahana.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
								audioCacheService.startService(intent);
							}
						}
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(index);
				getEventName();
				getString(R.string.Audio569369_activity_title);
				break;
			case 15:
				playTrack(index);
				getEventName();
				getString(R.string.Audio569369_activity_title);
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing; for any other row they do nothing.
			case 16:
				if(audioService != null && currentPlaylist != null)
				{
					boolean currentTrack = false;
					boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					if(samePlaylist && currentPlaylist.isCurrentIndex(index)) currentTrack = true;
					if(currentTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if(audioService != null && currentPlaylist != null)
				{
					boolean currentTrack = false;
					boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					if(samePlaylist && currentPlaylist.isCurrentIndex(index)) currentTrack = true;
					if(currentTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Group 18 restarts the current track from 0 and zeroes the cached size recorded for
			// the chosen track's file.
			case 18:
				if(audioService != null && currentPlaylist != null)
				{
					boolean sizeReset = false;
					boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// For a row that is not the current track only the size is zeroed, and only
					// when the cache service is bound; either way the list is redrawn afterwards.
					if(samePlaylist && currentPlaylist.isCurrentIndex(index))
					{
						sizeReset = true;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) audioCacheService.setItemSize(currentPlaylist.getTrackFile(index), 0);
					}
					else if(audioCacheService != null)
					{
						sizeReset = true;
						audioCacheService.setItemSize(currentPlaylist.getTrackFile(index), 0);
					}
					if(sizeReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the item's cached copy, directly or through a DELETE intent when
			// the cache service is not bound.
			case 19:
				if(currentPlaylist != null)
				{
					AudioItem currentItem = currentPlaylist.getItem(index);
					if(currentItem != null)
					{
						if(audioCacheService != null) audioCacheService.deleteCache(currentItem.uri);
						else
						{
							Intent intent = new Intent("com.cyvira.jahana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.cyvira.jahana.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 4:
				if(shareEnabled)
				{
					Intent intent = null;
					if(currentPlaylist != null)
					{
						AudioItem singleItem = currentPlaylist.getItem(index);
						if(singleItem != null)
						{
							String shareText = getShareText(singleItem);
							// A share text that comes back empty falls back to the activity title,
							// as in the options-menu share.
							if(shareText.length() == 0) shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if(intent != null) startActivity(intent);
				}
				break;
			case 6:
				if(currentPlaylist != null)
				{
					AudioItem singleItem = currentPlaylist.getItem(index);
					if(singleItem != null)
					{
						singleItem.type.isLiveStream();
						// Showing dialog 3 starts the fetch, because its onPrepareDialog launches
						// the loader for trackInfoItem.
						trackInfoItem = singleItem;
						showDialog(3);
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, which decides whether they are handled.
				return super.onContextItemSelected(menuitem);
			}
			return true;
		}
		else return super.onContextItemSelected(menuitem);
	}

	/**
	 * Checks the storage permission for a set-as-sound request; menu type 3 (alarm) maps to sound
	 * type 4, while types 1 and 2 keep their numbers.
	 */
	private void requestStoragePermission(int type, int index)
	{
		pendingType = type;
		pendingTrackIndex = index;
		// Already granted: the sound is set at once and the pending pair cleared.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
			case 1:
				setAsSound(index, 1);
				break;
			case 2:
				setAsSound(index, 2);
				break;
			case 3:
				setAsSound(index, 4);
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
		else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String message = getString(R.string.file_save_permission_request);
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
			{

				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// The pending type doubles as the permission request code, so
						// onRequestPermissionsResult can tell the three sound kinds apart.
						ActivityCompat.requestPermissions(Audio569369.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			};
			showPermissionDialog(message, callback, cancelListener);
		}
		else ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value; dismissing
	 * with back or a tap outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Finishes a storage permission request whose code is the menu type 1, 2 or 3; the pending
	 * pair is cleared on every path, including denial and codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrackIndex, 1);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrackIndex, 2);
			break;
		case 3:
			// Code 3 (alarm) becomes sound type 4, the same mapping requestStoragePermission uses.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingTrackIndex, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need for the write-settings grant and, on OK, opens the system screen for this
	 * package with request code 50, which onActivityResult checks for.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.cyvira.jahana"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{

			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onclicklistener, cancelListener);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
	 * answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(Audio569369.this);
		else canWrite = true;
		return canWrite;
	}

	/**
	 * Shows the fetched info: clears the fetch state at once and posts the dialog work to the
	 * handler, which belongs to the thread that created the activity.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastinfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removes the progress dialog so the next showDialog(3) builds a new one.
					removeDialog(3);
					// Stream data is shown only when it is not the empty ShoutcastInfo instance,
					// compared by reference.
					if(shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty())
					{
						String sep = System.getProperty("line.separator");
						// For example, item title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if(shoutcastinfo.getSongTitle().length() > 0) trackInfoTitle = item.title + sep + sep + shoutcastinfo.getSongTitle();
						else trackInfoTitle = item.title;
						trackInfoShoutcast = getString(shoutcastinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, shoutcastinfo.currentListeners, shoutcastinfo.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, shoutcastinfo.peakListeners) + sep + getString(R.string.metadata_max_listeners, shoutcastinfo.maxListeners) + sep + getString(R.string.metadata_bitrate, shoutcastinfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null uri that is not equal to lastBadHtml; while lastBadHtml is null,
	 * every non-null uri counts as different.
	 */
	private boolean differsFromLastBadHtml(String fileUrl)
	{
		return fileUrl != null && !fileUrl.equals(lastBadHtml);
	}

	/**
	 * Creates the managed dialogs: 2 shows track info and 3 is the cancellable progress dialog
	 * shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// Inflated once per created dialog and kept in a field, because onPrepareDialog fills
			// it and onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Closing the dialog either way clears the flag, so rotation afterwards does
					// not bring it back.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dlg)
				{
					// Cancelling the progress dialog cancels the loader and removes the dialog;
					// without a running task the dialog is only dismissed.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
			default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
	 * fetch that matches the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Every section below is shown only when its text is non-empty; otherwise its heading,
			// divider and text are all set to GONE.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					// An empty title shows the track_has_no_title text rather than a blank line.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) textView.setText(trackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll offset is applied in a posted runnable so it takes
						// effect after the new text is laid out; only a non-empty description
						// triggers it.
						if(scrollView != null) scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 with no item posts NoTrackInfoCallback instead of starting a fetch.
			AudioItem item = trackInfoItem;
			if(item != null)
			{
				// Live streams are queried online unless their uri matches lastBadHtml, in which
				// case empty stream info is shown straight away.
				if(item.type.isLiveStream())
				{
					if(differsFromLastBadHtml(item.uri))
					{
						trackInfoItem = item;
						OnlineTrackInfoCallback callback = new OnlineTrackInfoCallback(this, item);
						OnlineTrackInfoLoader loader = new OnlineTrackInfoLoader(callback);
						trackInfoTask = loader;
						loader.execute(new String[]{ item.uri });
					}
					else showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					trackInfoItem = item;
					LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
					// Non-stream items are read either from an asset through its file descriptor
					// or from their uri through the URL loader.
					if(item.isAsset())
					{
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
						trackInfoTask = loader;
						try
						{
							String assetName = item.uri;
							// While an expandable list is still loading there is no playlist, and so no folder.
							String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3".
							if(assetFolder != null && !"".equals(assetFolder)) assetName = assetFolder + "/" + assetName;
							AssetFileDescriptor assetFile = getAssets().openFd(assetName);
							loader.execute(new AssetFileDescriptor[]{ assetFile });
						}
						catch (IOException e)
						{
							// A missing asset clears the fetch state and posts the asset error
							// callback, so the progress dialog does not wait for a result that
							// never comes.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if(handler != null) handler.post(new AssetTrackInfoErrorCallback(this, item));
						}
					}
					else
					{
						UrlTrackInfoLoader loader = new UrlTrackInfoLoader(callback);
						trackInfoTask = loader;
						loader.execute(new String[]{ item.uri });
					}
				}
			}
			else
			{
				if(handler != null) handler.post(new NoTrackInfoCallback(this));
			}
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen: if the grant is now present, the
	 * stored request goes on to the storage permission step, and if not it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings() == true)
			{
				if(pendingType != -1 && pendingTrackIndex != -1) requestStoragePermission(pendingType, pendingTrackIndex);
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Counts the device as able to make calls when it has a phone type or when the telephony
	 * service is missing.
	 */
	private boolean isVoiceCapable()
	{
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets a track as a system sound, where type 1 is ringtone, 2 notification and 4 alarm; the
	 * work is done by SetRingtoneService, which reports back through the SetRingtoneReceiver
	 * broadcasts.
	 */
	private void setAsSound(int index, int type)
	{
		// Each failure case shows a toast: storage not mounted, no playlist, no item, a live
		// stream, or a ringtone on a device that cannot make calls.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(currentPlaylist != null)
			{
				AudioItem singleItem = null;
				if(currentPlaylist.isValidIndex(index)) singleItem = currentPlaylist.getItem(index);
				if(singleItem != null)
				{
					if(singleItem.type.isLiveStream()) Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					else if(!isVoiceCapable() && type == 1) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cyvira.jahana.SetRingtoneService.AUDIO_ITEM", singleItem);
						intent.putExtra("com.cyvira.jahana.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.cyvira.jahana.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the sound types 1, 2 and 4 have names; the menu type 3 must already have been turned
	 * into 4 before it reaches here.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		// Any other type throws, so callers must pass a mapped sound type.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds share text from the item: the title with any artist, album and year in parentheses,
	 * then the uri if the item is shareable, or only the uri when there is no title.
	 */
	private String getShareText(AudioItem audioItem)
	{
		String shareText = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title "Song", artist "Art" and year "1999" with no album give "Song
				// (Art, 1999)".
				if(hasArtist || hasAlbum || hasYear)
				{
					title = title + " (";
					if(hasArtist)
					{
						title += artist;
						if(hasAlbum) title += ", " + album;
						if(hasYear) title += ", " + year;
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear) title += ", " + year;
					}
					else if(hasYear) title += year;
					title += ")";
				}
				if(audioItem.isShareable())
				{
					if(title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				shareText = title;
			}
			else
			{
				// A null or empty uri leaves the text empty, so the caller's fallback is used.
				shareText = audioItem.uri;
				if(shareText == null || shareText.length() <= 0) shareText = "";
			}
		}
		// A result is wrapped in the listening_to text; an empty one stays empty for the callers' fallback.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Handles the control buttons; each service action needs a bound service, and previous or next
	 * fall back to moving the playlist's own position when the service is not on this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
				intent.putExtra("com.cyvira.jahana.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cyvira.jahana.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio569369_activity_title);
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// While the service plays another playlist, previous and next only move this
			// playlist's position and redraw the list, without starting playback.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes and shows a toast naming the new
			// state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view; with no menu yet it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefresh()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Collapses the progress view and clears any recorded request, so a later onCreateOptionsMenu
	 * does not restart it.
	 */
	private void stopRefresh()
	{
		if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void updateTrackDisplay()
	{
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null) return;
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if(audioService.hasCurrentTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced from the service when the view was reset, or when the
				// status is unset or the no-track placeholder.
				if(trackTitleView == null  || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
				int time = audioService.getPosition();
				if(time != -1)
				{
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				time = audioService.getDuration();
				if(time != -1) setTotalTime(TimeFormatter.format(time));
				else setTotalTime("0:00");
				// Starts the once-a-second poller only while the service is playing.
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
			else seekBar.setProgress(0);
			// A new listener is set on each call and replaces the earlier one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service plays this playlist; the
					// time label follows the drag in either case.
					if(fromUser && audioService != null)
					{
						if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekbar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekbar)
				{
				}
			});
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
		else
		{
			// When the service is missing or on another playlist, the controls are reset, the
			// title shows no_track and the blink stops.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; it answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent= new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.action.LOAD", null, this, Audio569369_PlaylistManager.class);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", "Audio569369_playlist.json");
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.action.SAVE", null, this, Audio569369_PlaylistManager.class);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", "Audio569369_playlist.json");
		// The SAVE intent carries only the file name, so the playlist goes through the manager's
		// static slot before the service is started.
		Audio569369_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist playlist)
	{
		// Returns without any change when either the service or the given playlist is missing.
		if(audioService == null || playlist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			// The playlist counts as unchanged when the service already holds currentPlaylist
			// itself or every listed field is equal.
			boolean unchanged = true;
			if(currentPlaylist != servicePlaylist)
			{
				if(currentPlaylist != null)
				{
					if(!Objects.equals(servicePlaylist.source, currentPlaylist.source) || !Objects.equals(servicePlaylist.id, currentPlaylist.id)
							|| !Objects.equals(servicePlaylist.owner, currentPlaylist.owner) || !Objects.equals(servicePlaylist.folder, currentPlaylist.folder)
							|| !Objects.equals(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) || !Objects.equals(servicePlaylist.advanceMode, currentPlaylist.advanceMode)
							|| !Objects.equals(servicePlaylist.repeatMode, currentPlaylist.repeatMode) || !Objects.equals(servicePlaylist.format, currentPlaylist.format)
							|| !Objects.equals(servicePlaylist.items, currentPlaylist.items) || !Objects.equals(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder))
					{
						unchanged = false;
					}
				}
				else unchanged = false;
			}
			if(!unchanged)
			{
				// A changed playlist that does not match the service's leaves the service's own
				// playlist in place.
				if(!servicePlaylist.isSameAs(playlist)) return;
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is kept when its item still matches the service's current
				// item; otherwise the item is searched for in the new list.
				if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					index = -1;
					if(current != null)
					{
						if(playlist.items != null)
						{
							int size = playlist.items.size();
							for(int n = 0; n < size; n++)
							{
								if(current.equals(playlist.items.get(n)))
								{
									index = n;
									break;
								}
							}
						}
						// After no exact match, uris are compared ignoring case; for example, a
						// current uri "A.MP3" finds "a.mp3" at row 4, and row 4 becomes current.
						if(index == -1)
						{
							String uri = current.uri;
							if(playlist.items != null && uri != null)
							{
								int size = playlist.items.size();
								for(int n = 0; n < size; n++)
								{
									if(uri.equalsIgnoreCase(playlist.items.get(n).uri))
									{
										index = n;
										break;
									}
								}
							}
						}
					}
				}
				// A failed search leaves the new playlist's index unchanged.
				if(playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
			}
			// Copies the service's player state into the playlist before handing it over.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows the pause button only while the service is playing this playlist, whatever the
		// caller passed.
		playing = playing && isPlayingCurrentPlaylist();
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton == null) return;
		switch (mode)
		{
		case SEQUENTIAL:
			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		// Shuffle on keeps the current drawable and switches to the primary tint; the other modes
		// reset the drawable and use the secondary tint.
		case SHUFFLE:
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView == null) return;
		switch (mode)
		{
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		// Repeat one uses its own icon; both active modes take the primary tint, and OFF takes the
		// secondary one.
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void showToast(String message)
	{
		if(message == null || message.length() <= 0) return;
		// One Toast is reused, so quick taps replace its text instead of queueing several toasts.
		if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// Recording the text in statusText lets it be saved in the bundle and compared with the
		// no-track placeholder elsewhere.
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

	private void startTitleBlink()
	{
		if(titleBlinker == null) return;
		// The running flag stops a second call from posting a second blink chain.
		if(!titleBlinker.running)
		{
			titleBlinker.handler.postDelayed(titleBlinker.runnable, titleBlinker.interval);
			titleBlinker.running = true;
		}
	}

	private void stopTitleBlink()
	{
		// Without the time view nothing is stopped and the running flag stays as it was.
		if(titleBlinker == null || currentTimeView == null) return;
		titleBlinker.handler.removeCallbacks(titleBlinker.runnable);
		titleBlinker.running = false;
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private int lastRotation = -1;

	/**
	 * Both ringtone result actions are matched and neither changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.cyvira.jahana.SetRingtoneService.RINGTONE_SET".equals(action));
			else if("com.cyvira.jahana.SetRingtoneService.ERROR".equals(action));
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()) return;
			if("com.cyvira.jahana.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.cyvira.jahana.extra.STATE");
				intent.getIntExtra("com.cyvira.jahana.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or names an unknown state.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state)
				{
				case Playing:
					updateTrackDisplay();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// Paused keeps the position shown and starts the elapsed-time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				case Stopped:
					if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// Stopping blanks a real title but leaves the no-track placeholder in place.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				// Preparing already shows the pause button and resets the time before any audio
				// plays.
				case Preparing:
					if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if(seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}
				// The list is redrawn after every state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.cyvira.jahana.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A broadcast without a position moves the bar to 0.
					int position = intent.getIntExtra("com.cyvira.jahana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.cyvira.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.cyvira.jahana.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a real text arriving while the service is
				// stopped is blanked, unless the placeholder is showing.
				if(text == null || text.length() == 0) text = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				setTrackTitle(text);
			}
			else if("com.cyvira.jahana.broadcast.TRACK_CHANGED".equals(action));
			else if("com.cyvira.jahana.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.cyvira.jahana.extra.ERROR_MESSAGE");
				if(message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Receives the playlist manager's results and swaps the delivered playlist into the activity
	 * and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String statusKey;
			if("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before currentPlaylist is replaced, so it compares the service's
				// playlist with the old one; a service with no playlist also counts.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				Playlist.RepeatMode playlistRepeat = getRepeatMode();
				Playlist.ShuffleMode playlistShuffle = getShuffleMode();
				Playlist receivedPlaylist = Audio569369_PlaylistManager.getCurrentPlaylist();
				if(receivedPlaylist != null)
				{
					currentPlaylist = receivedPlaylist;
					// The stored modes override whatever the loaded playlist carried.
					currentPlaylist.repeatMode = playlistRepeat;
					currentPlaylist.shuffleMode = playlistShuffle;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved back through the manager right after it is
					// applied.
					savePlaylistFile();
					if(playing)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
					updateTrackDisplay();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) startTitleBlink();
				}
			}
			else if("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
			else if("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, without the save and with the refresh progress
				// stopped at the end.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				Playlist.RepeatMode playlistRepeat = getRepeatMode();
				Playlist.ShuffleMode playlistShuffle = getShuffleMode();
				Playlist receivedPlaylist = Audio569369_PlaylistManager.getCurrentPlaylist();
				if(receivedPlaylist != null)
				{
					currentPlaylist = receivedPlaylist;
					currentPlaylist.repeatMode = playlistRepeat;
					currentPlaylist.shuffleMode = playlistShuffle;
					syncServicePlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(playing)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefresh();
			}
			else if("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
			else if("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Enum.valueOf throws on an unknown status name.
				statusKey = intent.getStringExtra("com.cyvira.jahana.PlaylistManager.extra.STATUS");
				if(statusKey != null)
				{
					switch (PlaylistStatus.valueOf(statusKey))
					{
					// Only an expansion error stops the refresh progress; saving and loading
					// errors fall through with nothing else done.
					case ERROR_EXPANDING: // fall through
						stopRefresh();
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs off the main thread and walks every playlist item, reconciling the cache service's
	 * records with the files on disk and with the player's current state; it returns whether any
	 * record changed.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio569369 activity;

		@Override
		protected final Object doInBackground(Object[] os)
		{
			boolean changed = false;
			// Does nothing and returns false when the playlist or the cache service is missing.
			if(activity.currentPlaylist != null && activity.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// A read-only mount counts as available, since the task only checks that files
				// exist.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Queued items are started only when StorageUtil allows downloads.
				boolean downloadingEnabled = StorageUtil.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), so matching below depends on that item's uri.
					AudioItem currentItem = playingCurrentPlaylist ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());
					int trackCount = activity.currentPlaylist.size();
					// The loop stops early once onStop cancels the task.
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item == null) continue;
						String fileName = item.uri;
						// Uris are compared after AudioItem.normalize and without regard to case.
						boolean matching = (currentItem != null && item.uri != null && currentItem.uri != null) ? AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri)) : false;
						if(activity.audioCacheService.hasItem(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
							// A record marked downloaded whose local file is gone has its flag
							// cleared.
							if(cacheItem.downloaded)
							{
								boolean cached = false;
								if(storageAvailable && activity.audioCacheService != null && cacheItem.localFile != null && (cacheItem.localFile).length() > 0)
								{
									String path = activity.audioCacheService.getItemPath(cacheItem.localFile);
									File file = new File(path);
									if(file.exists()) cached = true;
								}
								if(!cached)
								{
									activity.audioCacheService.setItemFlag(fileName, false);
									changed = true;
								}
							}
							else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean cached = false;
								if(storageAvailable && activity.audioCacheService != null && cacheItem.localFile != null && (cacheItem.localFile).length() > 0)
								{
									String path = activity.audioCacheService.getItemPath(cacheItem.localFile);
									File file = new File(path);
									if(file.exists()) cached = true;
								}
								// A DOWNLOADED status regains the flag when the file exists, and
								// is reset to NONE when it does not.
								if(cached) activity.audioCacheService.setItemFlag(fileName, true);
								else activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
								changed = true;
							}
							// The status is read from the CacheItem fetched before the updates
							// above.
							CacheItem.Status itemStatus = cacheItem.status;
							if(downloadingEnabled && itemStatus == CacheItem.Status.QUEUED)
							{
								if(item.isCacheable() && !item.type.isLiveStream()) activity.audioCacheService.download(item.uri);
							}
							else if(itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
							{
								// A record left as playing or streaming is set to STOPPED unless
								// it is the track the service is playing from this playlist.
								if(!playingCurrentPlaylist || !matching)
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						// The playing track's record is then set to STREAMING, PLAYING or PAUSED
						// from the service state.
						if(playingCurrentPlaylist && matching)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
								else activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
								changed = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the downloaded flag and the DOWNLOADED status
					// are checked against the files.
					int trackCount = activity.currentPlaylist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if(item == null) continue;
						String fileName = item.uri;
						if(activity.audioCacheService.hasItem(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
							if(cacheItem.downloaded)
							{
								boolean cached = false;
								if(storageAvailable && activity.audioCacheService != null && cacheItem.localFile != null && (cacheItem.localFile).length() > 0)
								{
									String path = activity.audioCacheService.getItemPath(cacheItem.localFile);
									File file = new File(path);
									if(file.exists()) cached = true;
								}
								// An existing file skips the change mark, so only a cleared flag
								// counts as a change.
								if(!cached) activity.audioCacheService.setItemFlag(fileName, false);
								else continue;
								changed = true;
							}
							else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								boolean cached = false;
								if(storageAvailable && activity.audioCacheService != null && cacheItem.localFile != null && (cacheItem.localFile).length() > 0)
								{
									String path = activity.audioCacheService.getItemPath(cacheItem.localFile);
									File file = new File(path);
									if(file.exists()) cached = true;
								}
								if(cached) activity.audioCacheService.setItemFlag(fileName, true);
								else activity.audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the task is declared without type parameters.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object boolObj)
		{
			boolean changed = (Boolean)boolObj;
			// The list is redrawn only when something changed and the task was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
