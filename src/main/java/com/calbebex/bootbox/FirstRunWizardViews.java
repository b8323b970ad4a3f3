/*
 * Wires up the pages of a first-run setup wizard: a boot-animation location page, a
 * screen-resolution page and a final settings page. Each page is a LinearLayout. The navigation
 * buttons hide the current page and show the next or previous one, so the caller must pass the
 * layouts in page order. Choices are written through one shared preferences editor from MainPrint,
 * while the install location and filename go through OpenBox and are read back from settings.
 * Finishing marks the wizard as run, dismisses the host dialog and refreshes the main screen's
 * resolution label. A separate callback reports the result of an InstallUtility task.
 */
package com.calbebex.bootbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calbebex.mgmt.PreferenceBackup;
import com.calbebex.utils.InstallUtility;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.UnifiedDialogs;

import java.io.File;
import java.util.Date;

public class FirstRunWizardViews {

	private Activity activity;
	private SharedPreferences settings;
	/**
	 * One editor is shared by every page; each write path calls commit itself before anything
	 * reads the value back.
	 */
	private SharedPreferences.Editor editor;
	private String userPathSD;
	
	public FirstRunWizardViews(Activity activity) {
		this.activity = activity;
		this.settings = MainPrint.getSettings(activity);
		this.editor = MainPrint.getSettingsEditor(activity);
	}

	/* Start of Wizard Views */

