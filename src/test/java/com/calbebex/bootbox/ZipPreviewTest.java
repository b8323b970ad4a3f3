/*
 * Opens an animation's preview from home, starts the zip preview on its cached zip and checks the
 * frame cycle, the info dialog, GIF export and install; a second test feeds a zip holding only a
 * desc.txt and expects the read error to close the screen. The frame shown is read from
 * ImageView's private mUri by reflection and advanced by idling the main looper in 5 ms steps.
 * saveGif types a frame rate key by key into the rate dialog's field, and gifNode reads one
 * frame's GIF metadata node through ImageIO.
 */
package com.calbebex.bootbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calbebex.utils.OpenBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** Job 11: the zip preview opened from an animation's preview screen. */
public class ZipPreviewTest extends AppTestBase {

	/** Tips are off so no tip crouton of the animation screen queues ahead of the preview's croutons. */
	@Before
	public void noTips() {
		settings().edit().putBoolean("disable_notifications", true).commit();
	}

	@Test
	public void zipPreviewCyclesFramesSavesAGifAndInstalls() throws Exception {
		MainFetchBoot fetch = openFromHome("Aurora Pulse");
		View fetchRoot = fetch.getWindow().getDecorView();
		// The cached name is the animation name without spaces followed by its resolution.
		String cached = OpenBox.getAnimationsCacheDirectory(settings()) + "AuroraPulse1080x1920.zip";
		click(fetchRoot, R.id.zipPreviewButton);
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent[] started = new Intent[1];
		// The start happens after the click returns, so the wait polls for the intent and keeps it
		// in a one-element array the lambda can write to.
		waitUntil(() -> (started[0] = nextStarted(fetch)) != null);
		assertEquals(ZipPreviewFeeder.class.getName(), started[0].getComponent().getClassName());
		assertEquals(cached, started[0].getStringExtra("<DataPath>"));
		// A second click with the zip already cached starts the preview at once, with no dialog in
		// between.
		click(fetchRoot, R.id.zipPreviewButton);
		assertEquals(cached, nextStarted(fetch).getStringExtra("<DataPath>"));

		ZipPreviewFeeder feeder = Robolectric.buildActivity(ZipPreviewFeeder.class, started[0]).setup().get();
		View root = feeder.getWindow().getDecorView();
		ImageView preview = (ImageView) feeder.findViewById(R.id.preview);
		// The first frame appears after setup returns, so the reflection below waits until a
		// drawable is set.
		waitUntil(() -> preview.getDrawable() != null);
		// The frame shown is the Uri the cycling handler last set (legacy bitmaps keep no path).
		Field uri = ImageView.class.getDeclaredField("mUri");
		uri.setAccessible(true);
		List<String> frames = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			String path = String.valueOf(uri.get(preview));
			// The last 15 characters keep the folder and file name, such as part0/00000.png.
			frames.add(path.substring(path.length() - 15));
			// Each 5 ms of looper time moves the cycle on by exactly one frame, as the order check
			// below requires.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
		List<String> order = Arrays.asList("part0/00000.png", "part0/00001.png", "part0/00002.png", "part1/00000.png",
				"part1/00001.png");
		for (int i = 0; i < 6; i++) {
			// The cycle may start on any frame, so each expected name is the index of the first
			// one seen plus i, modulo 5: starting at part1/00000.png (index 3), i = 2 expects
			// index 0, part0/00000.png, and six samples wrap once.
			assertEquals(order.get((order.indexOf(frames.get(0)) + i) % 5), frames.get(i));
		}
		// A tap on the playing preview brings up its menu bar.
		feeder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// An UP 10 ms after a DOWN at the same point forms a tap.
		feeder.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(View.VISIBLE, feeder.findViewById(R.id.previewMaster).getVisibility());
		click(root, R.id.infoButton);
		assertEquals("Resolution: 72x128\nImage format: PNG\nFrames: 5", message(latestDialog()));

		File gif = new File(OpenBox.getCacheDirectory(settings()) + "latest.gif");
		saveGif(root, "1.0"); // the field takes no decimal point, so this is 10
		waitUntil(() -> shows(root, String.format(feeder.getString(R.string.gif_saved_success), gif)));
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(5, reader.getNumImages(true));
		for (int i = 0; i < 5; i++) {
			// GIF delayTime is in hundredths of a second: 10 frames per second gives 100 ms,
			// written as 10.
			assertEquals("10", gifNode(reader, i, "GraphicControlExtension").getAttribute("delayTime"));
		}
		IIOMetadataNode loop = gifNode(reader, 0, "ApplicationExtension");
		assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
		// The NETSCAPE block's user object {1, 0, 0} is sub-block 1 with a loop count of 0,
		// meaning the GIF loops forever.
		assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) loop.getUserObject());
		// Croutons queue: this one shows once the last has timed out.
		saveGif(root, "61");
		// Up to 100 steps of 100 ms give the earlier crouton ten seconds to time out before the
		// out-of-bounds one is looked for.
		for (int i = 0; i < 100 && !shows(root, feeder.getString(R.string.gif_framerate_out_of_bounds)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(shows(root, feeder.getString(R.string.gif_framerate_out_of_bounds)));

		click(root, R.id.installButton);
		Dialog install = latestDialog();
		assertEquals(View.GONE, install.findViewById(R.id.savetoSD).getVisibility());
		clickButton(install, AlertDialog.BUTTON_POSITIVE);
		File installed = new File(device, "system/media/bootanimation.zip");
		waitForAlert("Boot animation copied to " + installed + "\nReboot now?");
		// The installed bytes equal the served zip, and the cached copy is kept after install.
		assertArrayEquals(bytes(served("aurora_pulse.zip")), bytes(installed));
		assertTrue(new File(cached).exists());
	}

	@Test
	public void zipWithoutImagesIsReportedAndClosesThePreview() throws Exception {
		// A zip holding only a desc.txt line has no frame images to read.
		File zip = new File(context().getCacheDir(), "noimages.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("desc.txt"));
		out.write("72 128 10\n".getBytes());
		out.close();
		ZipPreviewFeeder feeder = Robolectric.buildActivity(ZipPreviewFeeder.class,
				new Intent(context(), ZipPreviewFeeder.class).putExtra("<DataPath>", zip.getPath())).setup().get();
		AlertDialog error = waitForAlert(feeder.getString(R.string.error_unable_to_read));
		// The negative button of the error alert finishes the preview activity.
		clickButton(error, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(feeder.isFinishing());
	}

	private static void saveGif(View root, String fps) {
		click(root, R.id.saveButton);
		AlertDialog rate = (AlertDialog) latestDialog();
		EditText field = (EditText) shadowOf(rate).getView();
		for (char key : fps.toCharArray()) {
			// A digit maps to KEYCODE_0 plus its offset from '0', so '6' gives KEYCODE_0 + 6; '.'
			// sends KEYCODE_PERIOD, letting the field decide whether it takes a decimal point.
			int code = key == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + key - '0';
			// DOWN and UP are both sent so the field handles a full key press.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		clickButton(rate, AlertDialog.BUTTON_POSITIVE);
	}

	private static IIOMetadataNode gifNode(ImageReader reader, int frame, String name) throws Exception {
		// The tree uses the standard ImageIO GIF image metadata format; item(0) is the first node
		// with that tag, or null when the frame has none.
		IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
		return (IIOMetadataNode) tree.getElementsByTagName(name).item(0);
	}
}
