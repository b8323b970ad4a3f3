package com.calbebex.bootbox;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

class ZipPreviewFeederMessageHandlerClosure2 implements DialogInterface.OnClickListener
{
	final ZipPreviewFeeder.messageHandler handler;
	
	ZipPreviewFeederMessageHandlerClosure2( ZipPreviewFeeder.messageHandler handler )
	{
		this.handler = handler;
	}
	
	@Override
	public void onClick( final DialogInterface dialog, final int id )
	{
		SharedPreferences.Editor editor = MainPrint.getSettingsEditor( ZipPreviewFeeder.messageHandler.mActivity );
		editor.putString( "cache_location", "/sdcard/BootBox" );
		editor.putBoolean( "cache_fix", true );
		editor.commit();
		ZipPreviewFeeder.messageHandler.mActivity.finish();
		Toast.makeText( ZipPreviewFeeder.messageHandler.mActivity, ZipPreviewFeeder.messageHandler.mActivity.getString( R.string.error_installing_reload_suggest ), 0 ).show();
        dialog.dismiss();
	}
}
