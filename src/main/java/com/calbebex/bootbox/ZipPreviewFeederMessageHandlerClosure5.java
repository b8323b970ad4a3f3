package com.calbebex.bootbox;

import android.content.DialogInterface;

import com.calbebex.utils.CMDProcessor;
import com.calbebex.utils.FileManager;

import org.sufficientlysecure.rootcommands.Shell;
import org.sufficientlysecure.rootcommands.Toolbox;

class ZipPreviewFeederMessageHandlerClosure5 implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure5( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int id )
	{
		FileManager.imageAdress.clear();
    	FileManager.deleteTempDirectory();
		// reboot
    	try {
    		Shell shell = Shell.startRootShell();
    		new Toolbox( shell ).reboot( 1 );
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		CMDProcessor cmd = new CMDProcessor();
    		cmd.su.run( "busybox killall system_server" );
    	}
        dialog.dismiss();            
	}
}
