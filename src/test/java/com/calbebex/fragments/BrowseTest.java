/*
 * Drives the browse fragment opened from the home menu against the listing for the device
 * resolution: filtering of explicit and pending entries, row indicators for cached and scrambler
 * copies, footer toggles, the offline state, search, the sort and category dialogs, the long-press
 * menu and the pending-entry dialog. The before method sets the resolution to 720x1280 and creates
 * the cache and scrambler folders under BootBox on external storage, which the indicator and
 * long-press tests fill with files. browse() builds the home activity and keeps its controller and
 * instance in fields; reloaded() and loaded() then wait for a new fragment with a list to replace
 * the old one after a restart.
 */
package com.calbebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbebex.bootbox.AppTestBase;
import com.calbebex.bootbox.Boot;
import com.calbebex.bootbox.DialogBootCategoryMenu;
import com.calbebex.bootbox.DialogBootSortMenu;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Jobs 3 (browse), 4 (search), 5 (sort), 6 (categories), 7 (long press) and 8 (pending entry). */
public class BrowseTest extends AppTestBase {
	/**
	 * Menu item id that brings up the browse fragment, as the home menu loop in the home tests
	 * also shows.
	 */
	private static final int MENU_BROWSE = 2;

	/**
	 * Kept so a test can pause and resume the home screen, which is what restarts the browser
	 * after a dialog changes sort or categories.
	 */
	private ActivityController<MainPrint> controller;
	/**
	 * Set by browse() or directly by the offline test; current() reads through it, so it must be
	 * set before any wait.
	 */
	private MainPrint home;
	/**
	 * Files in these folders mark an entry as cached or in the scrambler; names are the animation
	 * name without spaces plus its resolution, as in PixelRain720x1280.zip.
	 */
	private File cache, scrambler;

	@Before
	public void deviceIs720x1280() {
		// "1" is the setting shown as 720x1280, so the list is limited to that resolution unless
		// show_all is on.
		settings().edit().putString("device_resolution", "1").commit();
		File box = new File(Environment.getExternalStorageDirectory(), "BootBox");
		cache = new File(box, "Animations");
		scrambler = new File(box, "Scrambler");
		cache.mkdirs();
		scrambler.mkdirs();
	}

	@Test
	public void listsTheDeviceResolutionFilteredAndOpensAnEntry() throws Exception {
		MainBootsFragment browse = browse();
		// FetchAllFrom7201280 gives 1, 3, 4, 5: explicit 3 and pending 5 are hidden; most downloaded first
		assertEquals("Pixel Rain|Clockwork", names(browse.getListAdapter()));
		// Two shown from three of three categories: the hidden explicit and pending entries are
		// not counted.
		assertEquals("Showing 2 animations from 3 of 3 categories", text(home.findViewById(R.id.footer_boots)));
		assertEquals(View.GONE, home.findViewById(R.id.loadingListBoots).getVisibility());
		View pixel = row(browse.getListAdapter(), 0);
		// No indicator shows for an uncached, public entry at the device resolution while download
		// counts are off.
		for (int id : new int[] {R.id.cache_statusIndicator, R.id.scrambler_statusIndicator, R.id.pending_indicator,
				R.id.explicit_statusIndicator, R.id.resolution_indicator, R.id.times_fetched_layout}) {
			assertEquals(View.GONE, pixel.findViewById(id).getVisibility());
		}

		browse.getListView().performItemClick(pixel, 0, 0);
		Boot boot = previewed(home);
		assertEquals(1, boot.getId());
		assertEquals("Pixel Rain", boot.getName());
		assertEquals("720x1280", boot.getResolution());
		assertEquals("http://server.example/bootbox/files/pixel_rain.gif", boot.getGifUrl());
		assertTrue(boot.isWebview());
	}