	public void setBootAnimationLocationContent(View wizardView, final LinearLayout current, final LinearLayout next, final LinearLayout previous) {
		final TextView dialogInstallLocation = (TextView) wizardView.findViewById(R.id.dialogInstallLocation);
		String[] locationArray = activity.getResources().getStringArray(R.array.common_locations);

		// Index 0 is the spinner's default label, so scanning starts at 1. Each entry carries a
		// path between its first '(' and first ')', e.g. "Name (/system/media/bootanimation.zip)"
		// yields "/system/media/bootanimation.zip".
		for (int i = 1; i < locationArray.length; i++) {
			final String location = locationArray[i].substring(locationArray[i].indexOf('(') + 1, locationArray[i].indexOf(')'));
			final File animation = new File(location);

			if (animation.exists()) { // If check succeeds, continue...
				// Jumping i to the array length ends the loop after the first existing file, so
				// the earliest match in array order wins.
				i = locationArray.length;
				OpenBox.setInstallLocation(activity, animation.getParent() + File.separator);
				OpenBox.setInstallFilename(activity, animation.getName());
				dialogInstallLocation.setText(Html.fromHtml(String
						.format(activity.getString(R.string.wizard_detected_installation), "<br></br><b>" + OpenBox.getInstallLocation(settings) + OpenBox.getInstallFilename(settings) + "</b>")));
			} else if (i == locationArray.length - 1) { // If check fails, warn
														// user...
				dialogInstallLocation.setText(Html.fromHtml("<i>" + activity.getString(R.string.wizard_unable_to_find) + "</i>"));
			}
		}

		wizardView.findViewById(R.id.wizard_set_installation_location).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = activity.getLayoutInflater();
				AlertDialog.Builder installBuilder = new AlertDialog.Builder(activity);
				View view = inflater.inflate(R.layout.setting_installation_location, null);
				installBuilder.setInverseBackgroundForced(true);

				// The currently saved values prefill both fields, so pressing OK without changes
				// rewrites the same values.
				final String sInstallLocation = OpenBox.getInstallLocation(settings), sFilename = OpenBox.getInstallFilename(settings);
								
				final EditText mInstallLocation = (EditText) view.findViewById(R.id.install_location), mFilename = (EditText) view.findViewById(R.id.anim_filename);
				mInstallLocation.setText(sInstallLocation);
				mFilename.setText(sFilename);

				final Spinner common_locations = (Spinner) view.findViewById(R.id.common_locations);
				common_locations.setAdapter(ArrayAdapter.createFromResource(activity, R.array.common_locations, R.layout.item_spinner));
				common_locations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
						// The view parameter here is the selected spinner row, which shadows the
						// dialog view; its text is the full entry label.
						if (position != 0) { // 0 is the default label

							try {
								TextView item = (TextView) view.findViewById(R.id.spinner_item_text);
								String location = item.getText().toString();

								// The label is split at its last '/': the directory keeps its
								// trailing slash and the filename runs up to the last ')'. For
								// "(/data/local/bootanimation.zip)" this gives "/data/local/" and
								// "bootanimation.zip".
								mInstallLocation.setText(location.substring(location.indexOf("(") + 1, location.lastIndexOf("/") + 1));
								mFilename.setText(location.substring(location.lastIndexOf("/") + 1, location.lastIndexOf(")")));

								File animation = new File(mInstallLocation.getText().toString() + mFilename.getText().toString());
								// A missing file only raises a warning; the fields keep the
								// selection and OK will still save it.
								if (!animation.exists()) {								
									AlertDialog.Builder info = new AlertDialog.Builder(activity);
									info.setTitle(activity.getString(R.string.warning))
										.setMessage(activity.getString(R.string.wizard_empty_selection))
										.setCancelable(false)
										.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										});
	
									AlertDialog alert = info.create();
									alert.show();
								}
							} catch (Exception e) {
								// If the label lacks the expected '(' , '/' or ')', substring
								// throws, so the spinner falls back to the default label and
								// leaves the fields with whatever was set before the failure.
								common_locations.setSelection(0);
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

				installBuilder.setView(view)
					.setCancelable(true)
					.setNegativeButton(activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The edited text is saved exactly as typed, with no existence check;
							// the location should end with a separator for the concatenated path
							// to be valid.
							OpenBox.setInstallLocation(activity, mInstallLocation.getText().toString());
							OpenBox.setInstallFilename(activity, mFilename.getText().toString());
							
							dialogInstallLocation.setText(Html.fromHtml(String.format(activity.getString(R.string.wizard_current_installation),
									"<br></br><b>" + OpenBox.getInstallLocation(settings) + OpenBox.getInstallFilename(settings) + "</b>")));
							dialog.dismiss();
						}
					});

				AlertDialog loc = installBuilder.create();
				loc.show();
			}
		});

		// Shows an italic link that LinkMovementMethod makes tappable inside the TextView.
		TextView haveSamsung = (TextView) wizardView.findViewById(R.id.wizard_have_samsung);
		haveSamsung.setText(Html.fromHtml("<i><a href=\"http://forum.xda-developers.com/showthread.php?t=1897969\">" + activity.getString(R.string.wizard_touchwiz_mod) + "</a></i>"));
		haveSamsung.setMovementMethod(LinkMovementMethod.getInstance());

		wizardView.findViewById(R.id.locationNextWizard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current.setVisibility(LinearLayout.GONE);
				next.setVisibility(LinearLayout.VISIBLE);
			}
		});

		wizardView.findViewById(R.id.locationBackWizard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current.setVisibility(LinearLayout.GONE);
				previous.setVisibility(LinearLayout.VISIBLE);
			}
		});
	}

	/**
	 * Shows the measured display size as a hint beside the fixed resolution list. This page has no
	 * back button and advances as soon as an item is tapped.
	 */
	public void setDialogResolutionContent(View wizardView, final LinearLayout current, final LinearLayout next) {
		int screenWidth = OpenBox.getMeasuredDisplayWidth(activity), screenHeight = OpenBox.getMeasuredDisplayHeight(activity);

		TextView estimatedsize = (TextView) wizardView.findViewById(R.id.estsize);
		String size = String.format(activity.getString(R.string.wizard_estimatedsize), screenWidth + "x" + screenHeight);
		estimatedsize.setText(size);

		ListView resList = (ListView) wizardView.findViewById(android.R.id.list);
		String[] listContent = activity.getResources().getStringArray(R.array.pref_resolution);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_multiple_choice_list, listContent);

		// Single-choice mode highlights the tapped row, but the choice is stored at once in the
		// click handler rather than read later.
		resList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		resList.setAdapter(adapter);

		resList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				storeResolution(adapter.getItemAtPosition(position).toString());

				current.setVisibility(LinearLayout.GONE);
				next.setVisibility(LinearLayout.VISIBLE);
			}
		});
	}

	/**
	 * Maps a resolution label to the index string kept under device_resolution: "768x1280" to "0",
	 * "720x1280" to "1", "800x1280" to "2", "480x800" to "3", "1080x1920" to "4". Matching is
	 * exact. Any other label also stores "0" and shows an error toast.
	 */
	private void storeResolution(String compare) {
		if (compare.equals("768x1280")) {
			editor.putString("device_resolution", "0");
		} else if (compare.equals("720x1280")) {
			editor.putString("device_resolution", "1");
		} else if (compare.equals("800x1280")) {
			editor.putString("device_resolution", "2");
		} else if (compare.equals("480x800")) {
			editor.putString("device_resolution", "3");
		} else if (compare.equals("1080x1920")) {
			editor.putString("device_resolution", "4");
		} else {
			editor.putString("device_resolution", "0");
			Toast.makeText(activity, activity.getString(R.string.error_selecting_resolution), Toast.LENGTH_LONG).show();
		}

		// commit writes synchronously, so the value is in place before the next page or a later
		// OpenBox.getResolution reads it.
		editor.commit();
	}

	/**
	 * Final page: a disclaimer dialog, a link to the backup screen, a finish button and a back
	 * button.
	 */
	public void setExtraSettingsContent(final View wizardView, final AlertDialog quickDialog, final LinearLayout current, final LinearLayout previous) {
		wizardView.findViewById(R.id.wizard_disclaimer).setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				AlertDialog.Builder disclaimerBuilder = new AlertDialog.Builder(activity);
				View disclaimerView = activity.getLayoutInflater().inflate(R.layout.setting_disclaimer, null);
				disclaimerBuilder.setInverseBackgroundForced(true);

				disclaimerBuilder.setView(disclaimerView).setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				AlertDialog disclaim = disclaimerBuilder.create();
				disclaim.show();
			}

		});
		
        wizardView.findViewById(R.id.wizard_backup_animation).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent in = new Intent(activity, PreferenceBackup.class);
                activity.startActivity(in);
            }
        });
		
		wizardView.findViewById(R.id.finishWizard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hasRun records that the wizard has been completed. allow_explicit is only ever
				// set to true here, so an earlier true value is kept when the box is unchecked.
				editor.putBoolean("hasRun", true);
				final CheckBox allow_explicit = (CheckBox) wizardView.findViewById(R.id.allow_explicit_wizard);

				if (allow_explicit.isChecked()) {
					editor.putBoolean("allow_explicit", true);
				}

				// A single commit persists both flags before the follow-up dialogs run.
				editor.commit();

				// The host dialog closes before the root check and changelog dialogs open on the
				// activity.
				quickDialog.dismiss();
				OpenBox.checkSuwithDialog(activity);
				
				// Looked up in the activity's own layout, not the wizard view, so the main screen
				// shows the resolution chosen on the previous page.
				TextView bootsubtext = (TextView) activity.findViewById(R.id.bootsubtext);
				String current_resoluton = String.format(activity.getString(R.string.current_resolution), OpenBox.getResolution(activity));
				bootsubtext.setText(current_resoluton);

				//Display the Changelog
				UnifiedDialogs dialogs = new UnifiedDialogs(activity);
				dialogs.showChangelog();
			}
		});

		wizardView.findViewById(R.id.finishBackWizard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current.setVisibility(LinearLayout.GONE);
				previous.setVisibility(LinearLayout.VISIBLE);
			}
		});
	}

	/**
	 * Callback for an InstallUtility task whose output is a numeric status string. Integer.valueOf
	 * throws NumberFormatException for non-numeric output. "0" means success, "1" shows an error
	 * toast, and any other value is ignored.
	 */
	public InstallUtility.AsyncResponse installFinished = new InstallUtility.AsyncResponse() {
		@Override
		public void processFinish(String output) {
			int result = Integer.valueOf(output);
			switch (result) {
			case 0:
				// The timestamp uses a 12-hour clock with an AM/PM marker and is stored as display
				// text, not as a parseable date.
				String latestDate = DateFormat.format("MMM dd, yyyy hh:mmaa", new Date()).toString();
				editor.putString("lastBackupDate", latestDate);
				editor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The success message is formatted with userPathSD inserted into the
				// backup_successful string.
				builder.setMessage(String.format(activity.getString(R.string.backup_successful), userPathSD))
					.setNegativeButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

				AlertDialog alert = builder.create();
				alert.show();
				break;
			case 1:
				Toast.makeText(activity, activity.getString(R.string.error) + activity.getString(R.string.error_backup) + activity.getString(R.string.working_hard), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/* End of Wizard Views */

}
