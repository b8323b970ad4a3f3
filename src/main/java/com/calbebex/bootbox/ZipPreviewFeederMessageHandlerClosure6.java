package com.calbebex.bootbox;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.calbebex.utils.CMDProcessor;
import com.calbebex.utils.FileManager;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

class ZipPreviewFeederMessageHandlerClosure6  implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure6( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int id )
	{
		dialog.dismiss();
		ProgressDialog rebooting = ProgressDialog.show( ZipPreviewFeeder.messageHandler.mActivity, null, ZipPreviewFeeder.messageHandler.mActivity.getString( R.string.rebooting ), false, false );
		rebooting.show();
		// reboot
    	FileManager.imageAdress.clear();
    	FileManager.deleteTempDirectory();

		try {
    		Shell shell = Shell.startRootShell();
    		new Toolbox( shell ).reboot( 2 );
    	} 
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    		CMDProcessor cmd = new CMDProcessor();
    		cmd.su.run( "reboot" );
    	}
		 
	}
}
