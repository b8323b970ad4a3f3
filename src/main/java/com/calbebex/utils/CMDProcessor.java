package com.calbebex.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

/** Runs shell commands; su runs them in a root shell */
public class CMDProcessor {
	private static final String TAG = "CMDProcessor";

	public final SH su = new SH("su");

	/** Starts the shell, writes the command and "exit" to its stdin and closes it. */
	public static class SH {
		private final String shell;

		public SH(String shell) {
			this.shell = shell;
		}

		private Process start(String command) throws Exception {
			Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
			OutputStream stdin = process.getOutputStream();
			stdin.write((command + "\nexit\n").getBytes());
			stdin.close();
			return process;
		}

		/** Starts the command and returns without waiting for it. */
		public void run(String command) {
			try {
				start(command);
			} catch (Exception e) {
				Log.e(TAG, "Could not run " + command, e);
			}
		}

		/** Runs the command and returns its exit code, or -1 when it could not be run. */
		public int runWaitFor(String command) {
			try {
				Process process = start(command);
				// Reads the output so the shell never blocks on a full pipe.
				InputStream out = process.getInputStream();
				byte[] buffer = new byte[1024];
				while (out.read(buffer) != -1) {
				}
				out.close();
				return process.waitFor();
			} catch (Exception e) {
				Log.e(TAG, "Could not run " + command, e);
				return -1;
			}
		}
	}
}
