/*
 * Builds a signed, flashable recovery zip that reinstalls the currently installed boot animation,
 * running as an AsyncTask behind a horizontal progress dialog. doInBackground copies META-INF.zip
 * from assets into the temp backup folder and unpacks it. It fills the placeholders in the
 * updater-script, copies the installed file in under its device path through a root shell, zips
 * the folder and signs it into a second zip on external storage. onPostExecute or onCancelled then
 * report through the delegate and delete the temp folder and the unsigned zip, so only the signed
 * zip remains. The delegate must be assigned before execute is called.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calbebex.bootbox.MainPrint;
import com.calbebex.bootbox.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;

import kellinwood.security.zipsigner.ProgressEvent;
import kellinwood.security.zipsigner.ProgressListener;
import kellinwood.security.zipsigner.ZipSigner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

public class FlashableZipCreator extends AsyncTask<String, Integer, String> {
	public final static String TAG = "FlashableZipCreator";
	
	/**
	 * Result codes are passed to AsyncResponse.processFinish in their String.valueOf form, "0" or
	 * "1".
	 */
	public final static int DELEGATE_DONE = 0;
	public final static int DELEGATE_ERROR = 1;
	
	public final static String META_ZIP = "META-INF.zip";
	  
	  /**
	   * result is a DELEGATE_ code as a string; message is empty on success and a localized error
	   * text otherwise.
	   */
	  public interface AsyncResponse {
		    void processFinish(String result, String message);
		}
 
    public AsyncResponse delegate=null;
    
    private String backupFolder;
    private String backupZip;
    private String signedBackupZip;
    private Activity activity;
    private SharedPreferences settings;
    private ProgressDialog mProgressDialog;
    private String installationLocation;

    public FlashableZipCreator(Activity activity) {
    	this.activity = activity;
    	this.settings = MainPrint.getSettings(this.activity);
		this.backupFolder = OpenBox.getBackupZipTempDirectory(this.settings);
		// The unsigned zip is only an intermediate; it is deleted before each rebuild and again by
		// clearFiles.
		this.backupZip = Environment.getExternalStorageDirectory() + File.separator + "updateBootBox.zip";
		this.signedBackupZip = Environment.getExternalStorageDirectory() + File.separator + "signed-updateBootBox.zip"; 
		// Full path of the installed animation, made of the install directory plus the filename.
		// It is both the file copied into the backup and the value substituted for PATHX.
		this.installationLocation = OpenBox.getInstallLocation(this.settings) + OpenBox.getInstallFilename(this.settings);
    }
 
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Create new progress dialog.
        mProgressDialog = new ProgressDialog(this.activity);
        // Create horizontal style progress dialog.
        mProgressDialog.setMessage(this.activity.getString(R.string.backup_creating_flashable_zip));
        mProgressDialog.setIndeterminate(false);
        // Values published from doInBackground are percentages against this maximum of 100.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by the user; only onPostExecute or onCancelled dismiss
        // it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
 
    @Override
    protected String doInBackground(String... params) {      
        //Make sure we have the META-INF.zip file (Do we have everything to create the zip?).
    	if(extractAssets()){
    		Shell shell = null;
    		try {
    			//Extract the META-INF.zip file.
    			ZipFile zipFile = new ZipFile(this.backupFolder + File.separator + META_ZIP);
    			// Unpacks META-INF into backupFolder, producing the updater-script that
    			// createUpdaterScript edits next.
    			zipFile.extractAll(this.backupFolder);
    			
    			publishProgress(20);
    			
    			//Fill in the placeholders of the updater script.
    			if(this.createUpdaterScript()){
    				publishProgress(30);
    				
    				//Now that we have everything we need, delete META-INF.zip (cleanup!)
    				this.clearMetaZIP();
          
    				//Copy the installed animation to our backup folder.
    				String relativeInstallPath = "";
    				// Strips the leading slash so the path can be appended to backupFolder, e.g.
    				// /system/media/bootanimation.zip becomes system/media/bootanimation.zip. A
    				// path without a leading slash leaves this empty.
    				if(this.installationLocation.startsWith("/")){
    					relativeInstallPath = this.installationLocation.substring(1);
    				}
	        
    				publishProgress(50);
    				
    				//Create path for backup file.
    				File installParent = new File(this.installationLocation);
    				// Recreates the install directory inside the backup folder, e.g.
    				// backupFolder/system/media, so the copy below has a target and the zip
    				// mirrors the device path.
    				File animationFolder = new File(this.backupFolder + installParent.getParent());
    				animationFolder.mkdirs();
    				
    				publishProgress(60);
    				
    				//Copy file from here to there.
    				shell = Shell.startRootShell();
    				Toolbox tb = new Toolbox(shell);
    				publishProgress(70);
    				if(!tb.copyFile(this.installationLocation, this.backupFolder + relativeInstallPath, false, false)){
    					// A failed copy cancels the task, so onCancelled reports the error
    					// together with the install location.
    					this.cancel(true);
    				}else{	      
    					publishProgress(80);
    					//Clean up any old zips.
    					this.clearSignedZipFile();
    					this.clearBackupZipFile();
	        	
    					//Zip the entire backup directory.
    					ZipFile output = new ZipFile(this.backupZip);
    					ZipParameters parameters = new ZipParameters();
    					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
    					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
    					// Without the root folder, entries start at META-INF and the device path,
    					// which is the layout recovery expects inside a flashable zip.
    					parameters.setIncludeRootFolder(false);
    					output.createZipFileFromFolder(this.backupFolder, parameters, false, 0);
	        	
    					publishProgress(100);
	        	
    					//Sign the zip file.
    					this.signZIP(this.backupZip, this.signedBackupZip);
    				}
    			}else{
    				this.cancel(true);
    			}
			} catch (Exception e1) {
				// Any failure here, including zip4j, script or signing errors, cancels the task so
				// that onCancelled reports it.
				e1.printStackTrace();
				this.cancel(true);
			} finally {
				if (shell != null) shell.close();
			}
    	}
    	
    	return null;
    }
       
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	super.onProgressUpdate(progress);
    	mProgressDialog.setProgress(progress[0]);
    }
    
    @Override
    protected void onPostExecute(String result) {
    	
    	// The missing-file check covers the path where extractAssets failed without cancelling the
    	// task.
    	if(isCancelled() || !(new File(this.signedBackupZip).exists())){
    		delegate.processFinish(String.valueOf(DELEGATE_ERROR), this.activity.getString(R.string.logcat_check));
    	} else{
    		delegate.processFinish(String.valueOf(DELEGATE_DONE), "");
    	}
    	// The temp folder and the unsigned zip are removed in both outcomes; the signed zip is
    	// kept.
    	this.clearFiles();
    	mProgressDialog.dismiss();   	
    	
        super.onPostExecute(result);
    }
    
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	this.clearFiles();
    	mProgressDialog.dismiss();
    	delegate.processFinish(String.valueOf(DELEGATE_ERROR), 
    			String.format(this.activity.getString(R.string.backup_flashable_error), this.installationLocation));
    }
	
	private void signZIP(String fileToSign, String signTo) throws IOException, GeneralSecurityException, ClassNotFoundException, IllegalAccessException, InstantiationException{
		ZipSigner zipSigner = new ZipSigner();
		zipSigner.setKeymode("auto-testkey");
		// The listener runs on the background thread, so message text is posted to the UI thread.
		// Percentages go through publishProgress, which AsyncTask delivers to onProgressUpdate.
		zipSigner.addProgressListener(new ProgressListener() {
		    @Override
		    public void onProgress(ProgressEvent event) {
		        final String message = event.getMessage();
		        Runnable runnable = new Runnable() {
		            @Override
		            public void run() {
		        		mProgressDialog.setMessage(FlashableZipCreator.this.activity.getString(R.string.backup_flashable_signing) + '\n' + message);
		            }
		        };
		        
		        //The dialog may only be touched on the UI thread.
		        FlashableZipCreator.this.activity.runOnUiThread(runnable);
		        
		        //Update the progress bar.
		        int percentDone = event.getPercentDone(); 
		        publishProgress(percentDone);
		    }
		});
		
		zipSigner.signZip(fileToSign, signTo);
	}
	
	private boolean createUpdaterScript(){
		boolean valid = true;
		// Path of the updater-script inside the extracted META-INF tree.
		String updaterScriptFile = this.backupFolder + "META-INF" + File.separator + "com" + File.separator + "google" + File.separator + "android" + File.separator + "updater-script";
		String script = readFromFile(updaterScriptFile);
		
		// An unreadable or empty script makes this method return false, which cancels the task.
		if(!script.isEmpty()){
			//Get today's date.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date()); // Now use today date.
	  		//Month is from 0-11 so add one to get actual month.
	  		int updateMonth = calendar.get(Calendar.MONTH) + 1;
	  		int updateDay   = calendar.get(Calendar.DAY_OF_MONTH);
	  		int updateYear  = calendar.get(Calendar.YEAR);
	  		String updatedOn = updateMonth + "/" + updateDay + "/" + updateYear;
			
			//Replace LOCX, PATHX, X.X and DATEX
			script = script.replace("LOCX", OpenBox.getInstallLocationParent(this.settings));
			script = script.replace("PATHX", this.installationLocation);
			// Only the first four characters of the stored version are used. A shorter stored
			// version throws, and the catch in doInBackground turns that into a cancellation.
			script = script.replace("X.X", this.settings.getString("version", "").substring(0, 4));
			script = script.replace("DATEX", updatedOn);
		  		
			// Overwrites the script in place so that the zipped copy carries the substituted
			// values.
			valid = this.writeToFile(script, updaterScriptFile);
		}else{
			valid = false;
		}
		
		return valid;
		
	}
	
	private void clearSignedZipFile(){
		File file = new File(this.signedBackupZip);
		if(file.exists()){
			file.delete();
		}
	}
	
	private void clearBackupZipFile(){
		File file = new File(this.backupZip);
		if(file.exists()){
			file.delete();
		}
		// Reports the 90 percent step of the build sequence.
		this.publishProgress(90);
	}
	
	private void clearMetaZIP(){
		File file = new File(this.backupFolder + File.separator + META_ZIP);
		if(file.exists()){
			file.delete();
		}
		// Reports the 40 percent step of the build sequence.
		this.publishProgress(40);
	}
	
	/**
	 * Deletes the whole temp backup folder, including the META-INF tree and the copied animation,
	 * then deletes the unsigned zip.
	 */
	private void clearFiles(){
		File directory = new File(this.backupFolder);
		if( directory.isDirectory() ){
			OpenBox.deleteDirectory(directory);
		}
		this.clearBackupZipFile();
	}
	
	/**
	 * Copies META-INF.zip from the app assets into backupFolder unless it is already there.
	 * Returns false if any exception occurs.
	 */
	private boolean extractAssets(){
		boolean success = true;
		
		File file = new File(this.backupFolder + File.separator + META_ZIP);
		
		if(!file.exists()){
			try{
				InputStream is = this.activity.getAssets().open(META_ZIP);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();

				FileOutputStream fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Returns true only if the whole string was written and the stream closed without an
	 * IOException.
	 */
	private boolean writeToFile(String data, String textFile) {
		
		try {
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(textFile));
	        outputStreamWriter.write(data);
	        outputStreamWriter.close();
	        return true;
	    }
	    catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	        return false;
	    } 
	}
	
	/**
	 * Returns the file text with each line ending in a newline, or an empty string if the file
	 * cannot be opened or read.
	 */
	private String readFromFile(String textFile) {

		String ret = "";

		try {
			InputStream inputStream = new FileInputStream(textFile);
			
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString + '\n');
				}
				
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
