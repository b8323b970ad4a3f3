/*
 * Drives the home screen's factory tab through its wizards. Each test opens a wizard from menu
 * item 4 and a button, types a frame size, and supplies images through the picker and crop screens
 * the base class answers. It then presses build and reads back the zip handed to the preview
 * screen. The helpers form one chain: openWizard reaches the wizard, addSlide or pick plus crop
 * supply frames, and build names the output and polls until the preview is requested. Zip contents
 * are checked entry by entry: desc.txt as text, frames as bytes or decoded bounds.
 */
package com.calbebex.bootbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

/** Jobs 14-16: the factory tab of MainPrint and its slideshow and still-image wizards. */
public class FactoryTest extends AppTestBase {

	@Test
	public void slideshowClonesEachCropToItsPartAndPreviewsTheZip() throws Exception {
		WizardSlideshowFactory wizard = openWizard(R.id.factory_slideshow, WizardSlideshowFactory.class);
		size(wizard, "48", "80");
		// The crop step writes each frame to this fixed cache file, so reading it right after a
		// crop gives the bytes the wizard later puts into the zip.
		File cropped = new File(OpenBox.getFactoryCacheDirectory(settings()), WizardSlideshowFactory.TEMP_PHOTO_FILE_NAME);
		byte[][] crops = new byte[3][];
		// Two slides are added, red then blue; the third slot is filled only after the first
		// build.
		for (int i = 0; i < 2; i++) {
			crops[i] = addSlide(wizard, i == 0 ? Color.RED : Color.BLUE, cropped);
		}
		// Once a slide has been added, the width field can no longer be edited.
		assertFalse(wizard.findViewById(R.id.factory_image_width).isEnabled());
		Intent preview = build(wizard, R.id.build_factory_slideshow, "slides");
		// The expected path is the cache directory string followed directly by the chosen name and
		// .zip.
		assertEquals(OpenBox.getFactoryCacheDirectory(settings()) + "slides.zip", preview.getStringExtra("<DataPath>"));
		ZipFile zip = new ZipFile(preview.getStringExtra("<DataPath>"));
		// The first line carries 48 80 1, the typed size followed by 1. Each slide then gets its
		// own part line: the first reads p 1 4 and the last p 0 0.
		assertEquals("48 80 1\np 1 4 part0\np 0 0 part1\n", new String(entry(zip, "desc.txt"), "UTF-8"));
		assertArrayEquals(crops[0], entry(zip, "part0/01.jpg"));
		// Frame numbers run across the whole slideshow, so the second slide's frame is 02.jpg
		// inside part1.
		assertArrayEquals(crops[1], entry(zip, "part1/02.jpg"));
		zip.close();
		// Feeding the zip to the preview screen fills FileManager.imageAdress with one entry per
		// frame; the base setup clears that list before each test.
		ActivityController<ZipPreviewFeeder> feeder = Robolectric.buildActivity(ZipPreviewFeeder.class, preview).setup();
		waitUntil(() -> ZipPreviewFeeder.running);
		assertEquals(2, FileManager.imageAdress.size());
		feeder.destroy();

		// The build used up the slides, so the next one starts from part0 again.
		crops[2] = addSlide(wizard, Color.GREEN, cropped);
		// After a rebuild, a single new slide yields one part line, p 0 0, and its frame is
		// numbered 01 again.
		zip = new ZipFile(build(wizard, R.id.build_factory_slideshow, "again").getStringExtra("<DataPath>"));
		assertEquals("48 80 1\np 0 0 part0\n", new String(entry(zip, "desc.txt"), "UTF-8"));
		assertArrayEquals(crops[2], entry(zip, "part0/01.jpg"));
		zip.close();
	}

	@Test
	public void slideshowWithoutRootStartsOver() throws Exception {
		WizardSlideshowFactory wizard = openWizard(R.id.factory_slideshow, WizardSlideshowFactory.class);
		size(wizard, "48", "80");
		click(wizard.getWindow().getDecorView(), R.id.add_image_slideshow);
		pick(wizard, image(48, 80, Color.RED));
		// Root is withdrawn only while the crop result is handled, so the failure comes from that
		// step; it is given back before the assertions.
		root(false);
		crop(wizard);
		root(true);
		// Without su the wizard toasts the error text, finishes, and starts a fresh copy of
		// itself, which is the next started intent.
		assertEquals(wizard.getString(R.string.error) + wizard.getString(R.string.error_no_su), ShadowToast.getTextOfLatestToast());
		assertTrue(wizard.isFinishing());
		assertEquals(WizardSlideshowFactory.class.getName(), nextStarted(wizard).getComponent().getClassName());
	}

