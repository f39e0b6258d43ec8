/*
 * Runs an Android service that keeps an in-memory map of cached audio files keyed by source URI,
 * hands downloads to FileDownloader, and persists the map through separate AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Callers reach it by start intents or by binding
 * through LocalBinder, and it answers with local broadcasts from the status listener and the
 * broadcast helpers. The four inner receivers take the worker services' results and update the
 * shared state: the current cacheMap, the pending-URI set, the activeDownloads count and the
 * saving/loading filenames. Maps travel between services through the static cacheMaps registry, so
 * a map is always registered before its saver is started. Each download raises activeDownloads and
 * puts the service in the foreground; the receivers lower the count, and at zero they save if
 * anything changed and leave the foreground.
 */
package com.cyvira.jahana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started and as a bound service; LocalBroadcastManager delivers to the inner
 * receivers on the main thread, so the fields they share are touched from that thread.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Name of the cache file behind cacheMap; save and load intents without a filename fall back
	 * to it, and downloader results compare their AUDIO_CACHE_FILENAME extra against it to decide
	 * whether they belong to the current map.
	 */
	String currentFilename = "";
	/**
	 * When non-empty, names a load waiting for a save: each saver outcome starts it, and
	 * startLoader or a matching LOADED result clears it.
	 */
	private String queuedFilename = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Downloads handed to FileDownloader and not yet finished; while above zero the service stays
	 * in the foreground with the download notification.
	 */
	private int activeDownloads;
	private Set<String> pendingDownloads; // Files currently in the process of downloading to avoid duplicate downloads
	LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheServiceApi.StatusListener callback;
	/**
	 * Empty means no save is in flight; a SAVED, CANCELLED or ERROR result counts only when its
	 * filename equals this value.
	 */
	private String savingFilename;
	/**
	 * Empty means no load is in flight; startLoader refuses to start a second load of the same
	 * name while it is set.
	 */
	private String loadingFilename;
	/**
	 * isChanged compares this against lastChangeTime: a change stamped at 1000 ms and a save at
	 * 900 ms give true until the next SAVED stamps a later time.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Static, so it outlives a single service instance and lets AudioCacheSaver look maps up by
	 * filename; it is created lazily as a ConcurrentHashMap on the first put.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Stores a "notfound_<filename>" flag in the private "AudioCacheService" preferences; null or
	 * empty filenames are ignored, and apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same key as markNotFound and gives false for a name never marked or for an empty
	 * name.
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		if(filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if(prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}

		return false;
	}

	/**
	 * Turns deletions done inside AudioCacheMap into a DELETED broadcast, or into an error
	 * broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean result)
		{
			if(result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created with the field, replaced in onCreate if it is EMPTY, swapped by selectCache and by
	 * merge-and-delete loads, and set to null in onDestroy, which is why every accessor below
	 * checks for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	/**
	 * Each status change stamps lastChangeTime, so isChanged stays true until the next save; it
	 * then broadcasts the status enum name with the key and forwards the change to the optional
	 * callback.
	 */
	private CacheServiceApi.StatusListener statusListener = new CacheServiceApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(INTENT_ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_STATUS, status.name());
			intent.putExtra(INTENT_EXTRA_FILE, key);
			broadcaster.sendBroadcast(intent);

			if(callback != null) {
				callback.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Hands out a new LocalBinder around this instance on every bind.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	/**
	 * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8.0 and above need a channel before startForeground; the id "audio_cache" must
		// match the one in getNotificationBuilder, and the channel is quiet: low importance,
		// hidden on the lock screen, no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Ensures the service never works on the shared EMPTY placeholder, whose listeners would
		// leak to every user of it.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}

		// Attaching the listener here makes every status change on the map count as unsaved and
		// get broadcast.
		cacheMap.statusListener = statusListener;

		// Each action list must match what the matching worker service broadcasts; onDestroy
		// unregisters all four receivers and nulls their fields.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvira.jahana.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cyvira.jahana.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cyvira.jahana.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cyvira.jahana.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cyvira.jahana.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvira.jahana.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cyvira.jahana.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cyvira.jahana.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver also resets the in-flight save marker, so no
				// stale filename blocks the first save.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvira.jahana.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cyvira.jahana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cyvira.jahana.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cyvira.jahana.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyvira.jahana.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cyvira.jahana.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cyvira.jahana.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; SET_ITEM is accepted and ignored, and an unknown action only
		// returns.
		String action = intent.getAction();

		if(action.equals(INTENT_ACTION_START)) { // Nothing to do but continue running
		} else if(action.equals(INTENT_ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

			// An empty or missing filename falls back to currentFilename; if both are empty,
			// startSaver does nothing.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, a save is skipped unless a status change came after the
			// last completed save.
			if(!intent.getBooleanExtra(INTENT_EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
				requestSave(filename);
			}
		} else if(action.equals(INTENT_ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			startLoader(filename);
		} else if(action.equals(INTENT_ACTION_SET_ITEM)) {
		} else if(action.equals(INTENT_ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
			// The PendingIntent is passed on to FileDownloader and fired only after a successful
			// download with autoplay set.
			PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals(INTENT_ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
			deleteCache(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
		// intents are pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Saves to currentFilename only when isChanged; called when the last active download ends and
	 * from onDestroy.
	 */
	private void saveIfChanged()
	{
		if(isChanged()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	final void requestSave(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Registers the map under the filename before starting AudioCacheSaver, which looks it up
	 * there; a second request for the filename already being saved is dropped, while a different
	 * filename replaces savingFilename, so the earlier save's result is then ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0 && map != null) {
			if(!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				intent.putExtra(INTENT_EXTRA_FILENAME, filename);
				savingFilename = filename;
				// Started as a foreground service so it may start while the app is in the
				// background on Android 8.0 and above; Android expects such a service to call
				// startForeground promptly.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * The result arrives in AudioCacheLoaderReceiver; starting a load that was queued also clears
	 * the queue.
	 */
	final void startLoader(String filename)
	{
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);

			if(filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * A null map removes the entry, and null or empty filenames are ignored; the second null check
	 * only guards the lazy creation just above.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if(cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for a name never registered, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * Makes the map registered under filename the current one. With none registered, a fresh empty
	 * map is registered and a load is started, and its entries arrive through LOADED. With one
	 * registered, its listeners are rebound to this service, and if merge is set the old current
	 * map is merged into it. currentFilename changes in both cases.
	 */
	final void selectCache(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);

		if(map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			map.deleteListener = mapDeleteListener;
			map.statusListener = statusListener;

			if(merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}

			cacheMap = map;
		}

		currentFilename = filename;
	}

	private boolean isChanged()
	{
		// Strict comparison: a save and a change stamped in the same millisecond count as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The set is nulled whenever it empties, so it is created again here when needed; keys are
	 * source URIs, and duplicates collapse.
	 */
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	final boolean isDownloadPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Shorthand for a download that neither overwrites a cached file nor autoplays.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused for every progress update under one notification id; setOnlyAlertOnce
	 * keeps updates silent, and setOngoing keeps the notification from being swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * handed to FileDownloader; returns false for a null or empty URI, a null map, or unavailable
	 * storage.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Checked first, so a repeated request neither starts a second download nor raises
		// activeDownloads a second time.
		if(isDownloadPending(fromUri)) {
			return true;
		}

		if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if(!overwrite && cacheMap.isCached(fromUri)) {
				String path = cacheMap.getItemPath(fromUri);

				// A cache entry can outlive its file: when the file is missing, the code falls
				// through and downloads it again even without overwrite.
				if(new File(path).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);

					Intent intent = new Intent();
					intent.setAction(INTENT_ACTION_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
					intent.putExtra(INTENT_EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(intent);

					return true;
				}
			}

			if(StorageUtil.isAvailable()) {
				// Raised only for a download handed to FileDownloader. The receivers lower it,
				// clamp it at 0 and leave foreground when it reaches 0.
				activeDownloads++;

				// Every download reuses the same notification id, so all active downloads share
				// one foreground notification whose text is reset here.
				Notification notification = getNotificationBuilder().setContentText("").build();
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Creates the cache directory and records the destination in the map before
				// FileDownloader starts; TO_PATH is read back from the map so both always agree.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
				intent.putExtra(INTENT_EXTRA_TO_PATH, cacheMap.getItemPath(fromUri));
				intent.putExtra("com.cyvira.jahana.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
				// Tags the download with the cache it belongs to, so results that arrive after
				// selectCache has switched maps can be routed to AudioCacheUpdater.
				intent.putExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra("com.cyvira.jahana.extra.TIMESTAMP", System.currentTimeMillis());

				if(autoplayIntent != null) {
					intent.putExtra(INTENT_EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether the cached-file check above is skipped.
				intent.putExtra(INTENT_EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.cyvira.jahana.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// Recorded as pending only after the downloader has been started, so later
				// duplicate requests return early.
				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}


	/**
	 * Returns true whenever the key is cached, even if the path is empty or the deletion is still
	 * running; FileDeleter reports the outcome later through the callback. A file that is already
	 * gone just has its entry reset, with no DELETED broadcast.
	 */
	public final boolean deleteCache(String fromUri)
	{
		if(cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtil.isAvailable()) {
			if(cacheMap.isCached(fromUri)) {
				String path = cacheMap.getItemPath(fromUri);

				if(path != null && path.length() > 0) {
					File file = new File(path);

					if(file.exists()) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean result)
							{
								if(result) {
									// On success the cached flag is cleared and the status goes
									// back to READY, so the item reads as downloadable again.
									cacheMap.setFlag(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						deleter.execute(path);
					} else {
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Falls back to CacheItem.empty() once onDestroy has cleared the map.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}

		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}

		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}

		return false;
	}

	public final void setItemFlag(String fromUri, boolean flag)
	{
		if(cacheMap != null) {
			cacheMap.setFlag(fromUri, flag);
		}
	}

	public final void setItemSize(String fromUri, int size)
	{
		if(cacheMap != null) {
			cacheMap.setSize(fromUri, size);
		}
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if(cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Gives an empty path once the map has been cleared.
	 */
	public final String getItemPath(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.getItemPath(fromUri);
		}

		return "";
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first, so results that arrive during shutdown no longer touch state that is
		// about to be cleared.
		if(downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is nulled, because startSaver needs the map; the saver's own
		// result is not seen here, since its receiver is already unregistered.
		saveIfChanged();

		// The map can still be held in cacheMaps, so its listeners are detached so that later
		// status changes or deletions do not call back into this destroyed instance.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);

	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}

	/**
	 * All broadcast helpers send local broadcasts with CATEGORY_DEFAULT, which matches the filters
	 * that listeners in this package register.
	 */
	final void broadcastDownloaded(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
		intent.putExtra(INTENT_EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
		intent.putExtra(INTENT_EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Generic error with an empty FILE extra, used when no key or message is known.
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(INTENT_EXTRA_FILE, fromUri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Handles FileDownloader results for the current map, accepting a result when its cache tag
	 * matches currentFilename or the current map already holds the key. A finished download tagged
	 * for a different cache is also forwarded to AudioCacheUpdater so that cache file records it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();

			String intentCacheFilename = intent.getStringExtra(INTENT_EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download started while "a" was current finishes after selectCache("b"),
			// so mapsMatch is false, and the current map is updated only if it happens to hold the
			// key.
			boolean mapsMatch = intentCacheFilename != null && intentCacheFilename.equals(currentFilename);

			if("com.cyvira.jahana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0 && (mapsMatch || cacheMap.hasItem(fromUri))) {
					String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Marks the key pending even if this instance did not start it, so the later
					// DOWNLOADED, CANCELLED or ERROR result lowers activeDownloads for it.
					addPendingDownload(fromUri);
					Intent bcast = new Intent();
					bcast.setAction(INTENT_ACTION_DOWNLOADING);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
					bcast.putExtra(INTENT_EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(bcast);
				}
			}

			if("com.cyvira.jahana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0) {
					boolean autoplay;

					if(mapsMatch || cacheMap.hasItem(fromUri)) {
						String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
						// The flag marks the item as cached; isCached and deleteCache rely on it.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);

						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);

							if(autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, so autoplay simply
									// does not happen.
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the key leaves the pending set, because removing it
						// first would make isDownloadPending false.
						boolean deactivate = mapsMatch || isDownloadPending(fromUri);

						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						// Example: with two active downloads the first result lowers the count to
						// 1 and the notification stays; the second lowers it to 0, saves if
						// changed and removes the notification. Clamping at 0 stops repeated
						// results from driving the count below zero.
						if(deactivate) {
							activeDownloads -= 1;

							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs even when the block above did, that is, when the tags differ but the
					// current map also holds the key. The updater gets the downloader's extras
					// plus KEY and PATH, and its SAVED broadcast lowers activeDownloads only if
					// the key is still pending.
					if(!mapsMatch) {
						String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);

						if(intentCacheFilename != null && !intentCacheFilename.isEmpty()) {
							if(fromUri != null && !fromUri.isEmpty()) {
								if(path != null && !path.isEmpty()) {
									Intent updateIntent = new Intent("com.cyvira.jahana.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class);

									if(intent != null) {
										updateIntent.putExtras(intent.getExtras());
									}

									updateIntent.putExtra(AudioCacheService.INTENT_EXTRA_AUDIO_CACHE_FILENAME, intentCacheFilename);
									updateIntent.putExtra(AudioCacheService.INTENT_EXTRA_KEY, fromUri);
									updateIntent.putExtra(AudioCacheService.INTENT_EXTRA_PATH, path);
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			} else if("com.cyvira.jahana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0 && (mapsMatch || cacheMap.hasItem(fromUri))) {

					long progress = intent.getLongExtra("com.cyvira.jahana.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.cyvira.jahana.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(INTENT_EXTRA_TO_PATH);

					String filename = "";

					if(path != null) {
						// Keeps only the name after the last '/' or, failing that, the last '\\':
						// "/x/y/song.mp3" shows "song.mp3", and a path with no separator is shown
						// whole.
						int index = path.lastIndexOf('/');

						if(index < 0) {
							index = path.lastIndexOf('\\');
						}

						if(index >= 0) {
							filename = path.substring(index + 1);
						} else {
							filename = path;
						}
					}

					// Byte counts are cast to int for setProgress; notifying with the foreground
					// notification's id updates it in place rather than adding a second one.
					Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)max, (int)progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}

			} else if("com.cyvira.jahana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0 && (mapsMatch || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// The pending key is removed only on this path, so a cancel for a key this
					// service never tracked leaves the count unchanged.
					boolean deactivate = mapsMatch || isDownloadPending(fromUri); // Only deactivate if originating cache matches current cache map or download is still pending

					if(deactivate) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cyvira.jahana.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);

				if(fromUri != null && fromUri.length() > 0 && (mapsMatch || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);

					// Forwards the downloader's message when there is one; otherwise sends the
					// generic error with an empty FILE extra.
					if(message != null && message.length() > 0) {
						Intent bcast = new Intent();
						bcast.setAction(INTENT_ACTION_ERROR);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(INTENT_EXTRA_ERROR_MESSAGE, message);
						bcast.putExtra(INTENT_EXTRA_FILE, fromUri);
						broadcaster.sendBroadcast(bcast);
					} else {
						broadcastError();
					}

					boolean deactivate = mapsMatch || isDownloadPending(fromUri);

					if(deactivate) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for savingFilename count, so results from saves that were superseded are
	 * ignored. Every counted outcome clears savingFilename and then starts a queued load, so a
	 * load waiting on the save begins once it has finished, whatever the result.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvira.jahana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				if(filename != null && filename.equals(savingFilename)) {
					// Stamping the save time makes isChanged false until the next status change.
					lastSaveTime = System.currentTimeMillis();

					Intent bcast = new Intent();
					bcast.setAction(INTENT_ACTION_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if("com.cyvira.jahana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if("com.cyvira.jahana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain LOADED makes the loaded map current. A
	 * MERGE_AND_DELETE LOADED folds the current map into the loaded one, keeps it under
	 * currentFilename, and deletes the source file. Failures raise errors only for the load in
	 * flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvira.jahana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				if(filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyvira.jahana.extra.MERGE_AND_DELETE", false);

					if(mergeAndDelete) {
						boolean result = false;

						// Merge-and-delete needs a name other than the current cache and a map the
						// loader has registered under it; otherwise nothing changes and nothing is
						// broadcast.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);

							if(map != null) {
								if(map != null) {
									map.deleteListener = mapDeleteListener;
									map.statusListener = statusListener;

									if(map != cacheMap && cacheMap != null) {
										map.merge(cacheMap);
									}

									cacheMap = map;
									// Registered under the current name, so the next save writes
									// the merged entries to the current file.
									putCacheMap(currentFilename, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the source cache file is deleted; the
								// delete result is not used.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();

								if(file.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean result)
										{

										}
									});

									deleter.execute(path);
								}

								// Marked not-found and dropped from the registry, so later lookups
								// by this name see neither the file nor the map.
								markNotFound(AudioCacheService.this, filename);

								if(filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								result = true;
							}
						}

						if(result) {
							// Stamped so the merged content counts as unsaved, and saved at once,
							// since its source file is being deleted.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							saveIfChanged();
						}
					} else if(filename.equals(currentFilename) || filename.equals(loadingFilename)) {
						// Merging keeps entries added in memory while the load ran, such as new
						// downloads, instead of letting the loaded map discard them.
						selectCache(filename, true);

						if(filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						// Stamped so the merged map counts as unsaved and is written by the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if("com.cyvira.jahana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if("com.cyvira.jahana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyvira.jahana.extra.MERGE_AND_DELETE", false);

				// In merge mode a missing source file is only recorded, with no error broadcast
				// and loadingFilename left untouched.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if("com.cyvira.jahana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyvira.jahana.extra.MERGE_AND_DELETE", false);

				// Errors from merge-mode loads are dropped without any broadcast.
				if(!mergeAndDelete) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that AudioCacheUpdater recorded in another cache file. SAVED fires
	 * autoplay and always broadcasts DOWNLOADED; in all three cases a key still pending is
	 * released and activeDownloads lowered, with the same clamp, save and stopForeground as the
	 * downloader results.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvira.jahana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_KEY);

				if(fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);

					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(INTENT_EXTRA_AUTOPLAY_INTENT);

						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
					}

					// Only keys still pending lower the count; otherwise the downloader receiver
					// has already released them, and lowering again would undercount.
					if(isDownloadPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						activeDownloads -= 1;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if("com.cyvira.jahana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_KEY);

				if(fromUri != null && fromUri.length() > 0) {
					if(isDownloadPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.cyvira.jahana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_KEY);

				if(fromUri != null && fromUri.length() > 0) {
					if(isDownloadPending(fromUri)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if(pendingDownloads.isEmpty()) { // No more downloads pending
								pendingDownloads = null;
							}
						}

						activeDownloads -= 1;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Actions and extras shared with callers and the worker services; the public names form the
	 * intent contract with other components, and the private ones are used only inside this class
	 * and its receivers.
	 */
	public static final String INTENT_EXTRA_FILENAME = "com.cyvira.jahana.extra.FILENAME";
	public static final String INTENT_ACTION_START = "com.cyvira.jahana.AudioCache.action.START";
	private static final String INTENT_ACTION_STATUS_CHANGE = "com.cyvira.jahana.AudioCache.broadcast.STATUS_CHANGE";
	public static final String INTENT_ACTION_SET_ITEM = "com.cyvira.jahana.AudioCache.action.SET_ITEM";
	public static final String INTENT_ACTION_DOWNLOAD = "com.cyvira.jahana.AudioCache.action.DOWNLOAD";
	public static final String INTENT_ACTION_DELETE = "com.cyvira.jahana.AudioCache.action.DELETE";
	public static final String INTENT_EXTRA_AUTOPLAY_INTENT = "com.cyvira.jahana.extra.AUTOPLAY_INTENT";
	public static final String INTENT_ACTION_SAVE_CACHE = "com.cyvira.jahana.AudioCache.action.SAVE_CACHE";
	public static final String INTENT_ACTION_LOAD_CACHE = "com.cyvira.jahana.AudioCache.action.LOAD_CACHE";
	public static final String INTENT_EXTRA_ONLY_IF_CHANGED = "com.cyvira.jahana.extra.ONLY_IF_CHANGED";
	public static final String INTENT_ACTION_DOWNLOADED = "com.cyvira.jahana.AudioCache.broadcast.DOWNLOADED";
	public static final String INTENT_EXTRA_FILE = "com.cyvira.jahana.extra.FILE";
	public static final String INTENT_EXTRA_FROM_URI = "com.cyvira.jahana.extra.FROM_URI";
	public static final String INTENT_EXTRA_TO_PATH = "com.cyvira.jahana.extra.TO_PATH";
	public static final String INTENT_EXTRA_OVERWRITE = "com.cyvira.jahana.extra.OVERWRITE";
	private static final String INTENT_EXTRA_STATUS = "com.cyvira.jahana.extra.STATUS";
	private static final String INTENT_ACTION_ALREADY_IN_CACHE = "com.cyvira.jahana.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String INTENT_ACTION_DOWNLOADING = "com.cyvira.jahana.AudioCache.broadcast.DOWNLOADING";
	private static final String INTENT_EXTRA_AUTOPLAY = "com.cyvira.jahana.extra.AUTOPLAY";
	private static final String INTENT_EXTRA_AUDIO_CACHE_FILENAME = "com.cyvira.jahana.extra.AUDIO_CACHE_FILENAME";
	private static final String INTENT_EXTRA_KEY = "com.cyvira.jahana.extra.KEY";
	private static final String INTENT_EXTRA_PATH = "com.cyvira.jahana.extra.PATH";
	private static final String INTENT_ACTION_LOADED = "com.cyvira.jahana.AudioCache.broadcast.LOADED";
	private static final String INTENT_ACTION_CANCELLED = "com.cyvira.jahana.AudioCache.broadcast.CANCELLED";
	private static final String INTENT_ACTION_SAVED = "com.cyvira.jahana.AudioCache.broadcast.SAVED";
	private static final String INTENT_ACTION_DELETED = "com.cyvira.jahana.AudioCache.broadcast.DELETED";
	private static final String INTENT_ACTION_ERROR = "com.cyvira.jahana.AudioCache.broadcast.ERROR";
	public static final String INTENT_EXTRA_ERROR_MESSAGE = "com.cyvira.jahana.extra.ERROR_MESSAGE";
}
