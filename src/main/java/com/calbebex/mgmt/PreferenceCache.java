/*
 * Opens a dialog with a multiple-choice list from the cache_clear array and deletes the chosen
 * caches when the dialog is confirmed. Each tap copies a row's checked state into one of six
 * flags; onDialogClosed reads those flags to clear the image loader caches, the FileManager temp
 * data, the Animations folder, and the scrambler, factory and backup directories. The summary adds
 * up the sizes of the cache directory and the app's external cache directory and shows the total
 * in megabytes. Flags are reset whenever the dialog view is built, so each opening starts with
 * nothing selected.
 */
package com.calbebex.mgmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;

import java.io.File;

/**
 * The clear cache preference dialog.
 * 
 * The simple dialog creation for clearing various cache folders.
 */
public final class PreferenceCache extends DialogPreference implements AdapterView.OnItemClickListener {

	/**
	 * Each flag stands for the list row with the same index, so the order of the cache_clear array
	 * must match the checks in onDialogClosed.
	 */
	boolean position0, position1, position2, position3, position4, position5;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;

	public PreferenceCache(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText("Clear");
	}

	@Override
	protected View onCreateDialogView() {
		settings = MainPrint.getSettings(getContext());
		editor = MainPrint.getSettingsEditor(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.setting_cache, null);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			view.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		}
		// Reset here so choices from an earlier opening of the dialog do not carry over.
		position0 = false;
		position1 = false;
		position2 = false;
		position3 = false;
		position4 = false;
		position5 = false;

		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		String[] values = getContext().getResources().getStringArray(R.array.cache_clear);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_multiple_choice_list, values);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-choice mode the list updates the row before calling this listener, so
		// isChecked gives the state after this tap.
		CheckedTextView checked = ((CheckedTextView) view.findViewById(android.R.id.text1));
		switch (position) {
		case 0:
			position0 = checked.isChecked();
			break;
		case 1:
			position1 = checked.isChecked();
			if (checked.isChecked()) {
				// Row 1 also shows a caveat toast when it is ticked.
				Toast.makeText(getContext(), R.string.preview_cache_caveat, Toast.LENGTH_LONG).show();
			}
			break;
		case 2:
			position2 = checked.isChecked();
			break;
		case 3:
			position3 = checked.isChecked();
			break;
		case 4:
			position4 = checked.isChecked();
			break;
		case 5:
			position5 = checked.isChecked();
			break;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// The counter defaults to 1 and is incremented before use, so the first confirmed
			// clear stores 2.
			editor.putInt("cache_deleted", settings.getInt("cache_deleted", 1) + 1);
			editor.commit();
			// Each chosen cache is cleared in turn and the others are left alone.
			if (position0) {
				imageLoader.clearDiscCache();
				imageLoader.clearMemoryCache();
			}
			if (position1) {
				FileManager.imageAdress.clear();
				FileManager.deleteTempDirectory();
			}
			if (position2) {
				// Only the Animations folder inside the cache directory is removed, joined without
				// adding a separator.
				File storedCache = new File(OpenBox.getCacheDirectory(settings) + "Animations");
				// Each folder is deleted only if it is a directory, so missing folders are
				// skipped.
				if (storedCache.isDirectory()) {
					OpenBox.deleteDirectory(storedCache);
				}
			}
			if (position3) {
				File scramblerCache = new File(OpenBox.getScramblerDirectory(settings));
				if (scramblerCache.isDirectory()) {
					OpenBox.deleteDirectory(scramblerCache);
				}
			}
			if (position4) {
				File factoryCache = new File(OpenBox.getFactoryCacheDirectory(settings));
				if (factoryCache.isDirectory()) {
					OpenBox.deleteDirectory(factoryCache);
				}
			}
			if (position5) {
				File backupsCache = new File(OpenBox.getBackupDirectory(settings));
				if (backupsCache.isDirectory()) {
					OpenBox.deleteDirectory(backupsCache);
				}
			}
			// notifyChanged makes the preference screen read getSummary again and show the new
			// size.
			notifyChanged();
		}
	}

	/**
	 * Get the size of a cache directory in bytes
	 * 
	 * Recursively called
	 * 
	 * @param folder The cache directory to check
	 * 
	 * @return The number of bytes for the folder
	 */
	public static long getFolderSize(File folder) {
		// listFiles returns null when the folder is not a readable directory, and the loop then
		// throws; getSummary catches that.
		long length = 0;
		for (File file : folder.listFiles()) {
			if (file.isFile())
				length += file.length();
			else length += getFolderSize(file);
		}
		return length;
	}

	@Override
	public CharSequence getSummary() {
		String summary = "";
		try {
			File imageCache = getContext().getExternalCacheDir();
			File cacheMain = new File(OpenBox.getCacheDirectory(MainPrint.getSettings(getContext())));
			// If either folder throws while being measured, the summary stays empty.
			long size = getFolderSize(cacheMain) + getFolderSize(imageCache);
			// Divides by 1048576 (1024 × 1024) to get megabytes, so 3145728 bytes shows as 3.0.
			summary = String.format(getContext().getString(R.string.cache_size), (float) size / 1048576);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return summary;
	}
}
