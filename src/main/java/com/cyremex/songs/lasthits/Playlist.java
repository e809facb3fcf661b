package com.cyremex.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named list of tracks with its settings. Its file holds the save time, the settings and the
 * tracks, written by FileTask.write and read back by FileTask.load.
 */
public class Playlist {
	String id, name;
	int flags;
	int options;
	String metadata;
	String extras;
	final ArrayList<AudioItem> items = new ArrayList<>();

	private Playlist(Builder paramBuilder) {
		this.id = paramBuilder.id;
		this.name = paramBuilder.name;
		this.flags = paramBuilder.flags;
		this.options = paramBuilder.options;
		this.metadata = paramBuilder.metadata;
		this.extras = paramBuilder.extras;
		this.items.addAll(paramBuilder.items);
	}

	/**
	 * Makes the playlist the task loaded; the context and the byte are not used.
	 */
	Playlist(FileTask paramFileTask, Context paramContext, byte paramByte) {
		this(paramFileTask.loaded);
	}

	// A flag before each string, so that null ones come back as null.
	private static void writeString(DataOutputStream paramOut, String paramString) throws IOException {
		paramOut.writeBoolean(paramString != null);
		if (paramString != null)
			paramOut.writeUTF(paramString);
	}

	private static String readString(DataInputStream paramIn) throws IOException {
		return paramIn.readBoolean() ? paramIn.readUTF() : null;
	}

	static class FileTask {
		enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;
		private Builder loaded;

		FileTask() {
		}

		FileTask(Playlist paramPlaylist) {
			this.playlist = paramPlaylist;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Reads the app-private file; a cut or damaged file throws an IOException. Returns early,
		 * loading nothing, once the state turns CANCELLED.
		 */
		void load(Context paramContext, String paramFileName) throws IOException {
			this.state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(paramContext.openFileInput(paramFileName)))) {
				this.timestamp = in.readLong();
				Builder b = new Builder(readString(in), readString(in));
				b.flags = in.readInt();
				b.options = in.readInt();
				b.metadata = readString(in);
				b.extras = readString(in);
				for (int i = in.readInt(); i > 0; i--) {
					if (isCancelled())
						return;
					b.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				this.loaded = b;
				this.state = State.DONE;
			}
		}

		void write(DataOutputStream paramOut) throws IOException {
			Playlist p = this.playlist;
			paramOut.writeLong(this.timestamp);
			writeString(paramOut, p.id);
			writeString(paramOut, p.name);
			paramOut.writeInt(p.flags);
			paramOut.writeInt(p.options);
			writeString(paramOut, p.metadata);
			writeString(paramOut, p.extras);
			paramOut.writeInt(p.items.size());
			for (AudioItem ai : p.items) {
				writeString(paramOut, ai.file);
				writeString(paramOut, ai.title);
				writeString(paramOut, ai.description);
				writeString(paramOut, ai.type);
			}
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}

	static class Builder {
		enum State {PENDING, RUNNING, DONE, CANCELLED}

		volatile State state = State.PENDING;
		final String id, name;
		int flags;
		int options;
		String metadata;
		String extras;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		Builder(String paramId, String paramName) {
			this.id = paramId;
			this.name = paramName;
		}

		Builder addTracks(String[] paramFiles, String[] paramTitles, String[] paramDescriptions, String[] paramTypes) {
			for (int i = 0; i < paramFiles.length; i++)
				this.items.add(new AudioItem(paramFiles[i], paramTitles[i], paramDescriptions[i], paramTypes[i]));
			return this;
		}

		/** Returns null once cancelled. */
		Playlist build() {
			if (isCancelled())
				return null;
			this.state = State.DONE;
			return new Playlist(this);
		}

		void cancel() {
			this.state = State.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}
}
