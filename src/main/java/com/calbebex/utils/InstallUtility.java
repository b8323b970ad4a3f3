/*
 * Copies a boot animation file to its install path as an AsyncTask behind a spinner dialog and
 * reports the outcome through the delegate. doInBackground works through a root shell. With
 * useRoot, it remounts the parent of the install location read-write, copies the file, sets mode
 * 0644 and remounts read-only, trying a second source under /sdcard/BootBox/ if the first copy
 * fails. onPostExecute optionally deletes the source, then reports success, fallback or error,
 * checked in that order. The delegate must be assigned before execute is called.
 */
package com.calbebex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calbebex.bootbox.MainPrint;

import java.io.File;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

public class InstallUtility extends AsyncTask<String, Integer, String> {
	public static final String TAG = "InstallUtility";
	
	/**
	 * Codes passed to processFinish as strings, e.g. "2" for the fallback install.
	 */
	public static final int DELEGATE_INSTALLED_SUCCESS = 0;
	public static final int DELEGATE_INSTALLED_ERROR = 1;
	public static final int DELEGATE_INSTALLED_SYMLINK = 2;

	private String source;
	private String destination;
	private boolean keepSource;
	/**
	 * Written only in doInBackground and read in onPostExecute; AsyncTask makes those writes
	 * visible on the UI thread.
	 */
	private boolean installed = false;
	private boolean symlink = false; /* set when the animation was installed by the fallback
	 * 									copy from /sdcard/BootBox/
	 */
	private String dialogMessage;
	private ProgressDialog mProgressDialog;
	private Context context;
	private boolean useRoot;
	
	public AsyncResponse delegate=null;
	  
	  public interface AsyncResponse {
		    void processFinish(String output);
	}

    /**
     * Does the same as the Context constructor below. The dialog is created here and shown in
     * onPreExecute.
     */
    public InstallUtility(Activity activity, String source, String destination, String installMessage, boolean keepSource, boolean useRoot) {
    	this.source = source;
    	this.destination = destination;
    	this.keepSource = keepSource;
    	this.dialogMessage = installMessage;
    	this. useRoot = useRoot;
    	this.context = activity;
    	mProgressDialog = new ProgressDialog(activity);
    }
    
    public InstallUtility(Context context, String source, String destination, String installMessage, boolean keepSource, boolean useRoot) {
    	this.source = source;
    	this.destination = destination;
    	this.keepSource = keepSource;
    	this.dialogMessage = installMessage;
    	this.useRoot = useRoot;
    	this.context = context;
    	mProgressDialog = new ProgressDialog(context);
    }
 
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //Create spinner style progress dialog.
        mProgressDialog.setMessage(this.dialogMessage);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
      
    @Override
    protected String doInBackground(String... params) {
    	Shell shell = null;
    	try{
    		//If selected animation is what is installed then don't install it again.
    		if(this.source.equals(this.destination)){
    			installed = true;
    		}else{
	    		shell = Shell.startRootShell();
	    		Toolbox tb = new Toolbox(shell);
	    		
	    		if(this.useRoot){
		    		// The mount point is the install location parent wrapped in separators; e.g. a
		    		// parent of system gives /system/.
		    		String mountLocation = File.separator + OpenBox.getInstallLocationParent(MainPrint.getSettings(context)) +
		    				File.separator;
		    		
		    		Log.d(TAG, "Mounting " + mountLocation);
		    		// If the remount fails, nothing is copied and the result stays as an error.
		    		if(tb.remount(mountLocation, "RW")){
		    			//Copy selected boot animation over.
		    			if(tb.copyFile(this.source, this.destination, false, false)){
		    				tb.setFilePermissions(this.destination, "0644");
		    				installed = true;
		    				Log.d(TAG, "Animation successfully copied.");
		    			}else if(tb.copyFile(this.source.replace(OpenBox.getCacheDirectory(MainPrint.getSettings(
		    					context)), "/sdcard/BootBox/"), this.destination, false, false)){
		    				Log.d(TAG, "The symlink installation method exited.");
		    				tb.setFilePermissions(this.destination, "0644");
		    				symlink = true;
		    			}
		    			// Remounts read-only after either copy attempt, whether or not it
		    			// succeeded.
		    			tb.remount(mountLocation, "RO");
		    		}
	    		}else{
	    			// Without useRoot, the copy is made directly, with no remount or permission
	    			// change.
	    			if(tb.copyFile(this.source, this.destination, false, false)){
	    				installed = true;
	    			}
	    		}
    		}
    	}catch(Exception e){
    		// The result stays as an error.
    		Log.e(TAG, "Exception!", e);
    	}finally{
    		if(shell != null) shell.close();
    	}
    	
		return null;
		
    }
    
    @Override
    protected void onPostExecute(String result) {
    	//If the user doesn't want to keep the source file, delete it.
    	if(!this.keepSource){
    		File file = new File(this.source);
    		if(file.exists()){
    			file.delete();
    		}
    	}
    	
    	// installed takes precedence over symlink; if both are false, an error is reported.
    	if(installed){
    		delegate.processFinish(String.valueOf(DELEGATE_INSTALLED_SUCCESS));
    	}else if(symlink){
    		delegate.processFinish(String.valueOf(DELEGATE_INSTALLED_SYMLINK));
    	}else{
    		delegate.processFinish(String.valueOf(DELEGATE_INSTALLED_ERROR));
    	}
    	mProgressDialog.dismiss();
        super.onPostExecute(result);
    }
}
