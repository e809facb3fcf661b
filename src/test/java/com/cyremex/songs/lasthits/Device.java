package com.cyremex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the device's part under Robolectric, which only records startService and bindService:
 * starts the app with AudioCacheService bound, and runs the services that it starts through their
 * own classes.
 */
final class Device {
	/** What start() started, to stop: LocalBroadcastManager keeps their receivers past a test. */
	private static final List<ComponentController<?, ?>> started = new ArrayList<>();

	static ActivityController<Audio573398> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		ActivityController<Audio573398> controller = Robolectric.buildActivity(Audio573398.class).setup();
		started.add(cache);
		started.add(controller);
		runStartedServices();
		return controller;
	}

	static void stop() {
		for (ComponentController<?, ?> controller : started) {
			controller.destroy();
		}
		started.clear();
	}

	/** Runs each started service through its own class until none is left. */
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		while (runNext(false) != null) {
		}
	}

	/**
	 * Runs the next started service, IntentServices through onHandleIntent (destroyed first when
	 * told), then delivers what it broadcast. Returns its class, or null when none was started.
	 */
	static Class<? extends Service> runNext(boolean destroyFirst) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			return null;
		}
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if (cls == AudioCacheService.class && intent.getAction() == null) {
			return cls; // Robolectric records the activity's bindService as a start too
		}
		ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
		if (destroyFirst) {
			service.get().onDestroy();
		}
		if (service.get() instanceof IntentService) {
			cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
		} else {
			service.startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return cls;
	}
}
