package com.cyremex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the device's part under Robolectric, which only records startService and bindService:
 * starts the app with AudioCacheService bound, and runs the services that it starts through their
 * own classes.
 */
final class Device {
	static ActivityController<Audio573398> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		ActivityController<Audio573398> controller = Robolectric.buildActivity(Audio573398.class).setup();
		runStartedServices();
		return controller;
	}

	/** Runs each started service, IntentServices through onHandleIntent, until none is left. */
	static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (cls == AudioCacheService.class && intent.getAction() == null) {
				continue; // Robolectric records the activity's bindService as a start too
			}
			ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
			if (service.get() instanceof IntentService) {
				cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
			} else {
				service.startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
