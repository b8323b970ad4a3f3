package com.calbebex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calbebex.bootbox.AppTestBase;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 (the scrambler tab) and 13 (the scrambler at boot). */
public class ScramblerTest extends AppTestBase {

	@Test
	public void toggleNeedsRootAndCreatesTheFolder() throws Exception {
		MainPrint home = openScramblerTab();
		ToggleButton toggle = (ToggleButton) home.findViewById(R.id.scramblerToggle);
		View footer = home.findViewById(R.id.scrambler_footer_text);
		File folder = new File(OpenBox.getScramblerDirectory(settings()));
		assertEquals(Arrays.asList(home.getString(R.string.scrambler_no_files)), rows(home));
		System.setProperty("rootcommands.su", "false");
		try {
			click(toggle.getRootView(), R.id.scramblerToggle);
		} finally {
			System.clearProperty("rootcommands.su");
		}
		assertFalse(toggle.isChecked() || folder.exists() || settings().getBoolean("scrambler_status", false));
		assertFalse(footer.hasOnClickListeners());
		click(toggle.getRootView(), R.id.scramblerToggle);
		assertTrue(toggle.isChecked() && folder.isDirectory() && settings().getBoolean("scrambler_status", false));
		assertTrue(footer.hasOnClickListeners());
	}

	@Test
	public void addsTheInstalledOneAndOneFromStorageAndRemovesByContextMenu() throws Exception {
		File installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(served("clockwork.zip"), installed.toPath());
		MainPrint home = openScramblerTab();
		click(home.getWindow().getDecorView(), R.id.scramblerToggle);
		String folder = OpenBox.getScramblerDirectory(settings());

		click(home.getWindow().getDecorView(), R.id.scrambler_footer_text);
		click(latestDialog().getWindow().getDecorView(), R.id.add_installed_scrambler);
		assertEquals(Arrays.asList("bootanimation_installed.zip"), rows(home));
		assertArrayEquals(Files.readAllBytes(installed.toPath()), Files.readAllBytes(Paths.get(folder, "bootanimation_installed.zip")));

		click(home.getWindow().getDecorView(), R.id.scrambler_footer_text);
		click(latestDialog().getWindow().getDecorView(), R.id.add_storage_scrambler);
		Intent picker = nextStarted(home);
		assertEquals("application/zip", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File picked = new File(context().getCacheDir(), "picked.zip");
		Files.copy(served("solar_flare.zip"), picked.toPath());
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		AlertDialog name = (AlertDialog) latestDialog();
		((EditText) shadowOf(name).getView()).setText("My Anim");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> rows(home).size() == 2);
		assertEquals(Arrays.asList("MyAnim.zip", "bootanimation_installed.zip"), rows(home));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(Paths.get(folder, "MyAnim.zip")));

		ListView list = (ListView) home.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) latestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("MyAnim.zip"), rows(home));
		assertFalse(new File(folder, "bootanimation_installed.zip").exists());
	}

	@Test
	public void bootReceiverCopiesARandomOtherZipOverTheInstalledOneOnlyWithRoot() throws Exception {
		settings().edit().putBoolean("scrambler_status", true).commit();
		File folder = new File(OpenBox.getScramblerDirectory(settings()));
		folder.mkdirs();
		// Same length as the installed file, so it counts as the one that just booted.
		Files.copy(served("pixel_rain.zip"), new File(folder, "pixel_rain.zip").toPath());
		Files.copy(served("solar_flare.zip"), new File(folder, "solar_flare.zip").toPath());
		File installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(served("clockwork.zip"), installed.toPath());
		File log = new File(OpenBox.getCacheDirectory(settings()) + "scrambler_log.txt");

		System.setProperty("rootcommands.su", "false");
		try {
			context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("rootcommands.su");
		}
		assertEquals("[BootBox Scrambler] Error: Root access was not granted.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(served("clockwork.zip")), Files.readAllBytes(installed.toPath()));
		assertFalse(log.exists());

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitUntil(() -> Arrays.equals(Files.readAllBytes(served("solar_flare.zip")), Files.readAllBytes(installed.toPath())));
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.startsWith("SCRAMBLER LOG"));
		assertTrue(text.contains("File: solar_flare.zip\nRandom file successfully selected.\n"));
	}

	private static MainPrint openScramblerTab() {
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		shadowOf(home).clickMenuItem(3); // the Scrambler item
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static List<String> rows(Activity home) {
		ListAdapter adapter = ((ListView) home.findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				rows.add(adapter.getItem(i).toString());
			}
		}
		return rows;
	}

	private static java.nio.file.Path served(String file) {
		return Paths.get("stubs/server/store/files", file);
	}

	private static SharedPreferences settings() {
		return MainPrint.getSettings(context());
	}
}
