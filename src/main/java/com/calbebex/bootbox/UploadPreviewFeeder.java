/*
 * Cycles the frames of the zip chosen in UploadAnimation, shows the details given there, and on
 * the user's confirmation uploads it: the zip and the thumbnail go to the resolution's upload
 * script, then the entry is added; when adding fails after the files went up, the server is asked
 * to remove them. Results reach messageHandler, whose dialog buttons are the NoImageListener,
 * UploadFailedListener and UploadSuccessListener classes.
 */
package com.calbebex.bootbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calbebex.loaders.JSONParser;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.ZipManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadPreviewFeeder extends SherlockActivity implements View.OnClickListener, Runnable {

	public static final String TAG = "UploadPreviewFeeder";

	private static final int ERROR_NO_IMAGE = 1;
	private static final int ERROR_UPLOADING = 2;
	private static final int SUCCESSFULLY_UPLOADED = 3;

	static boolean running;
	static ImageView preview;
	static PreviewHandler previewHandler = new PreviewHandler();

	private messageHandler msg = new messageHandler(this);
	private ProgressDialog progress;
	private Intent upload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_preview);
		upload = getIntent();
		preview = (ImageView) findViewById(R.id.preview);
		findViewById(R.id.uploadConfirm).setOnClickListener(this);
		findViewById(R.id.uploadCancel).setOnClickListener(this);
		((TextView) findViewById(R.id.uploadDetails)).setText(String.format(getString(R.string.upload_details),
				upload.getStringExtra("<AnimationName>"), upload.getStringExtra("<AuthorName>"),
				upload.getStringExtra("<TargetResRaw>"), upload.getStringExtra("<Category>")));

		File zipTempDir = new File(OpenBox.getCacheDirectory(MainPrint.getSettings(this)) + "ZipPreviewTemp");
		if (zipTempDir.isDirectory()) OpenBox.deleteDirectory(zipTempDir);

		progress = ProgressDialog.show(this, null, getString(R.string.patience_virtue), false, false);
		new Thread(this).start();
	}

	/** Unpacks the zip off the UI thread and starts the frame loop. */
	@Override
	public void run() {
		ZipManager.unzip(new File(upload.getStringExtra("<DataPath>")), this);
		FileManager.getFolders(this);
		if (!FileManager.imageAdress.isEmpty()) {
			running = true;
			previewHandler.sendEmptyMessage(0);
		} else {
			FileManager.deleteTempDirectory();
			msg.sendEmptyMessage(ERROR_NO_IMAGE);
		}
		progress.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.uploadConfirm) {
			new UploadTask().execute();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
		FileManager.imageAdress.clear();
		FileManager.deleteTempDirectory();
	}

	class UploadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(UploadPreviewFeeder.this, null, getString(R.string.uploading), true, false);
		}

		@Override
		protected Integer doInBackground(Void... args) {
			JSONParser jsonParser = new JSONParser();
			List<NameValuePair> files = new ArrayList<NameValuePair>();
			try {
				JSONObject uploaded = new JSONObject(postFiles(String.format(Constants.SERVER_UPLOAD, upload.getStringExtra("<TargetRes>"))));
				if (uploaded.getInt("success") != 1) {
					return ERROR_UPLOADING;
				}
				files.add(new BasicNameValuePair("downloadurl", uploaded.getString("downloadurl")));
				files.add(new BasicNameValuePair("thumbnail", uploaded.getString("thumbnail")));

				List<NameValuePair> entry = new ArrayList<NameValuePair>(files);
				entry.add(new BasicNameValuePair("animname", upload.getStringExtra("<AnimationName>")));
				entry.add(new BasicNameValuePair("author", upload.getStringExtra("<AuthorName>")));
				entry.add(new BasicNameValuePair("email", upload.getStringExtra("<ContactEmail>")));
				entry.add(new BasicNameValuePair("youtube", upload.getStringExtra("<YouTube>")));
				entry.add(new BasicNameValuePair("category", upload.getStringExtra("<Category>")));
				entry.add(new BasicNameValuePair("explicit", upload.getStringExtra("<Explicit>")));
				entry.add(new BasicNameValuePair("notes", upload.getStringExtra("<Notes>")));
				entry.add(new BasicNameValuePair("res", upload.getStringExtra("<TargetResRaw>")));
				if (jsonParser.makeHttpRequest(Constants.SERVER_NEW_ANIMATION, "POST", entry).getInt("success") == 1) {
					return SUCCESSFULLY_UPLOADED;
				}
			} catch (Exception e) {
				Log.e(TAG, "Upload failed", e);
			}
			// The files went up but no entry points at them: have the server remove them.
			if (!files.isEmpty()) {
				jsonParser.makeHttpRequest(Constants.SERVER_ANIMATION_CLEANUP, "POST", files);
			}
			return ERROR_UPLOADING;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			msg.sendEmptyMessage(result);
		}

		/** Posts the zip and the thumbnail as one multipart form and returns the answer. */
		private String postFiles(String url) throws IOException {
			String boundary = "BootBoxBoundary" + System.currentTimeMillis();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			writePart(out, boundary, "animation", upload.getStringExtra("<DataPath>"));
			writePart(out, boundary, "thumbnail", upload.getStringExtra("<AnimIcon>"));
			out.writeBytes("--" + boundary + "--\r\n");
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			OpenBox.copyStream(in, response);
			in.close();
			return response.toString("UTF-8");
		}

		private void writePart(DataOutputStream out, String boundary, String name, String path) throws IOException {
			File file = new File(path);
			out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			OpenBox.copyStream(in, out);
			in.close();
			out.writeBytes("\r\n");
		}
	}

	static class messageHandler extends Handler {
		static Activity mActivity;

		messageHandler(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setCancelable(false);
			switch (message.what) {
			case ERROR_NO_IMAGE:
				builder.setTitle(mActivity.getString(R.string.error))
						.setMessage(mActivity.getString(R.string.error_unable_to_read))
						.setNegativeButton(mActivity.getString(android.R.string.ok), new NoImageListener(this));
				break;
			case ERROR_UPLOADING:
				builder.setTitle(mActivity.getString(R.string.error))
						.setMessage(mActivity.getString(R.string.upload_failed))
						.setNegativeButton(mActivity.getString(android.R.string.ok), new UploadFailedListener(this));
				break;
			case SUCCESSFULLY_UPLOADED:
				builder.setMessage(mActivity.getString(R.string.upload_success))
						.setPositiveButton(mActivity.getString(android.R.string.ok), new UploadSuccessListener(this));
				break;
			}
			builder.create().show();
		}
	}

	/**
	 * On any message, starts the preview frame loop from the first image.
	 */
	static class PreviewHandler extends Handler {
		PreviewHandler() {
		}

		@Override
		public void handleMessage(Message message) {
			(new PreviewFrameCycler(this)).run();
		}
	}

	/**
	 * Shows the preview images listed in FileManager.imageAdress one after another, reposting itself
	 * every 5 ms on previewHandler while UploadPreviewFeeder.running is true.
	 */
	static class PreviewFrameCycler implements Runnable {
		final PreviewHandler handler;
		int i;

		PreviewFrameCycler(PreviewHandler handler) {
			this.handler = handler;
			this.i = 0;
		}

		// Shows the next preview frame and reschedules itself while the preview runs
		@Override
		public void run() {
			if (UploadPreviewFeeder.running) {
				UploadPreviewFeeder.preview.setImageURI(Uri.parse(FileManager.imageAdress.get(this.i)));
				this.i = this.i + 1;
				// The index wraps after the last entry; with three images it goes 0, 1, 2, 0.
				if (this.i > FileManager.imageAdress.size() - 1)
					this.i = 0;
				UploadPreviewFeeder.previewHandler.postDelayed(this, 5L);
			}
		}
	}

	/**
	 * The dialog button dismisses the dialog and finishes the preview activity held in
	 * messageHandler.mActivity, leaving uploadComplete unchanged so the upload form stays open.
	 */
	static class NoImageListener implements DialogInterface.OnClickListener {
		final UploadPreviewFeeder.messageHandler handler;

		NoImageListener(UploadPreviewFeeder.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			UploadPreviewFeeder.messageHandler.mActivity.finish();
		}
	}

	/**
	 * The dialog button dismisses the dialog and finishes the preview activity held in
	 * messageHandler.mActivity, leaving uploadComplete unchanged so the upload form stays open.
	 */
	static class UploadFailedListener implements DialogInterface.OnClickListener {
		final UploadPreviewFeeder.messageHandler handler;

		UploadFailedListener(UploadPreviewFeeder.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			UploadPreviewFeeder.messageHandler.mActivity.finish();
		}
	}

	/**
	 * The dialog button sets UploadAnimation.uploadComplete before finishing the preview activity, so
	 * the upload form also closes in its onResume when it comes back into view.
	 */
	static class UploadSuccessListener implements DialogInterface.OnClickListener {
		final UploadPreviewFeeder.messageHandler handler;

		UploadSuccessListener(UploadPreviewFeeder.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			UploadAnimation.uploadComplete = true;
			dialog.dismiss();
			UploadPreviewFeeder.messageHandler.mActivity.finish();
		}
	}
}
