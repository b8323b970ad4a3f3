package com.calbebex.bootbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/** Jobs 14-16: the factory tab of MainPrint and its slideshow and still-image wizards. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FactoryTest extends AppTestBase {

	@After
	public void clearCroutons() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void slideshowClonesEachCropToItsPartAndPreviewsTheZip() throws Exception {
		WizardSlideshowFactory wizard = open(R.id.factory_slideshow, WizardSlideshowFactory.class);
		size(wizard, "48", "80");
		for (int color : new int[] {Color.RED, Color.BLUE}) {
			click(wizard.getWindow().getDecorView(), R.id.add_image_slideshow);
			pick(wizard, image(96, 160, color));
			crop(wizard);
			final Dialog copying = latestDialog();
			waitUntil(() -> !copying.isShowing());
		}
		assertFalse(wizard.findViewById(R.id.factory_image_width).isEnabled());
		Intent preview = build(wizard, R.id.build_factory_slideshow, "slides");
		assertEquals(OpenBox.getFactoryCacheDirectory(MainPrint.getSettings(wizard)) + "slides.zip", preview.getStringExtra("<DataPath>"));
		ZipFile zip = new ZipFile(preview.getStringExtra("<DataPath>"));
		assertEquals("48 80 1\np 1 4 part0\np 0 0 part1\n", text(zip, "desc.txt"));
		assertEquals(Color.RED, dominant(frame(zip, "part0/01.jpg")));
		assertEquals(Color.BLUE, dominant(frame(zip, "part1/02.jpg")));
		zip.close();
		ActivityController<ZipPreviewFeeder> feeder = Robolectric.buildActivity(ZipPreviewFeeder.class, preview).setup();
		waitUntil(() -> ZipPreviewFeeder.running);
		assertEquals(2, FileManager.imageAdress.size());
		feeder.destroy();
	}

	@Test
	public void slideshowWithoutRootStartsOver() throws Exception {
		WizardSlideshowFactory wizard = open(R.id.factory_slideshow, WizardSlideshowFactory.class);
		size(wizard, "48", "80");
		click(wizard.getWindow().getDecorView(), R.id.add_image_slideshow);
		pick(wizard, image(48, 80, Color.RED));
		System.setProperty("rootcommands.su", "false");
		try {
			crop(wizard);
		} finally {
			System.clearProperty("rootcommands.su");
		}
		assertEquals(wizard.getString(R.string.error) + wizard.getString(R.string.error_no_su), ShadowToast.getTextOfLatestToast());
		assertTrue(wizard.isFinishing());
		assertEquals(WizardSlideshowFactory.class.getName(), nextStarted(wizard).getComponent().getClassName());
	}

	@Test
	public void stillImageCarriesTheChosenWatermarkIntoTheZip() throws Exception {
		WizardStaticFactory wizard = open(R.id.factory_image, WizardStaticFactory.class);
		size(wizard, "200", "120");
		((EditText) wizard.findViewById(R.id.factory_static_watermark)).setText("BB");
		click(wizard.getWindow().getDecorView(), R.id.watermark_settings);
		Dialog settings = latestDialog();
		((EditText) settings.findViewById(R.id.watermark_text_size)).setText("20");
		((RadioButton) ((RadioGroup) settings.findViewById(R.id.radioTextPositions)).getChildAt(3)).setChecked(true);
		settings.findViewById(R.id.watermark_color).performClick();
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		colours.getListView().performItemClick(null, 3, 3); // red
		colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.accept).performClick();
		click(wizard.getWindow().getDecorView(), R.id.select_image);
		pick(wizard, image(400, 240, Color.BLACK));
		crop(wizard);
		ImageView shown = (ImageView) wizard.findViewById(R.id.image_preview);
		assertTrue(redOnlyBottomRight(((BitmapDrawable) shown.getDrawable()).getBitmap()));
		Intent preview = build(wizard, R.id.build_factory_image, "still");
		ZipFile zip = new ZipFile(preview.getStringExtra("<DataPath>"));
		assertEquals("200 120 1\np 0 0 part0\np\n", text(zip, "desc.txt"));
		assertTrue(redOnlyBottomRight(frame(zip, "part0/01.jpg")));
		zip.close();
	}

	@Test
	public void engraverSaysNotImplemented() {
		MainPrint home = factory();
		click(home.getWindow().getDecorView(), R.id.factory_engraver);
		assertTrue(shows(home.getWindow().getDecorView(), home.getString(R.string.not_implemented)));
		assertNull(nextStarted(home));
	}

	private static MainPrint factory() {
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		shadowOf(home).clickMenuItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static <T extends Activity> T open(int button, Class<T> wizard) {
		MainPrint home = factory();
		click(home.getWindow().getDecorView(), button);
		Intent intent = nextStarted(home);
		assertEquals(wizard.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(wizard, intent).setup().get();
	}

	private static void size(Activity wizard, String width, String height) {
		((EditText) wizard.findViewById(R.id.factory_image_width)).setText(width);
		((EditText) wizard.findViewById(R.id.factory_image_height)).setText(height);
	}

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
		click(wizard.getWindow().getDecorView(), button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(wizard).peekNextStartedActivity() != null);
		Intent preview = nextStarted(wizard);
		assertEquals(ZipPreviewFeeder.class.getName(), preview.getComponent().getClassName());
		return preview;
	}

	private static String text(ZipFile zip, String entry) throws Exception {
		return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), "UTF-8");
	}

	private static Bitmap frame(ZipFile zip, String entry) throws Exception {
		return BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(entry)));
	}

	/** The pure colour closest to the middle pixel. */
	private static int dominant(Bitmap frame) {
		int p = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		return Color.rgb(Color.red(p) > 128 ? 255 : 0, Color.green(p) > 128 ? 255 : 0, Color.blue(p) > 128 ? 255 : 0);
	}

	/** Whether red text shows on the black frame, and only in its bottom-right quarter. */
	private static boolean redOnlyBottomRight(Bitmap frame) {
		boolean found = false;
		for (int x = 0; x < frame.getWidth(); x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				int p = frame.getPixel(x, y);
				if (Color.red(p) > 50 && Color.green(p) < 40 && Color.blue(p) < 40) {
					if (x < frame.getWidth() / 2 || y < frame.getHeight() / 2) {
						return false;
					}
					found = true;
				}
			}
		}
		return found;
	}
}
