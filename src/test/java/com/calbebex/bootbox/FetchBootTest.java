/*
 * Opens an animation's preview screen by tapping its entry in the home list. It checks the GIF
 * preview, the info and video buttons, the touch gestures and the install dialog against files and
 * counts from the local test server. Most work runs on real background threads, so results are
 * awaited with waitUntil or waitForAlert before files on disk are checked. The install tests read
 * back the installed, cached and scrambler copies, the reboot requests Toolbox records, and the
 * server's download count. Root is withdrawn around single steps so its loss affects only that
 * step.
 */
package com.calbebex.bootbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.calbebex.utils.OpenBox;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.sufficientlysecure.rootcommands.Toolbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Jobs 9 (preview an animation) and 10 (download and install), started from the home list. */
public class FetchBootTest extends AppTestBase {

	@Test
	public void previewPlaysDownloadedGifShowsInfoYoutubeAndAnswersGestures() throws Exception {
		// The GIF is saved in the GIF cache under the animation name without spaces, followed by
		// its resolution, e.g. Clockwork720x1280.gif.
		MainFetchBoot fetch = openFromHome("Clockwork");
		View movie = fetch.findViewById(R.id.gifmovie);
		waitUntil(() -> movie.getVisibility() == View.VISIBLE);
		File gif = new File(OpenBox.getAnimationsGIFTempCacheDirectory(settings(), false) + "Clockwork720x1280.gif");
		assertArrayEquals(bytes(served("clockwork.gif")), bytes(gif));
		// Opened again, the preview plays the kept GIF and keeps it.
		MainFetchBoot again = openFromHome("Clockwork");
		waitUntil(() -> again.findViewById(R.id.gifmovie).getVisibility() == View.VISIBLE);
		idle();
		assertArrayEquals(bytes(served("clockwork.gif")), bytes(gif));

		View root = fetch.getWindow().getDecorView();
		// The info message lists name, author, category and resolution, then a blank line before
		// the notes, with quotes kept as typed.
		click(root, R.id.infoButton);
		assertEquals("Name: Clockwork\nAuthor: Bram\nCategory: Tech\nResolution: 720x1280\n\nNotes: Gears \"tick\" at 10 fps",
				message(latestDialog()));
		// The video button starts a view intent carrying the animation's video link.
		click(root, R.id.youtubeButton);
		Intent youtube = nextStarted(fetch);
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("http://www.youtube.com/watch?v=xY9_kL2mN0p", youtube.getDataString());

		View popup = fetch.findViewById(R.id.bootboxMaster);
		// The menu item shows the popup. Two taps follow, each a down and an up 10 ms apart at the
		// same x; afterwards the popup is gone and the screen stays open.
		shadowOf(fetch).clickMenuItem(R.id.bootbox);
		assertEquals(View.VISIBLE, popup.getVisibility());
		touch(movie, MotionEvent.ACTION_DOWN, 0, 100);
		touch(movie, MotionEvent.ACTION_UP, 10, 100);
		touch(movie, MotionEvent.ACTION_DOWN, 100, 100);
		touch(movie, MotionEvent.ACTION_UP, 110, 100);
		assertEquals(View.GONE, popup.getVisibility());
		assertFalse(fetch.isFinishing());
		// A fast swipe, x 100 to 400 in 40 ms at a fixed y, finishes the screen.
		touch(movie, MotionEvent.ACTION_DOWN, 200, 100);
		touch(movie, MotionEvent.ACTION_MOVE, 220, 250);
		touch(movie, MotionEvent.ACTION_UP, 240, 400);
		assertTrue(fetch.isFinishing());
	}

