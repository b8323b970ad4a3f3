package com.calbebex.mgmt;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;

/**
 * Shows what is new and stores the version it was started for under "version", so
 * UnifiedDialogs.showChangelog opens it once per version.
 */
public final class PreferenceChangelog extends SherlockActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelog);
		MainPrint.getSettingsEditor(this).putString("version", getIntent().getStringExtra("version")).commit();
		findViewById(R.id.changelog_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
