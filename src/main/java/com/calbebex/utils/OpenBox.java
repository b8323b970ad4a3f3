package com.calbebex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers shared by every screen: the cache and install paths kept in the settings, root
 * access, the display size and small UI chores. Every cache folder ends in a separator, so callers
 * append file names directly.
 */
public class OpenBox {

	public static final String UNLOCKER_PACKAGE = "com.calbebex.bootbox.unlocker";

	/* Paths */

	public static String getCacheDirectory(SharedPreferences settings) {
		return settings.getString("cache_location", Environment.getExternalStorageDirectory() + File.separator + "BootBox")
				+ File.separator;
	}

	public static String getAnimationsCacheDirectory(SharedPreferences settings) {
		return getCacheDirectory(settings) + "Animations" + File.separator;
	}

	public static String getScramblerDirectory(SharedPreferences settings) {
		return getCacheDirectory(settings) + "Scrambler" + File.separator;
	}

	public static String getFactoryCacheDirectory(SharedPreferences settings) {
		return getCacheDirectory(settings) + "Factory" + File.separator;
	}

	/** The backup copy is written straight into this folder, so it is created when missing. */
	public static String getBackupDirectory(SharedPreferences settings) {
		return makeDirectory(getCacheDirectory(settings) + "Backups" + File.separator);
	}

	/** The flashable zip is assembled here; the folder is created when missing. */
	public static String getBackupZipTempDirectory(SharedPreferences settings) {
		return makeDirectory(getCacheDirectory(settings) + "FlashableTemp" + File.separator);
	}

	public static String getAnimationsGIFTempCacheDirectory(SharedPreferences settings, boolean create) {
		String directory = getCacheDirectory(settings) + "GifTemp" + File.separator;
		return create ? makeDirectory(directory) : directory;
	}

	private static String makeDirectory(String directory) {
		new File(directory).mkdirs();
		return directory;
	}

	public static String getInstallLocation(SharedPreferences settings) {
		return settings.getString("install_location", "/system/media/");
	}

	public static String getInstallFilename(SharedPreferences settings) {
		return settings.getString("install_filename", "bootanimation.zip");
	}

	/** The first segment of the install location, e.g. "system" for "/system/media/". */
	public static String getInstallLocationParent(SharedPreferences settings) {
		for (String segment : getInstallLocation(settings).split(File.separator)) {
			if (!segment.isEmpty()) {
				return segment;
			}
		}
		return "";
	}

	public static void setInstallLocation(Context context, String location) {
		MainPrint.getSettingsEditor(context).putString("install_location", location).commit();
	}

	public static void setInstallFilename(Context context, String filename) {
		MainPrint.getSettingsEditor(context).putString("install_filename", filename).commit();
	}

	/** The device resolution chosen in the settings ("0".."4"), as listed in pref_resolution. */
	public static String getResolution(Context context) {
		String[] resolutions = context.getResources().getStringArray(R.array.pref_resolution);
		return resolutions[Integer.parseInt(MainPrint.getSettings(context).getString("device_resolution", "0"))];
	}

	/** Sorted names of the files in a folder, or null when the folder is missing or holds no files. */
	public static ArrayList<String> getFilesInDirectory(String location) {
		File[] files = new File(location).listFiles();
		if (files == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (File file : files) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names.isEmpty() ? null : names;
	}

	public static boolean deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return directory.delete();
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
	}

	/**
	 * The file path of a picked Uri. A picker's content Uri names no file, so its content is first
	 * copied into the folder under its display name; null when that cannot be done.
	 */
	public static String getPickedFilePath(Context context, Uri picked, String folder) {
		if (!ContentResolver.SCHEME_CONTENT.equals(picked.getScheme())) {
			return picked.getPath();
		}
		Cursor cursor = context.getContentResolver().query(picked, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			new File(folder).mkdirs();
			File copy = new File(folder, new File(cursor.getString(0)).getName());
			InputStream input = context.getContentResolver().openInputStream(picked);
			OutputStream output = new FileOutputStream(copy);
			try {
				copyStream(input, output);
			} finally {
				output.close();
				input.close();
			}
			return copy.getPath();
		} catch (IOException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/* Root */

	public static boolean checkSu() {
		try {
			Shell.startRootShell().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Tells the user when root access is missing; returns whether it is there. */
	public static boolean checkSuwithDialog(Activity activity) {
		boolean rooted = checkSu();
		if (!rooted) {
			new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.error) + activity.getString(R.string.error_no_su))
					.setPositiveButton(activity.getString(android.R.string.ok), null)
					.show();
		}
		return rooted;
	}

	/** Remounts /system with the given mode, "rw" or "ro". */
	public static boolean getMount(String mode) {
		try {
			Shell shell = Shell.startRootShell();
			boolean mounted = new Toolbox(shell).remount("/system", mode.toUpperCase());
			shell.close();
			return mounted;
		} catch (Exception e) {
			return false;
		}
	}

	/* Device and UI */

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** True only when the paid unlocker app is installed. */
	public static boolean isProInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(UNLOCKER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int getMeasuredDisplayWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	public static int getMeasuredDisplayHeight(Activity activity) {
		return getDisplayMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/** Names a toolbar button on long press. */
	public static void showHapticFeedback(String text, View view, Activity activity) {
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void sendFeedback(String text, Activity activity) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@calbebex.example" });
		email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		email.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(email, activity.getString(R.string.app_name)));
	}

	/** Replaces the content frame of MainPrint. */
	public static void switchFragment(Fragment fragment, Activity activity) {
		((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
	}

	/** Fades an image in the first time it is shown. */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && !displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
