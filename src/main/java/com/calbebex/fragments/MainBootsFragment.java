/*
 * Fetches a list of boot animations from a remote PHP endpoint and shows them in a list, with
 * toolbar buttons for refresh, categories, search and sort. onCreateView must run first, because
 * it stores the activity that every later method uses. onActivityCreated then picks a URL from the
 * KEY_SHOW_ALL preference or the screen resolution and starts FetchBootList. FetchBootList reports
 * back through bootFetchFinish, which fills the list through reload, adds a footer with counts and
 * wires the row click and long-press handlers. Preference changes, the refresh button and a new
 * UPDATED_POST value all go through restartFragment, which replaces this fragment with a fresh
 * instance so the whole fetch runs again.
 */
package com.calbebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.calbebex.bootbox.Boot;
import com.calbebex.bootbox.DialogBootCategoryMenu;
import com.calbebex.bootbox.DialogBootSortMenu;
import com.calbebex.bootbox.MainFetchBoot;
import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;
import com.calbebex.loaders.LazyAdapterBoots;
import com.calbebex.utils.FetchBootList;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.UnifiedDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainBootsFragment extends SherlockListFragment {

  public static final String TAG = "MainBootsFragment";

  /**
   * Of these keys, only KEY_SHOW_ALL and KEY_SHOW_DOWNLOADS are read in this class, both as
   * boolean keys in the settings preferences.
   */
  public static final String KEY_ID = "id";
  public static final String KEY_TIMESFETCHED = "timesfetched";
  public static final String KEY_ANIMNAME = "animname";
  public static final String KEY_AUTHOR = "author";
  public static final String KEY_CATEGORY = "category";
  public static final String KEY_PREVIEWYOUTUBE = "youtube";
  public static final String KEY_PREVIEW = "preview";
  public static final String KEY_THUMB = "thumbnail";
  public static final String KEY_PREVIEW_GIF = "previewgif";
  public static final String KEY_DOWNLOAD = "downloadurl";
  public static final String KEY_WEBVIEW = "webview";
  public static final String KEY_FILLPARENT = "fillparent";
  public static final String KEY_NOTES = "notes";
  public static final String KEY_PENDING = "pending";
  public static final String KEY_EXPLICIT = "explicit";
  public static final String KEY_SHOW_ALL = "show_all";
  public static final String KEY_SHOW_DOWNLOADS = "show_downloads";

  /**
   * Set in onCreateView and used by every later method, including the delayed restart runnable and
   * the fetch callback.
   */
  private Activity activity;
  private LazyAdapterBoots adapter;
  private SharedPreferences settings;
  private SharedPreferences.Editor editor;
  private EditText inputSearch;
  /**
   * Categories from the last successful fetch; it stays empty until bootFetchFinish receives a
   * non-empty list, so the categories button does nothing before then.
   */
  private ArrayList<String> listContent = new ArrayList<String>();
  /**
   * Set to true when the search field opens and never set back to false, so every later restart of
   * this instance hides the keyboard.
   */
  private boolean keyboardShown = false;
  /**
   * Both views are looked up through the activity rather than the inflated root view, so they only
   * exist after onCreateView has returned.
   */
  private LinearLayout loadinglist, noInternetBoots;
  /**
   * Stays null when no network was found, so onDestroy and the footer code must not assume a fetch
   * exists.
   */
  private FetchBootList fetcher;
  protected ImageLoader imageLoader = ImageLoader.getInstance();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    /*
     * Disable EditText from gaining focus when the fragment restarts
     */
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    /* Access settings from any context */
    settings = MainPrint.getSettings(activity);

    /* Editor is a convenient way to edit the settings preference file */
    editor = MainPrint.getSettingsEditor(activity);

    /* Loading icon and "No Internet" view */
    loadinglist = (LinearLayout) activity.findViewById(R.id.loadingListBoots);
    noInternetBoots = (LinearLayout) activity.findViewById(R.id.noInternetBoots);

    /* Check for a network connection */
    if (OpenBox.isNetworkAvailable(activity)) {
      /* Get boot list based on resolution */
      String FETCH_URL;
      // With show-all off, the "x" is stripped from the resolution, so a resolution of "720x1280"
      // requests FetchAllFrom7201280.php.
      if (settings.getBoolean(KEY_SHOW_ALL, false))
        FETCH_URL = "http://bootlist.example/bootbox/bootanimations/FetchAllFromEverywhere.php";
      else
        FETCH_URL = String.format("http://bootlist.example/bootbox/bootanimations/FetchAllFrom%1$s.php",
            OpenBox.getResolution(activity).replace("x", ""));

      // The delegate is assigned before execute() so the callback is already in place when the
      // fetch completes.
      fetcher = new FetchBootList(activity, FETCH_URL);
      fetcher.delegate = bootFetchFinish;
      fetcher.execute();

      // PauseOnScrollListener does image browsing more responsive
      // at the cost of possibly not loading them in time
      getListView().setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

    } else {
      // With no network, the loading view is swapped for the "No Internet" view; restartFragment
      // swaps them back before retrying.
      loadinglist.setVisibility(View.GONE);
      noInternetBoots.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDestroy() {
    // Delete GIFs cache
    File gifCache = new File(OpenBox.getAnimationsGIFTempCacheDirectory(settings, false));
    // The GIF temp cache path is derived from the same settings object, which is why settings must
    // already be set when the fragment is destroyed.
    if (gifCache.isDirectory()) {
      OpenBox.deleteDirectory(gifCache);
    }

    // No fetcher is created without a network connection
    if (fetcher != null) {
      // Cancelling stops a fetch still in flight from calling bootFetchFinish on a fragment that
      // is being torn down.
      fetcher.cancel(true);
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    // Restart the fragment when the updated post differs from the last seen one
    if (settings.getInt("UPDATED_POST", 0) != settings.getInt("LAST_POST", 0)) { // Save the post ID in LAST_POST
      // LAST_POST is committed before the restart so the new instance sees equal values in its own
      // onResume and does not restart again in a loop.
      editor.putInt("LAST_POST", settings.getInt("UPDATED_POST", 0));
      editor.commit();
      restartFragment();
    }

    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent; the fragment framework attaches the returned view to its
    // container.
    View rootView = inflater.inflate(R.layout.fragment_boots, null);
    activity = getSherlockActivity();

    final ImageButton refresh = (ImageButton) rootView.findViewById(R.id.refresh);
    final ImageButton showCategories = (ImageButton) rootView.findViewById(R.id.show_categories);
    final ImageButton search = (ImageButton) rootView.findViewById(R.id.search_animations);
    final ImageButton sort = (ImageButton) rootView.findViewById(R.id.sort_animations);

    refresh.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the click and long-click listeners below
        // still receive the gesture.
        setMenuIconBackgroundColorOnEvent(refresh, event, com.actionbarsherlock.R.color.abs__holo_blue_light);
        return false;
      }
    });

    refresh.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        restartFragment();
      }
    });

    refresh.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so Android also runs the click
        // listener when the finger lifts and the fragment is refreshed after the hint shows.
        OpenBox.showHapticFeedback(getString(R.string.refresh), v, activity);
        return false;
      }
    });

    showCategories.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        setMenuIconBackgroundColorOnEvent(showCategories, event, com.actionbarsherlock.R.color.abs__holo_blue_light);
        return false;
      }
    });

    showCategories.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Opening the dialog is skipped until a fetch has supplied categories.
        if (!listContent.isEmpty())
          showCategoriesMenu(listContent);
      }
    });

    showCategories.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        OpenBox.showHapticFeedback(getString(R.string.categories), v, activity);
        return false;
      }
    });

    search.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        setMenuIconBackgroundColorOnEvent(search, event, com.actionbarsherlock.R.color.abs__holo_blue_light);
        return false;
      }
    });

    search.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Nothing in this class shows the search button again; only a restart, which builds a new
        // view, brings it back.
        search.setVisibility(View.GONE);
        enableSearchMenu();
      }
    });

    search.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        OpenBox.showHapticFeedback(getString(android.R.string.search_go), v, activity);
        return false;
      }
    });

    sort.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        setMenuIconBackgroundColorOnEvent(sort, event, com.actionbarsherlock.R.color.abs__holo_blue_light);
        return false;
      }
    });

    sort.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showSortMenu();
      }
    });

    sort.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {
        OpenBox.showHapticFeedback(getString(R.string.sort_anim), v, activity);
        return false;
      }
    });

    return rootView;
  }

  /**
   * Hides the keyboard and shows the loading view at once, then swaps in a new MainBootsFragment
   * after 100 ms so its full lifecycle, including a new fetch, runs again.
   */
  private void restartFragment() {
    if (keyboardShown) {
      OpenBox.hideSoftKeyboard(getSherlockActivity());
    }

    if (noInternetBoots.getVisibility() == View.VISIBLE) {
      noInternetBoots.setVisibility(View.GONE);
      loadinglist.setVisibility(View.VISIBLE);
    }

    Handler restartHandler = new Handler();
    restartHandler.postDelayed(new Runnable() {

      public void run() {
        Fragment newContent = new MainBootsFragment();
        OpenBox.switchFragment(newContent, activity);
      }
    }, 100);
  }

  private void showSortMenu() {
    // Show dialog with sort options
    Intent in = new Intent(getSherlockActivity(), DialogBootSortMenu.class);
    startActivity(in);
  }

  private void showCategoriesMenu(ArrayList<String> listCategories) {
    // Pass ArrayList to DialogBootCategoryMenu
    Intent in = new Intent(activity, DialogBootCategoryMenu.class);
    Bundle bundle = new Bundle();
    // ArrayList implements Serializable, so the category list can be passed whole as an extra.
    bundle.putSerializable("listCategories", listCategories);
    in.putExtras(bundle);
    startActivity(in);
  }

  /**
   * Receives the fetched rows, the category list and the animation count once FetchBootList
   * finishes, then builds every list-related handler.
   */
  public FetchBootList.AsyncResponse bootFetchFinish = new FetchBootList.AsyncResponse() {

    @Override
    public void processFinish(ArrayList<HashMap<String, String>> output, ArrayList<String> categories,
        int bootCount) {
      // Only fill the list when animations were fetched
      if (!output.isEmpty()) {
        // Hide loading icon when fetching finishes
        loadinglist.setVisibility(View.GONE);

        // Store categories
        listContent = categories;

        /* Add footer showing how many animations are being displayed */
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false because the ListView owns the footer through
        // addFooterView, not through a normal child add.
        final View footerView = inflater.inflate(R.layout.footer_boots, getListView(), false);

        // Add footer before setting adapter
        getListView().addFooterView(footerView);

        // Adding the footer before the adapter is required on older Android versions, where
        // addFooterView after setListAdapter throws.
        reload(output); // Call reload(output) to fill the list

        // The categories shown are the ones the fetch filtered by when "categoriesSet" is 1, or
        // else all of them.
        String footer = String.format(getString(R.string.currently_displaying_boots), bootCount,
            settings.getInt("categoriesSet", 0) == 1 ? fetcher.checkedContent.size() : listContent.size(),
            listContent.size());

        // The footer's views are found through the activity, which works because the footer view
        // was added to the list above.
        TextView footer_text = (TextView) activity.findViewById(R.id.footer_boots);
        footer_text.setText(footer);

        final CheckBox showAll = (CheckBox) activity.findViewById(R.id.showAllResolutions);
        // The box is checked before its listener is attached, so restoring the saved state does
        // not trigger a restart.
        showAll.setChecked(settings.getBoolean(KEY_SHOW_ALL, false));

        // Restart the fragment after setting show all resolutions to true or false in settings
        showAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The value is committed before the restart so the new instance reads it when choosing
            // the fetch URL.
            editor.putBoolean(KEY_SHOW_ALL, isChecked);
            editor.commit();
            /* Restart the fragment in order to fetch from resolution list */
            restartFragment();
          }
        });

        // Uses the same pattern as show-all: restore the saved state first, then attach a listener
        // that commits and restarts.
        CheckBox showDownloads = (CheckBox) activity.findViewById(R.id.showNumberOfDownloads);
        showDownloads.setChecked(settings.getBoolean(KEY_SHOW_DOWNLOADS, false));

        // Restart the fragment after setting show number of downloads to true or false in settings
        showDownloads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean(KEY_SHOW_DOWNLOADS, isChecked);
            editor.commit();
            restartFragment();
          }
        });

        // Enable long-click menu for boot animations
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

          @Override
          public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

            // Set cache locations to check if an animation has been cached
            String scramble_directoryString = settings.getString("cache_location", Environment.getExternalStorageDirectory()
                + File.separator + "BootBox")
                + File.separator + "Scrambler";
            final String cache_directoryString = settings.getString("cache_location", Environment.getExternalStorageDirectory()
                + File.separator + "BootBox")
                + File.separator + "Animations";
            final String animname = ((TextView) view.findViewById(R.id.animname)).getText().toString();
            // The row's name plus the device resolution, with whitespace later removed, names the
            // cached zip; "Blue Wave" at "720x1280" becomes BlueWave720x1280.zip.
            final String animnameRES = animname + OpenBox.getResolution(activity);

            // Create a SweetScramblerZip path to check if animation exists in SweetScrambler cache
            final String scramblerCache = scramble_directoryString + File.separator
                + animnameRES.replaceAll("\\s", "") + ".zip";

            // Create a BootBoxZip path to check if animation exists in BootBox cache
            final String bootboxCache = cache_directoryString + File.separator + animnameRES.replaceAll("\\s", "") + ".zip";

            // Both flags are captured once, when the menu opens, and the click handlers below rely
            // on them instead of checking the files again.
            final boolean isScramblerCache = new File(scramblerCache).exists();
            final boolean isBootBoxCache = new File(bootboxCache).exists();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.context_menu_boots, null);
            builder.setView(dialogView).setCancelable(true);

            final TextView addtoScrambler = (TextView) dialogView.findViewById(R.id.context_addtoScrambler);
            final TextView reportAnimation = (TextView) dialogView.findViewById(R.id.context_report_animation);
            final TextView deleteCache = (TextView) dialogView.findViewById(R.id.context_deletefromCache);

            reportAnimation.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                String EMAIL_TEXT = animname + " (" + OpenBox.getResolution(activity) + ")" + "\n"
                    + getString(R.string.feedback_request) + "\n";
                OpenBox.sendFeedback(EMAIL_TEXT, activity);
              }
            });

            final AlertDialog contextDialog = builder.create();

            // When neither cache holds the file, only the label changes and no click handlers are
            // set, so the add and delete entries do nothing.
            if (!isBootBoxCache && !isScramblerCache) {
              addtoScrambler.setText(addtoScrambler.getText().toString() + " ("
                  + getString(R.string.must_be_cached) + ")");
            } else {
              // The "already" suffix appears only when the file is in the Scrambler cache and
              // scrambler_status is on.
              addtoScrambler.setText(isScramblerCache && settings.getBoolean("scrambler_status", false) ? getString(R.string.context_add_to_scrambler)
                  + "(" + getString(R.string.already_scrambler) + ")"
                  : getString(R.string.context_add_to_scrambler));
              // Adding is possible only when the file is not yet in the Scrambler cache and
              // scrambler_status is on.
              addtoScrambler.setEnabled(!isScramblerCache && settings.getBoolean("scrambler_status", false));

              deleteCache.setEnabled(true);
              // When both copies exist, the BootBox cache wins for both the label and the delete
              // action.
              deleteCache.setText(isBootBoxCache ? getString(R.string.delete_from) + " " + getString(R.string.cache)
                  : getString(R.string.delete_from) + " " + getString(R.string.scrambler));

              addtoScrambler.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  // Moves the BootBox copy into the Scrambler path, then reloads the list so rows
                  // reflect the new cache state.
                  FileManager.moveFileNoRoot(bootboxCache, scramblerCache); // Move the file to run as SweetScrambler zip
                  reload(output);
                  contextDialog.dismiss();
                }
              });

              deleteCache.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  // Only one copy is deleted per click, chosen by the flag captured when the menu
                  // opened.
                  if (isBootBoxCache) {
                    new File(bootboxCache).delete();
                    reload(output);
                    contextDialog.dismiss();
                  } else {
                    new File(scramblerCache).delete();
                    reload(output);
                    contextDialog.dismiss();
                  }
                }
              });
            }

            contextDialog.show();

            // Show haptic feedback on item long-press
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Returning true consumes the long press so the item click listener does not also open
            // the animation.
            return true;
          }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view,
              int position, long id) {
            // Get information from selected item
            final String animname = ((TextView) view.findViewById(R.id.animname)).getText().toString();
            final String author = ((TextView) view.findViewById(R.id.author)).getText().toString();

            final String preview = ((TextView) view.findViewById(R.id.previewxml)).getText().toString();
            final String previewgif = ((TextView) view.findViewById(R.id.previewgifxml)).getText().toString();
            final String previewyoutube = ((TextView) view.findViewById(R.id.previewyoutubexml)).getText().toString();
            final String downloadurl = ((TextView) view.findViewById(R.id.downloadurlxml)).getText().toString();

            final String webview = ((TextView) view.findViewById(R.id.webviewxml)).getText().toString();
            final String fillparent = ((TextView) view.findViewById(R.id.fillparentxml)).getText().toString();
            final String notes = ((TextView) view.findViewById(R.id.boots_notes_field)).getText().toString();
            final String category = ((TextView) view.findViewById(R.id.boots_category_field)).getText().toString();

            final String idfield = ((TextView) view.findViewById(R.id.id_field)).getText().toString();
            final String timesfetched = ((TextView) view.findViewById(R.id.times_fetched_field)).getText().toString();

            // Start activity with selected animation
            Intent in = new Intent(activity, MainFetchBoot.class);
            Boot animation = new Boot();
            // parseInt throws NumberFormatException if the id, times-fetched, webview or
            // fillparent fields do not hold plain integers.
            animation.setId(Integer.parseInt(idfield));
            animation.setTimesfetched(Integer.parseInt(timesfetched));
            animation.setName(animname);
            animation.setAuthor(author);
            animation.setCategory(category);
            animation.setResolution(OpenBox.getResolution(activity));
            animation.setPreviewUrl(preview);
            animation.setGifUrl(previewgif);
            animation.setYoutubeUrl(previewyoutube);
            animation.setDownloadUrl(downloadurl);
            // The flag becomes true only for the text "1"; any other integer gives false.
            animation.setWebview(Integer.parseInt(webview) == 1);
            animation.setFillparent(Integer.parseInt(fillparent) == 1);
            animation.setNotes(notes);

            // Pass new Boot() as an Object and allow class serialization
            // Be sure to add the serializable class to implement Serializable
            in.putExtra("<BootAnimation>", animation);

            // Check if animation is still pending
            TextView pending = (TextView) view.findViewById(R.id.pending_indicator);
            // A visible pending indicator routes the intent through the pending dialog instead of
            // starting it directly.
            if (pending.getVisibility() == View.VISIBLE) {
              UnifiedDialogs ud = new UnifiedDialogs(getSherlockActivity());
              // Warn the user before opening a pending animation
              ud.pendingDialog(in);
            } else {
              startActivity(in);
            }
          }
        });
      }
    }
  };

  private void setMenuIconBackgroundColorOnEvent(ImageButton button, MotionEvent event, int color) {
    // Any action other than ACTION_UP, such as down or move, sets the highlight colour; only
    // ACTION_UP clears it to transparent.
    button.setBackgroundColor(event.getAction() == MotionEvent.ACTION_UP ? getResources().getColor(android.R.color.transparent)
        : getResources().getColor(color));
  }

  /**
   * Each call attaches another TextWatcher, but the search button hides itself on click, so a
   * given view calls this once.
   */
  private void enableSearchMenu() {
    inputSearch = (EditText) activity.findViewById(R.id.inputSearch);
    inputSearch.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filter the list while typing
        if (adapter != null) {
          // Filtering runs through the adapter's Filter; before the first fetch fills the list,
          // adapter is null and typing has no effect.
          adapter.getFilter().filter(s);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    inputSearch.setVisibility(View.VISIBLE);
    inputSearch.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // toggleSoftInput opens the keyboard here because the window was set to keep it hidden in
    // onActivityCreated.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);

    keyboardShown = true;
  }

  /**
   * Builds a new adapter from the given rows and replaces the previous one, so any filter applied
   * to the old adapter is dropped.
   */
  public void reload(ArrayList<HashMap<String, String>> menuItems) {
    adapter = new LazyAdapterBoots(activity, menuItems);
    setListAdapter(adapter);
  }
}
