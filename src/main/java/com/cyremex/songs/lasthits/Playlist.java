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

	private Playlist(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.flags = builder.flags;
		this.options = builder.options;
		this.metadata = builder.metadata;
		this.extras = builder.extras;
		this.items.addAll(builder.items);
	}

	/**
	 * Makes the playlist the task loaded.
	 */
	Playlist(FileTask task) {
		this(task.loaded);
	}

	// A flag before each string, so that null ones come back as null.
	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	static class FileTask {
		enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;
		private Builder loaded;

		FileTask() {
		}

		FileTask(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Reads the app-private file; a cut or damaged file throws an IOException. Returns early,
		 * loading nothing, once the state turns CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			this.state = State.RUNNING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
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

		void write(DataOutputStream out) throws IOException {
			Playlist p = this.playlist;
			out.writeLong(this.timestamp);
			writeString(out, p.id);
			writeString(out, p.name);
			out.writeInt(p.flags);
			out.writeInt(p.options);
			writeString(out, p.metadata);
			writeString(out, p.extras);
			out.writeInt(p.items.size());
			for (AudioItem ai : p.items) {
				writeString(out, ai.file);
				writeString(out, ai.title);
				writeString(out, ai.description);
				writeString(out, ai.type);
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

		Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++)
				this.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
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
