package com.cyremex.songs.lasthits;

/**
 * Shows dialog 2 with only the item's title and description. Every tag-derived field is empty.
 */
final class Audio573398$18
		implements Runnable {
	final Audio573398 owner;
	final AudioItem val$ai;

	Audio573398$18(Audio573398 paramAudio573398, AudioItem paramAudioItem) {
		this.owner = paramAudio573398;
		val$ai = paramAudioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = val$ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$ai.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
