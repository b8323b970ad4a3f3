// Stand-in for UnifiedPreference's Sherlock activity: headers from an xml resource, and the
// shared-preferences file its UnifiedPreferenceFragments use. Set all three before super.onCreate.
package net.saik0.android.unifiedpreference;

import java.util.List;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Keeps the headers' xml id and the preferences file name and mode as plain fields, read when
 * headers are built and by each fragment's onCreate.
 */
public class UnifiedSherlockPreferenceActivity extends SherlockPreferenceActivity {
	private int headerRes;
	private String sharedPreferencesName;
	private int sharedPreferencesMode;

	public void setHeaderRes(int headerRes) {
		this.headerRes = headerRes;
	}

	public void setSharedPreferencesName(String sharedPreferencesName) {
		this.sharedPreferencesName = sharedPreferencesName;
	}

	public String getSharedPreferencesName() {
		return sharedPreferencesName;
	}

	public void setSharedPreferencesMode(int sharedPreferencesMode) {
		this.sharedPreferencesMode = sharedPreferencesMode;
	}

	public int getSharedPreferencesMode() {
		return sharedPreferencesMode;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(headerRes, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		try {
			return UnifiedPreferenceFragment.class.isAssignableFrom(Class.forName(fragmentName, false, getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
