/*
 * Gives the app's base folder and reads a byte range of a local file into a SolteTro_ItemPayload.
 * It also declares the entry type for folder listings.
 */
package cn.soltetro.utils;

import cn.soltetro.bean.SolteTro_ItemPayload;
import cn.soltetro.lib.SolteTroApplication;

import java.io.RandomAccessFile;

public class FileUtils {

	/** One entry of a folder listing: a folder, or an audio file with its display name. */
	public static class FileData {
		public boolean isPath;
		public String filePath;
		public String fileName;
	}

	/** The app's own folder, without a trailing separator. */
	public static String getAppBasePath() {
		return SolteTroApplication.gFileFolder;
	}

	/**
	 * Bytes startPos to endPos, both included, of a local file, cut at its end; rangeSize is the
	 * file's length. Null when the file can't be read.
	 */
	public static SolteTro_ItemPayload GetFileDataRange(String path, int startPos, int endPos) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			int size = (int) file.length();
			// Example: a file of 100 bytes read from 90 to 199 gives min(200, 100) − 90 = 10
			// bytes. A start at or past the end gives an empty array, not null.
			int len = Math.max(0, Math.min(endPos + 1, size) - startPos);
			SolteTro_ItemPayload item = new SolteTro_ItemPayload();
			item.data = new byte[len];
			file.seek(startPos);
			file.readFully(item.data);
			// rangeSize carries the whole file's length, not the length of the slice.
			item.rangeSize = size;
			return item;
		} catch (Exception e) {
			LogUtils.PST(e);
			// Null covers a missing file as well as a negative startPos, because seek throws for
			// that.
			return null;
		}
	}
}
