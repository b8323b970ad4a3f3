/*
 * Runs a download as an AsyncTask. onPreExecute shows a dialog scaled 0 to 100 that cannot be
 * cancelled. doInBackground streams the first URL argument into downloadTo and publishes a
 * percentage. onPostExecute closes the dialog and hands the code to the delegate. The preview flag
 * only picks which success code is returned, and every failure deletes the file before returning
 * the error code.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.calbebex.bootbox.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an animation zip to downloadTo behind a horizontal progress dialog. processFinish gets
 * one of the DELEGATE_* codes as a string.
 */
public class DownloadUtility extends AsyncTask<String, Integer, String> {
	public static final String TAG = "DownloadUtility";

	public static final int DELEGATE_DOWNLOADED_INSTALL = 0;
	public static final int DELEGATE_DOWNLOADED_PREVIEW = 1;
	public static final int DELEGATE_ERROR_DOWNLOADING = 2;

	public interface AsyncResponse {
		void processFinish(String output);
	}

	/**
	 * Must be set before execute(); onPostExecute calls it without a null check.
	 */
	public AsyncResponse delegate = null;

	private Activity activity;
	private boolean preview;
	private String downloadTo;
	private ProgressDialog mProgressDialog;

	public DownloadUtility(Activity activity, boolean preview, String downloadTo) {
		this.activity = activity;
		this.preview = preview;
		this.downloadTo = downloadTo;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getString(R.string.downloading));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... sUrl) {
		File file = new File(downloadTo);
		try {
			File parent = file.getParentFile();
			// Missing parent folders are created so FileOutputStream can open the target.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(sUrl[0]).openConnection();
			// Any status other than 200 is thrown into the catch and ends as
			// DELEGATE_ERROR_DOWNLOADING.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			// This is -1 when the server sends no length; then no progress is published and the
			// size check after the loop passes on any byte count.
			int fileLength = connection.getContentLength();

			InputStream input = new BufferedInputStream(connection.getInputStream());
			OutputStream output = new FileOutputStream(file);
			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				if (fileLength > 0) {
					// total is a long so total * 100 cannot overflow for large files; 2,048 of
					// 8,192 bytes gives 25.
					publishProgress((int) (total * 100 / fileLength));
				}
				output.write(data, 0, count);
			}
			output.close();
			input.close();
			connection.disconnect();

			// A stream that ends early leaves a partial file, which is not taken as complete.
			if (fileLength < 0 || total == fileLength) {
				return String.valueOf(preview ? DELEGATE_DOWNLOADED_PREVIEW : DELEGATE_DOWNLOADED_INSTALL);
			}
		} catch (Exception e) {
			Log.e(TAG, "Download failed", e);
		}

		// Reached after an exception or a byte count that differs from the announced length; it
		// removes the partial file.
		file.delete();
		return String.valueOf(DELEGATE_ERROR_DOWNLOADING);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread, so the dialog can be updated here.
		mProgressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		delegate.processFinish(result);
		super.onPostExecute(result);
	}
}
