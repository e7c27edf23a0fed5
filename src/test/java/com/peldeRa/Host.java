package com.peldeRa;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * plays Android's part for the app under Robolectric: creates the services the app binds and starts,
 * hands them the intents the app sends, and answers every media source as a playable track
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;

	Host() {
		// every source, whatever it is, reports 180000 ms (3:00) and plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		IBinder binder = audioService.onBind(new Intent(app, AudioService.class));
		// binding the app's AudioService returns this binder, so the screens and the tests share
		// one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen,
				new Intent(Intent.ACTION_MAIN).setClass(app, screen)).setup();
		// services started while the screen was set up have run before it is handed out.
		runStartedServices();
		return controller;
	}

	/**
	 * delivers what was posted, and runs each service started meanwhile, until nothing is left
	 */
	@SuppressWarnings("unchecked")
	void runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		// the queue is read again after each run, so services started by services also run, until
		// none is left.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			// an intent without a component gives "", which Class.forName cannot find, so the test
			// fails.
			String name = next.getComponent() != null ? next.getComponent().getClassName() : "";
			try {
				Class<?> target = Class.forName(name);
				if (target == AudioService.class) {
					audioService.onStartCommand(next, 0, 1);
				} else if (target == AudioCacheService.class) {
					cacheService.onStartCommand(next, 0, 1);
				} else if (IntentService.class.isAssignableFrom(target)) {
					Robolectric.buildIntentService((Class<IntentService>) target, next).create().handleIntent();
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError("the app started an unknown service: " + name, e);
			}
			// this delivers what the service posted before the next intent is run.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
