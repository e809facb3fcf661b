/*
 * Reads a file's last 128 bytes in the background and returns an AudioTag, or null, to the
 * callback on the main thread.
 */
package com.cyremex.songs.lasthits;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag of a file off the main thread: its last 128 bytes are "TAG", title 30,
 * artist 30, album 30, year 4.
 */
final class AudioTagReader extends AsyncTask<String, Void, AudioTag> {
	private final TagCallback callback;

	AudioTagReader(TagCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioTag doInBackground(String... paths) {
		byte[] tag = new byte[128];
		try (RandomAccessFile file = new RandomAccessFile(paths[0], "r")) {
			// A file shorter than the tag, or any read error, yields null.
			if (file.length() < tag.length) {
				return null;
			}
			file.seek(file.length() - tag.length);
			file.readFully(tag);
		} catch (IOException e) {
			return null;
		}
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}
		// Title sits at offset 3 and is not read; artist starts at 3+30=33, album at 63, year at
		// 93.
		return new AudioTag(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
	}

	private static String field(byte[] tag, int offset, int length) {
		// NUL padding becomes spaces and is trimmed, so an empty field yields "".
		return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
	}

	@Override
	protected void onPostExecute(AudioTag tag) {
		this.callback.onTagRead(tag);
	}
}
