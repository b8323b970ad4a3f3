package com.calbebex.bootbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sufficientlysecure.rootcommands.Toolbox;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.concurrent.Callable;

import animationserver.AnimationServer;
import eu.janmuller.android.simplecropimage.CropImage;

/**
 * Runs each test against the server stand-in (reached through the JVM's proxy setting, as the app's
 * URLs name their own hosts), with the install location moved into a scratch "device" folder so
 * nothing on this machine is touched, and with the first-run wizard and changelog already seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static AnimationServer server;
	protected File device;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AnimationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		device = new File(Environment.getExternalStorageDirectory(), "device");
		new File(device, "system/media").mkdirs();
		MainPrint.getSettingsEditor(context()).putString("install_location", device + "/system/media/")
				.putBoolean("hasRun", true).putString("version", "v1.0.0").commit();
		Toolbox.rebootRequests.clear();
		// Croutons queue app-wide: one an earlier test left showing would hold back every later one.
		Crouton.cancelAllCroutons();
	}

	protected static android.content.Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the picker the activity opened last with the file. */
	protected static void pick(Activity activity, File file) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the crop screen the activity opened last and hands its result back. */
	protected static void crop(Activity activity) {
		Intent request = nextStarted(activity);
		Activity crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
		shadowOf(activity).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a visible view under root shows the text (croutons are among the activity's views). */
	protected static boolean shows(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (shows(((ViewGroup) root).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
