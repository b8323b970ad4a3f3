/*
 * Activity shown as a dialog that offers four sort options in a single-choice list. OK saves the
 * text of the chosen row under KEY_SORT, increments the "UPDATED_POST" counter and closes. Cancel
 * closes without saving. No code here pre-selects an earlier choice, so the list always opens with
 * no row checked.
 */
package com.calbebex.bootbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public final class DialogBootSortMenu extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * The saved value is the displayed label from a string resource, not a position, so it changes
	 * with the app's language.
	 */
	public static final String KEY_SORT = "sort_method";

	private SharedPreferences.Editor editor;

	private ListView listView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_boot_list_sort);
		this.setTitle("Sort animations by");
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.editor = MainPrint.getSettingsEditor(this);
		this.initFields();
	}

	private void initFields() {
		findViewById(R.id.cancel_button).setOnClickListener(this);
		findViewById(R.id.ok_button).setOnClickListener(this);

		listView = (ListView) findViewById(android.R.id.list);

		// The order of these adds sets the row positions that getCheckedItemPosition reports.
		final ArrayList<String> sortBy = new ArrayList<String>();
		sortBy.add(getString(R.string.sort_alpha));
		sortBy.add(getString(R.string.sort_download));
		sortBy.add(getString(R.string.sort_author));
		sortBy.add(getString(R.string.sort_submitted));

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, sortBy);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setAdapter(adapter);
	}

	private void reloadFragment() {
		// A missing counter is read as 0. This commit also saves the sort choice that onClick put
		// just before.
		editor.putInt("UPDATED_POST",
				MainPrint.getSettings(this).getInt("UPDATED_POST", 0) + 1);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.ok_button:
			// getCheckedItemPosition returns INVALID_POSITION when no row is selected, so
			// nothing is saved in that case.
			if (listView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
				// committed together with the counter in reloadFragment()
				editor.putString(
						DialogBootSortMenu.KEY_SORT,
						listView.getItemAtPosition(
								listView.getCheckedItemPosition())
								.toString());
				reloadFragment();
				finish();
			} else {
                Crouton.showText(this,
                        getString(R.string.sort_select_option), Style.ALERT);
			}

			break;
		}
	}
}
