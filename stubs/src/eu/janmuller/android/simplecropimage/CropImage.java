// Stand-in for SimpleCropImage's CropImage activity: no cropping screen; it crops the largest
// centred aspectX:aspectY region of image-path to outputX x outputY at once and writes it back.
package eu.janmuller.android.simplecropimage;

import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * Unlike the library's activity, nothing is shown for the user to move or resize: onCreate sets
 * the result and finishes at once, with RESULT_CANCELED when the image cannot be read or written
 * back.
 */
public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				width = (int) ((long) height * aspectX / aspectY);
			} else {
				height = (int) ((long) width * aspectY / aspectX);
			}
		}
		int outputX = intent.getIntExtra("outputX", width);
		int outputY = intent.getIntExtra("outputY", height);
		if (!intent.getBooleanExtra("scaleUpIfNeeded", false)) {
			outputX = Math.min(outputX, width);
			outputY = Math.min(outputY, height);
		}
		Bitmap region = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
		Bitmap output = Bitmap.createScaledBitmap(region, outputX, outputY, true);
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				output.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		finish();
	}
}
