package com.calbebex.bootbox;

import android.content.DialogInterface;

class ZipPreviewFeederMessageHandlerClosure3 implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure3( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int id )
	{
        dialog.dismiss();            
	}
}
