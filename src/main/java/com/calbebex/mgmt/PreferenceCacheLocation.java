/*
 * Lets the user set cache_location to either the default BootBox folder on external storage or a
 * typed path. The radio group shows the path field and its warning only while the custom option is
 * checked. When the dialog is confirmed, the chosen path is committed with at most one trailing
 * slash removed. The summary shows the stored value, or the default when none is stored.
 */
package com.calbebex.mgmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;

import java.io.File;

public final class PreferenceCacheLocation extends DialogPreference {
	private TextView default_location_text, custom_location_warning;
	private EditText custom_location_edittext;
	private RadioButton default_location, custom_location;
	private RadioGroup cache_locations_group;
	private String default_location_string;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	public PreferenceCacheLocation(Context context, AttributeSet attrs) {
		super(context, attrs);
		settings = MainPrint.getSettings(getContext());
		editor = MainPrint.getSettingsEditor(getContext());
		// The default has no trailing separator; trimming a slash from custom paths keeps stored
		// values in the same form.
		default_location_string = Environment.getExternalStorageDirectory() + File.separator + "BootBox";
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.setting_cache_location, null);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		default_location = (RadioButton) view.findViewById(R.id.default_location);
		custom_location = (RadioButton) view.findViewById(R.id.custom_location);
		custom_location_warning = (TextView) view.findViewById(R.id.custom_location_warning);
		custom_location_edittext = (EditText) view.findViewById(R.id.custom_location_edittext);
		cache_locations_group = (RadioGroup) view.findViewById(R.id.cache_locations_group);
		cache_locations_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The field and warning depend only on whether the default button is checked, not
				// on which id changed.
				custom_location_warning.setVisibility(default_location.isChecked() ? View.GONE : View.VISIBLE);
				custom_location_edittext.setVisibility(default_location.isChecked() ? View.GONE : View.VISIBLE);
			}
		});
		// Custom is checked whenever the stored path differs from the default; checking it here
		// calls the group listener registered above, which reveals the field.
		if (!settings.getString("cache_location", default_location_string).equals(default_location_string)) {
			custom_location.setChecked(true);
		}
		default_location_text = (TextView) view.findViewById(R.id.default_location_text);
		default_location_text.setText(default_location_string);
		// The field is prefilled with the stored path, or the default when nothing is stored.
		custom_location_edittext.setText(settings.getString("cache_location", default_location_string));
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			if (default_location.isChecked()) {
				editor.putString("cache_location", default_location_string);
			} else {
				String customLocation = custom_location_edittext.getText().toString();
				// Only one trailing slash is removed, so "/mnt/x//" is stored as "/mnt/x/".
				if (customLocation.endsWith("/")) {
					editor.putString("cache_location", customLocation.substring(0, customLocation.length() - 1));
				} else {
					editor.putString("cache_location", custom_location_edittext.getText().toString());
				}
			}
			editor.commit();
			// notifyChanged refreshes the summary with the new path.
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		return settings.getString("cache_location", default_location_string);
	}
}
