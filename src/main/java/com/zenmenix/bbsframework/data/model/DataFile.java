/*
 * Stores a single object per file with Java serialization in the app's files directory, for the
 * managers in this package. Both calls catch every failure: read turns it into null, and write
 * leaves whatever the stream had written.
 */
package com.zenmenix.bbsframework.data.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Reads and writes one Serializable object in a file of the app's private storage.
 */
final class DataFile {
	private DataFile() {
	}

	/**
	 * Returns null when the file is missing or unreadable.
	 */
	static Object read(Context context, String name) {
		// Checking existence first lets a first run return null without printing a stack trace.
		File file = new File(context.getFilesDir(), name);
		if (!file.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	static void write(Context context, String name, Serializable value) {
		ObjectOutputStream out = null;
		try {
			// FileOutputStream truncates the old content, so each write replaces the whole file.
			out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)));
			out.writeObject(value);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
