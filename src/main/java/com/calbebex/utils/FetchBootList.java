/*
 * Fetches a JSON list of boot animations off the UI thread, filters it by the user's settings,
 * sorts it and hands it to a delegate. onPreExecute loads the user's chosen categories;
 * doInBackground issues a GET only when the network is available and passes each array element to
 * addAnimation. addAnimation records every category it sees but keeps an item only if it passes
 * the explicit, pending and category filters. onPostExecute shows an unable-to-fetch dialog when
 * nothing was kept or the task was cancelled; otherwise it sorts by the "sort_method" preference
 * and calls delegate.processFinish, so delegate must be set before execute.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.loaders.JSONParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class that fetches the boot animation list JSON without blocking UI */
public class FetchBootList extends AsyncTask<String, String, String> {

	public interface AsyncResponse {
		/**
		 * Receives the kept items in sorted order, every distinct category seen (including those
		 * of filtered-out items), and the number of kept items.
		 */
		void processFinish(ArrayList<HashMap<String, String>> bootMenu, ArrayList<String> bootCategories, int bootCount);
	}

	private Activity activity;

	private JSONParser jParser = new JSONParser();

	/**
	 * Only items that passed the filters in addAnimation.
	 */
	private ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Distinct categories in order of first appearance.
	 */
	private ArrayList<String> listContent = new ArrayList<String>();

	private JSONArray animations = null;

	private SharedPreferences settings;
	/**
	 * Filled in onPreExecute and read by the category filter in addAnimation.
	 */
	public List<String> checkedContent = null;
	private String url;

	public AsyncResponse delegate = null;

	/**
	 * Incremented only together with menuItems.add, so it matches the number of items kept.
	 */
	private int bootCount = 0;

	public static final int DELEGATE_POST_SUCCESS = 0;
	public static final int DELEGATE_POST_ERROR = 1;

	public static final String TAG = "FetchBootList";

	public static final String TAG_SUCCESS = "success";
	public static final String TAG_CONTENT = "animations";

	public static final String KEY_CLASS = "class";
	public static final String KEY_ID = "id";

	public FetchBootList(Activity activity, String url){
		this.activity = activity;
		this.url = url;

		settings = MainPrint.getSettings(activity);
	}

