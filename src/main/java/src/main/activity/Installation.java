package src.main.activity;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This installation's id: a random UUID made on the first call, kept in the app's private
 * files directory and read back from there on every later call and launch.
 */
public class Installation {
	private static final String FILE_NAME = "INSTALLATION";

	/**
	 * Synchronized so two threads can't both see the file as missing and write two different ids.
	 */
	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), FILE_NAME);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			// Reads the whole file, so the id is whatever the file holds, with no trimming.
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			in.close();
			return new String(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
