/*
 * The launcher. It holds the settings file every screen shares, shows the device resolution above
 * a content frame, and swaps that frame between the latest uploads (home), the browser, the
 * scrambler and the factory; the menu also opens upload, backup and settings. While hasRun is
 * false the first-run wizard is shown, otherwise the changelog once per version.
 */
package com.calbebex.bootbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calbebex.fragments.FactoryFragment;
import com.calbebex.fragments.MainBootsFragment;
import com.calbebex.fragments.ScrambleFragment;
import com.calbebex.loaders.LazyAdapterLatestBoots;
import com.calbebex.mgmt.MainSettings;
import com.calbebex.mgmt.PreferenceBackup;
import com.calbebex.utils.FetchBootList;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.UnifiedDialogs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every menu choice either replaces the fragment in R.id.content_frame through
 * OpenBox.switchFragment, keeping this activity and its resolution line, or starts a separate
 * activity on top of it.
 */
public class MainPrint extends SherlockFragmentActivity {

	public static final String TAG = "MainPrint";
	/**
	 * This names the single private preferences file behind getSettings and getSettingsEditor, and
	 * other screens such as OpenBox and PreferenceChangelog read and write the shared settings
	 * through those methods.
	 */
	public static final String SETTINGS_FILE = "main_prefs";

	/**
	 * onOptionsItemSelected switches on these ids, so each must differ; the order argument in
	 * onCreateOptionsMenu alone decides the listed order.
	 */
	private static final int MENU_HOME = 1, MENU_BROWSE = 2, MENU_SCRAMBLER = 3, MENU_FACTORY = 4,
			MENU_UPLOAD = 5, MENU_BACKUP = 6, MENU_SETTINGS = 7;

	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Each call returns a fresh Editor, and nothing is stored until the caller commits it, as
	 * PreferenceChangelog and the OpenBox setters do.
	 */
	public static SharedPreferences.Editor getSettingsEditor(Context context) {
		return getSettings(context).edit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// ImageLoader is a process-wide singleton that outlives this activity, so the check keeps
		// a recreated activity, for example after rotation, from configuring it again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		// Screens write temp files straight into the cache folder (e.g. the upload thumbnail).
		new File(OpenBox.getCacheDirectory(getSettings(this))).mkdirs();

		TextView bootsubtext = (TextView) findViewById(R.id.bootsubtext);
		bootsubtext.setText(String.format(getString(R.string.current_resolution), OpenBox.getResolution(this)));

		// After a recreate, the fragment manager brings back the fragment that was showing;
		// replacing it here would send the user back to home.
		if (savedInstanceState == null) {
			OpenBox.switchFragment(new LatestBootsFragment(), this);
		}

		// Only one of the two dialogs opens per start: with no stored hasRun, the default false
		// shows the wizard and skips the changelog.
		if (!getSettings(this).getBoolean("hasRun", false)) {
			showFirstRunWizard();
		} else {
			new UnifiedDialogs(this).showChangelog();
		}
	}

