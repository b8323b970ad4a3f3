package com.calbebex.bootbox;

import android.content.DialogInterface;

class ZipPreviewFeederMessageHandlerClosure implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( final DialogInterface dialog, final int id )
	{
        dialog.dismiss();
        ZipPreviewFeeder.messageHandler.mActivity.finish();
	}
}
