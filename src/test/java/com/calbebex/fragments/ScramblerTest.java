package com.calbebex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 12 (the scrambler tab) and 13 (the scrambler at boot). */
public class ScramblerTest extends AppTestBase {

	@Test
	public void toggleNeedsRootAndCreatesTheFolder() throws Exception {
		MainPrint home = home(3); // the Scrambler item
		ToggleButton toggle = (ToggleButton) home.findViewById(R.id.scramblerToggle);
		View footer = home.findViewById(R.id.scrambler_footer_text);
		File folder = new File(OpenBox.getScramblerDirectory(settings()));
		assertEquals(Arrays.asList(home.getString(R.string.scrambler_no_files)), rows(home));
		root(false);
		click(toggle.getRootView(), R.id.scramblerToggle);
		root(true);
		assertFalse(toggle.isChecked() || folder.exists() || settings().getBoolean("scrambler_status", false));
		assertFalse(footer.hasOnClickListeners());
		click(toggle.getRootView(), R.id.scramblerToggle);
		assertTrue(toggle.isChecked() && folder.isDirectory() && settings().getBoolean("scrambler_status", false));
		assertTrue(footer.hasOnClickListeners());
	}

	@Test
	public void addsTheInstalledOneAndOneFromStorageAndRemovesBothByContextMenu() throws Exception {
		File installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(served("clockwork.zip").toPath(), installed.toPath());
		MainPrint home = home(3);
		click(home.getWindow().getDecorView(), R.id.scramblerToggle);
		String folder = OpenBox.getScramblerDirectory(settings());

		click(home.getWindow().getDecorView(), R.id.scrambler_footer_text);
		click(latestDialog().getWindow().getDecorView(), R.id.add_installed_scrambler);
		assertEquals(Arrays.asList("bootanimation_installed.zip"), rows(home));
		assertArrayEquals(bytes(installed), bytes(new File(folder, "bootanimation_installed.zip")));

		click(home.getWindow().getDecorView(), R.id.scrambler_footer_text);
		click(latestDialog().getWindow().getDecorView(), R.id.add_storage_scrambler);
		Intent picker = shadowOf(home).peekNextStartedActivity();
		assertEquals("application/zip", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File picked = new File(context().getCacheDir(), "picked.zip");
		Files.copy(served("solar_flare.zip").toPath(), picked.toPath());
		pick(home, picked);
		AlertDialog name = (AlertDialog) latestDialog();
		((EditText) shadowOf(name).getView()).setText("My Anim");
		clickButton(name, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> rows(home).size() == 2);
		assertEquals(Arrays.asList("MyAnim.zip", "bootanimation_installed.zip"), rows(home));
		assertArrayEquals(bytes(picked), bytes(new File(folder, "MyAnim.zip")));

		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The footer row offers no remove item, so no menu opens for it.
		AlertDialog before = (AlertDialog) latestDialog();
		list.showContextMenuForChild(list.getChildAt(2));
		assertSame(before, latestDialog());
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) latestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(Arrays.asList("MyAnim.zip"), rows(home));
		assertFalse(new File(folder, "bootanimation_installed.zip").exists());
		list.showContextMenuForChild(list.getChildAt(0));
		((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals(Arrays.asList(home.getString(R.string.scrambler_no_files)), rows(home));
	}

	@Test
	public void bootReceiverCopiesARandomOtherZipOverTheInstalledOneOnlyWithRoot() throws Exception {
		settings().edit().putBoolean("scrambler_status", true).commit();
		File folder = new File(OpenBox.getScramblerDirectory(settings()));
		folder.mkdirs();
		// Same length as the installed file, so it counts as the one that just booted.
		Files.copy(served("pixel_rain.zip").toPath(), new File(folder, "pixel_rain.zip").toPath());
		Files.copy(served("solar_flare.zip").toPath(), new File(folder, "solar_flare.zip").toPath());
		File installed = new File(device, "system/media/bootanimation.zip");
		Files.copy(served("clockwork.zip").toPath(), installed.toPath());
		File log = new File(OpenBox.getCacheDirectory(settings()) + "scrambler_log.txt");

		root(false);
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		root(true);
		assertEquals("[BootBox Scrambler] Error: Root access was not granted.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes(served("clockwork.zip")), bytes(installed));
		assertFalse(log.exists());

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitUntil(() -> Arrays.equals(bytes(served("solar_flare.zip")), bytes(installed)));
		String text = new String(bytes(log));
		assertTrue(text.startsWith("SCRAMBLER LOG"));
		assertTrue(text.contains("File: solar_flare.zip\nRandom file successfully selected.\n"));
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
}
