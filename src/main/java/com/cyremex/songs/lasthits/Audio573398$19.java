package com.cyremex.songs.lasthits;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports, with a long toast, that no track info could be fetched.
 */
final class Audio573398$19
		implements Runnable {
	final Audio573398 owner;

	Audio573398$19(Audio573398 paramAudio573398) {
		this.owner = paramAudio573398;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
