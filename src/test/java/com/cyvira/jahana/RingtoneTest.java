/*
 * Exercises the context-menu actions that copy a track to public storage and make it the ringtone,
 * notification or alarm sound, and the share action. Each test long-clicks a row and picks an
 * entry by its title. It then answers the permission dialogs or system requests that follow.
 * Finally it checks the SetRingtoneService intents started, the copied file, the media-store rows
 * and the system setting. Inserts go to MediaStoreStandIn, which setUp registers for every test,
 * while the content resolver's own record keeps each insert's uri and values. startedType drains
 * the recorded service starts, so each call sees only what was started since the last one.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * The extra that carries the sound type on a SetRingtoneService intent; startedType reads it.
	 */
	private static final String TYPE = "com.cyvira.jahana.SetRingtoneService.RINGTONE_TYPE";
	private final Application app = AppHarness.app();
	private Audio569369 activity;

	// Robolectric's stand-in media store acts for apps under scoped storage and refuses the file path
	// column; this app (target SDK 28) has the legacy storage view, so MediaStoreStandIn, with the
	// content resolver's own record of inserts, stands in for the media store instead.
	@BeforeClass
	public static void legacyStorage()
	{
		System.setProperty("robolectric.installFakeMediaProvider", "false");
	}

	@AfterClass
	public static void restore()
	{
		System.clearProperty("robolectric.installFakeMediaProvider");
	}

	// Holds one row a file path, numbered from 1, and refuses a second row for a path it holds.
	private static class MediaStoreStandIn extends ContentProvider
	{
		private final Map<String, Integer> rows = new HashMap<>();
		private int last;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Rows are keyed by the file path column, and a null return is how a path already held
			// is refused.
			String path = values.getAsString(MediaStore.MediaColumns.DATA);
			if(rows.containsKey(path)) return null;
			rows.put(path, ++last);
			return ContentUris.withAppendedId(uri, last);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			// Deletion takes the path as its first argument and frees it, so the next insert for
			// that path gets a new, higher number. This is why the repeated alarm pick in the
			// first test ends at row 5.
			return rows.remove(args[0]) != null ? 1 : 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Query, type and update do nothing: query returns no cursor and update changes no
			// rows.
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		AppHarness.reset();
		// A new provider for each test, so row numbers start at 1 every time, which the first
		// test's uri checks rely on.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings is allowed and storage granted by default, so each test only sets what it
		// denies.
		writeSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		activity = AppHarness.launch(null).get();
	}

	// The user's choice on the system's "modify system settings" screen.
	private void writeSettings(boolean allowed)
	{
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// Long-clicks a row and returns the titles of the context menu the app builds.
	private ListView contextMenu(int row)
	{
		// The long-click goes through the view holder's item view, so the row must be laid out;
		// idling lets the menu dialog appear.
		activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		AppHarness.idle();
		// The context menu is a platform AlertDialog, while accept reads the support-library one
		// used for permission dialogs.
		return ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView menu)
	{
		List<String> titles = new ArrayList<>();
		for(int n = 0; n < menu.getAdapter().getCount(); n++) titles.add(menu.getAdapter().getItem(n).toString());
		return titles;
	}

	// Picks the entry with the given title from a row's context menu.
	private void pick(int row, int title)
	{
		ListView menu = contextMenu(row);
		// Matches by the displayed string, so a missing entry fails the assertion instead of
		// clicking position -1.
		int position = titles(menu).indexOf(activity.getString(title));
		assertTrue(position >= 0);
		menu.performItemClick(null, position, 0);
		AppHarness.idle();
	}

	// The sound type of the last SetRingtoneService intent the app started, or -1 for none.
	private int startedType()
	{
		int type = -1;
		// getNextStartedService removes each intent it returns, so this drains the record. Other
		// services' intents are skipped, and the last ringtone intent wins.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if(SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) type = intent.getIntExtra(TYPE, -1);
		return type;
	}

	// Checks the app's permission dialog and accepts it.
	private void accept(int message)
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The message must match exactly before the positive button is clicked.
		assertEquals(activity.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	// Puts a live stream and a shareable URL track into the activity, as the manager does after a load.
	private void loadPlaylist()
	{
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.path = "Audio569369/playlist_1009489_881808_569369";
		builder.setTracks(new String[]{ "http://127.0.0.1:9/live", "http://127.0.0.1:9/song.mp3" }, new String[]{ "Radio", "Song" },
				new String[]{ "", "" }, new String[]{ "stream", "url" });
		Playlist playlist = builder.build();
		// Artist and year are set after building, and only on the URL track, for the share text
		// check.
		playlist.items.get(1).artist = "Artist";
		playlist.items.get(1).year = "1999";
		Audio569369_PlaylistManager.setCurrentPlaylist(playlist);
		// The PLAYLIST_LOADED broadcast makes the activity take the current playlist, so rows 0
		// and 1 become Radio and Song.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cyvira.jahana.Audio569369.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		AppHarness.idle();
	}

	@Test
	public void setsTheCopiedTrackAsRingtoneNotificationAndAlarmSound() throws Exception
	{
		byte[] track;
		// The bytes of the asset that row 0 plays, to compare with each copy.
		try (InputStream in = app.getAssets().open("Audio569369/playlist_1009489_881808_569369/one.wav"))
		{
			track = in.readAllBytes();
		}
		int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// The services the launch started run first.
		AppHarness.runStartedServices();
		for(int n = 0; n < 3; n++)
		{
			pick(0, entries[n]);
			// Each pick starts exactly one service, and running it copies the file and writes the
			// row and the setting.
			assertEquals(1, AppHarness.runStartedServices());
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[n]), "one.wav");
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
			// The row added for the copy, and the setting that points at it.
			assertEquals(n + 1, inserts.size());
			ContentValues row = inserts.get(n).getContentValues();
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(n).getUri());
			// The row points at the copy's absolute path in the public folder for that sound.
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("One", row.getAsString(MediaStore.MediaColumns.TITLE));
			for(int f = 0; f < 3; f++) assertEquals(f == n, row.getAsBoolean(flags[f]));
			// The setting holds the content uri with the row number: for n = 0 that is .../1, and
			// for n = 2 it is .../3.
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (n + 1), Settings.System.getString(app.getContentResolver(), settings[n]));
		}
		// Set again after another track, the first one's copy takes a new row, which becomes the default.
		pick(2, R.string.audio_context_menu_alarm_sound);
		pick(0, R.string.audio_context_menu_alarm_sound);
		// Both picks run here. The other track's alarm copy takes row 4, and one.wav's alarm path
		// already holds row 3, so that path must be deleted before the insert that gives row 5.
		assertEquals(2, AppHarness.runStartedServices());
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/5", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void asksForWriteSettingsThenGoesOnWithTheGrant()
	{
		writeSettings(false);
		for(boolean granted : new boolean[]{ false, true })
		{
			// The first round is refused on the settings screen and the second allowed.
			pick(0, R.string.audio_context_menu_notification_sound);
			accept(R.string.write_settings_permission_request);
			ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
			assertEquals(50, screen.requestCode);
			writeSettings(granted);
			// RESULT_OK is delivered in both rounds, so the outcome rests on the app checking the
			// grant again, not on the result code.
			shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
			AppHarness.idle();
			// Without the grant the request is dropped.
			assertEquals(granted ? 2 : -1, startedType());
		}
	}

	@Test
	public void asksForStorageAndGoesOnOrDropsTheRequest()
	{
		shadowOf(app).denyPermissions(STORAGE);
		// With a rationale: the dialog, then the system request, granted.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		pick(0, R.string.audio_context_menu_alarm_sound);
		accept(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code follows the sound picked: 3 after the alarm here, 2 after the
		// notification below, and 1 for the ringtone in the next test.
		assertEquals(3, request.requestCode);
		shadowOf(app).grantPermissions(STORAGE);
		// The result is handed to the activity directly, and it then starts the service with type
		// 4 for the alarm.
		activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
		assertEquals(4, startedType());
		// Without one: the system request straight away, denied.
		shadowOf(app).denyPermissions(STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		pick(0, R.string.audio_context_menu_notification_sound);
		request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
		// A denial starts no service.
		assertEquals(-1, startedType());
	}

	@Test
	public void refusesNoStorageLiveStreamsAndRingtonesOnDevicesThatCannotCall()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(0, R.string.audio_context_menu_alarm_sound);
		// With no external storage, the pick stops at once with a toast naming the sound.
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage request is answered after the phone lost its voice capability.
		shadowOf(app).denyPermissions(STORAGE);
		pick(0, R.string.audio_context_menu_ringtone);
		// Voice capability goes away while the storage request is pending. The ringtone entry
		// leaves the menu, and when the request comes back granted, the app shows the wifi message
		// instead of starting a service.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(titles(contextMenu(0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));
		activity.onRequestPermissionsResult(1, new String[]{ STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED });
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		shadowOf(app).grantPermissions(STORAGE);
		loadPlaylist();
		// Row 0 is now the live stream, which cannot be copied, so the pick ends in a toast and no
		// service.
		pick(0, R.string.audio_context_menu_notification_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, startedType());
	}

	@Test
	public void sharesATrack()
	{
		pick(0, R.string.audio_context_menu_share);
		// Row 0 is the shipped asset track, so only its title goes in the text.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to One", sent.getStringExtra(Intent.EXTRA_TEXT));
		loadPlaylist();
		pick(1, R.string.audio_context_menu_share);
		// A URL track adds its artist and year in brackets, then its uri.
		assertEquals("Listening to Song (Artist, 1999) http://127.0.0.1:9/song.mp3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
