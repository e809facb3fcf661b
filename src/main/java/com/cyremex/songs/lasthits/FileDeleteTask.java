package com.cyremex.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onResult(boolean result);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return new File(params[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		this.callback.onResult(result);
	}
}