	@Test
	public void stillImageTakesTheWatermarkSettingsAndBuildsTheZip() throws Exception {
		WizardStaticFactory wizard = openWizard(R.id.factory_image, WizardStaticFactory.class);
		size(wizard, "200", "120");
		((EditText) wizard.findViewById(R.id.factory_static_watermark)).setText("BB");
		click(wizard.getWindow().getDecorView(), R.id.watermark_settings);
		Dialog watermark = latestDialog();
		((EditText) watermark.findViewById(R.id.watermark_text_size)).setText("20");
		((RadioButton) ((RadioGroup) watermark.findViewById(R.id.radioTextPositions)).getChildAt(3)).setChecked(true);
		watermark.findViewById(R.id.watermark_color).performClick();
		// The colour swatch opens a list dialog; once an item is picked and confirmed, the swatch
		// background must carry that colour.
		AlertDialog colours = (AlertDialog) latestDialog();
		colours.getListView().performItemClick(null, 3, 3); // red
		clickButton(colours, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.RED, ((ColorDrawable) watermark.findViewById(R.id.watermark_color).getBackground()).getColor());
		click(watermark.getWindow().getDecorView(), R.id.accept);
		assertFalse(watermark.isShowing());
		click(wizard.getWindow().getDecorView(), R.id.select_image);
		// The picked image is twice the requested size, yet the built frame must come out at
		// exactly 200x120.
		pick(wizard, image(400, 240, Color.BLACK));
		crop(wizard);
		// Legacy graphics draw no real pixels, so where the watermark lands is not checked here.
		assertNotNull(((ImageView) wizard.findViewById(R.id.image_preview)).getDrawable());
		Intent preview = build(wizard, R.id.build_factory_image, "still");
		ZipFile zip = new ZipFile(preview.getStringExtra("<DataPath>"));
		// Unlike the slideshow's, the still-image desc.txt ends with a bare p line after its
		// single part line.
		assertEquals("200 120 1\np 0 0 part0\np\n", new String(entry(zip, "desc.txt"), "UTF-8"));
		BitmapFactory.Options frame = new BitmapFactory.Options();
		// Decoding bounds only reads the frame's size without building a bitmap.
		frame.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("part0/01.jpg")), null, frame);
		assertEquals("200x120", frame.outWidth + "x" + frame.outHeight);
		zip.close();
		// The build used up the frame, so building waits for a new image.
		assertFalse(wizard.findViewById(R.id.build_factory_image).isEnabled());
		click(wizard.getWindow().getDecorView(), R.id.select_image);
		pick(wizard, image(400, 240, Color.BLUE));
		// A new pick is still routed to the crop screen.
		assertEquals(CropImage.class.getName(), nextStarted(wizard).getComponent().getClassName());
	}

	@Test
	public void stillImageScreenWithoutStorageSaysSoAndCloses() {
		// Storage is marked unmounted after the base setup mounted it, so the wizard finds no card
		// when it is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ActivityController<WizardStaticFactory> wizard = Robolectric.buildActivity(WizardStaticFactory.class).setup();
		// The expected text is the error prefix joined with the storage message; it may appear
		// anywhere in the visible view tree, croutons included.
		assertTrue(shows(wizard.get().getWindow().getDecorView(),
				wizard.get().getString(R.string.error) + wizard.get().getString(R.string.unable_to_sd)));
		wizard.destroy();
	}

	@Test
	public void engraverSaysNotImplemented() {
		// Menu item 4 is the factory tab, the same one openWizard uses.
		MainPrint home = home(4);
		click(home.getWindow().getDecorView(), R.id.factory_engraver);
		assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.not_implemented)));
		assertNull(nextStarted(home));
	}

	/**
	 * Starts home on the factory tab, presses the given button and starts the requested screen;
	 * start fails if home asked for a different one.
	 */
	private static <T extends Activity> T openWizard(int button, Class<T> wizard) {
		MainPrint home = home(4);
		click(home.getWindow().getDecorView(), button);
		return start(home, wizard);
	}

	private static void size(Activity wizard, String width, String height) {
		((EditText) wizard.findViewById(R.id.factory_image_width)).setText(width);
		((EditText) wizard.findViewById(R.id.factory_image_height)).setText(height);
	}

	/**
	 * Writes a solid-colour PNG to the same external-storage file on every call, so each pick
	 * overwrites the last image.
	 */
	private static File image(int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Presses build, keeps the name the dialog is given and waits for the preview it opens. */
	private static Intent build(final Activity wizard, int button, String name) throws Exception {
		// The name dialog's custom view is a single EditText. Confirming it runs the build on a
		// real thread, so the test only peeks until a start is queued, then takes it.
		click(wizard.getWindow().getDecorView(), button);
		AlertDialog dialog = (AlertDialog) latestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		Intent preview = nextStarted(wizard);
		assertEquals(ZipPreviewFeeder.class.getName(), preview.getComponent().getClassName());
		return preview;
	}

	/** Adds an image to the slideshow and waits for its copy; returns the cropped frame. */
	private static byte[] addSlide(Activity wizard, int color, File cropped) throws Exception {
		click(wizard.getWindow().getDecorView(), R.id.add_image_slideshow);
		pick(wizard, image(96, 160, color));
		crop(wizard);
		// The copy's progress dialog is captured before waiting, because any later dialog would
		// replace it as the latest.
		final Dialog copying = latestDialog();
		waitUntil(() -> !copying.isShowing());
		return bytes(cropped);
	}

	/**
	 * Reads a whole entry; for a missing name getEntry returns null and getInputStream then
	 * throws, so a wrong path fails loudly.
	 */
	private static byte[] entry(ZipFile zip, String name) throws Exception {
		return zip.getInputStream(zip.getEntry(name)).readAllBytes();
	}
}
