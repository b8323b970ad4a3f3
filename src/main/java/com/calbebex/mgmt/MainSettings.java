/*
 * Shows the app's preference screen over the shared settings file. onCreate points the preference
 * framework at that file, enables the action-bar up button, registers this activity as a change
 * listener and stores version and model strings, and only then calls super.onCreate. A change to
 * certain keys sets resetHome; leaving through the up button or back then starts the package's
 * launch intent with CLEAR_TOP before finishing, and a device_resolution change also resets
 * categoriesSet to 0.
 */
package com.calbebex.mgmt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;

import net.saik0.android.unifiedpreference.UnifiedPreferenceFragment;
import net.saik0.android.unifiedpreference.UnifiedSherlockPreferenceActivity;

public class MainSettings extends UnifiedSherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Set by onSharedPreferenceChanged and read by goBack; it starts false each time the activity
	 * is created.
	 */
	private boolean resetHome = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHeaderRes(R.xml.pref_headers);
		setSharedPreferencesName(MainPrint.SETTINGS_FILE);
		setSharedPreferencesMode(MODE_PRIVATE);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		settings = MainPrint.getSettings(this);
		editor = MainPrint.getSettingsEditor(this);
		// While registered, every commit to this settings file calls onSharedPreferenceChanged,
		// including the version and model commit below, whose keys match no branch there.
		settings.registerOnSharedPreferenceChangeListener(this);
		
		//Store version number and device model
        PackageInfo pInfo;
	    try {
	        pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// Stored as "v" plus versionName and as "MODEL (DEVICE)"; if the package lookup
			// throws, neither value is written and the error is only printed.
			editor.putString("version", "v" + pInfo.versionName);
			editor.putString("model", Build.MODEL + " (" + Build.DEVICE + ")");
	        editor.commit();
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    } 

		super.onCreate(savedInstanceState);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When a watched setting changed, the app's launch activity is started with CLEAR_TOP before
     * this screen finishes.
     */
    private void goBack() {
        // Finish the current activity and redirect to appropriate location
        if (resetHome) {
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default; goBack still runs afterwards, so
        // the relaunch happens on back as well as on up.
        super.onBackPressed();
        goBack();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preference, String key) {
		// Changes to any of these five keys only mark the home screen for a relaunch.
		if (key.equals("allow_pending") 
				|| key.equals("cache_deleted") 
				|| key.equals("home_screen")
				|| key.equals("allow_explicit")
				|| key.equals("cache_location")) {
			resetHome = true;
		} else if (key.equals("device_resolution")) {
			resetHome = true;
			// A resolution change also writes categoriesSet as 0 and commits it at once.
			editor.putInt("categoriesSet", 0);
			editor.commit();
		}
	}

	/**
	 * These three fragments are empty subclasses; all their behaviour comes from
	 * UnifiedPreferenceFragment.
	 */
	public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment {}

	public static class AdvancedFragment extends UnifiedPreferenceFragment {}

	public static class AboutFragment extends UnifiedPreferenceFragment {}

}
