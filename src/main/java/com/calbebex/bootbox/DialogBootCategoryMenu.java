/*
 * Activity shown as a dialog that lets the user check any number of categories from a list passed
 * in the launching Intent. initFields sorts that list and shows it as multiple-choice rows. It
 * pre-checks the rows whose text appears in the comma-separated "allCategories" setting.
 * Select-all toggles every row, and cancel closes without saving. OK saves the checked rows, sets
 * "categoriesSet" to 1, increments the "UPDATED_POST" counter and closes, but only if at least one
 * row is checked.
 */
package com.calbebex.bootbox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DialogBootCategoryMenu extends SherlockActivity implements
        View.OnClickListener {

    private SharedPreferences.Editor editor;

    private ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_categories);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        this.editor = MainPrint.getSettingsEditor(this);
        this.initFields();
    }

    private void initFields() {
        // The "listCategories" extra must be present and hold an ArrayList of String. The cast is
        // unchecked, so a list of another element type fails only later, when its items are used
        // as strings.
        @SuppressWarnings("unchecked")
        final ArrayList<String> listCategories = (ArrayList<String>) getIntent()
                .getExtras().getSerializable("listCategories");

        listView = (ListView) findViewById(android.R.id.list);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.item_multiple_choice_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Sorts the received list in place, so row positions follow alphabetical order. Every
        // later loop works by position.
        Collections.sort(listCategories);
        for (String c : listCategories) {
            adapter.add(c);
        }

        listView.setAdapter(adapter);

        final SharedPreferences settings = MainPrint.getSettings(this);
        // The split pattern also removes spaces around each comma. It drops the empty piece after
        // the trailing comma that the OK handler writes, so "A,B," gives ["A","B"]. When the key
        // is missing, the none-available text is the only entry, and it checks a row only if a
        // category has exactly that text.
        final List<String> checkedContent = Arrays.asList(settings.getString(
                "allCategories", getString(R.string.category_none_available))
                .split("\\s*,\\s*"));

        for (int i = 0; i < listView.getCount(); i++) {
            // contains uses equals, so a row is pre-checked only on an exact, case-sensitive text
            // match.
            if (checkedContent.contains(listView.getItemAtPosition(i))) {
                listView.setItemChecked(i, true);
            }
        }

        findViewById(R.id.select_all_categories).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    private void reloadFragment() {
        // A missing counter is read as 0, so the first increment stores 1.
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

		case R.id.select_all_categories:
			// The first pass checks every unchecked row and counts the rows that were already
			// checked. The second pass runs only when all rows were already checked, so a second
			// press clears them all. With 5 rows and 2 checked, 3 get checked and nothing is
			// cleared. An empty list gives 0 equal to 0, and both loops do nothing.
			int alreadyChecked = 0;
			for (int i = 0; i < listView.getCount(); i++) {
				if (!listView.getCheckedItemPositions().get(i)) {
					listView.setItemChecked(i, true);
				} else {
					alreadyChecked++;
				}
			}

			// everything was already checked, so toggle all off
			if (alreadyChecked == listView.getCount()) {
				for (int i = 0; i < listView.getCount(); i++) {
					if (listView.getCheckedItemPositions().get(i)) {
						listView.setItemChecked(i, false);
					}
				}
			}

			break;

		case R.id.ok_button:
			/*
			 * Method to grab the items selected
			 */
			String selectedCategories = "";
			final SparseBooleanArray checkedPositions = listView
					.getCheckedItemPositions();
			// Each checked row adds its text plus a comma, for example "Cars,Games,". An empty
			// result means no row was checked.
			for (int i = 0; i < listView.getCount(); i++) {
				if (checkedPositions.get(i)) {
					selectedCategories = selectedCategories
							+ listView.getItemAtPosition(i).toString() + ",";
				}
			}

			/*
			 * Check if user selected any items
			 */
			if (!selectedCategories.isEmpty()) {
				// These puts are committed here, and reloadFragment then commits the counter
				// separately on the same editor.
				editor.putString("allCategories", selectedCategories);
				editor.putInt("categoriesSet", 1);
				editor.commit();
				reloadFragment();
				finish();
			} else {
                // Shows an alert and leaves the dialog open, so the user can check a row and press
                // OK again.
                Crouton.makeText(this,
                        getString(R.string.category_must_select_one),
                        Style.ALERT).show();
			}
			break;

		}
	}
}
