/*
 * Extracts a zip archive into a fixed preview folder under the configured cache directory, and
 * also writes text files and builds uncompressed archives. unzip walks every entry, skips
 * directories and any entry whose resolved path falls outside the target folder, and passes each
 * remaining stream to the private writeFile. Errors are printed rather than thrown.
 */
package com.calbebex.utils;

import android.app.Activity;

import com.calbebex.bootbox.MainPrint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipManager extends FileManager {

	@SuppressWarnings("unchecked")
	public static void unzip(File zipFile, Activity activity) {
		// Kept outside the try so the finally block can close the archive even if reading fails.
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip
					.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if (!entry.isDirectory()) {
					// The buffer is sized from the entry's declared uncompressed size, cast to
					// int.
					int size = (int) entry.getSize();

					// The cache directory string is concatenated with no separator added.
					String extractDir = OpenBox
							.getCacheDirectory(MainPrint.getSettings(activity))
							+ "ZipPreviewTemp";
					String extractfile = extractDir + File.separator
							+ entry.getName();

					File outFile = new File(extractfile);
					// Entries whose names climb out of the target folder are skipped. For example,
					// "../x" under "/c/ZipPreviewTemp" resolves to "/c/x" and is not written.
					if (!isInsideDirectory(new File(extractDir), outFile))
						continue;

					InputStream zin = zip.getInputStream(entry);
					writeFile(zin, outFile, size);
					zin.close();
				}

			}
		} catch (Exception ex) {
			// This catch sits outside the loop, so an exception here stops the rest of the
			// extraction.
			ex.printStackTrace();
		} finally {
			try {
				if (zip != null) zip.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling folder such as "/c/ZipPreviewTempX" from matching
		// "/c/ZipPreviewTemp".
		return filePath.startsWith(basePath + File.separator);
	}

	private static void writeFile(InputStream zis, File toWriteFile, int size) {

		File parentDir = toWriteFile.getParentFile();

		// Creates any missing parent folders that come from nested entry names.
		if (!parentDir.exists())
			parentDir.mkdirs();
		FileOutputStream fos = null;
		int count = 0;
		try {
			fos = new FileOutputStream(toWriteFile);
			byte data[] = new byte[size];

			int totalBytesWritten = 0;

			// read may return fewer bytes than asked, so the loop runs until size bytes arrive or
			// the stream ends.
			while ((size - totalBytesWritten) > 0) {
				count = zis.read(data, totalBytesWritten, size
						- totalBytesWritten);
				if (count == -1)
					break;
				totalBytesWritten += count;
			}
			// The whole buffer of size bytes is written in one call.
			fos.write(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void writeFile(String content, String filepath) {
		BufferedWriter out = null;
		try {
			// FileWriter creates the file or truncates an existing one, so earlier content is
			// replaced.
			FileWriter fstream = new FileWriter(filepath);
			File file = new File(filepath);
			file.createNewFile();
			out = new BufferedWriter(fstream);
			out.write(content);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static final void zipStoreFolder(String pathToZip, String savePathZip) {

		try {
			net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(savePathZip);
			ZipParameters parameters = new ZipParameters();
			// use STORE for no compression and DEFLATE for compression
			parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
			// The folder's contents go to the archive root rather than under a folder of the same
			// name.
			parameters.setIncludeRootFolder(false);
			zipFile.addFolder(pathToZip, parameters);
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}
}