	@Test
	public void aGifDownloadCutShortIsReportedAndNotKept() throws Exception {
		// Home loads through the normal server first, so the list is filled before the proxy is
		// swapped.
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		ListView list = latest(home);
		// From here a proxy answers the GIF with the start of a chunk and then hangs up.
		ServerSocket cut = new ServerSocket(0);
		// Each request is answered in turn, after its headers are read up to the blank line. A GIF
		// request gets a chunked 200 whose chunk announces 0x400 bytes but sends only six before
		// the socket closes; anything else gets an empty 404.
		new Thread(() -> {
			while (!cut.isClosed()) {
				try (Socket socket = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					boolean gif = request.readLine().contains(".gif");
					while (!request.readLine().isEmpty()) {
					}
					socket.getOutputStream().write((gif ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nGIF89a"
							: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").getBytes());
				} catch (Exception e) {
				}
			}
		}).start();
		// Only the port changes, so requests still go to loopback but now reach the cutting proxy.
		System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
		list.performItemClick(row(list.getAdapter(), 1), 1, 1); // Clockwork
		MainFetchBoot fetch = start(home, MainFetchBoot.class);
		waitForAlert(fetch.getString(R.string.error_downloading_message));
		// Closing the socket makes accept throw, which ends the loop; the partly written GIF must
		// not be left in the cache.
		cut.close();
		assertFalse(new File(OpenBox.getAnimationsGIFTempCacheDirectory(settings(), false) + "Clockwork720x1280.gif").exists());
	}

	@Test
	public void previewShowsStillImageWhenGifPreviewIsTurnedOff() throws Exception {
		// gif_state true turns the GIF preview off, so only a still image loads and no GIF file is
		// written.
		settings().edit().putBoolean("gif_state", true).commit();
		MainFetchBoot fetch = openFromHome("Clockwork");
		ImageView image = (ImageView) fetch.findViewById(R.id.animationimage);
		waitUntil(() -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, fetch.findViewById(R.id.gifmovie).getVisibility());
		assertEquals(fetch.getString(R.string.no_gif_preview), text(fetch.findViewById(R.id.preloadingMessage)));
		assertFalse(new File(OpenBox.getAnimationsGIFTempCacheDirectory(settings(), false) + "Clockwork720x1280.gif").exists());
	}

	@Test
	public void tappingTheGifProgressFallsBackToTheWebView() throws Exception {
		MainFetchBoot fetch = openFromHome("Pixel Rain");
		// Tapping the download progress shows a web view loaded with HTML whose image source is
		// the GIF's server URL.
		click(fetch.getWindow().getDecorView(), R.id.gifDownloadProgressLayout);
		WebView web = (WebView) fetch.findViewById(R.id.gifwebView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"http://server.example/bootbox/files/pixel_rain.gif\""));
	}

	@Test
	public void downloadsInstallsCountsAndReusesTheCache() throws Exception {
		MainFetchBoot fetch = openFromHome("Pixel Rain");
		String cached = OpenBox.getAnimationsCacheDirectory(settings()) + "PixelRain720x1280.zip";
		File installed = new File(device, "system/media/bootanimation.zip");
		// With the scrambler off, the scrambler checkbox label reads as disabled.
		Dialog dialog = openInstallDialog(fetch);
		assertEquals("Add to scrambler (disabled)", text(dialog.findViewById(R.id.scramblerAdd)));
		// Ticking save-to-SD shows where the downloaded copy will be cached.
		dialog.findViewById(R.id.savetoSD).performClick();
		assertEquals(String.format(fetch.getString(R.string.animation_will_be_catched_at),
				OpenBox.getAnimationsCacheDirectory(settings())), text(dialog.findViewById(R.id.cachingLocationDialog)));
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		// Confirming downloads the zip, writes it to the install location and to the cache, then
		// offers a reboot.
		dialog = waitForAlert("Boot animation copied to " + installed + ", Reboot now?");
		assertArrayEquals(bytes(served("pixel_rain.zip")), bytes(installed));
		assertArrayEquals(bytes(served("pixel_rain.zip")), bytes(new File(cached)));
		// The server's count for id 1 is polled until it reads 43, since the fetch is reported on
		// a background thread.
		waitUntil(() -> "43".equals(timesFetched("1")));
		clickButton(dialog, AlertDialog.BUTTON_NEGATIVE);

		// The kept copy is installed again without a download.
		Files.write(Paths.get(cached), "cached".getBytes());
		// The cached file is overwritten with a marker, so the next install can be told apart as
		// coming from the cache; the dialog hides save-to-SD and names the cached path.
		dialog = openInstallDialog(fetch);
		assertEquals(View.GONE, dialog.findViewById(R.id.savetoSD).getVisibility());
		assertEquals("Already cached at " + cached, text(dialog.findViewById(R.id.cachingLocationDialog)));
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		dialog = waitForAlert("Boot animation copied to " + installed);
		assertEquals("cached", new String(bytes(installed)));
		// Accepting the reboot records request 2 in Toolbox, and the count stays the same because
		// nothing was downloaded.
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(2), Toolbox.rebootRequests);
		assertEquals("43", timesFetched("1"));

		// Closing the screen after an install from the cache, refused for want of root or still
		// copying, keeps the cache.
		root(false);
		// Root is withdrawn only while this install is confirmed, so it is refused. onDestroy is
		// then called directly; the cache must survive both the refused install and one still
		// copying.
		clickButton(openInstallDialog(fetch), AlertDialog.BUTTON_POSITIVE);
		root(true);
		fetch.onDestroy();
		assertTrue(new File(cached).exists());
		clickButton(openInstallDialog(fetch), AlertDialog.BUTTON_POSITIVE);
		fetch.onDestroy();
		assertTrue(new File(cached).exists());
	}

