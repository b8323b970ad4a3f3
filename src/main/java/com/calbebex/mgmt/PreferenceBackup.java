/*
 * Shows a screen with three actions: copy the installed boot animation into the backup directory
 * under a time-stamped name, copy a chosen backup back over the installed file, or build a
 * flashable zip. Backup and restore both run an InstallUtility task whose result comes back
 * through installFinished. The backup flag, set just before the task starts, tells
 * showSuccessDialog which message to show and whether to record the backup date. sBackupPath and
 * latestDate are fields written in onClick and read later in the callbacks, so they describe only
 * the most recent operation. The flashable zip reports through flashZipResult, and an error code
 * from either task sets cache_location to /sdcard/BootBox and sets cache_fix.
 */
package com.calbebex.mgmt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.FlashableZipCreator;
import com.calbebex.utils.InstallUtility;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.UnifiedDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class PreferenceBackup extends SherlockActivity implements View.OnClickListener {
	
	/**
	 * Label showing the last backup date; it is filled in initFields and refreshed after each
	 * successful backup.
	 */
	private TextView lastBackup;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Destination file for a backup and source file for a restore; showSuccessDialog reads it to
	 * build its message.
	 */
	private String sBackupPath;
	private String sInstallLocation;
	/**
	 * Readable timestamp taken when a backup or flashable zip starts; it is stored as
	 * lastBackupDate only once that task reports success.
	 */
	private String latestDate;
	/**
	 * True for a backup, false for a restore; it selects the branch in showSuccessDialog, so it
	 * must be set before the task is executed.
	 */
	private boolean backup = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     // Android requires window features to be requested before setContentView; the window is
	     // then sized full width and content height.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.setting_backup);
	     getWindow().setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	     // Settings and editor must exist before initFields, which reads the install location and
	     // last backup date from them.
	     settings = MainPrint.getSettings(this);
	     editor = MainPrint.getSettingsEditor(this);
	     initFields();
	}

	private void initFields() {
		// Joined by plain concatenation, so any separator between location and filename has to be
		// part of the location value.
		sInstallLocation = OpenBox.getInstallLocation(settings) + OpenBox.getInstallFilename(settings);
		lastBackup = (TextView) findViewById(R.id.last_backup);
		// Falls back to the text "never" when no backup date has been stored.
		lastBackup.setText(String.format(getString(R.string.last_backup_string), settings.getString("lastBackupDate", "never")));
		findViewById(R.id.backup_installed).setOnClickListener(this);
		findViewById(R.id.restore_installed).setOnClickListener(this);
		findViewById(R.id.backup_flashable_zip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backup_installed:
			// The display format keeps spaces, a comma and a colon, while the file name format
			// drops them and puts a hyphen between hours and minutes.
			latestDate = DateFormat.format("MMM dd, yyyy hh:mmaa", new Date()).toString();
			// The name has minute resolution, since the pattern has no seconds field.
			sBackupPath = OpenBox.getBackupDirectory(settings) + "bootanimation_backup_" + DateFormat.format("MMMdd_yyyy_hh-mmaa", new Date()).toString() + ".zip";
			File mInstall = new File(sInstallLocation);
			// The backup task starts only if the installed file exists; otherwise an error dialog
			// names the missing path.
			if (mInstall.exists()) {
				backup = true;
				// Arguments are source, destination, progress message and two flags; for a backup
				// the installed file is the source.
				InstallUtility backupTask = new InstallUtility(PreferenceBackup.this, sInstallLocation, sBackupPath, String.format(getString(R.string.backing_up_animation), sInstallLocation), true, true);
				// The delegate is set before execute so the result reaches installFinished.
				backupTask.delegate = installFinished;
				backupTask.execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error))
					   .setMessage(String.format(getString(R.string.backup_error_1), sInstallLocation))
						.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.dismiss();
	           } });
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		case R.id.restore_installed:
			// Builds a dialog that lists the files in the backup directory as a single-choice
			// list.
			final AlertDialog.Builder restoreBuilder = new AlertDialog.Builder(this);

		    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = inflater.inflate(R.layout.setting_backup_restore_list, null);
		    restoreBuilder.setInverseBackgroundForced(true);
		    // On Gingerbread MR1 and older the inflated view gets a white background.
		    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
		    	view.setBackgroundColor(getResources().getColor(android.R.color.white));
		    }
		    
		    final ListView listView = (ListView) view.findViewById(android.R.id.list);
		    ArrayList<String> values;
			// A NullPointerException while listing or filling the list shows a toast and breaks
			// out of the switch, so no restore dialog appears.
			try {
				values = OpenBox.getFilesInDirectory(OpenBox.getBackupDirectory(settings));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, values);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(adapter);
				// Preselects the last entry in the order the listing returned.
				listView.setItemChecked(values.size()-1, true);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				Toast.makeText(this, getString(R.string.backup_error_2), Toast.LENGTH_SHORT).show();
				break;
			}
			
			restoreBuilder.setView(view).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.dismiss();
				   } })
				   .setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						    // The list holds bare file names, so the backup directory is prefixed
						    // to get the full path.
						    sBackupPath = OpenBox.getBackupDirectory(settings) + listView.getItemAtPosition(listView.getCheckedItemPosition()).toString();
							File mBackup = new File(sBackupPath);
							// Checks the file still exists, since it can be removed between
							// building the list and pressing restore.
							if (mBackup.exists()) {
								// Set to false before execute so installFinished shows the restore
								// message instead of recording a backup date.
								backup = false;
								InstallUtility restore = new InstallUtility(PreferenceBackup.this, sBackupPath, sInstallLocation, String.format(getString(R.string.restoring_animation_to), sBackupPath, sInstallLocation), true, true);
								restore.delegate = installFinished;
								restore.execute();
							} else {
								Toast.makeText(PreferenceBackup.this, String.format(getString(R.string.restore_error_1), sBackupPath), Toast.LENGTH_LONG).show();
							}
							// The selection dialog closes whether or not the restore started.
							dialog.dismiss();
					   } });
					   final AlertDialog restore = restoreBuilder.create();
					   restore.show();
					   
					   // A long press on a row offers to delete that backup; the listener is
					   // attached after the dialog is shown.
					   listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						      @Override
						      public boolean onItemLongClick(AdapterView<?> adapter, View row, int position, long id) {
						    	  // The name is read from the row's text1 view, which holds the
						    	  // same string the adapter was given.
						    	  final String backupName = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
							      final AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceBackup.this);
							      builder.setMessage(String.format(getString(R.string.backup_delete), backupName))
							             .setCancelable(true)
							             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							                 public void onClick(DialogInterface dialog, int id) {
							                      dialog.dismiss();
							                 } })
							              .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							                     public void onClick(DialogInterface dialog, int id) {
							                    	 File del = new File(OpenBox.getBackupDirectory(settings) + backupName);
							                    	 if (del.exists()) {
							                    		 if (del.delete()) {
							                    			 // After a delete, the restore dialog is closed
							                    			 // rather than updated, so reopening it rebuilds the
							                    			 // list from the directory.
							                    			 restore.dismiss();
							                    		 }
							                    	 } else {
							                    		 Toast.makeText(getApplicationContext(), getString(R.string.backup_delete_error), Toast.LENGTH_SHORT).show();
							                    	 }
								                     dialog.dismiss();
							             } });
							      final AlertDialog alert = builder.create();
							      alert.show();
							      // Returning false reports the long press as not consumed.
							      return false;
						      }
						    });
			break;
		case R.id.backup_flashable_zip:
			// Builds the flashable zip in the background; its result arrives through
			// flashZipResult.
			FlashableZipCreator flashableZip = new FlashableZipCreator(this);
			flashableZip.delegate = flashZipResult;
			flashableZip.execute();
			break;
		}
	}
	
	/**
	 * Parses the result code as an integer; a non-numeric result throws NumberFormatException, and
	 * codes that match no case do nothing.
	 */
	public FlashableZipCreator.AsyncResponse flashZipResult = new FlashableZipCreator.AsyncResponse() {
		@Override
		public void processFinish(String result, String message) {
			
			UnifiedDialogs dialogs = new UnifiedDialogs(PreferenceBackup.this);
			// Integer.valueOf throws NumberFormatException if the result is not numeric. Other
			// codes are ignored.
			switch (Integer.valueOf(result)) {
			case FlashableZipCreator.DELEGATE_DONE:
				// The success message names a fixed file, signed-updateBootBox.zip, at the root of
				// external storage.
				dialogs.showAlertDialog("", "Flashable zip successfully created in " + Environment.getExternalStorageDirectory() + File.separator + "signed-updateBootBox.zip", true);
				// A new timestamp is taken at completion and committed as lastBackupDate.
				latestDate = DateFormat.format("MMM dd, yyyy hh:mmaa", new Date()).toString();
				editor.putString("lastBackupDate", latestDate);
				editor.commit();
				break;
			case FlashableZipCreator.DELEGATE_ERROR:
				// An error switches the cache to the fixed /sdcard/BootBox location and sets
				// cache_fix, so that a retry uses that path.
				editor.putString("cache_location", "/sdcard/BootBox");
				editor.putBoolean("cache_fix", true);
				editor.commit();
				dialogs.showAlertDialog("", getString(R.string.error_processing_request) + " " + getString(R.string.retry_for_fix), true);
				break;
			}
		}
	};
	
	/**
	 * Receives results for both backup and restore, told apart only by the backup field.
	 */
	public InstallUtility.AsyncResponse installFinished = new InstallUtility.AsyncResponse() {
		@Override
		public void processFinish(String result) {
			// Same parsing as flashZipResult: non-numeric input throws and unknown codes are
			// ignored.
			switch (Integer.valueOf(result)) {
			case InstallUtility.DELEGATE_INSTALLED_SUCCESS:
				showSuccessDialog();
				break;
			case InstallUtility.DELEGATE_INSTALLED_ERROR:
				// Same cache-location switch as the flashable zip error, followed by the shared
				// retry message.
				editor.putString("cache_location", "/sdcard/BootBox");
				editor.putBoolean("cache_fix", true);
				editor.commit();
				UnifiedDialogs dialogs = new UnifiedDialogs(PreferenceBackup.this);
				dialogs.showAlertDialog("", getString(R.string.error_processing_request) + " " + getString(R.string.retry_for_fix), true);
				break;
			// A symlink result still counts as success, but the same cache-location switch as an
			// error is applied first.
			case InstallUtility.DELEGATE_INSTALLED_SYMLINK:
				editor.putString("cache_location", "/sdcard/BootBox");
				editor.putBoolean("cache_fix", true);
				editor.commit();
				showSuccessDialog();
				break;
			}
		}
	};

	/**
	 * The backup branch commits latestDate and then reloads the label from settings, so the label
	 * shows the committed value; the restore branch resets scrambler_status to false if it was
	 * true, then reports both paths.
	 */
	private void showSuccessDialog() {
		if (this.backup) { 
			editor.putString("lastBackupDate", latestDate);
			editor.commit();
			lastBackup.setText(String.format(getString(R.string.last_backup_string), settings.getString("lastBackupDate", "never")));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.backup_successful), sBackupPath))
				   .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           } });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (settings.getBoolean("scrambler_status", false)) {
				editor.putBoolean("scrambler_status", false);
				editor.commit();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.restore_success_from_to), sBackupPath, sInstallLocation))
				   .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           } });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
