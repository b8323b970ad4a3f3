/*
 * Shows an about dialog with the app's version. The constructor blanks the button labels and title
 * and looks up this package's PackageInfo once. The dialog view appends the version name and a
 * label chosen by OpenBox.isProInstalled to the layout's text, and the summary shows the version
 * with a "v" prefix.
 */
package com.calbebex.mgmt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

/** Custom dialog preference for version info */
public final class PreferenceVersion extends DialogPreference {

	private PackageInfo pInfo = null;

	public PreferenceVersion(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPositiveButtonText("");
		setNegativeButtonText("");
		setDialogTitle("");

		try {
			// Flags 0 ask only for basic package data, which includes versionName; on lookup
			// failure pInfo stays null.
			pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected View onCreateDialogView() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.setting_version, null);

		String version_type = "(open beta)";

		// The label switches to "(DONATE)" only when OpenBox reports the pro package installed.
		if (OpenBox.isProInstalled(getContext())) {
			version_type = "(DONATE)";
		}

		TextView version_text = (TextView) dialogView.findViewById(R.id.version_text);
		// Appends to the text already in the layout, e.g. "Version" becomes "Version 1.2 (open
		// beta)".
		version_text.setText(version_text.getText() + " " + pInfo.versionName + " " + version_type);

		TextView version_url = (TextView) dialogView.findViewById(R.id.version_url);
		version_url.setText(Html.fromHtml("<a href=\"http://project-site.example\">http://project-site.example</a>"));
		// Without LinkMovementMethod the anchor from Html.fromHtml would render but not respond to
		// taps.
		version_url.setMovementMethod(LinkMovementMethod.getInstance());

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialogView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}

		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Runs on every close, positive or not.
		notifyChanged();
	}

	public CharSequence getSummary() {
		// E.g. versionName "1.2" gives the summary "v1.2".
		return "v" + pInfo.versionName;
	}
}
