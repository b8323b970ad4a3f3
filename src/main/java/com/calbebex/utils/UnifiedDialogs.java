/*
 * Builds and shows the app's modal dialogs, all tied to the one Activity passed to the
 * constructor: plain and one-time alerts, error messages, a pending-message dialog and a donate
 * prompt. Some also change app state. showAlertDialog with a key records that the user pressed OK,
 * and showChangelog compares the stored version preference with the installed package version to
 * decide whether to open the changelog screen. pendingDialog can chain into donateOnlyDialog.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.mgmt.PreferenceChangelog;

public class UnifiedDialogs {
	/**
	 * Used both as the dialog context and as the source of strings, the layout inflater,
	 * preferences and startActivity calls.
	 */
	private Activity activity;
	
	public UnifiedDialogs(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * The single OK button only dismisses. The cancelable flag decides whether back or an outside
	 * touch can also close it.
	 */
	public void showAlertDialog(String title, String message, boolean cancelable){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setNegativeButton(activity.getString(android.R.string.ok),new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The key is set to true only from the OK button. Closing a cancelable dialog another way
	 * leaves the preference untouched, so callers checking the key will show it again.
	 */
	public void showAlertDialog(String title, String message, final String settings_key, boolean cancelable){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setNegativeButton(activity.getString(android.R.string.ok),new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = MainPrint.getSettingsEditor(activity);
						editor.putBoolean(settings_key,true);
						// commit writes synchronously, so the flag is stored before the dialog
						// closes.
						editor.commit();
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Any failure, such as the package lookup throwing, is printed and no changelog is shown.
	 */
	public void showChangelog(){
		try {
			PackageInfo pInfo;
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
			SharedPreferences settings = MainPrint.getSettings(activity);
			// With no stored value the default "v0.0" is used, so a first run almost always
			// differs and opens the changelog.
			String localver = settings.getString("version","v0.0");
			// Only the "v" prefix is added to versionName. For example versionName "1.2" gives
			// "v1.2", and a stored "v1.1" launches the screen. This method never writes the new
			// version back.
			if (!localver.equals("v"+pInfo.versionName)){
				Intent mainIntent = new Intent(activity, PreferenceChangelog.class);
				// Passes the current version to the changelog screen as the "version" extra.
				mainIntent.putExtra("version","v"+pInfo.versionName);
				activity.startActivity(mainIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The layout must contain views with ids accept, dismiss and submit_it_works, or findViewById
	 * returns null and setting the listener fails.
	 */
	public void pendingDialog(final Intent intent) {
		AlertDialog.Builder contributeBuilder = new AlertDialog.Builder(activity);
		final AlertDialog contributeDialog;
		View contributeView;
		contributeView = activity.getLayoutInflater().inflate(
				R.layout.dialog_pending_message, null);
		contributeBuilder.setInverseBackgroundForced(true);
		contributeBuilder.setView(contributeView).setCancelable(true);
		contributeDialog = contributeBuilder.create();
		contributeView.findViewById(R.id.accept).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The caller's intent is started before the dialog closes.
						activity.startActivity(intent);
						contributeDialog.dismiss();
					}
				});
		contributeView.findViewById(R.id.dismiss).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contributeDialog.dismiss();
					}
				});

		contributeView.findViewById(R.id.submit_it_works).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This dialog is not dismissed here, so when the check fails the donate
						// dialog opens on top of it.
						if (!OpenBox.isProInstalled(activity))
							donateOnlyDialog();
					}
				});

		contributeDialog.show();
	}
	/**
	 * Its accept button launches a market: search for the unlocker package name. If no app on the
	 * device handles that URI, startActivity throws.
	 */
	public void donateOnlyDialog(){
		AlertDialog.Builder contributeBuilder = new AlertDialog.Builder(activity);
		final AlertDialog contributeDialog;
		View contributeView;
		contributeView = activity.getLayoutInflater().inflate(R.layout.dialog_donate_only, null);
		contributeBuilder.setInverseBackgroundForced(true);
		contributeBuilder.setView(contributeView).setCancelable(true);
		contributeDialog = contributeBuilder.create();
		contributeView.findViewById(R.id.accept).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://search?q=pname:com.calbebex.bootbox.unlocker"));
						activity.startActivity(i);
						contributeDialog.dismiss();
					}
				});
		contributeView.findViewById(R.id.dismiss).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						contributeDialog.dismiss();
					}
				});

		contributeDialog.show();
	}
	public void unableFetch(){
		AlertDialog.Builder internetAlertBuilder = new AlertDialog.Builder(
		activity);
		// The two strings are joined with nothing between them, so any spacing must be in the
		// resources.
		internetAlertBuilder
		.setMessage(
				activity.getString(R.string.error)
				+ activity.getString(R.string.error_unable_to_fetch))
				.setNegativeButton(activity.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		AlertDialog internetAlert = internetAlertBuilder.create();
		internetAlert.show();
	}
	public void noneInstalled(SharedPreferences settings){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity);
		// The install location and file name are joined directly into one string and substituted
		// into the error_none_installed format string.
		alertDialogBuilder
		.setMessage(
				activity.getString(R.string.error)
						+ String.format(
								activity
										.getString(R.string.error_none_installed),
										OpenBox.getInstallLocation(settings)
												+ OpenBox
														.getInstallFilename(settings)))
						.setNegativeButton(activity.getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
}