	@Override
	protected void onPreExecute() {
		listContent.clear();

		// The regex trims spaces around commas, e.g. "Funny , Logos" gives ["Funny", "Logos"];
		// when the preference is absent the default string becomes a one-element list.
		checkedContent = Arrays.asList(settings.getString("allCategories", 
				activity.getString(R.string.category_none_available)).split("\\s*,\\s*"));

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... args) {
		// Without a network nothing is fetched, menuItems stays empty and onPostExecute shows the
		// unable-to-fetch dialog.
		if (OpenBox.isNetworkAvailable(activity)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				JSONObject json = jParser.makeHttpRequest(url, "GET", params);

				// Only a success value of 1 leads to reading the array; any other value shows a
				// toast instead.
				if (json.getInt(TAG_SUCCESS) == 1) {
					// animations found
					animations = json.getJSONArray(TAG_CONTENT);

					for (int i = 0; i < animations.length(); i++) {
						JSONObject current = animations.getJSONObject(i);

						// parse the object and add it to menuItems
						addAnimation(current);
					}

				} else {

					// failed to get animations, show error 
					activity.runOnUiThread(new Runnable() {
						// Toasts must be shown on the UI thread, which doInBackground does not run
						// on.
						public void run() {
							Toast.makeText(activity, 
									activity.getString(R.string.error_processing_request) + " " +
											activity.getString(R.string.working_hard),
											Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (JSONException e) {
				// A JSONException, such as a missing key in any element, ends the loop; items
				// added before it are kept.
				e.printStackTrace();
			}
		}
		return null;
	}

	private void addAnimation(JSONObject animation) throws JSONException {

		// Each getString throws JSONException when its key is absent, so every listed field is
		// required.
		String category = animation.getString("category");
		String explicit = animation.getString("explicit");
		String pending = animation.getString("pending");

		// creating new HashMap
		HashMap<String, String> map = new HashMap<String, String>();

		// adding each child node to HashMap key => value
		map.put("id", animation.getString("id"));
		map.put("animname", animation.getString("animname"));
		map.put("author", animation.getString("author"));
		map.put("thumbnail", animation.getString("thumbnail"));
		map.put("preview", animation.getString("preview"));
		map.put("youtube", animation.getString("youtube"));
		map.put("downloadurl", animation.getString("downloadurl"));
		map.put("webview", animation.getString("webview"));
		map.put("fillparent", animation.getString("fillparent"));
		map.put("notes", animation.getString("notes"));
		map.put("previewgif", animation.getString("previewgif"));
		map.put("timesfetched", animation.getString("timesfetched"));
		map.put("res", animation.getString("res"));
		map.put("category", category);
		map.put("pending", pending);
		map.put("explicit", explicit);

		// add the category for the list fragment
		if (!listContent.contains(category)) {
			// Categories are recorded before filtering, so the category list covers hidden items
			// too.
			listContent.add(category);
		}

		// explicit and pending are integer strings where "1" sets the flag; explicit items are
		// dropped unless "allow_explicit" is true, then pending ones unless "allow_pending" is
		// true, then items outside checkedContent only when "categoriesSet" equals 1.
		if (Integer.parseInt(explicit) == 1 && !settings.getBoolean("allow_explicit", false)) {
			// do nothing, NSFW
		} else if (!settings.getBoolean("allow_pending", false) && Integer.parseInt(pending) == 1) {
			// do nothing, anim still pending approval
		} else if (settings.getInt("categoriesSet", 0) == 1 && !checkedContent.contains(category)) {
			// do nothing, not in categories selected by user
		} else {
			// animation valid, add to menuItems
			menuItems.add(map);
			bootCount++;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Cancellation or an empty result both end in the same dialog, and the delegate is not
		// called.
		if (menuItems.isEmpty() || isCancelled()) {
			final UnifiedDialogs dialogs = new UnifiedDialogs(activity);
			dialogs.unableFetch();
		} else {
			sortBootList();
			delegate.processFinish(menuItems, listContent, bootCount);
		}
		super.onPostExecute(result);
	}

	private void sortBootList() {
		// The default is the download-count order; a value matching none of the four strings
		// leaves the list in server order.
		String method = settings.getString("sort_method", activity.getString(R.string.sort_download));

		if (method.equals(activity.getString(R.string.sort_download))) {
			Collections.sort(menuItems, new Comparator<HashMap<String, String>>(){
				public int compare(HashMap<String, String> first, HashMap<String, String> second) {
					int firstValue = Integer.parseInt(first.get("timesfetched"));
					int secondValue = Integer.parseInt(second.get("timesfetched"));

					// Descending by download count, e.g. 40 fetches sorts before 7.
					if(firstValue < secondValue) {
						return 1;
					} else if (firstValue > secondValue) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		} else if (method.equals(activity.getString(R.string.sort_alpha))) {
			Collections.sort(menuItems, new Comparator<HashMap<String, String>>(){
				public int compare(HashMap<String, String> first, HashMap<String, String> second) {
					String firstValue = first.get("animname");
					String secondValue = second.get("animname");

					// Case-insensitive, so "alpha" and "Alpha" compare equal.
					return firstValue.compareToIgnoreCase(secondValue);
				}
			});
		} else if (method.equals(activity.getString(R.string.sort_author))) {
			Collections.sort(menuItems, new Comparator<HashMap<String, String>>(){
				public int compare(HashMap<String, String> first, HashMap<String, String> second) {
					String firstValue = first.get("author");
					String secondValue = second.get("author");

					return firstValue.compareToIgnoreCase(secondValue);
				}
			});
		} else if (method.equals(activity.getString(R.string.sort_submitted))) {
			Collections.sort(menuItems, new Comparator<HashMap<String, String>>(){
				public int compare(HashMap<String, String> first, HashMap<String, String> second) {
					// Descending by numeric id, so the highest id comes first.
					int firstValue = Integer.parseInt(first.get("id"));
					int secondValue = Integer.parseInt(second.get("id"));

					if(firstValue < secondValue) {
						return 1;
					} else if (firstValue > secondValue) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}
	}
}
