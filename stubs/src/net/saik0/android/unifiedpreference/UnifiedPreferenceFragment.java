// Stand-in for UnifiedPreference's fragment: shows the xml named by its header's "resource" extra,
// on the activity's shared-preferences file.
package net.saik0.android.unifiedpreference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class UnifiedPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnifiedSherlockPreferenceActivity activity = (UnifiedSherlockPreferenceActivity) getActivity();
		getPreferenceManager().setSharedPreferencesName(activity.getSharedPreferencesName());
		getPreferenceManager().setSharedPreferencesMode(activity.getSharedPreferencesMode());
		String resource = getArguments().getString("resource");
		addPreferencesFromResource(getResources().getIdentifier(resource, "xml", activity.getPackageName()));
	}
}
