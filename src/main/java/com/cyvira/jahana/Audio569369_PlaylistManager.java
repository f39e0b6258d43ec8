/*
 * Loads, expands and saves a playlist on the IntentService worker thread, tracking progress in a
 * status that is also persisted to shared preferences and reporting each outcome by local
 * broadcast. onHandleIntent dispatches LOAD to loadPlaylist, EXPAND to a Playlist.Expander fed
 * from resource arrays (optionally followed by savePlaylist), and SAVE straight to savePlaylist.
 * CANCEL is acted on in onStartCommand, which runs on the main thread before the intent is queued,
 * so it can flag the loader or expander the worker is busy with. The last loaded or expanded
 * playlist sits in a static field shared by every instance, and static helpers let other
 * components read the persisted status.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569369_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * One field serves both loading and saving; whichever operation ran last owns it, and CANCEL
	 * or onDestroy act on that one.
	 */
	private volatile Playlist.FileData loader = null;
	private volatile Playlist.Expander expander = null;
	/**
	 * Once a CANCEL sets this it stays set for this instance, so any LOAD or EXPAND it handles
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service; it is set after a successful load or expansion and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	public Audio569369_PlaylistManager() {
		super("Audio569369_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio569369_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio569369_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader marked as saving is left alone while the status is SAVING, so destroying the
		// service does not flag a write in progress as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
			(this.loader.state == Playlist.FileData.State.LOADING || this.loader.state == Playlist.FileData.State.SAVING))
			this.loader.state = Playlist.FileData.State.CANCELLED;
		if (this.expander != null &&
			(this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may still be busy, which is why the
			// flag and the volatile loader and expander are touched here.
			if ("com.cyvira.jahana.Audio569369.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.FileData.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.cyvira.jahana.Audio569369.PlaylistManager.action.LOAD".equals(action)) {
				// Load the playlist from a file.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, i.e. 24 hours; createLoadIntent
				// passes 0, which turns the age check in loadPlaylist off.
				final long maxAge = intent.getLongExtra("com.cyvira.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// A cancel flagged anywhere wins over the result, so even a loaded playlist is
					// reported as CANCELLED_LOADING.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.cyvira.jahana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, e.g. NOT_FOUND,
							// STALE or ERROR_LOADING as set by loadPlaylist.
							broadcast.putExtra("com.cyvira.jahana.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			} else if ("com.cyvira.jahana.Audio569369.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist from resource arrays.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				if (current != null) {
					final String saveExpandedPlaylistId = current.id;
					final int filesResId = intent.getIntExtra("com.cyvira.jahana.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.cyvira.jahana.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.cyvira.jahana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.cyvira.jahana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra("com.cyvira.jahana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
					Playlist expandResourcePlaylist;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						// An earlier run's cancelled expander must not report this cancel again below.
						this.expander = null;
						expandResourcePlaylist = null;
					} else if (current != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Each run gets a fresh expander that replaces any earlier one, with
							// the root fields copied from the current playlist before expanding.
							this.expander = new Playlist.Expander(current.id, current.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.rootFolder = current.rootFolder;
								this.expander.rootDescription = current.rootDescription;
								this.expander.rootTitle = current.rootTitle;
								this.expander.rootTrackType = current.rootTrackType;
								this.expander.owner = current.owner;
								// Expansion runs synchronously on the worker thread; a CANCEL
								// arriving meanwhile calls expander.cancel() from the main thread.
								expandResourcePlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							} else {
								expandResourcePlaylist = null;
							}
						} else {
							expandResourcePlaylist = null;
						}
					} else {
						expandResourcePlaylist = null;
					}
					// Checked before the result so a cancel during expansion is reported even if a
					// playlist came back.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, saveExpandedPlaylistId);
					} else if (expandResourcePlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before receivers get the EXPANDED broadcast.
						AudioService.notifyPlaylistExpanded(expandResourcePlaylist);
						if (expandResourcePlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandResourcePlaylist);
							broadcast.putExtra("com.cyvira.jahana.PlaylistManager.extra.PLAYLIST_ID", expandResourcePlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED
						// is not the final persisted status when saving follows.
						if (saveAfterExpanding) {
							this.savePlaylist(expandResourcePlaylist, filename);
						}
					} else if (!this.cancelled) {
						// A cancel before expanding was reported above.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, saveExpandedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.cyvira.jahana.Audio569369.PlaylistManager.action.SAVE".equals(action)) {
				// Save the playlist to a file.
				this.setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING plus an
				// error broadcast.
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME"));
			} else if ("com.cyvira.jahana.Audio569369.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null on every failure, leaving the reason in the status: ERROR_LOADING, STALE or
	 * NOT_FOUND, or no change when the load was cancelled.
	 */
	private Playlist loadPlaylist(final String name, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.FileData();
		if (this.loader != null) {
			try {
				// Taken before the load starts, so the age is measured against the moment loading
				// began.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, name);
				if (this.loader.isCancelled() || this.loader.state == Playlist.FileData.State.FAILED) {
					// A cancel is reported by the caller; a failed load ends in ERROR_LOADING.
					if (this.loader.state == Playlist.FileData.State.FAILED) this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					final long age = currentTimeMillis - this.loader.timestamp;
					// For example, with the 86400000 ms default a file stamped 90000000 ms ago
					// gives age greater than maxAge and is STALE; a timestamp in the future gives
					// a negative age and is stale too.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(this.loader, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex2) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String name) {
		// Save the playlist using the specified filename.
		if (playlist != null && name != null && !"".equals(name)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a CANCEL during the save marks this writer, while
			// onDestroy skips it because the status is SAVING.
			this.loader = new Playlist.FileData(playlist);
			if (this.loader == null) {
				return;
			}
			DataOutputStream dataOutputStream = null;
			try {
				this.loader.state = Playlist.FileData.State.SAVING;
				try {
					// MODE_PRIVATE overwrites any existing file of that name.
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(name, Context.MODE_PRIVATE)));
					this.loader.write(dataOutputStream);
					this.loader.state = Playlist.FileData.State.SAVED;
				} catch (IOException ex2) {
					this.loader.state = Playlist.FileData.State.FAILED;
					throw ex2;
				} finally {
					if (dataOutputStream != null) {
						try {
							try {
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
							dataOutputStream = null;
						} catch (IOException ex4) {
							throw ex4;
						}
					}
				}
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", name);
				this.broadcastManager.sendBroadcast(intent);
				// Returning here skips the error report that every other path falls through to.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(name, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so another component calling getStatus sees the new value
		// as soon as this returns.
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyvira.jahana.Audio569369.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyvira.jahana.Audio569369.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 means loadPlaylist accepts a file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.action.LOAD", null, context, Audio569369_PlaylistManager.class);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.cyvira.jahana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Action and broadcast names above start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.cyvira.jahana.Audio569369.PlaylistManager.";
	}
}
