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
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbebex.fragments.FactoryFragment;
import com.calbebex.fragments.MainBootsFragment;
import com.calbebex.fragments.ScrambleFragment;
import com.calbebex.mgmt.MainSettings;
import com.calbebex.mgmt.PreferenceBackup;
import com.calbebex.mgmt.PreferenceChangelog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Jobs 1 (start / home), 2 (first-run wizard) and 20 (changelog). */
public class HomeTest extends AppTestBase {

	@Test
	public void homeShowsLatestUploadsOpensThemAndReachesEveryScreen() throws Exception {
		MainPrint.getSettingsEditor(context()).putString("device_resolution", "1").commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		assertEquals("Current resolution: 720x1280", text(home.findViewById(R.id.bootsubtext)));
		assertNull("changelog already seen", nextStarted(home));

		// GetLastEntries gives 4,3,2,1: the explicit one is hidden, the rest sorted by downloads
		ListView latest = latest(home);
		assertEquals("Pixel Rain|Clockwork|Aurora Pulse", names(latest));
		assertEquals("by Bram", text(row(latest, 1).findViewById(R.id.author)));

		latest.performItemClick(row(latest, 1), 1, 1);
		Intent open = nextStarted(home);
		assertEquals(MainFetchBoot.class.getName(), open.getComponent().getClassName());
		Boot boot = (Boot) open.getParcelableExtra("<BootAnimation>");
		assertEquals(4, boot.getId());
		assertEquals("Clockwork", boot.getName());
		assertEquals("http://server.example/bootbox/files/clockwork.zip", boot.getDownloadUrl());
		assertTrue(boot.isWebview() && boot.isFillparent());

		home.onCreateOptionsMenu(new RoboMenu(home));
		// menu items 2, 3, 4 and 1: browse, scrambler, factory and back home
		Class<?>[] fragments = {MainBootsFragment.class, ScrambleFragment.class, FactoryFragment.class,
				MainPrint.LatestBootsFragment.class};
		for (int i = 0; i < 4; i++) {
			menu(home, (i + 1) % 4 + 1);
			assertEquals(fragments[i], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
		Class<?>[] screens = {UploadAnimation.class, PreferenceBackup.class, MainSettings.class};
		for (int item = 5; item <= 7; item++) {
			menu(home, item);
			assertEquals(screens[item - 5].getName(), nextStarted(home).getComponent().getClassName());
		}
	}

	@Test
	public void pendingUploadsShowWhenAllowedAndWarnBeforeOpening() throws Exception {
		MainPrint.getSettingsEditor(context()).putBoolean("allow_pending", true).commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		ListView latest = latest(home);
		assertEquals("Pixel Rain|Clockwork|Aurora Pulse|Solar Flare", names(latest));
		View solar = row(latest, 3);
		assertEquals(View.VISIBLE, solar.findViewById(R.id.pending_indicator).getVisibility());
		assertEquals(View.GONE, row(latest, 0).findViewById(R.id.pending_indicator).getVisibility());

		latest.performItemClick(solar, 3, 3);
		assertNull(nextStarted(home));
		click(latestDialog().getWindow().getDecorView(), R.id.accept);
		assertEquals(5, ((Boot) nextStarted(home).getParcelableExtra("<BootAnimation>")).getId());
	}

	@Test
	public void wizardStoresChoicesThenChecksRootAndShowsChangelog() throws Exception {
		MainPrint.getSettingsEditor(context()).clear().commit();
		System.setProperty("rootcommands.su", "false");
		try {
			MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
			Dialog wizard = latestDialog();
			assertTrue(wizard.isShowing());
			View page1 = wizard.findViewById(R.id.wizard_page_resolution);
			View page2 = wizard.findViewById(R.id.wizard_page_location);
			View page3 = wizard.findViewById(R.id.wizard_page_extras);

			ListView resolutions = (ListView) page1.findViewById(android.R.id.list);
			resolutions.performItemClick(resolutions.getChildAt(4), 4, 4);
			SharedPreferences settings = MainPrint.getSettings(home);
			assertEquals("4", settings.getString("device_resolution", null));
			assertEquals(View.GONE, page1.getVisibility());
			assertEquals(View.VISIBLE, page2.getVisibility());
			assertTrue(text(wizard.findViewById(R.id.dialogInstallLocation)).startsWith("No boot animation"));

			// the common-locations spinner fills the fields and warns that nothing is there
			click(page2, R.id.wizard_set_installation_location);
			AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
			Spinner common = (Spinner) location.findViewById(R.id.common_locations);
			common.setSelection(2, false);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("There is no boot animation at this location.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals("/data/local/", text(location.findViewById(R.id.install_location)));
			assertEquals("bootanimation.zip", text(location.findViewById(R.id.anim_filename)));
			((TextView) location.findViewById(R.id.install_location)).setText(device + "/");
			location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(device + "/", settings.getString("install_location", null));
			assertTrue(text(wizard.findViewById(R.id.dialogInstallLocation)).endsWith(device + "/bootanimation.zip"));

			click(page2, R.id.locationBackWizard);
			assertEquals(View.VISIBLE, page1.getVisibility());
			resolutions.performItemClick(resolutions.getChildAt(4), 4, 4);
			click(page2, R.id.locationNextWizard);
			assertEquals(View.VISIBLE, page3.getVisibility());
			click(page3, R.id.finishBackWizard);
			assertEquals(View.VISIBLE, page2.getVisibility());
			click(page2, R.id.locationNextWizard);
			((CheckBox) page3.findViewById(R.id.allow_explicit_wizard)).setChecked(true);
			click(page3, R.id.finishWizard);

			assertFalse(wizard.isShowing());
			assertTrue(settings.getBoolean("hasRun", false));
			assertTrue(settings.getBoolean("allow_explicit", false));
			assertEquals("Error: Root access was not granted.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals("Current resolution: 1080x1920", text(home.findViewById(R.id.bootsubtext)));
			Intent changelog = nextStarted(home);
			assertEquals(PreferenceChangelog.class.getName(), changelog.getComponent().getClassName());
			assertEquals("v1.0.0", changelog.getStringExtra("version"));
		} finally {
			System.clearProperty("rootcommands.su");
		}
	}

	@Test
	public void changelogShowsOncePerVersion() throws Exception {
		MainPrint.getSettingsEditor(context()).putString("version", "v0.9").commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		Intent changelog = nextStarted(home);
		assertEquals(PreferenceChangelog.class.getName(), changelog.getComponent().getClassName());

		PreferenceChangelog shown = Robolectric.buildActivity(PreferenceChangelog.class, changelog).setup().get();
		assertEquals("v1.0.0", MainPrint.getSettings(shown).getString("version", null));
		click(shown.getWindow().getDecorView(), R.id.changelog_ok);
		assertTrue(shown.isFinishing());

		assertNull(nextStarted(Robolectric.buildActivity(MainPrint.class).setup().get()));
	}

	private static ListView latest(Activity home) throws Exception {
		final ListView list = (ListView) home.findViewById(android.R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			names.append(i > 0 ? "|" : "").append(text(row(list, i).findViewById(R.id.animname)));
		}
		return names.toString();
	}

	/** The row the list's adapter makes for a position (rows below the screen are not laid out). */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void menu(Activity home, int item) {
		shadowOf(home).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