	/** One dialog whose three pages FirstRunWizardViews fills and switches between. */
	private void showFirstRunWizard() {
		View wizardView = getLayoutInflater().inflate(R.layout.dialog_first_run_wizard, null);
		// The dialog is not cancelable, so back does not close it, and it is handed only to
		// setExtraSettingsContent.
		AlertDialog wizard = new AlertDialog.Builder(this).setTitle(getString(R.string.wizard_title))
				.setView(wizardView).setCancelable(false).create();

		LinearLayout resolution = (LinearLayout) wizardView.findViewById(R.id.wizard_page_resolution);
		LinearLayout location = (LinearLayout) wizardView.findViewById(R.id.wizard_page_location);
		LinearLayout extras = (LinearLayout) wizardView.findViewById(R.id.wizard_page_extras);

		// Each page setter gets the other pages alongside its own: resolution with location,
		// location with extras and resolution, and extras with location. All three are set up
		// before the dialog is shown.
		FirstRunWizardViews views = new FirstRunWizardViews(this);
		views.setDialogResolutionContent(wizardView, resolution, location);
		views.setBootAnimationLocationContent(wizardView, location, extras, resolution);
		views.setExtraSettingsContent(wizardView, wizard, extras, location);
		wizard.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HOME, 0, getString(R.string.home));
		menu.add(0, MENU_BROWSE, 1, getString(R.string.browse));
		menu.add(0, MENU_SCRAMBLER, 2, getString(R.string.scrambler));
		menu.add(0, MENU_FACTORY, 3, getString(R.string.factory));
		menu.add(0, MENU_UPLOAD, 4, getString(R.string.upload));
		menu.add(0, MENU_BACKUP, 5, getString(R.string.backup));
		menu.add(0, MENU_SETTINGS, 6, getString(R.string.settings));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The four screens replace the content fragment, while upload, backup and settings start
		// activities above this one, so leaving those returns to whichever fragment was showing.
		switch (item.getItemId()) {
		case MENU_HOME:
			OpenBox.switchFragment(new LatestBootsFragment(), this);
			return true;
		case MENU_BROWSE:
			OpenBox.switchFragment(new MainBootsFragment(), this);
			return true;
		case MENU_SCRAMBLER:
			OpenBox.switchFragment(new ScrambleFragment(), this);
			return true;
		case MENU_FACTORY:
			OpenBox.switchFragment(new FactoryFragment(), this);
			return true;
		case MENU_UPLOAD:
			startActivity(new Intent(this, UploadAnimation.class));
			return true;
		case MENU_BACKUP:
			startActivity(new Intent(this, PreferenceBackup.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, MainSettings.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Home: the latest uploads, with pending ones when allow_pending is set. The list goes through
	 * FetchBootList, so it is filtered and sorted like the browser's.
	 */
	public static class LatestBootsFragment extends SherlockListFragment implements FetchBootList.AsyncResponse {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager adds the view to content_frame
			// itself.
			return inflater.inflate(R.layout.fragment_latest_boots, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// allow_pending defaults to false, so pending uploads are left out until the setting
			// is on.
			String url = getSettings(getActivity()).getBoolean("allow_pending", false)
					? Constants.SERVER_GET_LAST_WPENDING_ANIMATIONS : Constants.SERVER_GET_LAST_ANIMATIONS;
			// Picking home from the menu builds a new fragment, so each visit makes a fresh
			// request.
			FetchBootList fetcher = new FetchBootList(getActivity(), url);
			fetcher.delegate = this;
			fetcher.execute();
		}

		@Override
		public void processFinish(ArrayList<HashMap<String, String>> bootMenu, ArrayList<String> bootCategories, int bootCount) {
			// The fetch can finish after the user has switched screens, when getActivity() is
			// null, and the result is then dropped. Categories and count are not used here.
			if (getActivity() != null) {
				setListAdapter(new LazyAdapterLatestBoots(getActivity(), bootMenu));
			}
		}

		@Override
		public void onListItemClick(ListView list, View view, int position, long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> boot = (HashMap<String, String>) list.getItemAtPosition(position);
			Boot animation = new Boot();
			// Integer.parseInt throws on a missing or non-numeric value, so id, timesfetched,
			// webview, fillparent and pending must arrive as numbers in every row.
			animation.setId(Integer.parseInt(boot.get("id")));
			animation.setTimesfetched(Integer.parseInt(boot.get("timesfetched")));
			animation.setName(boot.get("animname"));
			animation.setAuthor(boot.get("author"));
			animation.setCategory(boot.get("category"));
			animation.setResolution(boot.get("res"));
			animation.setPreviewUrl(boot.get("preview"));
			animation.setGifUrl(boot.get("previewgif"));
			animation.setYoutubeUrl(boot.get("youtube"));
			animation.setDownloadUrl(boot.get("downloadurl"));
			// A flag is true only when its value parses to 1.
			animation.setWebview(Integer.parseInt(boot.get("webview")) == 1);
			animation.setFillparent(Integer.parseInt(boot.get("fillparent")) == 1);
			animation.setNotes(boot.get("notes"));

			Intent in = new Intent(getActivity(), MainFetchBoot.class).putExtra("<BootAnimation>", animation);
			// For a pending entry, the prepared intent goes to pendingDialog instead of being
			// started here.
			if (Integer.parseInt(boot.get("pending")) == 1) {
				new UnifiedDialogs(getActivity()).pendingDialog(in);
			} else {
				startActivity(in);
			}
		}
	}
}
