package com.cyremex.songs.lasthits;

/**
 * The styleable attribute sets of the app's own views.
 */
final class ViewStyleables {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
