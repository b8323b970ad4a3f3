/*
 * Shows one boot animation passed in through the launching Intent, lets the user preview it and
 * then download and install it. Startup reads the animation and settings, works out the cache and
 * install paths, and picks one preview: a downloaded GIF, a GIF in a WebView, or a still image.
 * The install dialog sets running, saveInSD and finalAnimationCacheLocation, then
 * findInstallationMethod picks a branch. That branch either downloads first or copies from the
 * cache, and the async callbacks route back into the same methods. Errors go through
 * messageHandler as Message codes, and a successful install ends in a reboot prompt.
 */
package com.calbebex.bootbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calbebex.loaders.JSONParser;
import com.calbebex.mgmt.PreferenceBackup;
import com.calbebex.utils.CMDProcessor;
import com.calbebex.utils.DownloadGifUtility;
import com.calbebex.utils.DownloadUtility;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.GifMovieView;
import com.calbebex.utils.InstallUtility;
import com.calbebex.utils.OpenBox;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

@SuppressLint("InflateParams")
public class MainFetchBoot extends SherlockActivity implements View.OnClickListener {
	/**
	 * A right fling must travel more than this many pixels along x to close the screen.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * The minimum horizontal fling speed, in pixels per second as reported by GestureDetector, for
	 * the swipe to count.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	public static final String TAG = "MainFetchBoot";
	/**
	 * The RESULT_ codes choose a branch in the two beginInstallation overloads. The ERROR_ codes
	 * are Message.what values for messageHandler, so the two sets are never mixed.
	 */
	private static final int RESULT_TO_SCRAMBLER_FROM_CACHE = 0;
	private static final int RESULT_CACHED_AND_ROOTED = 1;
	private static final int RESULT_NOT_CACHED_AND_ROOTED = 3;
	private static final int RESULT_NO_ROOT = 4;
	private static final int ERROR_DOWNLOADING = 5;
	private static final int ERROR_COPYING = 7;
	private static final int ERROR_ONLY_ZIP_ALLOWED = 8;
	private Activity activity;
	private Boot animation;
	
	/**
	 * Created in the field initializer, so it is bound to the Looper of the thread that builds the
	 * activity, and its dialogs run there.
	 */
	private messageHandler msg = new messageHandler(this);
	
	private DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Set when the user confirms an install whose cache file does not exist yet, and cleared when a
	 * result arrives. onDestroy reads it to decide whether a partly written cache file must be
	 * removed.
	 */
	private boolean running = false;
	private boolean saveInSD = false;
	/**
	 * When true, the next toggleMenu call shows the popup; it starts true, so the first toggle
	 * shows it.
	 */
	private boolean togglebootbox = true;
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private GifMovieView moviev;
	private ImageView imagev;
	private WebView gifv;
	private DownloadGifUtility downloadGif;
	
	private String installationLocation;
	private String scramblerDirectoryLocation;
	private String bootBoxDirectoryLocation;
	private String scramblerFileLocation;
	private String bootBoxFileLocation;
	private String finalAnimationCacheLocation;
	private String bootBoxGifLocation;
	
	/**
	 * Downloads finished in this activity instance, added to the server count so repeated installs
	 * report a rising total.
	 */
	private int timesDownloaded;
	private JSONParser jsonParser;
	/**
	 * Target path of the last install or download started. showSuccessRebootMessage compares it
	 * with installationLocation to name the destination.
	 */
	private String installTarget;
	
	/**
	 * Turns ERROR_ codes into dialogs or croutons. mActivity is static and replaced by each new
	 * handler, so it always points at the most recently created activity.
	 */
	public static class messageHandler extends Handler {
		static Activity mActivity;
		public messageHandler(Activity activity) {
			mActivity = activity;
		}
		
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ERROR_DOWNLOADING:
                	AlertDialog.Builder builderError = new AlertDialog.Builder(mActivity);
        			builderError.setMessage(mActivity.getString(R.string.error_downloading_message))
        					.setTitle(mActivity.getString(R.string.error_downloading_data))
        					.setCancelable(true)
        					.setNegativeButton(mActivity.getString(android.R.string.ok), new DownloadErrorListener(this));
        			AlertDialog alert = builderError.create();
        			alert.show();
                	
