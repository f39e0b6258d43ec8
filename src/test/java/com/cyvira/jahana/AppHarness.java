/*
 * Stands in for the system around the app under Robolectric. launch creates AudioService and
 * AudioCacheService and registers their binders, so the activity's bind requests reach those same
 * instances. It also records them in services, so runStartedServices later sends queued start
 * intents to the objects the activity is bound to. reset clears process-wide state between tests;
 * idle and await drain the main looper, and await also polls for work done on other threads.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Plays the device's part for the tests: binds the app's services, launches the activity and runs started services.
final class AppHarness
{
	/**
	 * Set by the latest launch; tests reach the live bound services through these.
	 */
	static AudioService audioService;
	static AudioCacheService cacheService;
	/**
	 * Service instances by class, so that repeated start intents reach one object; launch clears
	 * and refills it.
	 */
	static final Map<Class<?>, Service> services = new HashMap<>();

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	// Forgets what earlier tests left in the process: their receivers and the manager's playlist.
	static void reset() throws Exception
	{
		// Nulling the singleton field makes the next getInstance build a fresh manager, so
		// receivers from earlier tests no longer get broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Audio569369_PlaylistManager.setCurrentPlaylist(null);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits up to 10 s for work on real threads (AsyncTasks, servers), idling the main looper meanwhile.
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// 1000 rounds of 10 ms sleeps give the 10 s bound; if the condition never holds, the
		// assertTrue below fails the test.
		for(int n = 0; n < 1000 && !condition.getAsBoolean(); n++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
		idle();
	}

	// Starts both bound services and the launcher activity as the system would.
	static ActivityController<Audio569369> launch(Intent intent)
	{
		Application app = app();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// onBind is called directly so that each binder exists before the activity asks to bind.
		IBinder audio = audioService.onBind(new Intent());
		IBinder cache = cacheService.onBind(new Intent());
		ComponentName audioName = new ComponentName(app, AudioService.class);
		ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
		ShadowApplication shadow = shadowOf(app);
		shadow.setComponentNameAndServiceForBindService(audioName, audio);
		// Intent bindings are matched on the action as well, so every action the app may bind with
		// is mapped to the same binder; the cache service is also mapped for a null action.
		for(String action : new String[]{"com.cyvira.jahana.audio.action.START", "com.cyvira.jahana.audio.action.PLAY"})
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audioName, audio);
		for(String action : new String[]{null, AudioCacheService.INTENT_ACTION_START})
			shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class), cacheName, cache);
		services.clear();
		services.put(AudioService.class, audioService);
		services.put(AudioCacheService.class, cacheService);
		// A null intent stands for a plain start from the launcher.
		if(intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start, resume and visible before the looper is
		// drained.
		ActivityController<Audio569369> controller = Robolectric.buildActivity(Audio569369.class, intent).setup();
		idle();
		return controller;
	}

	// Hands every intent the app started to its service until none is left; returns how many ran.
	static int runStartedServices() throws Exception
	{
		ShadowApplication shadow = shadowOf(app());
		int count = 0;
		// The cap of 100 ends the loop if handling an intent keeps starting new ones.
		for(Intent intent; count < 100 && (intent = shadow.getNextStartedService()) != null; count++)
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Non-CANCEL intents for an IntentService get a fresh instance each; CANCEL intents
			// and all other services go to the shared instance through onStartCommand.
			if(IntentService.class.isAssignableFrom(type) && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL")))
			{
				// The worker thread's part, run here so that the test sees it finish.
				IntentService service = (IntentService)Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			}
			else
			{
				Service service = services.get(type);
				if(service == null) services.put(type, service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get());
				// startId counts from 1 in the order the intents are sent.
				service.onStartCommand(intent, 0, count + 1);
			}
			// Lets main-thread work posted by this intent run before the next intent is handled.
			idle();
		}
		return count;
	}
}
