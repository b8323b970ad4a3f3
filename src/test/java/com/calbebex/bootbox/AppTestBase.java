package com.calbebex.bootbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbebex.loaders.JSONParser;
import com.calbebex.utils.FileManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sufficientlysecure.rootcommands.Toolbox;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import animationserver.AnimationServer;
import eu.janmuller.android.simplecropimage.CropImage;

/**
 * Runs each test against its own server stand-in (reached through the JVM's proxy setting, as the
 * app's URLs name their own hosts), with the install location moved into a scratch "device" folder so
 * nothing on this machine is touched, and with the first-run wizard and changelog already seen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private AnimationServer server;
	protected File device;

	@Before
	public void setUpDevice() throws Exception {
		// A fresh server per test, so download counts and uploads do not carry over.
		server = AnimationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		device = new File(Environment.getExternalStorageDirectory(), "device");
		new File(device, "system/media").mkdirs();
		MainPrint.getSettingsEditor(context()).putString("install_location", device + "/system/media/")
				.putBoolean("hasRun", true).putString("version", "v1.0.0").commit();
		Toolbox.rebootRequests.clear();
		// Static state an earlier test's screens may have left: croutons queue app-wide (one left
		// showing holds back every later one), and the previews keep their frames and state.
		Crouton.cancelAllCroutons();
		FileManager.imageAdress.clear();
		ZipPreviewFeeder.running = false;
		UploadPreviewFeeder.running = false;
	}

	@After
	public void tearDownDevice() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		root(true);
	}

	protected static android.content.Context context() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences settings() {
		return MainPrint.getSettings(context());
	}

	/** Simulates a device without root (false) or gives root back (true). */
	protected static void root(boolean granted) {
		if (granted) {
			System.clearProperty("rootcommands.su");
		} else {
			System.setProperty("rootcommands.su", "false");
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on real threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the home screen and picks the item of its menu. */
	protected static MainPrint home(int item) {
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		shadowOf(home).clickMenuItem(item);
		idle();
		return home;
	}

	/** Starts the screen the activity asked for last, which must be the one given. */
	protected static <T extends Activity> T start(Activity from, Class<T> screen) {
		Intent intent = nextStarted(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The animation the activity last asked the preview screen to show. */
	protected static Boot previewed(Activity from) {
		Intent intent = nextStarted(from);
		assertEquals(MainFetchBoot.class.getName(), intent.getComponent().getClassName());
		return (Boot) intent.getParcelableExtra("<BootAnimation>");
	}

	/** The home screen's list of latest uploads, once loaded. */
	protected static ListView latest(Activity home) throws Exception {
		final ListView list = (ListView) home.findViewById(android.R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	/** Starts home, taps the named entry of the latest uploads and opens the preview it starts. */
	protected static MainFetchBoot openFromHome(String name) throws Exception {
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		ListView list = latest(home);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("animname"))) {
				list.performItemClick(row(list.getAdapter(), i), i, i);
			}
		}
		return start(home, MainFetchBoot.class);
	}

	/** The row an animation list's adapter makes for a position (rows below the screen are not laid out). */
	protected static View row(ListAdapter adapter, int position) {
		return adapter.getView(position, null, null);
	}

	/** The animation names an animation list shows, joined with "|". */
	protected static String names(ListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.append(i > 0 ? "|" : "").append(text(row(adapter, i).findViewById(R.id.animname)));
		}
		return names.toString();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void clickButton(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	protected static String message(Dialog dialog) {
		CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
		return message == null ? "" : message.toString();
	}

	/** Waits for a shown alert (not a progress dialog) whose message holds the text. */
	protected static AlertDialog waitForAlert(final String part) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = latestDialog();
				return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
						&& message(dialog).contains(part);
			}
		});
		return (AlertDialog) latestDialog();
	}

	/** Lays out a view (a list lays out its rows) on a 480 px wide screen. */
	protected static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, 480, view.getMeasuredHeight());
		idle();
	}

	/** Answers the picker the activity opened last with the file. */
	protected static void pick(Activity activity, File file) {
		idle();
		shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/** Runs the crop screen the activity opened last and hands its result back. */
	protected static void crop(Activity activity) {
		Intent request = nextStarted(activity);
		Activity crop = Robolectric.buildActivity(CropImage.class, request).setup().get();
		shadowOf(activity).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		idle();
	}

	/** A file of the server stand-in's store. */
	protected static File served(String file) {
		return new File("stubs/server/store/files", file).getAbsoluteFile();
	}

	protected static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/** The "animations" a list URL of the server stand-in gives now. */
	protected static JSONArray listed(String url) throws Exception {
		return new JSONParser().makeHttpRequest(url, "GET", new ArrayList<org.apache.http.NameValuePair>())
				.getJSONArray("animations");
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
