package com.garlerel.zjjk.util;

import com.garlerel.zjjk.Declare;

import java.io.File;
import java.io.IOException;

/**
 * The app's folders on external storage (the app's own external files folder): camera scratch
 * file, photos to upload, recordings, videos and the head-image cache. A getter throws
 * IOException when the storage is missing or a folder cannot be made; the screens then say there
 * is no SD card.
 */
public class FilePathUtil {

	private static File root() throws IOException {
		// null when the external storage is missing or not mounted
		File root = Declare.context == null ? null : Declare.context.getExternalFilesDir(null);
		if (root == null) {
			throw new IOException("no external files folder");
		}
		return root;
	}

	private static File dir(String name) throws IOException {
		File dir = new File(root(), name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		return dir;
	}

	/** The camera's scratch photo file (the same path every time). */
	public static String getTempImageFilePath() throws IOException {
		return new File(dir("temp"), "temp.jpg").getAbsolutePath();
	}

	/** The folder of photos to upload, ending with a separator. */
	public static String getUploadPath() throws IOException {
		return dir("upload").getAbsolutePath() + File.separator;
	}

	public static File getRecorderPath() throws IOException {
		return dir("record");
	}

	public static File getVideoPath() throws IOException {
		return dir("video");
	}

	/** The head-image cache folder. */
	public static String getPersonIconPath() throws IOException {
		return dir("personIcon").getAbsolutePath();
	}

	/** Deletes the file if there is one; null does nothing. */
	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	public static void deleteFile(String path) {
		if (path != null && path.length() > 0) {
			deleteFile(new File(path));
		}
	}
}
