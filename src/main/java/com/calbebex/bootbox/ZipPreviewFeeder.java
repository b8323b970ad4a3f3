/*
 * Unpacks the boot animation zip named by the intent extra "<DataPath>" on a worker thread, and
 * collects its frame paths into the shared FileManager.imageAdress list. It then loops them full
 * screen in the static preview ImageView through PreviewHandler for as long as the static running
 * flag stays true. A tap or a returning system bar slides in a menu for info, GIF export, install
 * and exit. Install hands the zip to InstallUtility, whose numeric result installFinished turns
 * into messageHandler codes that show error or reboot dialogs. The frame list must be filled
 * before the loop starts, and it is cleared again on exit, after export and before a reboot.
 */
package com.calbebex.bootbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calbebex.loaders.AnimatedGifEncoder;
import com.calbebex.utils.CMDProcessor;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.InstallUtility;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.ZipManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZipPreviewFeeder extends SherlockActivity implements View.OnClickListener {

	/**
	 * Codes for messageHandler.handleMessage. Worker threads send them so that dialogs and
	 * croutons are built on the thread that owns the handler; the values only need to be distinct
	 * within that switch.
	 */
	private static final int SUCESSFULLY_SAVED = 5;
	private static final int SUCESSFULLY_COPIED = 6;
	private static final int ERROR_NO_IMAGE = 1;
	private static final int ERROR_COPYING = 2;
	private static final int ERROR_SAVING = 3;

	/**
	 * API level, read once and compared with GINGERBREAD_MR1 to decide on the system UI flags and
	 * on the install dialog's background.
	 */
	private int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	
	// Thread Handler
	public static Handler previewHandler = new PreviewHandler();
	/**
	 * Fling limits used by onFling: a swipe must travel more than 120 px sideways at over 200
	 * px/s, and it is rejected once it drifts more than 250 px vertically.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Taken from the install dialog's checkbox when Install is pressed, and read later by
	 * installFinished to word the success message.
	 */
	private boolean scramblerStatus = false;
	
	public static final String TAG = "ZipPreviewFeeder";

	// Gif Section
	private static Bitmap bMap;

	/**
	 * Static so that the static PreviewHandler can draw frames into it without a reference to the
	 * activity.
	 */
	static ImageView preview;
	/**
	 * Gate for the frame loop. It is set once frames are found and cleared on destroy or when a
	 * GIF export starts, which stops the loop at its next tick.
	 */
	static boolean running;

	// Gesture Detector
	private GestureDetector gestureDetector;

	// Layer
	private LinearLayout previewMaster;

	// Toggle Bar
	private boolean togglebootbox = false;
	/**
	 * Forwards touches on the menu layer to the gesture detector, so a sideways swipe there can
	 * close the activity.
	 */
	View.OnTouchListener gestureListener;

	/**
	 * Both paths come from settings in initFields. The install path is the location and the file
	 * name joined with no separator added.
	 */
	private String scramblerDirectoryLocation;
	private String installLocation;
	private Activity activity;
	/**
	 * Built while the activity is constructed, so its messages are handled on the main thread;
	 * worker threads post codes to it to get dialogs shown.
	 */
	private messageHandler msg = new messageHandler(this);
	/**
	 * Zip path from the intent. Install may rewrite its external storage prefix to /sdcard when
	 * cache_fix is set.
	 */
	private String currentBootanimationPath;
	
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	/**
	 * Keeps the screen on while frames play, and loads settings before anything reads them. It
	 * also builds the gesture detector that gestureListener delegates to.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_preview_feeder);
		settings = MainPrint.getSettings(this);
		editor = MainPrint.getSettingsEditor(this);
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		// A ZipPreviewTemp folder left under the cache directory is deleted before a new preview
		// begins.
		String tempDir = OpenBox.getCacheDirectory(settings)+"ZipPreviewTemp";
		File zipTempDir = new File(tempDir);
		if (zipTempDir.isDirectory()) OpenBox.deleteDirectory(zipTempDir);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Must run after settings is assigned, because initFields reads the scrambler and install
		// paths from it.
		initFields();
	}

	/**
	 * Points the four menu buttons and the menu layer at this activity's onClick. It also shows
	 * the size warning only while the sizeWarning preference is still true.
	 */
	private void initFields()
	{
		scramblerDirectoryLocation = OpenBox.getScramblerDirectory(settings);
		installLocation = OpenBox.getInstallLocation(settings) + OpenBox.getInstallFilename(settings);

		findViewById(R.id.infoButton).setOnClickListener(this);
		findViewById(R.id.saveButton).setOnClickListener(this);
		findViewById(R.id.installButton).setOnClickListener(this);
		findViewById(R.id.exitButton).setOnClickListener(this);
		
		preview = (ImageView) findViewById(R.id.preview);

		previewMaster = (LinearLayout) findViewById(R.id.previewMaster);
		// The layer gets both the gesture listener and a click listener. Because onDown returns
		// true, the detector keeps receiving the gesture and can report flings.
		previewMaster.setOnTouchListener(gestureListener);
		previewMaster.setOnClickListener(this);

		if (settings.getBoolean("sizeWarning", true))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setTitle("Warning")
					.setMessage(
							getString(R.string.preview_adapted_warning))
					.setCancelable(false)
					.setNegativeButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			// The flag is cleared as soon as the dialog is shown, not when it is dismissed, so the
			// warning appears on one launch only.
			editor.putBoolean("sizeWarning", false);
			editor.commit();
		}
	}

	/**
	 * LoadAnim starts here, after onCreate has set up the views and fields that it and its worker
	 * thread use.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		LoadAnim();
	}

	/**
	 * The action bar's home button closes the preview.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The worker thread unzips and collects frames while a modal progress dialog covers the
	 * screen. At the same time the UI thread goes full screen and hides the action bar.
	 */
	@SuppressLint("NewApi")
	public void LoadAnim() {
		currentBootanimationPath = getIntent().getStringExtra("<DataPath>");

		final ProgressDialog unzip = ProgressDialog.show(this, null,
				getString(R.string.patience_virtue), false, false);

		new Thread(new Runnable() {
			public void run() {
				
				File zipFile = new File(currentBootanimationPath);
				ZipManager.unzip(zipFile,activity);
				// Get Folder Address
				FileManager.getFolders(activity);

				// An empty frame list means the zip held nothing readable: the temp files are
				// removed and ERROR_NO_IMAGE is shown, and the loop never starts.
				if (!FileManager.imageAdress.isEmpty()) {
					running = true;
					togglebootbox = true;
					// togglebootbox is set to true so the first tap reveals the menu. The message
					// starts PreviewHandler's frame loop.
					previewHandler.sendEmptyMessage(0);
					
				} else {
					FileManager.deleteTempDirectory();
					msg.sendEmptyMessage(ERROR_NO_IMAGE);
				}

				unzip.dismiss();
			}
		}).start();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().hide();
		// Above API 10 the navigation bar is also hidden. When the system shows its bars again,
		// the menu is shown and togglebootbox is cleared, so onTouchEvent will not show it a
		// second time.
		if (currentapiVersion > android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
						togglebootbox = false;
						ShowMenu();
					}
				}
			});
		}
	}

	/**
	 * Stops the frame loop, then empties the shared frame list and the temp folder so that the
	 * next preview starts clean. It also cancels any queued croutons.
	 */
	protected void onDestroy() {
		super.onDestroy();
		running = false;
		FileManager.imageAdress.clear();
		FileManager.deleteTempDirectory();
		Crouton.cancelAllCroutons();
	}

	/**
	 * Only while frames are playing and the menu is still hidden, a finger lift shows the menu and
	 * flips togglebootbox to false. Later taps then pass straight to the superclass.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (running && togglebootbox) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ShowMenu();
				togglebootbox = !togglebootbox;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Slides the menu layer in from the left and makes it visible.
	 */
	private void ShowMenu() {
		Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		previewMaster.setAnimation(slideIn);
		previewMaster.setVisibility(View.VISIBLE);
	}

	/**
	 * Swipe handling for the menu layer. onDown must return true, or the detector drops the
	 * gesture before a fling can be reported.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent arg0) {
			return true;
		}

		/**
		 * Example: a start at x=100,y=400 and an end at x=300,y=450 at 800 px/s drifts 50 px and
		 * travels 200 px to the right, so the activity finishes. A matching leftward swipe falls
		 * into the empty branch and does nothing. Exceptions are ignored and the fling is still
		 * reported as handled.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					finish();
				}
			} catch (Exception e) {

			}
			return true;
		}
	}

	/**
	 * Asks for a frame rate, then encodes every frame into latest.gif in the cache directory on a
	 * worker thread, moving a horizontal progress bar one step per frame.
	 */
	public void createGif() {

		AlertDialog.Builder framerate = new AlertDialog.Builder(this);
		framerate.setMessage(getString(R.string.gif_framerate_request_title));

		final EditText input = new EditText(this);
		// Whole numbers only, as the rate is parsed as an integer.
		input.setKeyListener(DigitsKeyListener.getInstance(false, false));
		framerate.setView(input);

		framerate.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// An empty field falls back to 20 frames per second.
						String value = "";
						if (input.getText().toString().equals(""))
							value = String.valueOf(20);
						else
							value = input.getText().toString();
						// Only rates from 1 to 60 start an export. For example, 25 is accepted,
						// while 0 or 75 get the out-of-bounds crouton.
						if (Integer.parseInt(value) <= 60
								&& Integer.parseInt(value) > 0) {
							// Stops the preview loop so that it does not keep swapping images
							// while the frames are being read for export.
							running = false;
							final String fv = value;
							final ProgressDialog previewGenerator = new ProgressDialog(
									activity);
							previewGenerator
									.setMessage(getString(R.string.upload_saving_preview));
							previewGenerator.setCancelable(false);
							previewGenerator
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							previewGenerator
									.setMax(FileManager.imageAdress.size());
							previewGenerator.show();
							new Thread(new Runnable() {
								public void run() {
									File cache = new File(OpenBox.getCacheDirectory(settings));
									// The cache directory is created first, because the encoder
									// output and the temporary JPEGs are both written there.
									if (!cache.exists()) cache.mkdirs();
									
									String output = OpenBox.getCacheDirectory(settings) + "tmp_image";
									AnimatedGifEncoder encoder = new AnimatedGifEncoder();
									encoder.setRepeat(0);
									encoder.setFrameRate(Integer
											.parseInt(fv));
									encoder.start(OpenBox.getCacheDirectory(settings) + "latest.gif");
									for (int i = 0; i < FileManager.imageAdress
											.size(); i++) {
										FileOutputStream frameOut = null;
										try {
											// Each frame is written as a quality-15 JPEG to
											// tmp_image plus its index, so the GIF is built from
											// the recompressed image rather than the original.
											frameOut = new FileOutputStream(
													output + i);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										bMap = BitmapFactory
												.decodeFile(FileManager.imageAdress
														.get(i));
										bMap.compress(
												Bitmap.CompressFormat.JPEG, 15,
												frameOut);
										try {
											frameOut.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										// The JPEG is decoded again and scaled to half size before
										// it is added. For example, a 1080x1920 frame becomes
										// 540x960.
										bMap = BitmapFactory.decodeFile(output
												+ i);
										encoder.addFrame(Bitmap
												.createScaledBitmap(bMap, bMap
														.getWidth() / 2, bMap
														.getHeight() / 2, true));
										// Each temporary JPEG is deleted straight after use, so at
										// most one exists at a time. Progress i+1 reaches the
										// maximum on the last frame.
										new File(output + i).delete();
										previewGenerator.setProgress(i + 1);
									}
									encoder.finish();
								// The shared frame list and the unzipped files are discarded once
								// encoding ends.
								FileManager.imageAdress.clear();
								FileManager.deleteTempDirectory();

									previewGenerator.dismiss();

									// Success is judged only by whether latest.gif exists
									// afterwards.
									File check = new File(OpenBox.getCacheDirectory(settings) + "latest.gif");
									if (!check.exists()) {
										msg.sendEmptyMessage(ERROR_SAVING);
									} else {
										msg.sendEmptyMessage(SUCESSFULLY_SAVED);
									}
								}
							}).start();
						} else {
							Crouton.makeText(
									activity,
									getString(R.string.gif_framerate_out_of_bounds),
									Style.INFO).show();
						}
					}
				});

		framerate.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = framerate.create();
		alert.show();

	}

	/**
	 * Scrambler mode as stored in settings, false when the key is unset.
	 */
	public boolean isScramblerEnabled()
	{
		return settings.getBoolean("scrambler_status", false);
	}
	
	/**
	 * Dispatches the menu buttons by view id. A click on the layer itself matches no case and is
	 * ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infoButton:
			// The projected resolution is the size of the first frame, so this needs at least one
			// frame in the list.
			bMap = BitmapFactory.decodeFile(FileManager.imageAdress.get(0));

			AlertDialog.Builder info = new AlertDialog.Builder(this);
			info.setTitle(getString(R.string.info_anim))
					.setMessage(
							getString(R.string.info_anim_projected_res)
									+ bMap.getWidth() + "x" + bMap.getHeight()
									+ "\n"
									+ getString(R.string.info_anim_image_format) 
									+ FileManager.fileFormat
									+ "\n"
									+ getString(R.string.info_anim_frames)
									+ FileManager.imageAdress.size())
		.setCancelable(false)
		.setPositiveButton(getString(android.R.string.ok),
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
		}
		});
			AlertDialog alertInfo = info.create();
			alertInfo.show();
			break;
		case R.id.saveButton:
			createGif();
			break;
		case R.id.exitButton:
			finish();
			break;

		// Builds the install dialog from its layout. Below API 11 the checkbox area is given a
		// white background, and the SD option is always hidden.
		case R.id.installButton:
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			@SuppressLint("InflateParams")
			View dialogView = inflater.inflate(R.layout.dialog_install, null);

			
			builder.setInverseBackgroundForced(true);
			
			LinearLayout checkboxContainer = (LinearLayout) dialogView.findViewById(R.id.checkboxContainer);
			if (currentapiVersion <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
					checkboxContainer.setBackgroundColor(getResources().getColor(R.color.white));
			
			TextView installTitle = (TextView) dialogView.findViewById(R.id.installTitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Fipps-Regular.otf");
			installTitle.setTypeface(tf);
			
			final CheckBox addtoScrambler = (CheckBox) dialogView.findViewById(R.id.scramblerAdd);
			
			final TextView cacheLocation = (TextView) dialogView.findViewById(R.id.cachingLocationDialog);
			
			CheckBox savetoSD = (CheckBox) dialogView.findViewById(R.id.savetoSD);
			savetoSD.setVisibility(View.GONE);
			
			// The scrambler checkbox is enabled and pre-checked only when scrambler mode is on.
			// Its caption then switches between the caching path and a warning that the scrambler
			// will be disabled.
			if (isScramblerEnabled())
			{
				addtoScrambler.setEnabled(true);
				addtoScrambler.setChecked(true);
				cacheLocation.setVisibility(View.VISIBLE);
				final String storedIn = String.format(getString(R.string.animation_will_be_catched_at), scramblerDirectoryLocation);
				cacheLocation.setText(storedIn);
				addtoScrambler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						cacheLocation.setText( (isChecked) ? storedIn : getString(R.string.scrambler_will_disable));
					}
				});
			}
			

			builder.setView(dialogView)
					.setCancelable(false)
					.setPositiveButton("Install", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Installing needs root. Without it, only an alert crouton is shown.
							if (OpenBox.checkSu())
							{
								if (settings.getBoolean("cache_fix", false))
								{
									// Example: if external storage is /storage/emulated/0, then
									// /storage/emulated/0/BootBox/a.zip becomes
									// /sdcard/BootBox/a.zip.
									currentBootanimationPath = currentBootanimationPath.replace(Environment.getExternalStorageDirectory().toString(), "/sdcard");
								}
								scramblerStatus = addtoScrambler.isChecked();
								File fn = new File(currentBootanimationPath);
								String fileName = fn.getName();
								String copyTo;
								// A direct install goes to the install path, which already
								// includes the install file name. A scrambler copy keeps the zip's
								// own name inside the scrambler directory.
								if (!scramblerStatus)
								{
									copyTo = installLocation;
								}
								else
								{
									copyTo = scramblerDirectoryLocation + fileName;
								}
								final String target = copyTo;
								// Root is requested only for the direct install.
								final boolean useRoot = !scramblerStatus;
								// If scrambler mode was on but the box was unchecked, the install
								// waits until the notice's OK is pressed. The mode is switched off
								// in settings straight away.
								if (isScramblerEnabled() && !scramblerStatus)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(
											activity);
									builder.setMessage(
													getString(R.string.scrambler_has_disabled))
											.setCancelable(false)
											.setNegativeButton(getString(android.R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																int id) {
															InstallUtility install = new InstallUtility(activity, currentBootanimationPath, target, getString(R.string.installing_boot), true, useRoot);
															// The delegate is set before execute so that the
															// result reaches installFinished.
															install.delegate = installFinished;
															install.execute();
															dialog.dismiss();
														}
													});
									AlertDialog alert = builder.create();
									alert.show();
									editor.putBoolean("scrambler_status", false);
									editor.commit();
								}
								else
								{
									InstallUtility install = new InstallUtility(activity, currentBootanimationPath, copyTo, getString(R.string.installing_boot), true, useRoot);
									install.delegate = installFinished;
									install.execute();
								}
							}
							else
							{
								Crouton.cancelAllCroutons();
								Crouton.makeText(activity,
										getString(R.string.error) + getString(R.string.error_no_su), Style.ALERT).show();
							}
						}
					}).setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alertMenu = builder.create();

			alertMenu.show();
			break;
		}
	}

    /**
     * Maps InstallUtility's output string to dialogs: 0 is success, 1 a copy error, and 2 a
     * success after relocating the cache. Other numbers do nothing, and text that is not a number
     * throws NumberFormatException.
     */
    public InstallUtility.AsyncResponse installFinished = new InstallUtility.AsyncResponse() {
        @Override
        public void processFinish(String output) {
            int result = Integer.valueOf(output);
            switch (result) {
                case 0:
					// A fresh handler carries the scrambler choice and install path for the
					// success text. Its constructor also repoints the shared mActivity.
					messageHandler successHandler = new messageHandler(activity, scramblerStatus, installLocation);
					successHandler.sendEmptyMessage(SUCESSFULLY_COPIED);
					break;
				case 1:
					msg.sendEmptyMessage(ERROR_COPYING);
					break;
				case 2:
					// Result 2 stores the same cache relocation as CacheFixListener. end is then
					// set so that the success dialog cannot be cancelled, and declining a reboot
					// closes the activity.
					editor.putString("cache_location", "/sdcard/BootBox");
					editor.putBoolean("cache_fix", true);
					editor.commit();
					messageHandler cacheFixedHandler = new messageHandler(activity, scramblerStatus, installLocation);
					cacheFixedHandler.setEnd(true);
					cacheFixedHandler.sendEmptyMessage(SUCESSFULLY_COPIED);
					break;
			}
		}
	};

	/**
	 * Shows the outcome dialogs on the main thread. mActivity is static, so every instance and
	 * every listener below uses whichever activity the most recently constructed handler received.
	 */
	static class messageHandler extends Handler {
		static Activity mActivity;
		boolean end = false;
		private boolean scramblerStatus;
		private String installationLocation;

		messageHandler(Activity activity) {
			mActivity = activity;
		}

		messageHandler(Activity activity, boolean scrambler, String installLoc) {
			mActivity = activity;
			scramblerStatus = scrambler;
			installationLocation = installLoc;
		}

		public void setEnd(boolean end) {
			this.end = end;
		}

		@Override
		public void handleMessage(Message msg) {
			// Codes that are not listed are ignored.
			switch (msg.what) {
			case ERROR_NO_IMAGE:
				AlertDialog.Builder noImageAlert = new AlertDialog.Builder(
						mActivity);
				noImageAlert.setCancelable(false)
						.setTitle(mActivity.getString(R.string.error))
						.setMessage(
								mActivity
										.getString(R.string.error_unable_to_read))
						.setNegativeButton(
								mActivity.getString(android.R.string.ok),
								new NoImageListener(this));
				AlertDialog noImage = noImageAlert.create();
				noImage.show();
				break;

			case ERROR_COPYING:
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
						mActivity);
				errorBuilder
						.setTitle(mActivity.getString(R.string.error_installing))
						.setMessage(
								mActivity
										.getString(R.string.error_installing_symlink_suggest))
						.setCancelable(true)
						.setPositiveButton(
								mActivity.getString(android.R.string.yes),
								new CacheFixListener(this))
						.setNegativeButton(
								mActivity.getString(android.R.string.cancel),
								new DismissListener(this));
				AlertDialog errorAlert = errorBuilder.create();
				errorAlert.show();
				break;

			case ERROR_SAVING:
				Crouton.makeText(mActivity,
						mActivity.getString(R.string.upload_error_saving_gif),
						Style.ALERT).show();
				// The frame list is cleared here too, although the export thread has already
				// cleared it.
				FileManager.imageAdress.clear();
				break;

			case SUCESSFULLY_SAVED:
				Crouton.makeText(
						mActivity,
						String.format(
								mActivity.getString(R.string.gif_saved_success),
								OpenBox.getCacheDirectory(MainPrint.getSettings(mActivity))+"latest.gif"), Style.ALERT)
						.show();
				break;
			case SUCESSFULLY_COPIED:
				// The default text names the scrambler. When scramblerStatus is false it is
				// replaced with the install path.
				String copiedTo = String.format(
						mActivity.getString(R.string.install_successful),
						mActivity.getString(R.string.scrambler)) + "\n" + mActivity.getString(R.string.reboot_request);
				if (!scramblerStatus) copiedTo = String.format(
						mActivity.getString(R.string.install_successful),
						installationLocation) + "\n" + mActivity.getString(R.string.reboot_request);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				// After a cache fix the dialog must be answered through a button, so
				// NoRebootListener can close the activity.
				if (end)
					builder.setCancelable(false);
				builder.setMessage(
						copiedTo)
						.setNegativeButton(
								mActivity.getString(android.R.string.no),
								new NoRebootListener(this))
						.setNeutralButton(
								mActivity.getString(R.string.hot_reboot),
								new HotRebootListener(this))
						.setPositiveButton(
								mActivity.getString(R.string.reboot),
								new RebootListener(this));
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
		}
	}

	/**
	 * Each message starts a new Runnable with its own index at 0. It shows that frame, advances
	 * the index and reposts itself every 5 ms until running is cleared. With three frames the
	 * order is 0, 1, 2, 0 and so on.
	 */
	static class PreviewHandler extends Handler
	{	
		/**
		 * Receives messages
		 */
		@Override
		public void handleMessage(Message msg)
		{
			// start cycling through the preview images
	    	Runnable runnable = new Runnable()
	    	{
	    		int index = 0;

	    		/**
	    		 * Animation Main Logic
	    		 */
	    		@Override
	    		public void run()
	    		{
	    			if ( ZipPreviewFeeder.running )
	    			{
	    				ZipPreviewFeeder.preview.setImageURI( Uri.parse( FileManager.imageAdress.get(this.index) ) );
	    				this.index++;
	    				// Wraps the index back to the first frame after the last one.
	    				if ( this.index > ( FileManager.imageAdress.size() - 1 ) )
	    					this.index = 0;
	    				ZipPreviewFeeder.previewHandler.postDelayed( this, 5 );
	    			}
	    		}
	    	};
	    	runnable.run();
		}
	}

	/**
	 * Closes the activity named by messageHandler.mActivity once the no-image error is
	 * acknowledged.
	 */
	static class NoImageListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		NoImageListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( final DialogInterface dialog, final int id )
		{
	        dialog.dismiss();
	        ZipPreviewFeeder.messageHandler.mActivity.finish();
		}
	}

	/**
	 * Points the cache at /sdcard/BootBox and sets cache_fix, so a later install rewrites its path
	 * to /sdcard. It then closes the activity and suggests loading the animation again.
	 */
	static class CacheFixListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		CacheFixListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( final DialogInterface dialog, final int id )
		{
			SharedPreferences.Editor editor = MainPrint.getSettingsEditor( ZipPreviewFeeder.messageHandler.mActivity );
			editor.putString( "cache_location", "/sdcard/BootBox" );
			editor.putBoolean( "cache_fix", true );
			editor.commit();
			ZipPreviewFeeder.messageHandler.mActivity.finish();
			Toast.makeText( ZipPreviewFeeder.messageHandler.mActivity, ZipPreviewFeeder.messageHandler.mActivity.getString( R.string.error_installing_reload_suggest ), Toast.LENGTH_SHORT ).show();
	        dialog.dismiss();
		}
	}

	static class DismissListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		DismissListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( DialogInterface dialog, int id )
		{
	        dialog.dismiss();            
		}
	}

	/**
	 * Closes the activity only for the non-cancelable dialog shown after a cache fix; otherwise it
	 * just dismisses.
	 */
	static class NoRebootListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		NoRebootListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( DialogInterface dialog, int id )
		{
	        if ( this.handler.end )
	        {
	        	ZipPreviewFeeder.messageHandler.mActivity.finish();
	        }
	        dialog.dismiss();            
		}
	}

	/**
	 * Clears the frames and temp files, then asks the RootCommands Toolbox for reboot(1). If that
	 * throws, it kills system_server through su, which restarts the Android framework instead.
	 */
	static class HotRebootListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		HotRebootListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( DialogInterface dialog, int id )
		{
			FileManager.imageAdress.clear();
	    	FileManager.deleteTempDirectory();
			// reboot
	    	try {
	    		Shell shell = Shell.startRootShell();
	    		new Toolbox( shell ).reboot( 1 );
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    		CMDProcessor cmd = new CMDProcessor();
	    		cmd.su.run( "busybox killall system_server" );
	    	}
	        dialog.dismiss();            
		}
	}

	/**
	 * Shows a rebooting dialog, clears the frames and temp files, then calls Toolbox reboot(2). If
	 * that throws, it falls back to running reboot through su.
	 */
	static class RebootListener implements DialogInterface.OnClickListener
	{
		final ZipPreviewFeeder.messageHandler handler;

		RebootListener( ZipPreviewFeeder.messageHandler handler )
		{
			this.handler = handler;
		}

		@Override
		public void onClick( DialogInterface dialog, int id )
		{
			dialog.dismiss();
			ProgressDialog rebooting = ProgressDialog.show( ZipPreviewFeeder.messageHandler.mActivity, null, ZipPreviewFeeder.messageHandler.mActivity.getString( R.string.rebooting ), false, false );
			rebooting.show();
			// reboot
	    	FileManager.imageAdress.clear();
	    	FileManager.deleteTempDirectory();

			try {
	    		Shell shell = Shell.startRootShell();
	    		new Toolbox( shell ).reboot( 2 );
	    	} 
	    	catch ( Exception e )
	    	{
	    		e.printStackTrace();
	    		CMDProcessor cmd = new CMDProcessor();
	    		cmd.su.run( "reboot" );
	    	}

		}
	}
}
