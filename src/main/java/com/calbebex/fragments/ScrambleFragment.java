/*
 * Shows a folder of boot animation zip files as a list, with a toggle that turns the feature on
 * and a footer row that adds files. The toggle state is kept in shared preferences under
 * "scrambler_status". Turning it on needs checkSu to pass and the folder to exist or be created,
 * and the state decides through enableAdd whether the footer responds. New zips come either from a
 * system file picker, whose result arrives in onActivityResult and is copied in a background task
 * after the user names it, or from the installed animation. Each add or remove ends in
 * updateAdapter, which reads the folder again and rebuilds the list.
 */
package com.calbebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockListFragment;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.UnifiedDialogs;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;

public class ScrambleFragment extends SherlockListFragment {
	/**
	 * Listing read once in onActivityCreated; later refreshes read the folder again instead of
	 * updating this list.
	 */
	private ArrayList<String> FilesInFolder;
	/**
	 * Static, so every instance shares it; file paths are built by plain string concatenation with
	 * it, and no separator is added here.
	 */
	private static String scramble_directoryString;
	private static final int PICK_FILE_RESULT_CODE = 0;
	/**
	 * Written by onActivityResult and read later by the background copy task.
	 */
	private static String currentBootanimationPath;
	private ToggleButton scramblerStatus;
	private SharedPreferences settings;
	private Editor editor;
	private View footerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_scramble_list,
				container, false);
		settings = MainPrint.getSettings(getSherlockActivity());
		editor = MainPrint.getSettingsEditor(getSherlockActivity());
		scramble_directoryString = OpenBox.getScramblerDirectory(settings);
		scramblerStatus = (ToggleButton) rootView
				.findViewById(R.id.scramblerToggle);
		// The saved state is restored before the listener is attached, so this toggle() neither
		// writes preferences nor calls enableAdd.
		if (settings.getBoolean("scrambler_status", false)) {
			scramblerStatus.toggle();
		}
		scramblerStatus
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						File scramble_directory = new File(
								scramble_directoryString);
						// If checkSu fails, control falls to the else branch, which stores false;
						// its setChecked(false) fires this listener again with isChecked false,
						// and that second pass changes nothing further.
						if (isChecked && OpenBox.checkSu()) {
							boolean success = true;
							if (!scramble_directory.exists()) {
								success = scramble_directory.mkdirs();
							}
							if (success) {
								editor.putBoolean("scrambler_status", true);
								enableAdd(true);

							} else {
								// Unchecking here fires this listener again with isChecked false,
								// so the else branch also stores false and disables the footer.
								scramblerStatus.toggle();
								Crouton.makeText(
										getSherlockActivity(),
										getString(R.string.error_processing_request)
												+ " "
												+ getString(R.string.working_hard),
										Style.ALERT).show();
							}
						} else {
							editor.putBoolean("scrambler_status", false);
							enableAdd(false);
							scramblerStatus.setChecked(false);
						}
						// Runs on every path, writing the preference synchronously.
						editor.commit();
					}

				});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is only read here; the dialog appears on each pass while it stays true.
		if (settings.getBoolean("scrambler_returned_error", false)) {
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
					getSherlockActivity());
			errorBuilder
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.scrambler_had_error))
					.setCancelable(true)
					.setNegativeButton(
							getSherlockActivity().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog errorAlert = errorBuilder.create();
			errorAlert.show();
		}
		FilesInFolder = OpenBox.getFilesInDirectory(scramble_directoryString);
		TextView scramblerLocation = (TextView) getSherlockActivity()
				.findViewById(R.id.scramblerLocation);
		String scrambler_directory = String.format(
				getResources().getString(R.string.scrambler_directory),
				scramble_directoryString);
		scramblerLocation.setText(scrambler_directory);

		// The list is passed only for layout parameters, since attachToRoot is false; the footer
		// is added before any adapter is set, which older ListView versions require, and it must
		// exist before enableAdd sets its listener.
		footerView = ((LayoutInflater) getSherlockActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.footer_scramble, getListView(), false);
		getListView().addFooterView(footerView);

		// A null listing shows one placeholder row, and the context menu is not registered, so the
		// placeholder cannot be removed.
		if (FilesInFolder != null) {
			getListView().setAdapter(
					new ArrayAdapter<String>(getSherlockActivity(),
							R.layout.item_scrambler_list, FilesInFolder));
			registerForContextMenu(getListView());
		} else {
			String[] notFound = { getString(R.string.scrambler_no_files) };
			getListView().setAdapter(
					new ArrayAdapter<String>(getSherlockActivity(),
							R.layout.item_scrambler_list, notFound));
		}
		enableAdd(settings.getBoolean("scrambler_status", false));
	}

	/**
	 * True attaches footerListener and shows black text; false removes the listener so taps on the
	 * footer do nothing, with grey text.
	 */
	private void enableAdd(boolean status) {
		TextView footer_text = (TextView) getSherlockActivity().findViewById(
				R.id.scrambler_footer_text);
		if (status) {
			footerView.setOnClickListener(footerListener);
			footer_text.setTextColor(getResources().getColor(
					android.R.color.black));
		} else {
			footerView.setOnClickListener(null);
			footer_text.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The footer row (id -1) names no file, so it gets no remove item.
		if (((AdapterContextMenuInfo) menuInfo).id < 0) {
			return;
		}
		menu.add(0, 0, 0, getString(R.string.scrambler_remove_animation));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			// ArrayAdapter ids equal row positions, so a long press on the third row gives id 2
			// and takes the third name from a fresh listing of the folder.
			String unwantedFile = scramble_directoryString
					+ (OpenBox.getFilesInDirectory(scramble_directoryString)
							.get((int) info.id));
			new File(unwantedFile).delete();
			// The delete result is not checked; the rebuilt list shows whether the file is gone.
			updateAdapter();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The folder is listed up to twice. On a null listing the placeholder row is shown and the
	 * context menu is unregistered, so no remove item appears for it.
	 */
	private void updateAdapter() {
		if (OpenBox.getFilesInDirectory(scramble_directoryString) != null) {
			getListView().setAdapter(
					new ArrayAdapter<String>(getSherlockActivity(),
							R.layout.item_scrambler_list, OpenBox
									.getFilesInDirectory(scramble_directoryString)));
			registerForContextMenu(getListView());
		} else {
			String[] notFound = { getString(R.string.scrambler_no_files) };
			getListView().setAdapter(
					new ArrayAdapter<String>(getSherlockActivity(),
							R.layout.item_scrambler_list, notFound));
			unregisterForContextMenu(getListView());
		}
	}

	/**
	 * Attached to the footer only while enableAdd(true) is in effect; it offers two sources for a
	 * new animation.
	 */
	OnClickListener footerListener = new OnClickListener() {
		public void onClick(View v) {

			LayoutInflater mInflater = getSherlockActivity()
					.getLayoutInflater();
			final AlertDialog.Builder add = new AlertDialog.Builder(getSherlockActivity());
			final View addView = mInflater.inflate(
					R.layout.dialog_add_scrambler, null);
			add.setInverseBackgroundForced(true);
			add.setView(addView).setCancelable(true);
			final AlertDialog addtoscrambler = add.create();

			addView.findViewById(R.id.add_storage_scrambler)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Asks any picker for an openable zip; the result returns to
							// onActivityResult under PICK_FILE_RESULT_CODE.
							Intent intent = new Intent();
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("application/zip");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent,
									getString(R.string.load_boot)),
									PICK_FILE_RESULT_CODE);
							addtoscrambler.dismiss();
						}

					});

			addView.findViewById(R.id.add_installed_scrambler)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Built by joining the install location and file name read from the
							// settings.
							String installed_location = OpenBox
									.getInstallLocation(settings)
									+ OpenBox.getInstallFilename(settings);
							if (new File(installed_location).exists()) {
								// The target name is fixed, so each copy of the installed
								// animation targets the same file in the folder.
								String scrambler_file = scramble_directoryString
										+ "bootanimation_installed.zip";
								FileManager.manageFile(installed_location,
										scrambler_file);
								// Success is judged only by whether the target file exists after
								// the copy.
								if (new File(scrambler_file).exists()) {
									Crouton.makeText(
											getSherlockActivity(),
											String.format(
													getString(R.string.copied_from_and_to),
													installed_location,
													scrambler_file), Style.ALERT)
											.show();
								} else {
									Crouton.makeText(
											getSherlockActivity(),
											getString(R.string.error)
													+ getString(R.string.working_hard),
											Style.ALERT).show();
								}
								updateAdapter();
								addtoscrambler.dismiss();
							} else {
								// When nothing is installed, the add dialog stays open and the
								// shared dialog explains why.
								UnifiedDialogs dialogs = new UnifiedDialogs(
										getSherlockActivity());
								dialogs.noneInstalled(settings);
							}
						}

					});
			addtoscrambler.show();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FILE_RESULT_CODE:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri mediaPath = data.getData();
					if (mediaPath != null) {
						// The path is kept in a static field because the background copy reads it
						// later; a second pick before that copy starts would replace it.
						// A content Uri's zip is first copied into the cache.
						currentBootanimationPath = OpenBox.getPickedFilePath(getSherlockActivity(), mediaPath, OpenBox.getCacheDirectory(settings));
						// Anything not ending in ".zip", including a null path, gets the
						// error_only_zip message instead of the naming dialog.
						if (currentBootanimationPath != null && currentBootanimationPath.endsWith(".zip")) {
							final EditText input = new EditText(
									getSherlockActivity());
							input.setHint(getString(R.string.scrambler_enter_name));
							AlertDialog.Builder info = new AlertDialog.Builder(
									getSherlockActivity());
							// Colons are stripped from the title string before it is shown.
							info.setView(input)
									.setTitle(
											getString(R.string.info_anim_name)
													.replaceAll(":", ""))
									.setPositiveButton(
											getString(android.R.string.ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													String animName = input
															.getText()
															.toString();
													final ProgressDialog install = ProgressDialog
															.show(getSherlockActivity(),
																	null,
																	String.format(
																			getString(R.string.copied_from_and_to),
																			animName,
																			getString(R.string.scrambler)),
																	false, false);
													// All whitespace is removed from the typed name, so
													// "My Anim 2" becomes the folder path followed by
													// "MyAnim2.zip"; an empty name yields just ".zip".
													final String scramblerLocation = scramble_directoryString
															+ animName
																	.replaceAll(
																			"\\s",
																			"")
															+ ".zip";

													AsyncTask<Void, Void, Void> moveBootlogoFile = new AsyncTask<Void, Void, Void>() {

														@Override
														protected void onPreExecute() {
															super.onPreExecute();
															// Runs on the UI thread before the copy starts,
															// mounting read-write; onPostExecute mounts
															// read-only again once the copy has finished.
															OpenBox.getMount("rw");
														}

														@Override
														protected void onPostExecute(
																Void result) {
															super.onPostExecute(result);
															// As with the installed copy, only the existence of
															// the destination decides whether an error is shown.
															if (!new File(
																	scramblerLocation)
																	.exists()) {
																Crouton.makeText(
																		getSherlockActivity(),
																		getString(R.string.error_processing_request)
																				+ " "
																				+ getString(R.string.working_hard),
																		Style.ALERT)
																		.show();
															}
															// The list is refreshed and the progress dialog
															// closed whether or not the copy succeeded.
															updateAdapter();
															install.dismiss();
															OpenBox.getMount("ro");
														}

														@Override
														protected Void doInBackground(
																Void... params) {
															// Create file
															// based on user
															// input
															FileManager
																	.manageFile(
																			currentBootanimationPath,
																			scramblerLocation);
															return null;
														}

													};
													moveBootlogoFile
															.execute();
												}
											})
									.setNegativeButton(
											getString(android.R.string.cancel),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
							AlertDialog alert = info.create();
							alert.show();
						} else {
							Crouton.makeText(getSherlockActivity(),
									getString(R.string.error_only_zip),
									Style.ALERT).show();
						}
					}
				}
			}
			break;
		}
		// The superclass is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