	@Test
	public void scramblerCheckboxSendsTheDownloadToTheScramblerOrTurnsItOff() throws Exception {
		// With the scrambler on, the dialog ticks both boxes and locks save-to-SD.
		settings().edit().putBoolean("scrambler_status", true).commit();
		MainFetchBoot fetch = openFromHome("Aurora Pulse");
		String scrambled = OpenBox.getScramblerDirectory(settings()) + "AuroraPulse1080x1920.zip";
		File installed = new File(device, "system/media/bootanimation.zip");
		Dialog dialog = openInstallDialog(fetch);
		CheckBox scrambler = (CheckBox) dialog.findViewById(R.id.scramblerAdd);
		CheckBox sd = (CheckBox) dialog.findViewById(R.id.savetoSD);
		assertTrue(scrambler.isChecked() && sd.isChecked() && !sd.isEnabled());
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		// The download goes to the scrambler folder and nothing is installed; the neutral button
		// records reboot request 1.
		dialog = waitForAlert("Boot animation copied to Scrambler, Reboot now?");
		assertArrayEquals(bytes(served("aurora_pulse.zip")), bytes(new File(scrambled)));
		assertFalse(installed.exists());
		clickButton(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList(1), Toolbox.rebootRequests);

		// Unticking it installs the scrambler copy and turns the scrambler off after a notice.
		dialog = openInstallDialog(fetch);
		// Unticking the scrambler box turns the setting off on confirm and shows a notice. Once
		// that is dismissed, the scrambler copy is installed and also left in place.
		dialog.findViewById(R.id.scramblerAdd).performClick();
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(settings().getBoolean("scrambler_status", true));
		clickButton(waitForAlert(fetch.getString(R.string.scrambler_has_disabled)), AlertDialog.BUTTON_NEGATIVE);
		waitForAlert("Boot animation copied to " + installed);
		assertArrayEquals(bytes(served("aurora_pulse.zip")), bytes(installed));
		assertTrue(new File(scrambled).exists());
	}

	@Test
	public void installWithoutRootOrWithACopyErrorReportsIt() throws Exception {
		// The install location points at a folder that does not exist, so even a copy with root
		// fails.
		settings().edit().putString("install_location", device + "/missing/").commit();
		MainFetchBoot fetch = openFromHome("Aurora Pulse");
		File cached = new File(OpenBox.getAnimationsCacheDirectory(settings()) + "AuroraPulse1080x1920.zip");
		// Without root the screen shows the error as a crouton, and no cache file is kept.
		root(false);
		clickButton(openInstallDialog(fetch), AlertDialog.BUTTON_POSITIVE);
		root(true);
		assertTrue(shows(fetch.getWindow().getDecorView(), "Error: Root access is required."));
		assertFalse(cached.exists());

		clickButton(openInstallDialog(fetch), AlertDialog.BUTTON_POSITIVE);
		// With root the copy fails and the error suggests a cache fix. Accepting sets
		// cache_location and cache_fix, closes the screen and toasts a redownload hint.
		Dialog error = waitForAlert(fetch.getString(R.string.error_installing_symlink_suggest));
		assertFalse(cached.exists());
		clickButton(error, AlertDialog.BUTTON_POSITIVE);
		assertEquals("/sdcard/BootBox", settings().getString("cache_location", null));
		assertTrue(settings().getBoolean("cache_fix", false));
		assertTrue(fetch.isFinishing());
		assertEquals(fetch.getString(R.string.error_installing_redownload_suggest), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The install dialog is the latest dialog right after the button click.
	 */
	private static Dialog openInstallDialog(MainFetchBoot fetch) {
		click(fetch.getWindow().getDecorView(), R.id.installButton);
		return latestDialog();
	}

	/** The download count the server stand-in now lists for an animation. */
	private static String timesFetched(String id) throws Exception {
		// Looks up the matching id in the latest-animations list and returns its timesfetched
		// field, or null when no entry matches.
		JSONArray list = listed(Constants.SERVER_GET_LAST_ANIMATIONS);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i).getString("timesfetched");
			}
		}
		return null;
	}

	/**
	 * Builds an event at x and a fixed y of 300, with event time equal to the start plus the given
	 * offset, and recycles it after dispatch.
	 */
	private static void touch(View view, int action, long time, float x) {
		long start = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(start, start + time, action, x, 300, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
