/*
 * When the receiver is triggered and both the scrambler setting and root access are available, it
 * picks a random file from the scrambler directory and copies it over the installed file. The
 * choice is made in onPreExecute, which runs on the main thread before doInBackground, so the file
 * is always chosen before the copy begins. The two steps share the location field: it starts as
 * the directory and onPreExecute turns it into the chosen file's full path. Each choice is written
 * to a log file in the cache directory. Without root, only a toast is shown.
 */
package com.calbebex.bootbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calbebex.utils.OpenBox;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

public class ScrambleBootReceiver extends BroadcastReceiver {

	private SharedPreferences settings;
	/**
	 * Names of the files in the scrambler directory, read once per broadcast before the task
	 * starts.
	 */
	private ArrayList<String> filesInFolder;
	/**
	 * location holds the directory until onPreExecute appends the chosen name; installLocation is
	 * the install directory joined with the install filename.
	 */
	private String location, installLocation;

	@Override
	public void onReceive(final Context context, Intent intent) {
		settings = MainPrint.getSettings(context);
		// The default is false, so nothing happens until the scrambler is switched on.
		if (settings.getBoolean("scrambler_status", false)) {
			if (OpenBox.checkSu()) {
				location = OpenBox.getScramblerDirectory(settings);
				installLocation = OpenBox.getInstallLocation(settings)
						+ OpenBox.getInstallFilename(settings);
				filesInFolder = OpenBox.getFilesInDirectory(location);
				new AsyncTask<Void, Void, Void>() {
					String logFileLocation = OpenBox
							.getCacheDirectory(settings)
							+ "scrambler_log.txt";

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						try {
							// FileWriter without the append flag truncates the file, so the log
							// only ever holds the latest run.
							FileWriter writer = new FileWriter(
									logFileLocation);
							writer.write("SCRAMBLER LOG" + "\n");
							writer.write("Boot Box (C)" + "\n");
							writer.write("-------------" + "\n\n");
							writer.write(new Date() + "\n\n");
							writer.write("Selecting a random file from the scrambler directory..."
									+ "\n");
							Random r = new Random();
							// nextInt(size) returns an index from 0 to size-1; with three files it
							// returns 0, 1 or 2.
							String randomValue = filesInFolder.get(r
									.nextInt(filesInFolder.size()));
							writer.write("File: " + randomValue + "\n");
							File random = new File(location + randomValue);
							File installed = new File(installLocation);
							// Pick again while the chosen file matches the installed one
							while (filesInFolder.size() > 1
									&& random.length() == installed.length()) {
								// Files are compared only by byte length, so any file with the
								// same size as the installed one counts as a repeat, and a folder
								// with a single file never enters this loop.
								writer.write("This animation just booted, selecting again..."
										+ "\n");
								randomValue = filesInFolder.get(r
										.nextInt(filesInFolder.size()));
								random = new File(location + randomValue);
								writer.write("File: " + randomValue + "\n");
							}
							// From here on, location is the full source path that doInBackground
							// copies from.
							location = location + randomValue;
							writer.write("Random file successfully selected."
									+ "\n");
							writer.write("Starting the Boot Box installation manager..."
									+ "\n");
							writer.write("END OF LOG." + "\n");
							writer.close();
						} catch (Exception e) {
							e.printStackTrace();
							// With no file chosen, location is still the folder: nothing is copied.
							cancel(true);
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						Shell shell = null;
						try {
							shell = Shell.startRootShell();
							Toolbox tb = new Toolbox(shell);
							// The target is remounted read-write only for the copy and permission
							// change, then set back to read-only.
							OpenBox.getMount("rw");
							tb.copyFile(location, installLocation, false, false);
							// 0644 gives the owner read and write access and everyone else read
							// access.
							tb.setFilePermissions(installLocation, "0644");
							OpenBox.getMount("ro");
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (shell != null) shell.close();
						}

						return null;
					}

				}.execute();

			} else {
				Toast.makeText(
						context,
						"[BootBox Scrambler] " + context.getString(R.string.error) +
						context.getString(R.string.error_no_su),
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
