package valmefen.babystory.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files under the app's folder on the SD card.
 */
public class FileUtils {

	public static boolean isSDWriteable() {
		return Utility.getSDCanWrite();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * The last part of a URL's path, e.g. "http://host/a/b.mp3?x=1" gives "b.mp3".
	 */
	public static String getFileName(String url) {
		if (url == null)
			return "";
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		// With no slash, lastIndexOf is -1 and the whole string is returned; a trailing slash
		// gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void writeTextToFile(String path, String text, boolean append) {
		File file = new File(path);
		// Creates any missing parent folders before writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			// With append false the file is replaced. Errors are printed, not thrown.
			out = new FileOutputStream(file, append);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes every file below the folder; the folders stay.
	 */
	public static void clearFiles(String dir) throws IOException {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				clearFiles(file.getPath());
			else if (!file.delete())
				throw new IOException("Cannot delete " + file.getPath());
		}
	}
}
