/*
 * Launches the home activity on cleared preferences so the first-run wizard comes up over it, then
 * renders each window's view tree to a PNG and prints the visible texts. print measures the root
 * at a fixed 720-pixel width and at most 1280 pixels tall, draws it into a bitmap of that size and
 * writes the file before printing; printTexts walks the tree depth first.
 */
package com.calbebex.bootbox;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, with the server stand-in running: a fresh install,
 * so the first-run wizard opens over the home screen. Saves pictures of both under target/ and
 * prints the texts they show. Run: see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMainPrint extends AppTestBase {

	@Test
	public void start() throws Exception {
		settings().edit().clear().commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		// The returned list is not used; the call is made before drawing so the home picture is
		// taken after the list step.
		latest(home);
		Dialog wizard = latestDialog();
		print("Home screen", home.getWindow().getDecorView(), "target/start-home.png");
		print("First-run wizard", wizard.getWindow().getDecorView(), "target/start-wizard.png");
	}

	private static void print(String title, View root, String picture) throws Exception {
		// EXACTLY fixes the width at 720 px while AT_MOST lets the height shrink to the content up
		// to 1280 px; layout then places the root at its measured size, which also sizes the
		// bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(picture));
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + title + " (" + picture + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped with all its children, so texts inside hidden
		// wizard pages or gone rows are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so layout-only TextViews add no blank lines to the output.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
