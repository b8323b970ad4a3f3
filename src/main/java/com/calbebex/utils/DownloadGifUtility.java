package com.calbebex.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbebex.bootbox.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Class that downloads GIFs from the webview without blocking UI */
public class DownloadGifUtility extends AsyncTask<String, Integer, String> {

	/**
	 * Receives one of the DELEGATE_* codes as a decimal string.
	 */
	public interface AsyncResponse {
		void processFinish(String output);
	}

	private Activity activity;

	public AsyncResponse delegate = null;

	public static final int DELEGATE_ERROR_DOWNLOADING = 0;
	public static final int DELEGATE_DONE = 1;
	public static final int DELEGATE_TO_WEB = 2;

	private String downloadTo;
	private File downloadFile;
	/** Set once doInBackground opens the file, so only a download of this task is ever deleted. */
	private boolean writing = false;

	private ProgressBar mProgressBar;
	private TextView mProgressText;

	/**
	 * downloadTo is both the output path and the existence check; delegate must be set before
	 * execute.
	 */
	public DownloadGifUtility(Activity activity, String downloadTo) {
		this.activity = activity;

		this.downloadTo = downloadTo;
		this.downloadFile = new File(downloadTo);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		LinearLayout downloadProgress = (LinearLayout) activity.findViewById(R.id.gifDownloadProgressLayout);
		// Tapping the progress area cancels the download and hands control back to the web view.
		downloadProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel(true);
				delegate.processFinish(String.valueOf(DELEGATE_TO_WEB));
			}
		});

		// An existing file counts as already downloaded. Cancelling here only stops the download;
		// onCancelled keeps the file, as this task never wrote it.
		if (downloadFile.exists()) {
			cancel(true);
			delegate.processFinish(String.valueOf(DELEGATE_DONE));
		}

		mProgressText = (TextView) activity.findViewById(R.id.gifProgressText);
		mProgressBar = (ProgressBar) activity.findViewById(R.id.gifDownloadProgress);

		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);
	}

	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection();

			// this will be useful so that you can show a typical 0-100% progress bar
			int fileLength = connection.getContentLength();

			// download the file
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(downloadTo);
			writing = true;

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			// Checks isCancelled between reads, so cancelling stops the loop after the current
			// chunk.
			while (((count = input.read(data)) != -1) && !isCancelled()) {
				total += count;
				// publishing the progress, only when the length is known
				if (fileLength > 0) {
					// Uses long arithmetic before the cast, so for example 5000 of 20000 bytes
					// gives 25 without int overflow.
					publishProgress((int) (total * 100 / fileLength));
				}
				output.write(data, 0, count);
			}

			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A broken transfer leaves no partial file to be taken as done.
			downloadFile.delete();
		} finally {
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Removes the partial file so a later run does not take it as complete.
	 */
	@Override
	protected void onCancelled() {
		if (writing && downloadFile.exists()) {
			downloadFile.delete();
		}

		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		mProgressBar.setProgress(values[0]);
		mProgressText.setText(values[0] + "%");
	}

	@Override
	protected void onPostExecute(String result) {
		// A broken transfer deleted its file, so only a whole download is reported as done.
		if (downloadFile.exists() && !isCancelled()) {
			delegate.processFinish(String.valueOf(DELEGATE_DONE));
		} else {
			delegate.processFinish(String.valueOf(DELEGATE_ERROR_DOWNLOADING));
		}

		super.onPostExecute(result);
	}
}
