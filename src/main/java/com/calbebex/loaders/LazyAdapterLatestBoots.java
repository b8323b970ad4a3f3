/*
 * Binds a plain list of boot records to rows with no filtering and no settings-dependent display;
 * getCount, getItem and getView all read the list passed to the constructor. Each row shows the
 * same text fields as the searchable list, always shows the resolution text, sets pending and
 * explicit indicators from integer flags, and loads the thumbnail asynchronously, without checking
 * any files on disk.
 */
package com.calbebex.loaders;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.calbebex.bootbox.R;
import com.calbebex.utils.OpenBox;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterLatestBoots extends BaseAdapter {

	private Activity activity;
	/**
	 * Holds the caller's list by reference; the adapter makes no copy, so the caller must call
	 * notifyDataSetChanged after changing it.
	 */
	private ArrayList<HashMap<String, String>> originalData;
	private LayoutInflater inflater = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new OpenBox.AnimateFirstDisplayListener();

	public LazyAdapterLatestBoots(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		originalData = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return originalData.size();
	}

	public Object getItem(int position) {
		return originalData.get(position);
	}

	/**
	 * Ids are positions, so an id names a row slot, not a record, and shifts when the list
	 * changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when given and inflates item_latest_boots_list otherwise; every view
	 * lookup then runs per call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_latest_boots_list, null);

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
		TextView explicit_indicator = (TextView) vi
				.findViewById(R.id.explicit_statusIndicator);
		TextView boots_notes_field = (TextView) vi
				.findViewById(R.id.boots_notes_field);
		TextView boots_category_field = (TextView) vi
				.findViewById(R.id.boots_category_field);
		TextView resolution_indicator = (TextView) vi
				.findViewById(R.id.resolution_indicator);
		TextView id_field = (TextView) vi.findViewById(R.id.id_field);
		TextView times_fetched = (TextView) vi.findViewById(R.id.times_fetched_field);

		HashMap<String, String> boot = originalData.get(position);

		// Setting all values in listview
		id_field.setText(boot.get("id"));
		times_fetched.setText(boot.get("timesfetched"));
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

		// Resolution text is always set here, unlike the searchable list, where the show_all
		// setting gates it.
		resolution_indicator.setText(boot.get("res"));

		TextView pending_indicator = (TextView) vi
				.findViewById(R.id.pending_indicator);
		// The pending flag shows only for the integer 1; a missing or non-numeric value throws
		// NumberFormatException.
		pending_indicator.setVisibility(Integer.parseInt(boot.get("pending")) == 1 ? View.VISIBLE
				: View.GONE);

		// The thumbnail URL is fetched asynchronously into this row's ImageView through the shared
		// listener.
		imageLoader.displayImage(boot.get("thumbnail"), thumb_image, animateFirstListener);
		
		// "explicit" is the server's integer flag, as in the searchable list; a missing key throws.
		explicit_indicator.setVisibility(Integer.parseInt(boot.get("explicit")) == 1 ? View.VISIBLE
				: View.GONE);
		return vi;
	}
}
