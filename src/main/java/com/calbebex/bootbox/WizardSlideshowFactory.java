/*
 * Builds a boot-animation zip from images the user picks one at a time. Each pick is copied to a
 * temporary photo file, cropped to the width and height entered on screen, and then copied through
 * a root shell into its own numbered part folder under a ".slideshow_temp" cache folder. The build
 * step writes a desc.txt listing those parts with the chosen pause, hands the folder to
 * ZipManager, and opens a preview of the result. The callbacks share mFileTemp,
 * FACTORY_TEMP_LOCATION, FACTORY_MEDIA and slideCount, so the order pick, then crop, then clone
 * must hold, and building is only offered after the first crop.
 */
package com.calbebex.bootbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calbebex.utils.OpenBox;
import com.calbebex.utils.ZipManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.simonvt.numberpicker.NumberPicker;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

public class WizardSlideshowFactory extends SherlockActivity {

    public static final String TAG = "WizardSlideshowFactory";
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Values 0 and 5 are request codes for startActivityForResult; values 2 to 4 are message codes
     * for messageHandler.
     */
    public static final int PICK_FILE_RESULT_CODE = 0;
    public static final int CROP_FILE_RESULT_CODE = 1;
    public static final int IMAGE_BUILD_ERROR = 2;
    public static final int UNABLE_TO_WRITE_SD = 3;
    public static final int NO_CROP_APP = 4;
    public static final int REQUEST_CODE_CROP_IMAGE = 5;
    private String FACTORY_TEMP_LOCATION;
    private String FACTORY_MEDIA;
    private int mWidth;
    private int mHeight;
    /**
     * Counts the images copied so far and doubles as the index of the next part folder: the first
     * image goes to part0, the second to part1, and so on.
     */
    private int slideCount = 0;
    private File mFileTemp;
    private Activity activity;
    private SharedPreferences settings;
    private LinearLayout addImageLayout;
    private Button add_image_slideshow, build_factory_slideshow, clear_factory_slideshow;
    private EditText factory_image_width, factory_image_height;
    private NumberPicker np;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_slideshow);
        settings = MainPrint.getSettings(this);
        activity = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The temporary photo goes in the factory cache when external storage is mounted, and in
        // the app's private files directory otherwise.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(OpenBox.getFactoryCacheDirectory(this.settings), TEMP_PHOTO_FILE_NAME);
        }
        else {
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }

        // Leftovers from an earlier session are removed so that only images added in this session
        // end up in the build.
        File cache = new File(OpenBox.getFactoryCacheDirectory(this.settings) + ".slideshow_temp");
        if (cache.exists()) deleteDirectory(cache);

        np = (NumberPicker) findViewById(R.id.numberPicker);
        // The picker value becomes the pause of every non-final part in desc.txt; a minimum of 1
        // means it is never zero.
        np.setMaxValue(10);
        np.setMinValue(1);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setValue(4);

        addImageLayout = (LinearLayout) findViewById(R.id.addButtons);

        add_image_slideshow = (Button) findViewById(R.id.add_image_slideshow);
        add_image_slideshow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectImage();
            }
        });

        build_factory_slideshow = (Button) findViewById(R.id.build_factory_slideshow);
        clear_factory_slideshow = (Button) findViewById(R.id.clear_factory_slideshow);

        factory_image_width = (EditText) findViewById(R.id.factory_image_width);
        factory_image_height = (EditText) findViewById(R.id.factory_image_height);

        // Width and height default to the measured display size, and they become the crop output
        // size and the header of desc.txt.
        factory_image_width.setText(String.valueOf(OpenBox.getMeasuredDisplayWidth(this)));
        factory_image_height.setText(String.valueOf(OpenBox.getMeasuredDisplayHeight(this)));

    }


    /*
     * Select Phone Picture Gallery Function
     ***/
    private void selectImage() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Image"), PICK_FILE_RESULT_CODE);
    }

    /*
     * Crop Image After Being Selected
     **/
    private void startCropImage() {

        // A blank or non-numeric field makes parseInt throw; the only caller runs inside
        // onActivityResult's try block, so this ends in the error Crouton and no crop starts.
        mWidth = Integer.parseInt(factory_image_width.getText().toString());
        mHeight = Integer.parseInt(factory_image_height.getText().toString());

        Intent intent = new Intent(WizardSlideshowFactory.this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputX", mWidth);
        intent.putExtra("outputY", mHeight);
        // Aspect is set to the same numbers as the output size, so the crop frame keeps the exact
        // target ratio; for example 480 by 800 gives a 3:5 frame.
        intent.putExtra("aspectX", mWidth);
        intent.putExtra("aspectY", mHeight);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }


    /**
     * Creates LOCATION/partX when it is missing and returns its path either way; for example x = 2
     * gives ".../part2".
     */
    private String getDeploymentFolder(String LOCATION, int x) {
        String result = LOCATION + File.separator + "part" + x;
        File FACTORY_TEMP_DIRECTORY = new File(result);
        if (!FACTORY_TEMP_DIRECTORY.isDirectory()) FACTORY_TEMP_DIRECTORY.mkdirs();
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and crops are ignored.
        if (resultCode == Activity.RESULT_OK) {
            boolean croppedFileExists = true;
            // Set on every result so that cloneImage and BuildFromMedia always find the cache
            // folder, and part0 already exists before the first copy.
            FACTORY_TEMP_LOCATION = OpenBox.getFactoryCacheDirectory(this.settings) + ".slideshow_temp";
            FACTORY_MEDIA = getDeploymentFolder(FACTORY_TEMP_LOCATION, 0);
            switch (requestCode) {
                case PICK_FILE_RESULT_CODE:
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        // Copies the picked content into mFileTemp, which is the same path passed
                        // to the crop screen as "image-path".
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        OpenBox.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();

                        startCropImage();

                    } catch (Exception e) {
                        Crouton.makeText(activity, getString(R.string.error_processing_request) + getString(R.string.working_hard), Style.ALERT).show();
                        e.printStackTrace();
                    }
                    break;

                case REQUEST_CODE_CROP_IMAGE:
                    croppedFileExists = mFileTemp.exists();
                    // After the first crop, size and pause are locked so that every slide matches
                    // the single size and pause written to desc.txt.
                    factory_image_width.setEnabled(false);
                    factory_image_height.setEnabled(false);
                    np.setEnabled(false);
                    add_image_slideshow.setText(getString(R.string.wizard_slideshow_add_another_image));
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
                        // Copying into the part folders needs root; without it the screen is
                        // restarted, which also discards anything added earlier.
                        if (OpenBox.checkSu()) {
                            if (np.getValue() > 0) {
                                cloneImage();
                            }
                            else slideCount++;
                            ImageView newPic = new ImageView(this);
                            newPic.setImageBitmap(bitmap);
                            addImageLayout.addView(newPic);
                        }
                        else {
                            Toast.makeText(activity, getString(R.string.error)+getString(R.string.error_no_su), Toast.LENGTH_LONG).show();
                            ClearContents();
                        }

                        // Posted instead of run directly, so the scroll happens after this
                        // callback returns, once the new image view has been added to the layout.
                        new Handler().post(new Runnable() {
                            public void run() {
                                final ScrollView slideshow_scrollview = (ScrollView) findViewById(R.id.slideshow_scrollview);
                                LinearLayout slideshow_scrollview_inner = (LinearLayout) findViewById(R.id.factory_slideshow_bottom);
                                slideshow_scrollview.scrollTo(0, slideshow_scrollview_inner.getBottom());
                            }
                        });
                        // Both buttons follow whether the cropped file exists, and their listeners
                        // are set again on each crop, each time replacing the one before.
                        clear_factory_slideshow.setEnabled(croppedFileExists);
                        clear_factory_slideshow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ClearContents();
                            }
                        });

                        build_factory_slideshow.setEnabled(croppedFileExists);
                        build_factory_slideshow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            final EditText input = new EditText(activity);
                            // The suggested name carries the current time in milliseconds; ".zip"
                            // is appended when Build is pressed.
                            input.setText("bootanimation_factory_slideshow_" + System.currentTimeMillis());
                            AlertDialog.Builder info = new AlertDialog.Builder(activity);
                            info.setView(input)
                                .setTitle(getString(R.string.enter_anim_name))
                                .setPositiveButton(getString(R.string.build), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final String buildName = input.getText().toString() + ".zip";
                                        BuildFromMedia(buildName);
                                } })
                            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                } });
                            AlertDialog alert = info.create();
                            alert.show();
                            }
                        });
                    }
                    break;
            }
        }
    }

    private void cloneImage() {
        // The dialog is not cancelable, so the user cannot add another image until the copy
        // finishes.
        final ProgressDialog adding = ProgressDialog.show(WizardSlideshowFactory.this, null, getString(R.string.wizard_slideshow_adding_image), false, false);

        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
                // This runs on the UI thread before slideCount is incremented, so the folder index
                // is the old count; for example with slideCount 0 the image becomes part0/01.jpg.
                FACTORY_MEDIA = getDeploymentFolder(FACTORY_TEMP_LOCATION, slideCount);
                super.onPreExecute();
            }
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                adding.dismiss();
            }
            protected Void doInBackground(Void... params) {
                try {
                    // The count rises even if the root copy below fails, because the exception is
                    // only printed.
                    slideCount = slideCount + 1;
                    Shell shell = Shell.startRootShell();
                    Toolbox tb = new Toolbox(shell);
                    tb.copyFile(mFileTemp.getAbsolutePath(), FACTORY_MEDIA+File.separator+"0"+slideCount+".jpg", false, false);
                    shell.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    private void ClearContents() {
        // Restarts this screen with its own intent and no transition; the finished instance's
        // onDestroy and the new onCreate both wipe the cache folder.
        Intent restartIntent = getIntent();
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(restartIntent);
    }

    protected void onDestroy() {
        super.onDestroy();

        // Removes the slideshow cache and the temporary photo; BuildFromMedia also calls this
        // after a build.
        File cache = new File(OpenBox.getFactoryCacheDirectory(this.settings) + ".slideshow_temp");
        if (cache.exists()) deleteDirectory(cache);
        if (mFileTemp.exists()) mFileTemp.delete();
    }

    /**
     * Deletes recursively, children first, because File.delete fails on a non-empty directory. The
     * result reflects only the final delete of path itself, and a missing path returns false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null for a plain file or an unreadable directory; then true is
            // returned and path itself is left in place.
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void BuildFromMedia(final String bootName) {
        final ProgressDialog building = ProgressDialog.show(activity, null, getString(R.string.building), false, false);
        new AsyncTask<Void, Void, Void>() {
            // The zip path is made by appending to the same cache directory string as
            // ".slideshow_temp", not to that folder, so the onDestroy cleanup below leaves the zip
            // in place.
            String bootanimation_location = OpenBox.getFactoryCacheDirectory(settings)+bootName;
            protected void onPreExecute() {
                super.onPreExecute();
            }
            protected void onPostExecute(Void result) {
                File cachedFile = new File(bootanimation_location);
                // A missing zip after the background work is the only sign that the build failed,
                // since doInBackground reports nothing.
                if (!cachedFile.exists()) {
                    new messageHandler(activity).sendEmptyMessage(IMAGE_BUILD_ERROR);
                }
                else {
                    final Intent preview = new Intent(activity, ZipPreviewFeeder.class).putExtra("<DataPath>", bootanimation_location);
                    Toast.makeText(activity, getString(R.string.factory_slideshow_preview_install) + getString(R.string.line_break) + getString(R.string.line_break) + getString(R.string.cached_at) + bootanimation_location, Toast.LENGTH_LONG).show();
                    startActivity(preview);
                }
                onDestroy();
                // The part folders went with the cache, so the slides start over from part0.
                slideCount = 0;
                addImageLayout.removeViews(1, addImageLayout.getChildCount() - 1);
                build_factory_slideshow.setEnabled(false);
                building.dismiss();
            }
            protected Void doInBackground(Void... params) {
                String descFile = mWidth + " " + mHeight + " 1";
                for (int i = 0; i < slideCount; i++) {
                    // This follows the Android boot-animation desc.txt format: a header of width,
                    // height and 1 frame per second, then one "p count pause folder" line per
                    // part, with the last part looping forever. For example, 480x800 with three
                    // slides and a pause of 4 gives "480 800 1", "p 1 4 part0", "p 1 4 part1" and
                    // "p 0 0 part2".
                    descFile = descFile + (i == slideCount - 1 ? "\np 0 0 part" + i : "\np 1 " + np.getValue() + " part" + i);
                }
                descFile = descFile + "\n";

                // desc.txt is written at the top level of the cache folder, beside the part
                // folders, and that whole folder is then given to ZipManager.
                ZipManager.writeFile(descFile, FACTORY_TEMP_LOCATION + File.separator + "desc.txt");
                ZipManager.zipStoreFolder(FACTORY_TEMP_LOCATION, bootanimation_location);
                return null;
            }
        }.execute();

    }

    static class messageHandler extends Handler {
        /**
         * Static, so every new handler overwrites the activity that all handlers use; this class
         * only ever sends IMAGE_BUILD_ERROR.
         */
        private static Activity mActivity;

        messageHandler(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UNABLE_TO_WRITE_SD:
                    Crouton.makeText(mActivity, mActivity.getString(R.string.unable_to_sd) + " " + mActivity.getString(R.string.working_hard), Style.ALERT).show();
                    break;
                case IMAGE_BUILD_ERROR:
                    Crouton.makeText(mActivity, mActivity.getString(R.string.error_processing_request) + " " + mActivity.getString(R.string.working_hard), Style.ALERT).show();
                    break;
                case NO_CROP_APP:
                    Crouton.makeText(mActivity, mActivity.getString(R.string.wizard_slideshow_no_crop), Style.ALERT).show();
                    break;
            }
        }
    }
}
