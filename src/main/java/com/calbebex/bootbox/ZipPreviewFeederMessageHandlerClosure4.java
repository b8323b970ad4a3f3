package com.calbebex.bootbox;

import android.content.DialogInterface;

class ZipPreviewFeederMessageHandlerClosure4 implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure4( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int id )
	{
        if ( this.handler.end )
        {
        	ZipPreviewFeeder.messageHandler.mActivity.finish();
        }
        dialog.dismiss();            
	}
}