	@Test
	public void indicatorsMarkCachedScramblerPendingAndExplicitEntries() throws Exception {
		// Turning on explicit, pending and scrambler status makes every indicator possible in one
		// list.
		settings().edit().putBoolean("allow_explicit", true).putBoolean("allow_pending", true)
				.putBoolean("scrambler_status", true).commit();
		new File(cache, "PixelRain720x1280.zip").createNewFile();
		new File(scrambler, "Clockwork720x1280.zip").createNewFile();
		MainBootsFragment browse = browse();
		assertEquals("Midnight Bloom|Pixel Rain|Clockwork|Solar Flare", names(browse.getListAdapter()));
		int[] indicators = {R.id.explicit_statusIndicator, R.id.cache_statusIndicator, R.id.scrambler_statusIndicator,
				R.id.pending_indicator};
		// Each row is arranged to show exactly one indicator, so the row index matches the
		// indicator index: explicit on row 0, cached on 1, scrambler on 2, pending on 3.
		for (int row = 0; row < 4; row++) {
			for (int i = 0; i < 4; i++) {
				assertEquals(row == i ? View.VISIBLE : View.GONE, row(browse.getListAdapter(), row).findViewById(indicators[i]).getVisibility());
			}
		}
	}

	@Test
	public void footerTogglesShowAllResolutionsAndDownloadCounts() throws Exception {
		MainBootsFragment browse = browse();
		// The footer click stores show_all and restarts the browser, which is why the fragment is
		// fetched again through reloaded().
		click(home.getWindow().getDecorView(), R.id.showAllResolutions);
		assertTrue(settings().getBoolean("show_all", false));
		browse = reloaded(browse);
		// Aurora Pulse joins from the other resolution, and its row shows that resolution as a
		// label.
		assertEquals("Pixel Rain|Clockwork|Aurora Pulse", names(browse.getListAdapter()));
		TextView resolution = (TextView) row(browse.getListAdapter(), 2).findViewById(R.id.resolution_indicator);
		assertEquals(View.VISIBLE, resolution.getVisibility());
		assertEquals("1080x1920", resolution.getText().toString());

		// Download counts are toggled the same way and also restart the browser.
		click(home.getWindow().getDecorView(), R.id.showNumberOfDownloads);
		browse = reloaded(browse);
		View pixel = row(browse.getListAdapter(), 0);
		assertEquals(View.VISIBLE, pixel.findViewById(R.id.times_fetched_layout).getVisibility());
		assertEquals("42", text(pixel.findViewById(R.id.times_fetched_field)));
	}

