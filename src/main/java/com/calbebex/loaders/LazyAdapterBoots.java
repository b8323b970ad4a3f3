/*
 * Binds a list of string-keyed maps, one per boot animation record, to list rows, and narrows that
 * list with a case-insensitive search over name and author. The adapter keeps two references:
 * originalData, the full list given at construction, and filteredData, the list being shown; both
 * start as the same list. getCount, getItem and getView all read filteredData, so a search changes
 * the visible rows only once publishResults swaps that reference and calls notifyDataSetChanged.
 * Row binding also reads the shared settings to decide which optional fields and indicators
 * appear, and checks for zip files on disk in the scrambler and cache directories.
 */
package com.calbebex.loaders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LazyAdapterBoots extends BaseAdapter implements Filterable{

	private Activity activity;
	/**
	 * Rows are drawn from this list; it is replaced by each published filter result.
	 */
	private ArrayList<HashMap<String, String>> filteredData;
	private LayoutInflater inflater = null;
	private SharedPreferences settings;
	/**
	 * Every filter run searches this full list rather than filteredData, so editing the query
	 * widens results again as well as narrowing them.
	 */
	private ArrayList<HashMap<String, String>> originalData;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new OpenBox.AnimateFirstDisplayListener();
	
	public LazyAdapterBoots(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		originalData = d;
		filteredData = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Flags are read from these settings on every getView call, so a changed setting shows on
		// the next row bind without rebuilding the adapter.
		settings = activity.getSharedPreferences(MainPrint.SETTINGS_FILE, Context.MODE_PRIVATE);

	}

	public int getCount() {
		return filteredData.size();
	}

	public Object getItem(int position) {
		return filteredData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView when the list passes one and inflates a new row otherwise; the view
	 * lookups below run on every call.
	 */
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_boots_list, null);

		TableRow postMaster = (TableRow) vi.findViewById(R.id.bootPostMaster);
		// Rows alternate backgrounds: positions 0, 2, 4 get btn_post and 1, 3, 5 get btn_post_two,
		// counted in the filtered list.
		if (position % 2 == 0) {
			// Even Row
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postMaster.setBackground(activity.getResources().getDrawable(
						R.drawable.btn_post));
			} else {
				postMaster.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.btn_post));
			}
		} else {
			// Odd Row
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postMaster.setBackground(activity.getResources().getDrawable(
						R.drawable.btn_post_two));
			} else {
				postMaster.setBackgroundDrawable(activity.getResources()
						.getDrawable(R.drawable.btn_post_two));
			}
		}

		TextView name = (TextView) vi.findViewById(R.id.animname);
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.animicon);
		TextView author = (TextView) vi.findViewById(R.id.author);
		TextView preview = (TextView) vi.findViewById(R.id.previewxml);
		TextView previewgif = (TextView) vi.findViewById(R.id.previewgifxml);
		TextView downloadurl = (TextView) vi.findViewById(R.id.downloadurlxml);
		TextView webview = (TextView) vi.findViewById(R.id.webviewxml);
		TextView fillparent = (TextView) vi.findViewById(R.id.fillparentxml);
		TextView previewyoutube = (TextView) vi
				.findViewById(R.id.previewyoutubexml);

		// Indicators
		TextView cache_indicator = (TextView) vi
				.findViewById(R.id.cache_statusIndicator);
		TextView explicit_indicator = (TextView) vi
				.findViewById(R.id.explicit_statusIndicator);
		TextView scrambler_indicator = (TextView) vi
				.findViewById(R.id.scrambler_statusIndicator);
		TextView pending_indicator = (TextView) vi
				.findViewById(R.id.pending_indicator);
		TextView boots_notes_field = (TextView) vi
				.findViewById(R.id.boots_notes_field);
		TextView boots_category_field = (TextView) vi
				.findViewById(R.id.boots_category_field);
		TextView id_field = (TextView) vi.findViewById(R.id.id_field);
		TextView times_fetched = (TextView) vi.findViewById(R.id.times_fetched_field);

		// position indexes filteredData, so after a search row 0 is the first match, not the first
		// record overall.
		HashMap<String, String> boot = filteredData.get(position);
		
		//Times fetched
		times_fetched.setText(boot.get("timesfetched"));
		// The times-fetched block is shown only when show_downloads is true; it defaults to false.
		if (settings.getBoolean("show_downloads", false)) {
			LinearLayout times_fetched_layout = (LinearLayout) vi.findViewById(R.id.times_fetched_layout);
			times_fetched_layout.setVisibility(View.VISIBLE);
		}
		
		// Resolution indicator
		if (settings.getBoolean("show_all", false)) {

			TextView resolution_indicator = (TextView) vi
					.findViewById(R.id.resolution_indicator);
			resolution_indicator.setVisibility(View.VISIBLE);
			resolution_indicator.setText(boot.get("res"));
		}

		// Setting all values in listview
		id_field.setText(boot.get("id"));
		name.setText(boot.get("animname"));
		author.setText(activity.getString(R.string.info_anim_author_by) + " "
				+ boot.get("author"));
		boots_category_field.setText(boot.get("category"));
		boots_notes_field.setText(boot.get("notes"));
		previewyoutube.setText(boot.get("youtube"));
		fillparent.setText(boot.get("fillparent"));
		preview.setText(boot.get("preview"));
		previewgif.setText(boot.get("previewgif"));
		downloadurl.setText(boot.get("downloadurl"));
		webview.setText(boot.get("webview"));

		// The image loader fetches the thumbnail URL asynchronously and sets it on this row's
		// ImageView through the shared listener.
		imageLoader.displayImage(boot.get("thumbnail"), thumb_image, animateFirstListener);

		// Scrambler and cache indicators depend on the package file name
		String key_animname = boot.get("animname");

		// Package files are named from the animation name plus the device resolution string, with
		// all whitespace stripped below; for example, the name "Blue Wave" with resolution string
		// R gives "BlueWaveR.zip".
		String key_animnameRES = key_animname + OpenBox.getResolution(activity);

		String scramble_directoryString = OpenBox
				.getScramblerDirectory(settings);

		// Cached packages are looked up under an Animations folder appended to the configured
		// cache directory.
		String cache_directoryString = OpenBox.getCacheDirectory(settings)
				+ "Animations" + File.separator;

		// The pending flag must parse as an integer; a value of 1 shows the indicator, any other
		// number hides it, and a missing or non-numeric value throws NumberFormatException.
		pending_indicator
				.setVisibility(Integer.parseInt(boot.get("pending")) == 1 ? View.VISIBLE
						: View.GONE);
		// The scrambler indicator needs both the zip in the scrambler directory and
		// scrambler_status set to true; the file check runs first on every bind.
		scrambler_indicator
				.setVisibility(new File(scramble_directoryString
						+ key_animnameRES.replaceAll("\\s", "") + ".zip")
						.exists()
						&& settings.getBoolean("scrambler_status", false) ? View.VISIBLE
						: View.GONE);
		// The cache indicator depends only on whether the zip exists in the cache folder, not on
		// any setting.
		cache_indicator.setVisibility(new File(cache_directoryString
				+ key_animnameRES.replaceAll("\\s", "") + ".zip").exists() ? View.VISIBLE
				: View.GONE);
		explicit_indicator
				.setVisibility(Integer.parseInt(boot.get("explicit")) == 1 ? View.VISIBLE
						: View.GONE);
		return vi;
	}

	// Filtering code for search function
	@Override
	public Filter getFilter() {
		// A new Filter is built on each call; performFiltering runs off the UI thread, so it only
		// reads originalData and never touches filteredData.
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// If there's nothing to filter on, return the original data for
				// your list
				if (constraint == null || constraint.length() == 0) {
					results.values = originalData;
					results.count = originalData.size();
				} else {
					ArrayList<HashMap<String, String>> filterResultsData = new ArrayList<HashMap<String, String>>();

					// Names, authors and the query are compared in lower case; a row with no
					// name or author throws.
					String query = constraint.toString().toLowerCase(Locale.ENGLISH);
					// A record matches when either lower-cased field contains the query as a
					// substring; for example, "wav" matches the name "Blue Wave".
					for (HashMap<String, String> data : originalData) {
						// Keep items whose name or author contains the
						// constraint
						if (data.get("animname")
								.toLowerCase(Locale.ENGLISH)
								.contains(query)
								|| data.get("author")
										.toLowerCase(Locale.ENGLISH)
										.contains(query)) {
							filterResultsData.add(data);
						}
					}

					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Now we have to inform the adapter about the new list filtered
				filteredData = (ArrayList<HashMap<String, String>>) results.values;
				// publishResults runs on the UI thread; swapping filteredData before this
				// notification makes the next getCount and getView calls read the new list.
				notifyDataSetChanged();
			}
		};
	}

}
