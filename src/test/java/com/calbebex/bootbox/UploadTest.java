/*
 * Exercises the upload form and its preview screen end to end: the form refuses empty fields,
 * takes a thumbnail through a pick and crop, then receives a picked zip as a content Uri and
 * starts the preview with a renamed copy in the cache. Confirming on the preview screen posts the
 * upload, after which the listing that includes pending entries holds the new entry with the same
 * zip and thumbnail bytes. The second test checks that refused files start nothing and that a
 * failed add leaves neither a stored file nor a new listing entry.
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
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/** Job 17: the upload form from MainPrint's menu, its preview and the upload to the server stand-in. */
public class UploadTest extends AppTestBase {

	@Test
	public void uploadedAnimationIsPendingOnTheServer() throws Exception {
		// home(5) opens menu item 5, and the intent it started builds the form, so the form gets
		// the extras the home screen gave it.
		ActivityController<UploadAnimation> controller = Robolectric.buildActivity(UploadAnimation.class, nextStarted(home(5))).setup();
		UploadAnimation form = controller.get();
		View screen = form.getWindow().getDecorView();
		click(screen, R.id.upload);
		// With every field empty, Upload only shows the incomplete-fields message and starts no
		// picker.
		assertTrue(shows(screen, form.getString(R.string.error_incomplete_fields)));
		assertNull(nextStarted(form));

		fill(form, "Ann", "Night Drive", "Space");
		((Spinner) form.findViewById(R.id.uploader_target_resolution)).setSelection(1);
		((CheckBox) form.findViewById(R.id.uploader_explicit)).setChecked(true);
		click(screen, R.id.buttonGetThumbnail);
		// The positive button of the thumbnail dialog leads to an image pick; pick and crop then
		// feed results back until the thumbnail view holds a drawable.
		clickButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		pick(form, served("pixel_rain_preview.png"));
		crop(form);
		assertNotNull(((ImageView) form.findViewById(R.id.animationThumbnail)).getDrawable());
		// With fields and thumbnail filled, Upload starts the zip picker; that intent is consumed
		// below by receiveResult.
		click(screen, R.id.upload);
		// The picker hands back a content Uri, whose zip is copied into the cache and renamed there.
		File zip = seedZip("night drive (2).zip");
		Uri picked = Uri.parse("content://com.example.documents/document/7");
		// The shadow resolver serves the zip's bytes for the picked Uri and answers the
		// display-name query with the file name, which is the name the form cleans.
		ShadowContentResolver resolver = shadowOf(form.getContentResolver());
		resolver.registerInputStream(picked, new FileInputStream(zip));
		RoboCursor name = new RoboCursor();
		name.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
		name.setResults(new Object[][] {{zip.getName()}});
		resolver.setCursor(picked, name);
		// receiveResult matches the request the form started, so the result reaches
		// onActivityResult with the request code the form chose.
		shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		Intent preview = nextStarted(form);
		// Spaces, parentheses and the space before them are dropped: "night drive (2).zip" becomes
		// "nightdrive2.zip".
		File cleaned = new File(OpenBox.getCacheDirectory(settings()), "nightdrive2.zip");
		assertEquals(cleaned.getPath(), preview.getStringExtra("<DataPath>"));
		// The copy under the original name must not remain in the cache after the rename.
		assertFalse(new File(OpenBox.getCacheDirectory(settings()), zip.getName()).exists());

		ActivityController<UploadPreviewFeeder> previewer = Robolectric.buildActivity(UploadPreviewFeeder.class, preview).setup();
		final UploadPreviewFeeder feeder = previewer.get();
		waitUntil(() -> UploadPreviewFeeder.running);
		// Five frame entries are expected in FileManager.imageAdress once the feeder reports
		// running.
		assertEquals(5, FileManager.imageAdress.size());
		click(feeder.getWindow().getDecorView(), R.id.uploadConfirm);
		AlertDialog done = waitForAlert(feeder.getString(R.string.upload_success));

		// The new entry is first in the listing with pending uploads: id 6, explicit and pending
		// both 1, and 720x1280 as the resolution at spinner position 1.
		JSONObject entry = listed(Constants.SERVER_GET_LAST_WPENDING_ANIMATIONS).getJSONObject(0);
		assertEquals("6 Night Drive Ann 720x1280 Space 1 1", entry.getString("id") + " " + entry.getString("animname") + " "
				+ entry.getString("author") + " " + entry.getString("res") + " " + entry.getString("category") + " "
				+ entry.getString("explicit") + " " + entry.getString("pending"));
		assertArrayEquals(bytes(cleaned), download(entry.getString("downloadurl")));
		assertArrayEquals(bytes(UploadAnimation.getTempThumb(settings())), download(entry.getString("thumbnail")));
		// The public listing still starts with id 4, so the pending upload stays out of it.
		assertEquals("4", listed(Constants.SERVER_GET_LAST_ANIMATIONS).getJSONObject(0).getString("id"));

		clickButton(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(feeder.isFinishing());
		previewer.destroy();
		// Pausing and resuming the form after the preview has closed makes the form finish too.
		controller.pause().resume();
		assertTrue(form.isFinishing());
	}

	@Test
	public void badFilesAreRefusedAndAFailedAddRemovesTheUpload() throws Exception {
		// Built without an intent, the form is fed results by calling onActivityResult directly.
		UploadAnimation form = Robolectric.buildActivity(UploadAnimation.class).setup().get();
		File notZip = new File(Environment.getExternalStorageDirectory(), "anim.rar");
		notZip.createNewFile();
		RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.zip"), "rw");
		// setLength makes a 20 MiB file without writing data; both it and the .rar get the same
		// unsupported-file message.
		big.setLength(20 * 1024 * 1024);
		big.close();
		for (String name : new String[] {"anim.rar", "big.zip"}) {
			// -1 is the value of Activity.RESULT_OK.
			form.onActivityResult(UploadAnimation.REQUEST_CODE_ANIMATION, -1,
					new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), name))));
			idle();
			assertTrue(shows(form.getWindow().getDecorView(), form.getString(R.string.error) + form.getString(R.string.upload_unsupported_file)));
			assertNull(nextStarted(form));
			// Croutons queue, so the one shown is cancelled before the next file; otherwise the
			// second message would wait behind the first.
			Crouton.cancelAllCroutons();
		}

		// The entry count is taken first so the end of the test can show the failed add left no
		// entry behind.
		int entries = listed(Constants.SERVER_GET_ALL_ANIMATIONS).length();
		File zip = seedZip("failing.zip");
		// The animation name extra is empty; with these extras, confirming ends in the
		// upload-failed alert.
		Intent upload = new Intent(context(), UploadPreviewFeeder.class).putExtra("<DataPath>", zip.getPath())
				.putExtra("<AnimIcon>", served("pixel_rain_thumb.png").getPath())
				.putExtra("<AnimationName>", "").putExtra("<AuthorName>", "Ann").putExtra("<TargetRes>", "7201280")
				.putExtra("<TargetResRaw>", "720x1280");
		ActivityController<UploadPreviewFeeder> previewer = Robolectric.buildActivity(UploadPreviewFeeder.class, upload).setup();
		final UploadPreviewFeeder feeder = previewer.get();
		waitUntil(() -> UploadPreviewFeeder.running);
		click(feeder.getWindow().getDecorView(), R.id.uploadConfirm);
		waitForAlert(feeder.getString(R.string.upload_failed));
		previewer.destroy();
		// A 404 for the upload1_ file name shows no stored file remains after the failed add.
		assertEquals(404, ((HttpURLConnection) new URL("http://server.example/bootbox/files/upload1_failing.zip").openConnection()).getResponseCode());
		assertEquals(entries, listed(Constants.SERVER_GET_ALL_ANIMATIONS).length());
	}

	/**
	 * The email field is always filled with the same address, and no assert reads it back.
	 */
	private static void fill(UploadAnimation form, String author, String name, String category) {
		((EditText) form.findViewById(R.id.uploader_user_name)).setText(author);
		((EditText) form.findViewById(R.id.uploader_email)).setText("ann@mail.example");
		((EditText) form.findViewById(R.id.uploader_anim_name)).setText(name);
		((EditText) form.findViewById(R.id.uploader_animation_category)).setText(category);
	}

	private static File seedZip(String name) throws Exception {
		File zip = new File(Environment.getExternalStorageDirectory(), name);
		// Files.copy without REPLACE_EXISTING throws if the target exists, so each name can be
		// seeded only once per test.
		Files.copy(served("pixel_rain.zip").toPath(), zip.toPath());
		return zip;
	}

	private static byte[] download(String url) throws Exception {
		// readAllBytes reads the response body to the end of the stream.
		return new URL(url).openConnection().getInputStream().readAllBytes();
	}
}
