package com.calbebex.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calbebex.bootbox.AppTestBase;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import org.junit.Test;

import java.io.File;

/** Job 18: MainSettings from MainPrint's menu, its three headers and its dialog preferences. */
public class SettingsTest extends AppTestBase {

	@Test
	public void resolutionChangeRelaunchesHomeWithIt() {
		settings().edit().putInt("categoriesSet", 1).commit();
		MainSettings settings = start(home(7), MainSettings.class);
		String titles = "";
		for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
			titles += ((PreferenceActivity.Header) settings.getListAdapter().getItem(i)).getTitle(settings.getResources()) + ";";
		}
		assertEquals("General;Advanced;About;", titles);
		click(header(settings, 0), "device_resolution");
		((AlertDialog) latestDialog()).getListView().performItemClick(null, 4, 4);
		idle();
		assertEquals("4 0", settings().getString("device_resolution", null) + " " + settings().getInt("categoriesSet", -1));
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
		MainPrint home = start(settings, MainPrint.class);
		assertEquals("Current resolution: 1080x1920", text(home.findViewById(R.id.bootsubtext)));
	}

	@Test
	public void advancedClearsChosenCachesSetsCacheLocationAndOpensBackup() throws Exception {
		MainSettings settings = start(home(7), MainSettings.class);
		PreferenceFragment advanced = header(settings, 1);

		String cache = OpenBox.getCacheDirectory(settings());
		for (String folder : new String[] {"Animations", "Scrambler", "Factory"}) {
			new File(cache + folder, "a.zip").getParentFile().mkdirs();
			new File(cache + folder, "a.zip").createNewFile();
		}
		DialogPreference clear = click(advanced, "pref_clear_cache");
		ListView rows = (ListView) clear.getDialog().findViewById(android.R.id.list);
		layout(rows);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		clickButton(clear.getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("false true false", new File(cache + "Animations").exists() + " " + new File(cache + "Scrambler").exists()
				+ " " + new File(cache + "Factory").exists());
		assertEquals(2, settings().getInt("cache_deleted", 0));

		DialogPreference location = click(advanced, "pref_cache_location");
		((RadioButton) location.getDialog().findViewById(R.id.custom_location)).setChecked(true);
		((EditText) location.getDialog().findViewById(R.id.custom_location_edittext)).setText(device + "/cache/");
		clickButton(location.getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(device + "/cache", settings().getString("cache_location", null));
		click(advanced, "pref_cache_location");
		String standard = Environment.getExternalStorageDirectory() + File.separator + "BootBox";
		assertEquals(standard, text(location.getDialog().findViewById(R.id.default_location_text)));
		((RadioButton) location.getDialog().findViewById(R.id.default_location)).setChecked(true);
		clickButton(location.getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(standard, settings().getString("cache_location", null));

		advanced.getPreferenceScreen().getPreference(3).performClick(advanced.getPreferenceScreen());
		assertEquals(PreferenceBackup.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndDisclaimerAndInstallLocationKeepsHome() {
		MainSettings settings = start(home(7), MainSettings.class);
		PreferenceFragment about = header(settings, 2);
		DialogPreference version = click(about, "pref_version");
		assertEquals("v1.0.0", version.getSummary());
		assertEquals("Boot Box 1.0.0 (open beta)", text(version.getDialog().findViewById(R.id.version_text)));
		version.getDialog().dismiss();
		DialogPreference disclaimer = click(about, "pref_disclaimer");
		AlertDialog dialog = (AlertDialog) disclaimer.getDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), settings.getString(R.string.disclaimer_text)));
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		dialog.dismiss();
		DialogPreference install = click(header(settings, 1), "pref_install");
		Spinner common = (Spinner) install.getDialog().findViewById(R.id.common_locations);
		layout(common);
		common.setSelection(2, false);
		idle();
		assertEquals(settings.getString(R.string.wizard_empty_selection), message(latestDialog()));
		clickButton(install.getDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("/data/local/bootanimation.zip", OpenBox.getInstallLocation(settings()) + OpenBox.getInstallFilename(settings()));
		assertEquals("/data/local/bootanimation.zip", install.getSummary());

		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		assertNull(nextStarted(settings));
	}

	/** Clicks a header and returns the preference fragment it shows. */
	private static PreferenceFragment header(MainSettings settings, int position) {
		settings.getListView().performItemClick(null, position, position);
		idle();
		Fragment shown = null;
		for (Fragment fragment : settings.getFragmentManager().getFragments()) {
			shown = fragment;
		}
		return (PreferenceFragment) shown;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Preference> T click(PreferenceFragment fragment, String key) {
		Preference preference = fragment.findPreference(key);
		preference.performClick(fragment.getPreferenceScreen());
		idle();
		return (T) preference;
	}
}
