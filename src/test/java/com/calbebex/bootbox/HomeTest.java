/*
 * Drives the home activity through Robolectric against the server listings and checks what each
 * path leaves behind: the resolution line, the latest-uploads list, the preview a tapped row
 * opens, the screen each menu item brings up, the first-run wizard's stored choices and the
 * changelog that follows. Each test writes shared preferences before building the activity,
 * because setup reads them and the asserts that follow depend on that state. List rows, started
 * intents and dialogs are read through helpers inherited from AppTestBase.
 */
package com.calbebex.bootbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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

/** Jobs 1 (start / home), 2 (first-run wizard) and 20 (changelog). */
public class HomeTest extends AppTestBase {

	@Test
	public void homeShowsLatestUploadsOpensThemAndReachesEveryScreen() throws Exception {
		// The preference must be written before the activity is built, since the subtext asserted
		// next is already filled once setup returns; the value "1" is the one that shows as
		// 720x1280.
		settings().edit().putString("device_resolution", "1").commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		assertEquals("Current resolution: 720x1280", text(home.findViewById(R.id.bootsubtext)));
		// A null next started intent means the launch opened no changelog screen for this
		// preference state.
		assertNull("changelog already seen", nextStarted(home));

		// GetLastEntries gives 4,3,2,1: the explicit one is hidden, the rest sorted by downloads
		ListView latest = latest(home);
		// Row order here is the adapter order, so position 1 used below is the Clockwork row.
		assertEquals("Pixel Rain|Clockwork|Aurora Pulse", names(latest.getAdapter()));
		assertEquals("by Bram", text(row(latest.getAdapter(), 1).findViewById(R.id.author)));

		// performItemClick takes the row view, its position and its id; passing 1 for both selects
		// Clockwork, whose Boot carries id 4 as the asserts below show.
		latest.performItemClick(row(latest.getAdapter(), 1), 1, 1);
		Boot boot = previewed(home);
		assertEquals(4, boot.getId());
		assertEquals("Clockwork", boot.getName());
		assertEquals("http://server.example/bootbox/files/clockwork.zip", boot.getDownloadUrl());
		// Both flags are checked in one assert, so a failure here does not say which of the two
		// was false.
		assertTrue(boot.isWebview() && boot.isFillparent());

		home.onCreateOptionsMenu(new RoboMenu(home));
		// menu items 2, 3, 4 and 1: browse, scrambler, factory and back home
		Class<?>[] fragments = {MainBootsFragment.class, ScrambleFragment.class, FactoryFragment.class,
				MainPrint.LatestBootsFragment.class};
		for (int i = 0; i < 4; i++) {
			// (i + 1) % 4 + 1 maps i = 0, 1, 2, 3 to ids 2, 3, 4, 1, so the last click returns to
			// the home fragment after visiting the other three.
			shadowOf(home).clickMenuItem((i + 1) % 4 + 1);
			// Fragment commits take effect after the click returns, so pending work is let run
			// before the content frame is read.
			idle();
			assertEquals(fragments[i], home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
		Class<?>[] screens = {UploadAnimation.class, PreferenceBackup.class, MainSettings.class};
		// Items 5 to 7 start activities instead of swapping fragments, so each is checked through
		// the class of the next started intent; item - 5 indexes screens from 0.
		for (int item = 5; item <= 7; item++) {
			shadowOf(home).clickMenuItem(item);
			idle();
			assertEquals(screens[item - 5].getName(), nextStarted(home).getComponent().getClassName());
		}
	}

	@Test
	public void pendingUploadsShowWhenAllowedAndWarnBeforeOpening() throws Exception {
		// With pending uploads allowed, a fourth row joins the three seen in the first test.
		settings().edit().putBoolean("allow_pending", true).commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		ListView latest = latest(home);
		assertEquals("Pixel Rain|Clockwork|Aurora Pulse|Solar Flare", names(latest.getAdapter()));
		View solar = row(latest.getAdapter(), 3);
		assertEquals(View.VISIBLE, solar.findViewById(R.id.pending_indicator).getVisibility());
		// A row reused from a pending entry hides the marker again.
		assertEquals(View.GONE, latest.getAdapter().getView(0, row(latest.getAdapter(), 3), null)
				.findViewById(R.id.pending_indicator).getVisibility());

		// Clicking a pending row starts nothing yet: it opens a warning dialog, and only that
		// dialog's accept leads to the preview, so the null check must come before the accept
		// click.
		latest.performItemClick(solar, 3, 3);
		assertNull(nextStarted(home));
		click(latestDialog().getWindow().getDecorView(), R.id.accept);
		// Id 5 is Solar Flare, the entry that stays out of the list while pending uploads are not
		// allowed.
		assertEquals(5, previewed(home).getId());
	}

	@Test
	public void wizardStoresChoicesThenChecksRootAndShowsChangelog() throws Exception {
		// Clearing every preference makes this a first run, which is what brings the wizard up
		// during setup.
		settings().edit().clear().commit();
		// root(false) sets up the denied case whose "Root access was not granted" message is
		// asserted once the wizard finishes.
		root(false);
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		Dialog wizard = latestDialog();
		assertTrue(wizard.isShowing());
		View page1 = wizard.findViewById(R.id.wizard_page_resolution);
		View page2 = wizard.findViewById(R.id.wizard_page_location);
		View page3 = wizard.findViewById(R.id.wizard_page_extras);

		ListView resolutions = (ListView) page1.findViewById(android.R.id.list);
		// Picking position 4 stores "4" and moves the wizard to page 2; the same value later shows
		// as 1080x1920 on the home screen.
		resolutions.performItemClick(resolutions.getChildAt(4), 4, 4);
		assertEquals("4", settings().getString("device_resolution", null));
		assertEquals(View.GONE, page1.getVisibility());
		assertEquals(View.VISIBLE, page2.getVisibility());
		// No install location is stored yet, so the page reports that no boot animation was found.
		assertTrue(text(wizard.findViewById(R.id.dialogInstallLocation)).startsWith("No boot animation"));

		// the common-locations spinner fills the fields and warns that nothing is there
		click(page2, R.id.wizard_set_installation_location);
		AlertDialog location = (AlertDialog) latestDialog();
		Spinner common = (Spinner) location.findViewById(R.id.common_locations);
		// Position 2 of the spinner is the entry whose path reads /data/local/; idle() is needed
		// because an AdapterView reports a selection from posted work, not inside setSelection.
		common.setSelection(2, false);
		idle();
		assertEquals("There is no boot animation at this location.", message(latestDialog()));
		assertEquals("/data/local/", text(location.findViewById(R.id.install_location)));
		assertEquals("bootanimation.zip", text(location.findViewById(R.id.anim_filename)));
		((TextView) location.findViewById(R.id.install_location)).setText(device + "/");
		// The typed device path is stored only on the positive button, which the next assert
		// checks in install_location.
		clickButton(location, AlertDialog.BUTTON_POSITIVE);
		assertEquals(device + "/", settings().getString("install_location", null));
		assertTrue(text(wizard.findViewById(R.id.dialogInstallLocation)).endsWith(device + "/bootanimation.zip"));

		// Back from page 2 returns to page 1; picking the row again is what advances to page 2
		// once more, so Next can then reach page 3.
		click(page2, R.id.locationBackWizard);
		assertEquals(View.VISIBLE, page1.getVisibility());
		resolutions.performItemClick(resolutions.getChildAt(4), 4, 4);
		click(page2, R.id.locationNextWizard);
		assertEquals(View.VISIBLE, page3.getVisibility());
		click(page3, R.id.finishBackWizard);
		assertEquals(View.VISIBLE, page2.getVisibility());
		click(page2, R.id.locationNextWizard);
		((CheckBox) page3.findViewById(R.id.allow_explicit_wizard)).setChecked(true);
		// Finish closes the wizard; the asserts below show it stored hasRun and the checkbox as
		// allow_explicit, ran the root check and started the changelog.
		click(page3, R.id.finishWizard);

		assertFalse(wizard.isShowing());
		assertTrue(settings().getBoolean("hasRun", false));
		assertTrue(settings().getBoolean("allow_explicit", false));
		assertEquals("Error: Root access was not granted.", message(latestDialog()));
		assertEquals("Current resolution: 1080x1920", text(home.findViewById(R.id.bootsubtext)));
		Intent changelog = nextStarted(home);
		assertEquals(PreferenceChangelog.class.getName(), changelog.getComponent().getClassName());
		// The changelog intent carries the current version string as its "version" extra.
		assertEquals("v1.0.0", changelog.getStringExtra("version"));
	}

	@Test
	public void changelogShowsOncePerVersion() throws Exception {
		// An older stored version makes launch show the changelog; the activity then writes the
		// current version back, which is what stops a second showing.
		settings().edit().putString("version", "v0.9").commit();
		MainPrint home = Robolectric.buildActivity(MainPrint.class).setup().get();
		PreferenceChangelog shown = start(home, PreferenceChangelog.class);
		assertEquals("v1.0.0", settings().getString("version", null));
		click(shown.getWindow().getDecorView(), R.id.changelog_ok);
		assertTrue(shown.isFinishing());

		// A second launch, now with the current version stored, starts nothing, so the changelog
		// appears once per version.
		assertNull(nextStarted(Robolectric.buildActivity(MainPrint.class).setup().get()));
	}
}