	@Test
	public void offlineShowsNoInternetAndRefreshLoadsOnceBack() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the fragment shows the no-internet view instead of loading; the
		// real NetworkInfo is kept so it can be restored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		home = home(MENU_BROWSE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.noInternetBoots).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.loadingListBoots).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The offline fragment is remembered so loaded() can tell the refreshed one apart from it.
		Fragment offline = current();
		click(home.getWindow().getDecorView(), R.id.refresh);
		// Refresh hides the offline view and shows the loading view before the new list arrives.
		assertEquals(View.GONE, home.findViewById(R.id.noInternetBoots).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.loadingListBoots).getVisibility());
		assertEquals("Pixel Rain|Clockwork", names(reloaded(offline).getListAdapter()));
	}

	@Test
	public void searchMatchesNameOrAuthorInAnyCase() throws Exception {
		final MainBootsFragment browse = browse();
		click(home.getWindow().getDecorView(), R.id.search_animations);
		assertEquals(View.GONE, home.findViewById(R.id.search_animations).getVisibility());
		EditText search = (EditText) home.findViewById(R.id.inputSearch);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Each pair is a query and the expected list: uppercase BRAM matches an author, lowercase
		// rain a name, and an empty query restores the full list.
		for (String[] query : new String[][] {{"BRAM", "Clockwork"}, {"rain", "Pixel Rain"}, {"", "Pixel Rain|Clockwork"}}) {
			search.setText(query[0]);
			final String expected = query[1];
			// Filtering may apply after setText returns, so the list is polled until it matches.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return names(browse.getListAdapter()).equals(expected);
				}
			});
		}
	}

	@Test
	public void sortDialogNeedsAChoiceAndRestartsTheListSorted() throws Exception {
		MainBootsFragment browse = browse();
		click(home.getWindow().getDecorView(), R.id.sort_animations);
		DialogBootSortMenu sort = start(home, DialogBootSortMenu.class);
		// OK with no option chosen leaves the dialog open.
		click(sort.getWindow().getDecorView(), R.id.ok_button);
		assertFalse("no option chosen", sort.isFinishing());

		ListView options = (ListView) sort.findViewById(android.R.id.list);
		assertEquals("Name", options.getItemAtPosition(0));
		options.performItemClick(options.getChildAt(0), 0, 0);
		click(sort.getWindow().getDecorView(), R.id.ok_button);
		assertTrue(sort.isFinishing());
		assertEquals("Name", settings().getString("sort_method", null));

		// Pausing and resuming the home screen restarts the browser with the stored sort_method;
		// by Name, Clockwork comes before Pixel Rain.
		controller.pause().resume();
		assertEquals("Clockwork|Pixel Rain", names(reloaded(browse).getListAdapter()));
	}

	@Test
	public void categoryDialogTogglesAllNeedsOneAndFiltersTheList() throws Exception {
		MainBootsFragment browse = browse();
		click(home.getWindow().getDecorView(), R.id.show_categories);
		DialogBootCategoryMenu categories = start(home, DialogBootCategoryMenu.class);
		View window = categories.getWindow().getDecorView();
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		// Each of the three categories starts unchecked in the dialog's list.
		assertEquals("Abstract|Nature|Tech", checked(list, false));

		// Select all toggles: the first click checks all three, the second clears them again.
		click(window, R.id.select_all_categories);
		assertEquals(3, list.getCheckedItemCount());
		click(window, R.id.select_all_categories);
		assertEquals(0, list.getCheckedItemCount());
		click(window, R.id.ok_button);
		assertFalse("none chosen", categories.isFinishing());

		list.performItemClick(list.getChildAt(2), 2, 2);
		click(window, R.id.ok_button);
		assertTrue(categories.isFinishing());
		// A new dialog built from the same intent shows only Tech checked, so the choice was
		// stored, not only kept in the old list.
		ListView again = (ListView) Robolectric.buildActivity(DialogBootCategoryMenu.class, categories.getIntent()).setup().get()
				.findViewById(android.R.id.list);
		assertEquals("Tech", checked(again, true));

		controller.pause().resume();
		assertEquals("Clockwork", names(reloaded(browse).getListAdapter()));
		// The footer counts one of three categories once the filter applies.
		assertEquals("Showing 1 animations from 1 of 3 categories", text(home.findViewById(R.id.footer_boots)));
	}

	@Test
	public void longPressMovesCachedZipToScramblerDeletesItAndReports() throws Exception {
		settings().edit().putBoolean("scrambler_status", true).commit();
		// Both files share one name, so a move from cache to scrambler is checked by which one
		// exists.
		File cached = new File(cache, "PixelRain720x1280.zip"), scrambled = new File(scrambler, "PixelRain720x1280.zip");
		cached.createNewFile();
		MainBootsFragment browse = browse();

		// Row 0 is Pixel Rain, the cached entry, so both actions are enabled.
		Dialog menu = longPress(browse, 0);
		TextView add = (TextView) menu.findViewById(R.id.context_addtoScrambler);
		TextView delete = (TextView) menu.findViewById(R.id.context_deletefromCache);
		assertEquals("Add to scrambler", add.getText().toString());
		assertEquals("Delete from cache", delete.getText().toString());
		assertTrue(add.isEnabled() && delete.isEnabled());
		click(menu.getWindow().getDecorView(), R.id.context_addtoScrambler);
		assertFalse(menu.isShowing());
		assertTrue(scrambled.exists() && !cached.exists());
		assertEquals(View.VISIBLE, row(browse.getListAdapter(), 0).findViewById(R.id.scrambler_statusIndicator).getVisibility());

		menu = longPress(browse, 0);
		add = (TextView) menu.findViewById(R.id.context_addtoScrambler);
		// Once the zip is in the scrambler, add is disabled and delete acts on the scrambler copy.
		assertEquals("Add to scrambler(already in scrambler)", add.getText().toString());
		assertFalse(add.isEnabled());
		assertEquals("Delete from Scrambler", text(menu.findViewById(R.id.context_deletefromCache)));
		click(menu.getWindow().getDecorView(), R.id.context_deletefromCache);
		assertFalse(scrambled.exists());

		// Row 1, Clockwork, has no cached file, so add asks for a download first and delete is
		// disabled.
		menu = longPress(browse, 1);
		assertEquals("Add to scrambler (download it first)", text(menu.findViewById(R.id.context_addtoScrambler)));
		assertFalse(menu.findViewById(R.id.context_deletefromCache).isEnabled());
		click(menu.getWindow().getDecorView(), R.id.context_report_animation);
		// The started intent wraps the send intent in its EXTRA_INTENT extra; that text begins
		// with the name and resolution.
		Intent email = (Intent) nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Clockwork (720x1280)\n"));
	}

	@Test
	public void pendingEntryWarnsOffersTheUnlockerAndOpensOnAccept() throws Exception {
		settings().edit().putBoolean("allow_pending", true).commit();
		MainBootsFragment browse = browse();
		assertEquals("Pixel Rain|Clockwork|Solar Flare", names(browse.getListAdapter()));
		// Row 2 is the pending Solar Flare; clicking it opens a warning dialog and starts nothing.
		browse.getListView().performItemClick(row(browse.getListAdapter(), 2), 2, 2);
		assertNull(nextStarted(home));
		Dialog pending = latestDialog();

		// submit_it_works opens a second dialog over the warning, whose accept starts a view of
		// the search URI for the unlocker package.
		click(pending.getWindow().getDecorView(), R.id.submit_it_works);
		Dialog donate = latestDialog();
		assertTrue(donate != pending && donate.isShowing());
		click(donate.getWindow().getDecorView(), R.id.accept);
		assertFalse(donate.isShowing());
		assertEquals("market://search?q=pname:com.calbebex.bootbox.unlocker", nextStarted(home).getDataString());

		// The warning is still open after the second dialog closes, and its accept opens the
		// preview for id 5.
		click(pending.getWindow().getDecorView(), R.id.accept);
		assertFalse(pending.isShowing());
		assertEquals(5, previewed(home).getId());
	}

	/** Starts the home screen and opens the browser from its menu. */
	private MainBootsFragment browse() throws Exception {
		controller = Robolectric.buildActivity(MainPrint.class).setup();
		home = controller.get();
		// The fragment replace takes effect after idle; loaded(null) then accepts the first
		// browser that has an adapter.
		shadowOf(home).clickMenuItem(MENU_BROWSE);
		idle();
		return loaded(null);
	}

	/** Lets the 100 ms restart pass and waits for the new browser's list. */
	private MainBootsFragment reloaded(Fragment old) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Without the idle, the delayed restart would not have run and loaded() would keep seeing
		// the old fragment.
		return loaded(old);
	}

	private MainBootsFragment loaded(final Fragment old) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A fragment counts only once it differs from old and its adapter is set; with old
				// null, the first fragment with an adapter passes, and the cast fails if another
				// fragment type sits in the frame.
				return current() != old && ((MainBootsFragment) current()).getListAdapter() != null;
			}
		});
		return (MainBootsFragment) current();
	}

	private Fragment current() {
		return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static Dialog longPress(MainBootsFragment browse, int position) {
		ListView list = browse.getListView();
		// The long-click listener is called directly with the row view, and the dialog it opens is
		// returned.
		list.getOnItemLongClickListener().onItemLongClick(list, row(browse.getListAdapter(), position), position, position);
		return latestDialog();
	}

	/** The checked (or unchecked) rows of a choice list, joined with "|". */
	private static String checked(ListView list, boolean state) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows whose checked state equals state are joined, with "|" before every row but the
			// first.
			if (list.isItemChecked(i) == state) {
				rows.append(rows.length() > 0 ? "|" : "").append(list.getItemAtPosition(i));
			}
		}
		return rows.toString();
	}
}
