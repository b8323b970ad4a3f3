/*
 * Shows the setting_disclaimer layout in a dialog whose only button is OK, and shows no summary
 * text.
 */
package com.calbebex.mgmt;

import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.calbebex.bootbox.R;

public final class PreferenceDisclaimerMessage extends DialogPreference {

	public PreferenceDisclaimerMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The positive text is empty and OK is set as the negative button, so closing the dialog
		// passes false to onDialogClosed.
		setPositiveButtonText("");
		setNegativeButtonText(android.R.string.ok);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_disclaimer, null);
		// On Gingerbread MR1 and older the view gets a white background.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	public CharSequence getSummary() {
		return "";
	}
}