                    break;
                case ERROR_ONLY_ZIP_ALLOWED:
                	Crouton.makeText(mActivity, mActivity.getString(R.string.error_nozip_zippreview), Style.ALERT).show();
                	break;
                case ERROR_COPYING:
                	AlertDialog.Builder builderErrorInstallation = new AlertDialog.Builder(mActivity);
                	builderErrorInstallation.setTitle(mActivity.getString(R.string.error_installing))
        				.setMessage(mActivity.getString(R.string.error_installing_symlink_suggest))
        				.setCancelable(true)
        				.setPositiveButton(mActivity.getString(android.R.string.yes), new CacheFixListener(this))
        				.setNegativeButton(mActivity.getString(android.R.string.cancel), new DismissListener(this));
                	AlertDialog errorAlert = builderErrorInstallation.create();
                	errorAlert.show();
                	break;
                default:
                    break;
            }
        }
    }
	
	/**
	 * Download callback: the string result is parsed as an integer, and a non-numeric value throws
	 * NumberFormatException. Codes 0, 1 and 3 also post the download counter update, while 2 shows
	 * the error dialog and clears running.
	 */
	public DownloadUtility.AsyncResponse downloadFinished = new DownloadUtility.AsyncResponse() {
		@Override
		public void processFinish(String output) {
			int result = Integer.valueOf(output);
			switch(result){
				case 0:
					// After a download finishes the file is in the cache, so getCachedAt now
					// returns its path and findInstallationMethod takes one of the cached
					// branches.
					findInstallationMethod(getCachedAt());
					new updateDownloadCounter().execute();
					break;
				case 1:
					loadZipPreview();
					new updateDownloadCounter().execute();
					break;
				case 2:
					msg.sendEmptyMessage(ERROR_DOWNLOADING);
					running = false;
					break;
				case 3:
					showSuccessRebootMessage(false);
					new updateDownloadCounter().execute();
					break;
			}
		}
	};
	/**
	 * Install callback. Code 0 is plain success and 1 is a copy error. Code 2 saves a fixed cache
	 * directory and a cache_fix flag, then shows the success dialog in the mode that closes the
	 * activity when it is dismissed.
	 */
	public InstallUtility.AsyncResponse installFinished = new InstallUtility.AsyncResponse() {
		@Override
		public void processFinish(String output) {
			running = false;
			int result = Integer.valueOf(output);
			switch(result){
				case 0:
					showSuccessRebootMessage(false);
					break;
				case 1:
					msg.sendEmptyMessage(ERROR_COPYING);
					running = false;
					break;
				case 2:
					editor.putString("cache_location", "/sdcard/BootBox");
					editor.putBoolean("cache_fix", true);
					editor.commit();
					showSuccessRebootMessage(true);
					break;
			}
		}
	};
	
    /**
     * Crouton shown for seven seconds in red, when a GIF preview is used.
     */
    private Runnable showInfoWebView = new Runnable() {
       public void run() {
           Style webviewStyleAlert = new Style.Builder()
               .setDuration(7000)
               .setBackgroundColorValue(getResources().getColor(R.color.red))
               .build();

          Crouton.makeText(activity, getString(R.string.slower_preview), webviewStyleAlert).show();
       }
    };
    /**
     * Crouton shown for seven seconds when only a still image is available.
     */
    private Runnable showInfoImageView = new Runnable() {
       public void run() {
    	   	Style imageviewStyleInfo = new Style.Builder()
               .setDuration(7000)
               .setBackgroundColorValue(Style.holoBlueLight)
               .build();

         	Crouton.makeText(activity, getString(R.string.no_gif_preview), imageviewStyleInfo).show();
       }
    };
	
    @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_fetch);
		activity = this;
		initFields();
		// Only reports the problem: initFields has already run, so the screen is still built and
		// the preview requests are still made.
		if(!OpenBox.isNetworkAvailable(getApplicationContext())){
			 msg.sendEmptyMessage(ERROR_DOWNLOADING);
		 }
    }
    
    /**
     * Prefixes non-empty notes with two newlines and a label, so the info dialog can append
     * getNotes() right after the resolution line. Empty notes stay empty and add nothing.
     */
    private void getIntentData(){
    	animation = (Boot) this.getIntent().getParcelableExtra("<BootAnimation>");
    	if(!animation.getNotes().isEmpty()){
    		animation.setNotes("\n\n"+getString(R.string.notes)+animation.getNotes());
    	}
    }
    /**
     * The order matters here. The animation must be read before refreshLocations builds paths from
     * its name, and settings must be loaded before both. The views must be found before
     * findProperPreview uses them.
     */
    private void initFields(){
    	getIntentData();
    	timesDownloaded = 0;
    	settings = MainPrint.getSettings(activity);
    	editor = MainPrint.getSettingsEditor(activity);
    	jsonParser = new JSONParser();
    	options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(false).build();
    	gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Every touch on the preview views goes to the shared GestureDetector, which handles
		// flings and double taps. performClick keeps click handling working.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				return gestureDetector.onTouchEvent(event);
			}
		};
		refreshLocations();
    	
    	imagev = (ImageView) findViewById(R.id.animationimage);
    	moviev = (GifMovieView) findViewById(R.id.gifmovie);
    	gifv = (WebView) findViewById(R.id.gifwebView);
		findProperPreview();

		Button downloadandinstall = (Button) findViewById(R.id.installButton);
		downloadandinstall.setOnClickListener(this);
		findViewById(R.id.infoButton).setOnClickListener(this);
		findViewById(R.id.zipPreviewButton).setOnClickListener(this);
		
		Button youtubepreview = (Button) findViewById(R.id.youtubeButton);
		// A YouTube URL that ends in "=" counts as having no video, so the button stays disabled
		// with no listener.
		if(!animation.getYoutubeUrl().endsWith("=")){
			youtubepreview.setEnabled(true);
			youtubepreview.setOnClickListener(this);
		}
		
		FrameLayout masterLayout = (FrameLayout) findViewById(R.id.masterContainer);
		masterLayout.setOnClickListener(this);
		masterLayout.setOnTouchListener(gestureListener);
		
		moviev.setOnClickListener(this);
		moviev.setOnTouchListener(gestureListener);

		gifv.setOnClickListener(this);
		gifv.setOnTouchListener(gestureListener);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setTitle(animation.getName());
    }
    /**
     * All cache paths end in the animation's name with resolution, with all whitespace removed. A
     * name such as "Blue Wave 480" becomes "BlueWave480.zip", or ".gif" for the temporary GIF.
     * Both directories come from settings.
     */
    private void refreshLocations(){
    	installationLocation = OpenBox.getInstallLocation(settings)+OpenBox.getInstallFilename(settings);
		scramblerDirectoryLocation = OpenBox.getScramblerDirectory(settings);
		bootBoxDirectoryLocation = OpenBox.getAnimationsCacheDirectory(settings);
		scramblerFileLocation = scramblerDirectoryLocation+animation.getNameWithResolution().replaceAll("\\s","")+".zip";
		bootBoxFileLocation = bootBoxDirectoryLocation+animation.getNameWithResolution().replaceAll("\\s","")+".zip";
		bootBoxGifLocation = OpenBox.getAnimationsGIFTempCacheDirectory(settings, true)+animation.getNameWithResolution().replaceAll("\\s","")+".gif";
    }
    /**
     * Croutons are cancelled first so that the tip posted 100 ms later does not queue behind older
     * ones. The swipe-tip toast appears only once, because its flag is committed right after.
     */
    private void showTips(boolean gifState){
    	if (!settings.getBoolean("disable_notifications", false)) {
			Crouton.cancelAllCroutons();
			Handler tipHandler = new Handler();
			if(gifState){
				tipHandler.postDelayed(showInfoWebView, 100);
			}else{
				tipHandler.postDelayed(showInfoImageView, 100);
			}
		}
		if (!settings.getBoolean("fetchTipShown", false)) {
            Toast.makeText(getApplicationContext(), getString(R.string.tip_swipe),
                    Toast.LENGTH_LONG).show();
              editor.putBoolean("fetchTipShown", true);
              editor.commit();
        }
    }
    public boolean isScramblerEnabled(){
    	return settings.getBoolean("scrambler_status", false);
    }
    /**
     * A copy in either the scrambler directory or the BootBox cache counts as cached.
     */
    private boolean isCached(){
    	return new File(scramblerFileLocation).exists() || new File(bootBoxFileLocation).exists();
    }
    /**
     * Prefers the scrambler copy when both exist. Returns null when neither exists, so callers
     * must check isCached first or be sure a file was just written.
     */
    private String getCachedAt(){
    	return isCached()? (new File(scramblerFileLocation).exists()? scramblerFileLocation : bootBoxFileLocation) : null;
    }
    /**
     * For GIF-capable animations, SDK levels below 14 skip the local download and show the remote
     * GIF in the WebView. Newer levels download it to bootBoxGifLocation and let gifReady choose.
     * Otherwise a still image loads from the preview URL, or from the GIF URL when the preview URL
     * is empty.
     */
    private void findProperPreview(){
    	if(gifState()){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				showTips(true);
				loadGif();
			}else{
				downloadGif = new DownloadGifUtility(activity, bootBoxGifLocation);
				downloadGif.delegate = gifReady;
				downloadGif.execute(animation.getGifUrl());
			}
		}else{
			showTips(false);
    		TextView preloadMessage = (TextView) activity.findViewById(R.id.preloadingMessage);
			preloadMessage.setText(getString(R.string.no_gif_preview));
			String url = animation.getGifUrl();
			if(!animation.getPreviewUrl().isEmpty()){
				url = animation.getPreviewUrl();
			}
			imagev.setVisibility(View.VISIBLE);
			imageLoader.displayImage(url, imagev, options);
		}
    }
	/**
	 * GIF download callback: 0 shows the download error, 1 plays the local file in GifMovieView
	 * and 2 falls back to the WebView.
	 */
	public DownloadGifUtility.AsyncResponse gifReady = new DownloadGifUtility.AsyncResponse() {
		@Override
		public void processFinish(String output) {
			int result = Integer.valueOf(output);
			switch(result){
				case 0:
					msg.sendEmptyMessage(ERROR_DOWNLOADING);
					running = false;
					break;
				case 1:
					showTips(true);
					loadGifPreload();
					break;
				case 2:
					showTips(true);
					loadGif();
					break;
			}
		}
	};
	/**
	 * Builds a small HTML page whose img tag is sized to the measured display width and height and
	 * points at the remote GIF URL. This lets the WebView play the animation without a local file.
	 */
	private void loadGif(){

		gifv.setVisibility(View.VISIBLE);
    	gifv.setInitialScale(90);
    	gifv.setBackgroundColor(getResources().getColor(R.color.black));
    	int screenWidth = OpenBox.getMeasuredDisplayWidth(this);
    	int screenHeight = OpenBox.getMeasuredDisplayHeight(this);
		String data = "<html><head><title>Example</title>";
		data += "<meta name=\"viewport\"\"content=\"width="+screenWidth+", initial-scale=0.65 \" />";
		data += "</head>";
		data += "<body><center><img height=\""+screenHeight+"\" width=\""+screenWidth+"\" src=\"";
		data += animation.getGifUrl() + "\" /></center></body></html>";
		gifv.loadData(data, "text/html", null);
	}
	/**
	 * Plays the downloaded GIF from bootBoxGifLocation. If the file is missing, the movie view is
	 * hidden and the WebView path is used instead.
	 */
	private void loadGifPreload(){
		moviev.setVisibility(View.VISIBLE);
		try {
			moviev.setMovieResource(bootBoxGifLocation);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			moviev.setVisibility(View.GONE);
			loadGif();
		}
	}
	@Override protected void onDestroy() {
	    Crouton.cancelAllCroutons();
		if(running){
			// finalAnimationCacheLocation is set in the same click that sets running, so it is
			// non-null here. A file this install began to write is deleted so it is not later taken
			// as a valid cache; a cache that was already there is never set to go.
			File cache = new File(finalAnimationCacheLocation);
			if(cache.exists()){
				cache.delete();
			}
			// the GIF download only exists when a GIF preview was started
			if(downloadGif != null){
				downloadGif.cancel(true);
			}
		}
	    super.onDestroy();
	}
    /**
     * A GIF preview is used only when the animation supports one and the user has not set the
     * "gif_state" preference.
     */
    private boolean gifState(){
    	return animation.isWebview() && !settings.getBoolean("gif_state", false);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.fetch_nav, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			case R.id.bootbox:
				Crouton.cancelAllCroutons();
				if (!settings.getBoolean("buttonShown", false)) {
			          Toast.makeText(getApplicationContext(), getString(R.string.tip_dtap),
			                 Toast.LENGTH_LONG).show();
			              editor.putBoolean("buttonShown", true);
			              editor.commit();
			    }
				toggleMenu();
                break;
            default:
                break;
            }
		// Both handled items still go on to the superclass, and its return value is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Fades the popup in when it is about to show and fades it out when it is about to hide, then
	 * flips the flag.
	 */
	private void toggleMenu(){
		LinearLayout popupMaster = (LinearLayout) findViewById(R.id.bootboxMaster);
		Crouton.cancelAllCroutons();
		Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
		Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		popupMaster.setAnimation(!togglebootbox? fadeOut : fadeIn);
		popupMaster.setVisibility(togglebootbox? View.VISIBLE : View.GONE);
		togglebootbox = !togglebootbox;
	}
	/**
	 * Swipe and double-tap handling for the preview views, fed by gestureListener.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	
    	/**
    	 * Returning true on down makes the touch listener return true, so the view keeps getting
    	 * the rest of the gesture and flings can be detected.
    	 */
    	@Override
    	public boolean onDown(MotionEvent e) {
    	    return true;
    	}
        
  
        // a swipe to the right closes the preview
        @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            				float velocityY) {
	        try {
	            // Example: a finger moving from x=100 to x=300 (200 > 120) at 500 px/s closes the
	            // screen, while any leftward or slower movement is ignored. Exceptions are logged,
	            // and the fling is still reported as handled.
	            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	finish();
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return true;
	    }
        @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	toggleMenu();
	        return super.onDoubleTap(e);
	    }
    }
	/**
	 * Opens ZipPreviewFeeder on the cached file and passes its path. Only paths ending in ".zip"
	 * are accepted, and any other path shows the zip-only crouton.
	 */
	private void loadZipPreview(){
		running = false;
		String cachedAt = getCachedAt();
		
		if(cachedAt.endsWith(".zip")){
			Intent preview = new Intent(this, ZipPreviewFeeder.class).putExtra("<DataPath>", cachedAt);
			startActivity(preview);
		}else{
			msg.sendEmptyMessage(ERROR_ONLY_ZIP_ALLOWED);
		}
	}
	/**
	 * Sets up the install dialog's checkboxes. If a scrambler copy is made, the file is cached by
	 * that copy, so sdSave is forced on and locked while addToScrambler is checked. The
	 * cacheLocation text always says where the file will end up, or that the scrambler will be
	 * turned off.
	 */
	private void initInstallDialogBehavior(View dialogView, final CheckBox addToScrambler, final CheckBox sdSave, final TextView cacheLocation){
		if(!isCached()){
			final String animationWillCatchedAtScrambler = String.format(getString(R.string.animation_will_be_catched_at), scramblerDirectoryLocation);
			final String animationWillCatchedAtBB = String.format(getString(R.string.animation_will_be_catched_at), bootBoxDirectoryLocation);
			// The scrambler starts selected. Unchecking it unlocks sdSave and warns that the
			// scrambler will be disabled, which the install button later applies.
			if(isScramblerEnabled()){
				addToScrambler.setEnabled(true);
				addToScrambler.setChecked(true);
				sdSave.setEnabled(false);
				sdSave.setChecked(true);
				cacheLocation.setVisibility(View.VISIBLE);
				cacheLocation.setText(animationWillCatchedAtScrambler);
				addToScrambler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
						sdSave.setChecked(isChecked);
						sdSave.setEnabled(!isChecked);
						cacheLocation.setText(isChecked? animationWillCatchedAtScrambler : getString(R.string.scrambler_will_disable));
					}
				});
				sdSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The warning prefix is empty only while the scrambler is both checked and
						// enabled. Otherwise it stays in front of the BootBox cache path, and it
						// is shown alone when sdSave is unchecked.
						String s = addToScrambler.isChecked() && addToScrambler.isEnabled() ? "" : getString(R.string.scrambler_will_disable);
						cacheLocation.setText(isChecked? s+" "+animationWillCatchedAtBB : s);
					}
				});
			}else{
				// With the scrambler off, its checkbox is only relabelled, and the cache path is
				// shown only while sdSave is checked.
				addToScrambler.setText(addToScrambler.getText().toString()+" ("+getString(R.string.disabled)+")");
				sdSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						cacheLocation.setVisibility(isChecked? View.VISIBLE : View.GONE);
						cacheLocation.setText(isChecked? animationWillCatchedAtBB : "");
					}
				});
			}
		} else {
			// Already cached: the SD option is hidden but set to checked, so saveInSD becomes true
			// and the cached source is kept when installing.
			sdSave.setVisibility(View.GONE);
			cacheLocation.setVisibility(View.VISIBLE);
			cacheLocation.setText(String.format(getString(R.string.already_cached), getCachedAt()));
			if(isScramblerEnabled()){
				addToScrambler.setEnabled(true);
				addToScrambler.setChecked(true);
				sdSave.setChecked(true);
			} else {
				addToScrambler.setText(addToScrambler.getText().toString()+" ("+getString(R.string.disabled)+")");
				sdSave.setChecked(true);
			}
		}
	}
	/**
	 * Picks the install route in this order. First, a cached file at the scrambler path is added
	 * to the scrambler, and this branch does not check root. Second, any other cached file is
	 * installed with root. Third, with root and no cache, the file is downloaded to
	 * animationCache. Last, without root, only an error crouton is shown.
	 */
	private void findInstallationMethod(String animationCache){
		boolean hasRoot = OpenBox.checkSu();
		if (isCached() && animationCache.equals(scramblerFileLocation)) {
			// The keepSource flag is true when the cached copy already sits at the scrambler path.
			beginInstallation(RESULT_TO_SCRAMBLER_FROM_CACHE, getCachedAt().equals(scramblerFileLocation));
		} else if (isCached() && hasRoot) {
			// saveInSD comes from the dialog's checkbox and decides whether the cached zip is kept
			// after it is copied to the install location.
			beginInstallation(RESULT_CACHED_AND_ROOTED, saveInSD);
		} else if(hasRoot){
			beginInstallation(RESULT_NOT_CACHED_AND_ROOTED, animationCache);
		} else {
			beginInstallation(RESULT_NO_ROOT, false);
		}
	}
	/**
	 * Starts a copy from the cached file for the two cached results and records the destination in
	 * installTarget. Any other code, such as RESULT_NOT_CACHED_AND_ROOTED passed here by mistake,
	 * shows the copy error.
	 */
	private void beginInstallation(int result, boolean keepSource){
		switch (result) {
		case RESULT_TO_SCRAMBLER_FROM_CACHE:
			String processingMessage = getString(R.string.adding_to_scrambler)+"...";
			InstallUtility install = new InstallUtility(activity, getCachedAt(), scramblerFileLocation, processingMessage, keepSource, false);
			install.delegate = installFinished;
			install.execute();
			installTarget = scramblerFileLocation;
			break;
		case RESULT_CACHED_AND_ROOTED:
			processingMessage = getString(R.string.installing_boot)+"...";
			install = new InstallUtility(activity, getCachedAt(), installationLocation, processingMessage, keepSource, true);
			install.delegate = installFinished;
			install.execute();
			installTarget = installationLocation;
			break;
		case RESULT_NO_ROOT:
			Crouton.makeText(activity, getString(R.string.error)+getString(R.string.no_root), Style.ALERT).show();
			running = false;
			break;
		default:
			msg.sendEmptyMessage(ERROR_COPYING);
			running = false;
			break;
		}
	}
	/**
	 * Downloads the animation to downloadTo with the preview flag off. When downloadFinished gets
	 * code 0, it calls findInstallationMethod again. For example, a download to
	 * scramblerFileLocation then takes the scrambler branch, and a download to bootBoxFileLocation
	 * takes the rooted install from cache.
	 */
	private void beginInstallation(int result, String downloadTo){
		switch (result) {
			case RESULT_NOT_CACHED_AND_ROOTED:
				DownloadUtility downloadFile = new DownloadUtility(activity, false, downloadTo);
				downloadFile.delegate = downloadFinished;
				downloadFile.execute(animation.getDownloadUrl());
				installTarget = downloadTo;
				break;
			default:
				msg.sendEmptyMessage(ERROR_COPYING);
				running = false;
				break;
		}
	}
	/**
	 * Clears running and names the destination, either the install path or the scrambler label.
	 * When exitAfterDismissed is true, the dialog cannot be cancelled and "No" also closes the
	 * activity.
	 */
	private void showSuccessRebootMessage(final boolean exitAfterDismissed){
		running = false;
		String s = installTarget.equals(installationLocation)? installationLocation : getString(R.string.scrambler);
		String copied = String.format(getString(R.string.install_successful), s);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if(exitAfterDismissed){
			builder.setCancelable(false);
		}
		builder.setMessage(copied+", "+activity.getString(R.string.reboot_request))
		.setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(exitAfterDismissed){
					activity.finish();
				}
				dialog.dismiss();
			}
		})
		.setNeutralButton(activity.getString(R.string.hot_reboot), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FileManager.imageAdress.clear();
				FileManager.deleteTempDirectory();
				try {
					Shell shell = Shell.startRootShell();
					Toolbox tb = new Toolbox(shell);
					tb.reboot(1);
				} catch (Exception e) {
					e.printStackTrace();
					CMDProcessor cmd = new CMDProcessor();
					cmd.su.run("busybox killall system_server");
				}
				dialog.dismiss();
			}
		})
		.setPositiveButton(activity.getString(R.string.reboot), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				ProgressDialog rebooting = ProgressDialog.show(activity, null, activity.getString(R.string.rebooting)+"...", false, false);
				rebooting.show();
				FileManager.imageAdress.clear();
				FileManager.deleteTempDirectory();
				try {
					Shell shell = Shell.startRootShell();
					Toolbox tb = new Toolbox(shell);
					tb.reboot(2);
				} catch (Exception e) {
					e.printStackTrace();
					CMDProcessor cmd = new CMDProcessor();
					cmd.su.run("reboot");
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	public void onClick(final View v) {
	    switch (v.getId()) {
	    case R.id.infoButton:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.info_anim))
				.setMessage(getString(R.string.info_anim_name) + animation.getName()
				+ "\n" + getString(R.string.info_anim_author) + animation.getAuthor().replaceFirst(getString(R.string.info_anim_author_by)+" ", "")
				+ "\n" + getString(R.string.info_anim_category) + animation.getCategory()
				+ "\n" + getString(R.string.info_anim_target_res) + animation.getResolution()
				+ animation.getNotes())				
				.setCancelable(false)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			AlertDialog info = builder.create();
			info.show();
	    	break;
	    case R.id.installButton:
	    	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_install, null);


			final Button backupMenu = (Button) dialogView.findViewById(R.id.backup_current_menu);
			// The backup button inside the dialog uses this same onClick and reaches the
			// backup_current_menu case.
			backupMenu.setOnClickListener(this);

			builder1.setInverseBackgroundForced(true);
			TextView installTitle = (TextView) dialogView.findViewById(R.id.installTitle);
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Fipps-Regular.otf");
			installTitle.setTypeface(tf);
			final CheckBox addToScrambler = (CheckBox) dialogView.findViewById(R.id.scramblerAdd);
			final CheckBox sdSave = (CheckBox) dialogView.findViewById(R.id.savetoSD);
			final TextView cacheLocation = (TextView) dialogView.findViewById(R.id.cachingLocationDialog);
			initInstallDialogBehavior(dialogView, addToScrambler, sdSave, cacheLocation);
			builder1.setView(dialogView)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
						// Sets the install state before any async work starts: saveInSD, the chosen
						// cache path, and running, which lets onDestroy delete that path only if
						// it is not there yet. The install itself then runs through
						// findInstallationMethod.
						public void onClick(DialogInterface dialog, int id) {
					    	boolean saveInScrambler = addToScrambler.isChecked();
							saveInSD = sdSave.isChecked();
							finalAnimationCacheLocation = saveInScrambler? scramblerFileLocation : bootBoxFileLocation;
							running = !new File(finalAnimationCacheLocation).exists();
							// Turning the scrambler off is committed to settings at once. The
							// install starts only after the user dismisses the notice.
							if(isScramblerEnabled() && !saveInScrambler){
				    			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					    		builder.setMessage(getString(R.string.scrambler_has_disabled))
					    			.setCancelable(false)
					    			.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int id) {
					    				findInstallationMethod(finalAnimationCacheLocation);
					    				dialog.dismiss();
					    			}
					    		});
					    		AlertDialog alert = builder.create();
					    		alert.show();
					    		editor.putBoolean("scrambler_status", false);
					    		editor.commit();
				    		}else{
				    			findInstallationMethod(finalAnimationCacheLocation);
				    		}
						}
					})
					.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alertInstall = builder1.create();
			alertInstall.show();
	    	break;
	    case R.id.zipPreviewButton:
	    	// A cached file opens right away. Otherwise, after confirming, the zip is downloaded
	    	// into the BootBox cache with the preview flag on, and downloadFinished handles the
	    	// result.
	    	if(isCached()){
	    		loadZipPreview();
	    	}else{
	    		AlertDialog.Builder zipPreviewBuilder = new AlertDialog.Builder(activity);
	    		zipPreviewBuilder.setMessage(getString(R.string.zip_preview_message))
	    			.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.dismiss();
	    			}
	    		})
	    		.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				DownloadUtility downloadFile = new DownloadUtility(activity, true, bootBoxFileLocation);
					    downloadFile.delegate = downloadFinished;
					    downloadFile.execute(animation.getDownloadUrl());
	    				dialog.dismiss();
	    			}
	    		});
	    		AlertDialog zipPreviewDialog = zipPreviewBuilder.create();
	    		zipPreviewDialog.show();
	    	}
	    	break;
	    case R.id.youtubeButton:
	    	Uri uriUrl = Uri.parse(animation.getYoutubeUrl());
    		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
    		startActivity(launchBrowser);
	    	break;
	    case R.id.backup_current_menu:
		    Intent in = new Intent(getApplicationContext(),
		              PreferenceBackup.class);
		    startActivity(in);
		    break;
	    default:
	    	break;
	    }
	}
	/**
	 * Sends the new fetch count to the counter service over HTTP POST on a background thread. The
	 * count is the base count plus this session's downloads, for example base 10 on the second
	 * download sends 12. The resolution is sent with its "x" removed, so "480x800" becomes
	 * "480800". A JSON success of 1 is only logged, and parse errors are only printed.
	 */
	public class updateDownloadCounter extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			try {
				timesDownloaded++;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", String.valueOf(animation.getId())));
				params.add(new BasicNameValuePair("timesfetched", String.valueOf(animation.getTimesfetched() + timesDownloaded)));
				params.add(new BasicNameValuePair("res", animation.getResolution().replaceAll("x", "")));
			
				JSONObject json = jsonParser.makeHttpRequest("http://counter-host.example/bootbox/bootanimations/db_update_download_counter.php", "POST", params);
					int success = json.getInt("success");
					if (success == 1) {
						Log.d(TAG, "Database tags successfully updated.");
					}
				else {
					Log.d(TAG, "Error updating database tags.");
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	static class DownloadErrorListener implements DialogInterface.OnClickListener {
		final MainFetchBoot.messageHandler handler;

		DownloadErrorListener(MainFetchBoot.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}

	static class CacheFixListener implements DialogInterface.OnClickListener {
		final MainFetchBoot.messageHandler handler;

		CacheFixListener(MainFetchBoot.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor editor = MainPrint.getSettingsEditor(MainFetchBoot.messageHandler.mActivity);
			editor.putString("cache_location", "/sdcard/BootBox");
			editor.putBoolean("cache_fix", true);
			editor.commit();
			MainFetchBoot.messageHandler.mActivity.finish();
			Toast.makeText(
					MainFetchBoot.messageHandler.mActivity,
					MainFetchBoot.messageHandler.mActivity.getString(R.string.error_installing_redownload_suggest),
					Toast.LENGTH_SHORT
			).show();
			dialog.dismiss();
		}
	}

	static class DismissListener implements DialogInterface.OnClickListener {
		final MainFetchBoot.messageHandler handler;

		DismissListener(MainFetchBoot.messageHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}
}
