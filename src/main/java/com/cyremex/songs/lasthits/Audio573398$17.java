package com.cyremex.songs.lasthits;

final class Audio573398$17 implements TagCallback {
	final Audio573398 owner;
	final AudioItem val$ai;

	Audio573398$17(Audio573398 paramAudio573398, AudioItem paramAudioItem) {
		this.owner = paramAudio573398;
		val$ai = paramAudioItem;
	}

	/**
	 * Replaces dialog 3 with dialog 2, showing the item's title and description. A null tag leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onTagRead(AudioTag paramTag) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = val$ai.title;
		if (paramTag != null) {
			owner.trackInfoArtist = paramTag.artist;
			owner.trackInfoAlbum = paramTag.album;
			owner.trackInfoYear = paramTag.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$ai.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
