/*
 * Lets the user edit the directory and file name where a boot animation is installed. The
 * constructor reads both values once from the shared settings through OpenBox. The dialog view
 * pre-fills two text fields with them, and a spinner of common locations can overwrite both fields
 * by parsing the chosen entry. On a positive close the fields are written back through OpenBox,
 * the cached strings are re-read, and notifyChanged refreshes the summary, which is the directory
 * joined to the file name.
 */
package com.calbebex.mgmt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import java.io.File;

/** Custom dialog preference for the install location */
public final class PreferenceInstall extends DialogPreference {

	private EditText mInstallLocation;
	private EditText mFilename;
	private Spinner common_locations;

	/**
	 * Kept so the cached strings can be re-read after saving without fetching the settings again.
	 */
	private SharedPreferences settings;
	private String sInstallLocation;
	private String sFilename;

	public PreferenceInstall(Context context, AttributeSet attrs) {
		super(context, attrs);

		settings = MainPrint.getSettings(getContext());

		sInstallLocation = OpenBox.getInstallLocation(settings);
		sFilename = OpenBox.getInstallFilename(settings);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogView = inflater.inflate(R.layout.setting_installation_location, null);

				// On API 10 and below the inflated view gets an explicit white background.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					dialogView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
				}

				mInstallLocation = (EditText) dialogView.findViewById(R.id.install_location);
				mFilename = (EditText) dialogView.findViewById(R.id.anim_filename);

				mInstallLocation.setText(sInstallLocation);
				mFilename.setText(sFilename);

				common_locations = (Spinner) dialogView.findViewById(R.id.common_locations);
				ArrayAdapter<CharSequence> adapter_locations = ArrayAdapter.createFromResource(getContext(), 
						R.array.common_locations, R.layout.item_spinner);
				common_locations.setAdapter(adapter_locations);

				common_locations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Position 0 is skipped, so selecting the first entry never overwrites the
						// fields.
						if (pos != 0) {
							TextView text = (TextView) view.findViewById(R.id.spinner_item_text);
							String loc = text.getText().toString();
							// The entry text must hold a path in parentheses; e.g. "X
							// (/data/local/anim.zip)" gives the location "/data/local/", keeping
							// the trailing slash, and the file name "anim.zip".
							mInstallLocation.setText(loc.substring(loc.indexOf("(") + 1, loc.lastIndexOf("/") + 1));
							mFilename.setText(loc.substring(loc.lastIndexOf("/") + 1, loc.lastIndexOf(")")));

							// The path is plain concatenation, which works because the location
							// kept its trailing slash.
							File file = new File(mInstallLocation.getText().toString() + mFilename.getText().toString());

							// A missing file only shows a warning; the fields still hold the
							// chosen values and are saved if the dialog is confirmed.
							if (!file.exists()) {
								AlertDialog.Builder info = new AlertDialog.Builder(getContext());
								info.setTitle(getContext().getString(R.string.warning))
								.setMessage(getContext().getString(R.string.wizard_empty_selection))
								.setCancelable(false)
								.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

								AlertDialog alert = info.create();
								alert.show();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {

			OpenBox.setInstallLocation(getContext(), mInstallLocation.getText().toString());
			OpenBox.setInstallFilename(getContext(), mFilename.getText().toString());

			// The cached strings are refreshed because getSummary and the next dialog's pre-fill
			// read them rather than the fields.
			sInstallLocation = OpenBox.getInstallLocation(settings);
			sFilename = OpenBox.getInstallFilename(settings);

			notifyChanged();
		}
	}

	/**
	 * Shows the full install path, e.g. "/data/local/" + "anim.zip".
	 */
	public CharSequence getSummary() {
		return sInstallLocation + sFilename;
	}
}
