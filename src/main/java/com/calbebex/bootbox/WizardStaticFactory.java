/*
 * Builds a single-frame boot animation zip from one picked image, with an optional text watermark.
 * Picking an image (request 0) copies it into the cache folder as the frame file. It then starts a
 * crop (request 5) at the typed width and height. The crop result is watermarked, previewed and
 * enables the build button, whose name dialog runs BuildFromMedia. That method writes desc.txt and
 * zips the folder in the background, then opens a preview. mWidth and mHeight, fixed when the crop
 * starts, are shared by the watermark placement and desc.txt, and the watermark fields set in the
 * settings dialog only take effect on the next crop result.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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

import yuku.ambilwarna.AmbilWarnaDialog;

public class WizardStaticFactory extends SherlockActivity implements View.OnClickListener{

	public static final String TAG = "WizardStaticFactory";
	/**
	 * Name of the only frame, kept inside the part0 folder so the zip holds it as that part's
	 * single image.
	 */
	public static final String TEMP_PHOTO_FILE_NAME = "01.jpg";
	private EditText factory_image_height, factory_image_width, factory_static_watermark;
	private File mFileTemp;
	private ImageButton watermarkSettings;
	private ImageView previewView;
    private Button build_factory_image, clear_contents;
	/**
	 * factoryTempLocation is the root that gets zipped; factoryMedia is its part0 subfolder,
	 * matching the part name written into desc.txt.
	 */
	private String factoryTempLocation, factoryMedia;
	private SharedPreferences settings;
	private messageHandler msg;
	/**
	 * Captured from the size fields when the crop starts, then reused for watermark placement and
	 * the desc.txt header.
	 */
	private int mHeight;
	private int mWidth;
	private int watermarkColorValue = Color.WHITE;
	private int watermarkTextSize = 100;
	/**
	 * Index of the checked radio child: 0 top-left, 1 top-right, 3 bottom-right, anything else
	 * (including 2 or -1) bottom-left.
	 */
	private int watermarkPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_static);
		settings = MainPrint.getSettings(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initFields();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns message codes into alert croutons: 2 when the built zip is missing, 3 when external
	 * storage is not mounted; other codes are ignored.
	 */
	static class messageHandler extends Handler{

		/**
		 * The activity this handler shows its croutons on.
		 */
		private Activity mActivity;

		messageHandler(Activity activity){
			mActivity=activity;
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WizardSlideshowFactory.IMAGE_BUILD_ERROR:
				Crouton.makeText(mActivity, mActivity.getString(R.string.error) + mActivity.getString(R.string.working_hard), Style.ALERT).show();
				break;
			case WizardSlideshowFactory.UNABLE_TO_WRITE_SD:
				Crouton.makeText(mActivity, mActivity.getString(R.string.error) + mActivity.getString(R.string.unable_to_sd), Style.ALERT).show();
				break;
			}
		}
	}

	private void initFields(){

		factory_image_width = (EditText)findViewById(R.id.factory_image_width);
		factory_image_height = (EditText)findViewById(R.id.factory_image_height);
		factory_static_watermark = (EditText)findViewById(R.id.factory_static_watermark);

		// Prefills the crop size with the display size so the default frame matches the screen.
		factory_image_width.setText(Integer.toString(OpenBox.getMeasuredDisplayWidth(this)));
		factory_image_height.setText(Integer.toString(OpenBox.getMeasuredDisplayHeight(this)));

		watermarkSettings = (ImageButton) findViewById(R.id.watermark_settings);
		watermarkSettings.setOnClickListener(this);

		msg = new messageHandler(this);
		// The suffix is appended with no separator, so the cache directory string alone decides
		// where this folder sits.
		factoryTempLocation=OpenBox.getFactoryCacheDirectory(settings) + ".slideshow_temp";
		factoryMedia=factoryTempLocation + File.separator + "part0";
		File FACTORY_TEMP_DIRECTORY = new File(factoryMedia);
		// mkdirs also creates the .slideshow_temp root that the build later zips.
		if(!FACTORY_TEMP_DIRECTORY.isDirectory()){
			FACTORY_TEMP_DIRECTORY.mkdirs();
		}
		String state = Environment.getExternalStorageState();    
		// mFileTemp is assigned only when storage is mounted; otherwise it stays null and message
		// 3 is shown instead.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFileTemp = new File (factoryMedia,TEMP_PHOTO_FILE_NAME);
		}else{
			msg.sendEmptyMessage(WizardSlideshowFactory.UNABLE_TO_WRITE_SD);
		}

		previewView = (ImageView) findViewById(R.id.image_preview);
		build_factory_image = (Button) findViewById(R.id.build_factory_image);

		findViewById(R.id.select_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});
	}

	private void selectImage() {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The request code routes the picked content to its case of onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Select Image"), WizardSlideshowFactory.PICK_FILE_RESULT_CODE); 
	}

	/**
	 * Runs inside the try of the pick case, so a non-numeric size field lands in that catch and shows the
	 * error toast. The crop reads and writes the same frame file, and aspect uses the raw sizes,
	 * e.g. 720 by 1280 gives a 720:1280 ratio.
	 */
	private void startCropImage() {
		mWidth=Integer.parseInt(factory_image_width.getText().toString());
		mHeight=Integer.parseInt(factory_image_height.getText().toString());
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("outputX", mWidth);
		intent.putExtra("outputY", mHeight);
		intent.putExtra("aspectX", mWidth);
		intent.putExtra("aspectY", mHeight);
		startActivityForResult(intent, WizardSlideshowFactory.REQUEST_CODE_CROP_IMAGE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {  
		// Cancelled or failed results are ignored, leaving the current preview and buttons as they
		// were.
		if (resultCode == Activity.RESULT_OK){    

			switch(requestCode){ 

			case WizardSlideshowFactory.PICK_FILE_RESULT_CODE:
				// convert Uri to be File
				try{
					// The picked content is copied to a real file because the crop screen is given
					// a file path, not a Uri.
					InputStream inputStream = getContentResolver().openInputStream(data.getData());

					FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
					OpenBox.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
					startCropImage();
				}catch(Exception e){
					Toast.makeText(this, getString(R.string.error_processing_request) + getString(R.string.working_hard), Toast.LENGTH_LONG).show();    
					e.printStackTrace();
				}
				break;
			// The size fields are locked so mWidth and mHeight keep matching the cropped frame
			// until ClearContents unlocks them.
			case WizardSlideshowFactory.REQUEST_CODE_CROP_IMAGE:
				boolean frameExists = mFileTemp.exists();
				factory_image_width.setEnabled(false);
				factory_image_height.setEnabled(false);
				String path = data.getStringExtra("image-path");
				// Returning here skips the preview but leaves the size fields disabled.
				if (path == null) {
					return;
				}
				// Decodes the frame file itself; the returned path is only checked for null.
				Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
				previewView.setImageBitmap(attemptWritingOnImage(bitmap));
				// Posted so the scroll runs after layout has placed the new preview and the bottom
				// view has its final position.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						ScrollView factory_scrollview = (ScrollView)findViewById(R.id.factory_scrollview);
						factory_scrollview.scrollTo(0, ((LinearLayout)findViewById(R.id.factory_image_bottom)).getBottom());
					}
				});
				clear_contents = (Button)findViewById(R.id.clear_factory_image);
				clear_contents.setEnabled(frameExists);
				clear_contents.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClearContents();
					}
				});
				// Building is allowed only while the frame file exists on disk.
				build_factory_image.setEnabled(frameExists);
				build_factory_image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final EditText input = new EditText(WizardStaticFactory.this);
						// Default name is unique by timestamp; ".zip" is appended when Build is
						// pressed.
						input.setText("bootanimation_factory_image_"+System.currentTimeMillis());
						AlertDialog.Builder info = new AlertDialog.Builder(WizardStaticFactory.this);
						info.setView(input)
						.setTitle(getString(R.string.enter_anim_name))
						.setPositiveButton(getString(R.string.build), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final String buildName=input.getText().toString() + ".zip";
								BuildFromMedia(buildName);
							}
						})
						.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert=info.create();
						alert.show();
					}
				});
				break;
			}
		}
	}
	/**
	 * An empty watermark returns the bitmap as is and leaves the file untouched. Otherwise the
	 * text is drawn on a copy, and the frame file is overwritten as JPEG at quality 90 so the zip
	 * carries the watermark. Any exception returns the unmarked bitmap.
	 */
	private Bitmap attemptWritingOnImage(Bitmap bitmap) {
		String watermark = factory_static_watermark.getText().toString();
		boolean isEmptyWatermarkString = watermark.isEmpty();
		try {
			if (!isEmptyWatermarkString){
				final int offset = 20; /* Edge spacing for drawing watermark */
				// A mutable ARGB copy is needed because Canvas cannot draw into an immutable
				// decoded bitmap.
				Bitmap markedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				FileOutputStream out = new FileOutputStream(mFileTemp);
				TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setColor(watermarkColorValue);
				textPaint.setTextSize(watermarkTextSize);
				textPaint.setTextScaleX(1.f);
				textPaint.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
				// Alpha 100 of 255 makes the text translucent, whatever alpha the chosen color
				// had.
				textPaint.setAlpha(100);
				// Text wraps at mWidth, so long watermarks break into several lines instead of
				// running off the frame.
				StaticLayout mTextLayout = new StaticLayout(factory_static_watermark.getText().toString(), textPaint, mWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
				Canvas c = new Canvas(markedBitmap);
				// save and restore confine the translate to this one drawing.
				c.save();
				// The layout is as wide as the frame, so the right-hand positions use the widest
				// line of text instead.
				int textWidth = 0;
				for (int i = 0; i < mTextLayout.getLineCount(); i++) textWidth = Math.max(textWidth, (int) Math.ceil(mTextLayout.getLineWidth(i)));
				// Example for bottom placement: with mHeight 1280 and a layout 120 px tall, y =
				// 1280 - 120 - 20 = 1140, and x is 20 for bottom-left.
				switch(watermarkPosition){
					case 0: c.translate(offset, offset);
							break;
					case 1: c.translate(mWidth - textWidth - offset, offset);
							break;
					case 3: c.translate(mWidth - textWidth - offset, mHeight - mTextLayout.getHeight() - offset);
							break;
					default:c.translate(offset, mHeight - mTextLayout.getHeight() - offset);
							break;
				}
				mTextLayout.draw(c);
				c.restore();
				markedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				return markedBitmap;
			}else{
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * Only resets the UI; the frame file stays on disk until the next pick overwrites it or
	 * onDestroy deletes it.
	 */
	private void ClearContents(){
		factory_image_height.setEnabled(true);
		factory_image_width.setEnabled(true);
		previewView.setImageBitmap(null);
		clear_contents.setEnabled(false);
		build_factory_image.setEnabled(false);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		final File FACTORY_TEMP_MEDIA = new File(settings.getString("cache_location", Environment.getExternalStorageDirectory() + File.separator+"BootBox") + File.separator + "Factory" + File.separator + ".factory_temp");
		if(FACTORY_TEMP_MEDIA.exists()){
			deleteDirectory(FACTORY_TEMP_MEDIA);
		}
		// mFileTemp is null when storage was not mounted at start.
		if(mFileTemp != null && mFileTemp.exists())  mFileTemp.delete();
	}
	/**
	 * Deletes children depth-first, then the path itself, and returns that final delete's result.
	 * When listFiles returns null, true is returned before anything is deleted; a path that does
	 * not exist returns the result of delete.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	private void BuildFromMedia(final String bootName){
		// Modal and not cancelable, so the user waits until onPostExecute dismisses it.
		final ProgressDialog building=ProgressDialog.show(this, null,getString(R.string.building) + "...", false, false);
		new AsyncTask<Void, Void, Void>() {
			// The zip is written beside the temp folder, in the factory cache directory, under the
			// entered name.
			String bootanimation_location = OpenBox.getFactoryCacheDirectory(settings) + bootName;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				// Success is judged only by whether the zip file exists afterwards.
				if(!new File(bootanimation_location).exists()){
					msg.sendEmptyMessage(WizardSlideshowFactory.IMAGE_BUILD_ERROR);
				}else{
					final Intent preview = new Intent(WizardStaticFactory.this, ZipPreviewFeeder.class).putExtra("<DataPath>", bootanimation_location);
					Toast.makeText(WizardStaticFactory.this,getString(R.string.factory_image_preview_install) + getString(R.string.line_break) + getString(R.string.line_break) + getString(R.string.cached_at) + bootanimation_location, Toast.LENGTH_LONG).show();
					startActivity(preview);
				}
				// Cleanup runs before the dialog is dismissed, whether or not the build succeeded.
				// It deletes the frame, so the screen is cleared and a new image is needed to build
				// again.
				onDestroy();
				ClearContents();
				building.dismiss();
			}
			@Override
			protected Void doInBackground(Void... params) {
				// For 720 by 1280 this writes "720 1280 1" then "p 0 0 part0" and "p". That is
				// width, height and 1 frame per second, and part0 plays with a loop count of 0 and
				// a pause of 0.
				ZipManager.writeFile(mWidth + " " + mHeight + " 1\n" + "p 0 0 part0\np\n", factoryTempLocation + File.separator + "desc.txt");
				// The whole temp root is zipped, so desc.txt and part0/01.jpg both end up in the
				// archive.
				ZipManager.zipStoreFolder(factoryTempLocation, bootanimation_location);
				return null;
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.watermark_settings:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View addView = getLayoutInflater().inflate(R.layout.dialog_watermark_settings, null);
				builder.setInverseBackgroundForced(true);
				builder.setView(addView).setCancelable(true);
				final AlertDialog settingsDialog = builder.create();
				final EditText textSize = (EditText)addView.findViewById(R.id.watermark_text_size);
				final RadioGroup radioTextPositions = (RadioGroup)addView.findViewById(R.id.radioTextPositions);
				final ImageView watermarkColor = (ImageView)addView.findViewById(R.id.watermark_color);
				watermarkColor.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picker always opens on black; only OK changes the swatch and the
						// stored watermark color.
						AmbilWarnaDialog dialog = new AmbilWarnaDialog(WizardStaticFactory.this, Color.BLACK, new AmbilWarnaDialog.OnAmbilWarnaListener() {

							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								watermarkColor.setBackgroundColor(color);
								watermarkColorValue=color;
							}
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {
							}
						});
						dialog.show();
					}
				});
				addView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With nothing checked, findViewById(-1) gives null and indexOfChild
						// returns -1, which falls to bottom-left. The index follows child order in
						// the layout, not the button ids.
						int radioButtonID = radioTextPositions.getCheckedRadioButtonId();
						View radioButton = radioTextPositions.findViewById(radioButtonID);
						watermarkPosition = radioTextPositions.indexOfChild(radioButton);
						try{
							// An invalid size keeps the previous value, and the dialog still
							// closes.
							watermarkTextSize=Integer.parseInt(textSize.getText().toString());
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
						settingsDialog.dismiss();
					}
				});
				addView.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						settingsDialog.dismiss();
					}
				});
				settingsDialog.show();
				break;
		}
	}
}
