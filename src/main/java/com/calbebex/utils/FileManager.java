/*
 * Static file helpers: collecting image paths from a preview temp directory, root shell commands
 * to reboot and remount /system, copying or moving files through a rootcommands Shell, a channel
 * copy that deletes its source, recursive deletion and zip compression. All state is static and
 * shared. getFolders sets currentDirectory, which deleteTempDirectory and reboot later delete, so
 * getFolders must run first for them to target the temp directory. imageAdress accumulates across
 * calls.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.util.Log;

import com.calbebex.bootbox.MainPrint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

/** General class to manage file copying and pasting */
public class FileManager {

	private static final String TAG = "FileManager";
	/**
	 * Finds the device mounted at /system from the mount output with grep and awk, then remounts
	 * it read-write; the next constant remounts it read-only.
	 */
	private static final String MOUNT_SYSTEM_RW = "busybox mount -o remount,rw -t yaffs2 `mount | busybox grep /system | awk '{print $1}'` /system";
	private static final String MOUNT_SYSTEM_RO = "busybox mount -o remount,ro -t yaffs2 `mount | busybox grep /system | awk '{print $1}'` /system";

	public static int lastIndex, lowestIndex, numOfFolder;
	public static String fileFormat;
	/**
	 * Accumulates paths across calls to getFolders and readPreview.
	 */
	public static ArrayList<String> imageAdress = new ArrayList<String>();
	public static String currentDirectory;

	/** Collects the image paths found in the preview temp directory and its subfolders */
	public static void getFolders(Activity activity) {
		try {
			// The folder name is appended with no separator, so the cache directory string must
			// end with one.
			currentDirectory = OpenBox.getCacheDirectory(MainPrint.getSettings(activity)) + "ZipPreviewTemp";
			File folder = new File(currentDirectory);
			// For a missing folder listFiles returns null; the resulting NullPointerException is
			// caught below, leaving the list unchanged.
			File[] parts = folder.listFiles();

			for (int i = 0; i < parts.length; i++) {
				if (parts[i].isDirectory()) {
					readPreview(parts[i].getAbsoluteFile());
				} else if (fileIsImage(parts[i].getName())) {
					imageAdress.add(parts[i].getAbsolutePath());
				}
			}

			// Sorts lexicographically by full path, e.g. ".../img10.png" before ".../img2.png".
			Collections.sort(imageAdress);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public static boolean fileIsImage(String file) {
		// The suffix checks are case-sensitive, so ".JPG" is not an image; a non-image leaves
		// fileFormat at its previous value.
		if (file.endsWith(".jpg")) {
			fileFormat = "JPG";
		}
		if (file.endsWith(".png")) {
			fileFormat = "PNG";
		}
		if (file.endsWith(".bmp")) {
			fileFormat = "BMP";
		}

		return file.endsWith(".jpg") || file.endsWith(".png") || file.endsWith(".bmp");
	}

	public static void readPreview(File where) {
		// Scans only direct children; deeper subfolders are not visited.
		for (int i = 0; i < where.listFiles().length; i++) {
			if (fileIsImage(where.listFiles()[i].getAbsolutePath())) {
				imageAdress.add(where.listFiles()[i].getAbsolutePath());
			}
		}

		numOfFolder++;
	}

	public static void reboot() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The temp directory is removed before the reboot, and both run on a new thread so
				// the caller returns at once.
				deleteTempDirectory();
				new CMDProcessor().su.runWaitFor("reboot");
			}
		}).start();
	}

	public static void mountFilesystem(boolean rw) {
		String command;

		if (rw) {
			command = MOUNT_SYSTEM_RW;
		} else {
			command = MOUNT_SYSTEM_RO;
		}

		try {
			new CMDProcessor().su.runWaitFor("su");
			new CMDProcessor().su.runWaitFor(command);
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
		}
	}

	/** Copies a file through a root shell */
	public static boolean manageFile(String src, String dst) {
		boolean success = false;
		Shell shell = null;

		try {
			shell = Shell.startRootShell();
			new Toolbox(shell).copyFile(src, dst, false, false);
			// Set only when copyFile returned without throwing; the shell is closed either way.
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
		} finally {
			if (shell != null) shell.close();
		}

		return success;
	}

	public static boolean moveFileNoRoot(String src, String dst) {
		boolean success = false;
		Shell shell = null;

		try {
			shell = Shell.startShell();
			new Toolbox(shell).copyFile(src, dst, false, false);
			// success reflects the copy; the delete's return value does not affect it.
			new File(src).delete();
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
		} finally {
			if (shell != null) shell.close();
		}

		return success;
	}

	/** Copies the source file to the destination and deletes the source afterwards */
	public static void safeCopyFile(File sourceFile, File destFile) throws IOException {
		if (!destFile.exists()) {
			// FileOutputStream truncates an existing destination, so any old contents are
			// replaced.
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {
			inputStream = new FileInputStream(sourceFile);
			outputStream = new FileOutputStream(destFile);
			source = inputStream.getChannel();
			destination = outputStream.getChannel();

			long count = 0;
			long size = source.size();
			// transferFrom may move fewer bytes than asked, so each call requests the remainder at
			// offset count until size is reached; for an empty source one zero-length call ends
			// the loop.
			do {
				count += destination.transferFrom(source, count, size - count);
			} while (count < size);
		} finally {
			if (inputStream != null) {
				if (source != null) source.close();
				inputStream.close();
			}
			if (destination != null && outputStream != null) {
				destination.close();
				outputStream.close();
			}
		}
		// Reached only when the copy finished, so a failed copy keeps its source.
		sourceFile.delete();
	}

	public static void removeRecursive(String where) {
		try {
			File file = new File(where);

			// Children are removed first so the directory is empty when it is deleted.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					removeRecursive(files[i].getAbsolutePath());
				}
			}

			if (!file.delete()) {
				// A failed delete is retried when the JVM exits.
				file.deleteOnExit();
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
		}
	}

	public static void Compress(String[] files, String zipFile) {
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[2048];

			for (int i = 0; i < files.length; i++) {
				Log.v("Compress", "Adding: " + files[i]);
				FileInputStream fi = new FileInputStream(files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, 2048);
				// Entries are named by the part after the last "/", so two files with the same
				// base name give duplicate entry names, which makes putNextEntry throw and the
				// catch below end the archive.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);

				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteTempDirectory() {
		// Before getFolders has run currentDirectory is null; the resulting exception is caught
		// and logged inside removeRecursive.
		removeRecursive(currentDirectory);
	}
}
