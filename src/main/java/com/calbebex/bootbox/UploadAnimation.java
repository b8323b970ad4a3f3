/*
 * Collects the details for an animation upload, a cropped thumbnail and a zip file, then passes
 * everything to UploadPreviewFeeder. The thumbnail path runs from a recommendation dialog to an
 * image picker; the picked image is copied into mFileTemp, cropped in place and shown, and only
 * then is thumbnailSelected set. The upload button checks the required fields, opens a zip picker,
 * and checks and renames the chosen file before starting the preview with all values as extras.
 * The static uploadComplete flag closes this screen in onResume once the preview reports success,
 * and mFileTemp is deleted when the activity is destroyed.
 */
package com.calbebex.bootbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.calbebex.utils.FileManager;
import com.calbebex.utils.OpenBox;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class UploadAnimation extends SherlockActivity {
	
	/**
	 * A single name serves both the cache-directory thumbnail and the internal-storage fallback.
	 */
	public static final String TEMP_PHOTO_FILE_NAME = "temp_thumb.jpg";
	/**
	 * Static so other screens can set it: initFields resets it to false and UploadPreviewFeeder's
	 * messageHandler$3 sets it to true.
	 */
	public static boolean uploadComplete;
	/**
	 * These codes tell onActivityResult which of the three pickers returned.
	 */
	public static final int REQUEST_CODE_THUMBNAIL = 1, REQUEST_CODE_CROP_IMAGE = 2, REQUEST_CODE_ANIMATION = 3;
	private EditText authorName, contactEmail, animationName, youtubePreview, animationCategoryText, notesText;
	private File mFileTemp;
	private ImageView mImageView;
	public static final String TAG = "UploadAnimation";
	private CheckBox uploaderExplicit;
	private SharedPreferences settings;
	private Spinner targetResolution;
	/**
	 * Set only after a crop result decodes, and required by canPost.
	 */
	private boolean thumbnailSelected = false;
	/**
	 * Kept so the anonymous listeners can use this activity as a Context.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_upload);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		activity = this;
		
		settings = MainPrint.getSettings(this);
		
		initFields();
		
		// The image picker opens only after the user confirms the recommendation dialog.
		findViewById(R.id.buttonGetThumbnail).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
    			alertDialog.setTitle(getString(R.string.bootbox_recommendation));
    			alertDialog.setMessage(getString(R.string.upload_rec_thumb));
    			alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					selectImage();
    				}
    			});
    			alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.cancel();
    				}
    			});
    			alertDialog.show();
				
			}
		});

		findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(canPost()){
					selectAnimation();
				}else{
					Crouton.makeText(activity, getString(R.string.error_incomplete_fields), Style.ALERT).show();
				}
			}
		});

		mImageView = (ImageView) findViewById(R.id.animationThumbnail);
		String state = Environment.getExternalStorageState();
		// Uses the configured cache directory when external storage is mounted and otherwise the
		// app's private files directory.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mFileTemp = getTempThumb(settings);
		} else {
		    mFileTemp= new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
		}
	}
	
	/**
	 * Static so other classes can find the same thumbnail file from the settings alone.
	 */
	public static File getTempThumb(SharedPreferences settings){
		return new File(OpenBox.getCacheDirectory(settings), TEMP_PHOTO_FILE_NAME); 
	}

	
	private void initFields(){
		uploadComplete = false;
		
		authorName = (EditText) findViewById(R.id.uploader_user_name);
		contactEmail = (EditText) findViewById(R.id.uploader_email);
		animationName = (EditText) findViewById(R.id.uploader_anim_name);
		youtubePreview = (EditText) findViewById(R.id.uploader_youtube);
		animationCategoryText = (EditText) findViewById(R.id.uploader_animation_category);
		notesText = (EditText) findViewById(R.id.uploader_animation_notes);
		targetResolution = (Spinner) findViewById(R.id.uploader_target_resolution);
		uploaderExplicit = (CheckBox) findViewById(R.id.uploader_explicit);
	}

	/**
	 * isEmpty does not trim, so a field holding only spaces counts as filled.
	 */
	private boolean canPost() {
		//only requires name, email, animation name, and thumbnail selection
		return !authorName.getText().toString().isEmpty()
				&& !contactEmail.getText().toString().isEmpty()
				&& !animationName.getText().toString().isEmpty()
				&& thumbnailSelected;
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
	
	@Override
	protected void onResume() {
		// Closes this screen when returning from a preview that marked the upload complete.
		if(uploadComplete){
			finish();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		//Delete file when user leaves activity
		if(mFileTemp.exists()){
			// The temporary thumbnail is deleted whether or not an upload took place.
			mFileTemp.delete();
		}
		super.onDestroy();
	}
	
	//Thumbnail selector
	private void selectImage(){
		Intent intent = new Intent();
	    // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which the
	    // thumbnail copy needs.
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("image/*");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_select_thumbnail)), REQUEST_CODE_THUMBNAIL);
	}
	
	//animation selector
	private void selectAnimation(){
		Intent intent = new Intent();
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("application/zip");
	    intent.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(Intent.createChooser(intent, getString(R.string.load_boot)), REQUEST_CODE_ANIMATION);
	}

	private void startCropThumbImage() {
		// The crop screen reads and writes the same mFileTemp path, so the cropped image replaces
		// the copied original.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		// Output is 128 by 128 pixels, and equal aspect values keep the crop square.
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("aspectX", 128);
		intent.putExtra("aspectY", 128);
		
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return early, before the call to super.
		if (resultCode != RESULT_OK) return;

	    switch (requestCode) {

	    case REQUEST_CODE_THUMBNAIL:

            try {
                // The picked image is copied into mFileTemp because the crop screen works on a
                // file path, not a content Uri.
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                OpenBox.copyStream(inputStream, fileOutputStream);
                fileOutputStream.close();
                inputStream.close();

                startCropThumbImage();

            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_processing_request) + " " + getString(R.string.working_hard), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            break;

	        case REQUEST_CODE_CROP_IMAGE:

	                String path = data.getStringExtra("image-path");
	                // A missing path means no crop came back, so thumbnailSelected stays false.
	                if (path == null) {	
						return;
	                }
	                Bitmap bitmap;
					// The bitmap is decoded from mFileTemp, which the crop overwrote.
					bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
					thumbnailSelected = true;
	                mImageView.setImageBitmap(bitmap);

	            break;
	            
	        case REQUEST_CODE_ANIMATION:
	        	
	        	// A file Uri's path is used directly; a content Uri's zip is copied into the cache.
	        	String currentDataPath = data.getData() == null ? null : OpenBox.getPickedFilePath(this, data.getData(), OpenBox.getCacheDirectory(settings));
					        	
	        	// Rejects files that are not .zip or whose size is 1024*1024*20 = 20,971,520 bytes
	        	// or more.
	        	if(currentDataPath == null || !currentDataPath.endsWith(".zip")
	        			|| new File(currentDataPath).length() >= 1024*1024*20){
	        			Crouton.makeText(activity, getString(R.string.error) + getString(R.string.upload_unsupported_file), Style.ALERT).show();
	        			break;
	        	}
	        	
	        	//Remove whitespace from the file name
	            if(currentDataPath.contains(" ")){
	            	try {
						// replaceAll works on the whole path, so "/sdcard/my anim.zip" becomes
						// "/sdcard/myanim.zip", and spaces in directory names are removed too; if
						// the copy throws, the original path is kept.
						FileManager.safeCopyFile(new File(currentDataPath), new File(currentDataPath.replaceAll("\\s", "")));
						currentDataPath = currentDataPath.replaceAll("\\s", "");
						Toast.makeText(this, getString(R.string.load_boot_char_removed), Toast.LENGTH_LONG).show();
	        		} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.load_boot_char_removal_error), Toast.LENGTH_LONG).show();
					}
	        	}
	            
	          //Do the same for ( and )
	            if(currentDataPath.contains("(") || currentDataPath.contains(")")){
	            	try {
						// This runs on the path already stripped of whitespace, so "anim (1).zip"
						// ends up as "anim1.zip".
						FileManager.safeCopyFile(new File(currentDataPath), new File(currentDataPath.replaceAll("\\(","").replaceAll("\\)", "")));
						currentDataPath = currentDataPath.replaceAll("\\(", "").replaceAll("\\)", "");
						Toast.makeText(this, getString(R.string.load_boot_char_removed), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.load_boot_char_removal_error), Toast.LENGTH_LONG).show();
					}
	        	}
	            
					// The contact email is sent under both <ContactEmail> and <AuthorEmail>;
					// <TargetRes> removes every "x", so "1080x1920" becomes "10801920", while
					// <TargetResRaw> keeps the text as shown.
					Intent preview = new Intent(activity, UploadPreviewFeeder.class)
							.putExtra("<DataPath>", currentDataPath)
							.putExtra("<AuthorName>", authorName.getText().toString())
							.putExtra("<ContactEmail>", contactEmail.getText().toString())
							.putExtra("<AnimationName>", animationName.getText().toString())
							.putExtra("<AuthorEmail>", contactEmail.getText().toString())
							.putExtra("<YouTube>", youtubePreview.getText().toString())
							.putExtra("<TargetRes>", targetResolution.getSelectedItem().toString().replaceAll("x", ""))
							.putExtra("<TargetResRaw>", targetResolution.getSelectedItem().toString())
							.putExtra("<Category>", animationCategoryText.getText().toString())
							.putExtra("<Explicit>", String.valueOf(uploaderExplicit.isChecked()))
							.putExtra("<Notes>", notesText.getText().toString())
							.putExtra("<AnimIcon>", mFileTemp.getPath());
					startActivity(preview);
	        
	            break;

	    }

	    super.onActivityResult(requestCode, resultCode, data);

	}
	
	
}
