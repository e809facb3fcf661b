package com.cyremex.songs.lasthits;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as the device and prints what its screen shows. Not a test:
 * run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Audio573398 activity = Device.start().get();
		ListView list = activity.findViewById(R.id.playlist);
		System.out.println(activity.getTitle() + " shows the playlist:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}
