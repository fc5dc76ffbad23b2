/*
 * Builds file paths under external storage as root/rootDirName/subDir/name, creating directories
 * as needed, and lists or deletes the files stored there. The image, video, thumbnail and download
 * folder names start with a slash, so they append directly to a root path.
 */
package alranix.ufo.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class StoragePaths {

	public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String imageDir = "/image";
	public static String videoDir = "/video";
	public static String thumbnailDir = "/thumbnails";
	public static String downloadDir = "/download";

	public static String buildRootPath(String rootDirName) {
		return rootDir + File.separator + rootDirName;
	}

	/**
	 * Puts the current local time in front of suffix, as fourteen digits running from year to
	 * second.
	 */
	public static String timestampName(String suffix) {
		return formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss") + suffix;
	}

	private static String formatTime(long timestamp, String formatter) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(timestamp);
		// SimpleDateFormat uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(formatter);

		return sdf.format(now.getTime());
	}

	/**
	 * Same as buildFilePath, but fileName becomes a suffix after a timestamp, so two calls in the
	 * same second with the same suffix return the same path.
	 */
	public static String createFilePath(String rootDirName, String subDir, String fileName) {

		String rootPath = StoragePaths.buildRootPath(rootDirName);
		String dir = rootPath + subDir;

		File fileDir = new File(dir);
		// The result of mkdirs is not checked; the path is returned either way.
		fileDir.mkdirs();

		return fileDir.getAbsolutePath() + File.separator + StoragePaths.timestampName(fileName);
	}

	public static String buildFilePath(String rootDirName, String subDir, String fileName) {

		String rootPath = StoragePaths.buildRootPath(rootDirName);
		String dir = rootPath + subDir;

		File fileDir = new File(dir);
		fileDir.mkdirs();

		return fileDir.getAbsolutePath() + File.separator + fileName;
	}

	/**
	 * @param dir
	 * @return 目录下的文件列表
	 */
	private static List<File> listDirFiles(File dir) {
		// Returns null, not an empty list, for a null, missing or empty directory, so callers must
		// check for null.
		if (null != dir && dir.exists()) {
			File[] files = dir.listFiles();
			if (null != files && 0 < files.length) {
				return Arrays.asList(files);
			}
		}
		return null;
	}

	/**
	 * @param rootDirName
	 * @return 图片目录下的文件列表
	 */
	public static List<File> listImages(String rootDirName) {
		String rootPath = StoragePaths.buildRootPath(rootDirName);
		File dir = new File(rootPath + imageDir);

		return listDirFiles(dir);
	}

	/**
	 * @param rootDirName
	 * @return 视频目录下的文件列表（不含 .png）
	 */
	public static List<File> listVideos(String rootDirName) {
		String rootPath = StoragePaths.buildRootPath(rootDirName);
		File dir = new File(rootPath + videoDir);

		List<File> files = listDirFiles(dir);
		if (null != files) {
			List<File> videoFiles = new ArrayList<File>();
			for (File file : files) {
				// Any file whose path contains ".png" anywhere is left out.
				if (file.getPath().contains(".png")) {
					continue;
				}
				videoFiles.add(file);
			}
			return videoFiles;
		}
		return null;
	}

	/**
	 * 删除当前文件夹
	 */
	public static boolean deleteRecursively(File f) {
		// Children are deleted first so the directory is empty when its own delete runs; only the
		// result of the top-level delete is returned.
		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				deleteRecursively(file);
			}
		}
		return f.delete();
	}


}
