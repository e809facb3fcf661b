package com.cyremex.songs.lasthits;

/**
 * Forwards track info loaded for one item to the owner.
 */
final class Audio573398$16 implements TrackInfoLoader.Callback {
	final Audio573398 owner;
	final AudioItem val$ai;

	Audio573398$16(Audio573398 paramAudio573398, AudioItem paramAudioItem) {
		this.owner = paramAudio573398;
		val$ai = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
		owner.showTrackInfo(val$ai, paramTrackInfo);
	}

	@Override
	public final void onError(String paramURL, int paramErrorType) {
		// Only error types -3 and -1 record the URL in lastBadHtml; all other types are ignored.
		switch (paramErrorType) {
			case -3:
			case -1:
				owner.lastBadHtml = paramURL;
				break;
		}
	}
}
