package com.calbebex.bootbox;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.calbebex.utils.FileManager;

class ZipPreviewFeederClosure extends Handler
{	
	/**
	 * Receives messages
	 */
	@Override
	public void handleMessage(Message msg)
	{
		// start cycling through the preview images
    	Runnable runnable = new Runnable()
    	{
    		int index = 0;

    		/**
    		 * Animation Main Logic
    		 */
    		@Override
    		public void run()
    		{
    			if ( ZipPreviewFeeder.running )
    			{
    				ZipPreviewFeeder.preview.setImageURI( Uri.parse( FileManager.imageAdress.get(this.index) ) );
    				this.index++;
    				if ( this.index > ( FileManager.imageAdress.size() - 1 ) )
    					this.index = 0;
    				ZipPreviewFeeder.previewHandler.postDelayed( this, 5 );
    			}
    		}
    	};
    	runnable.run();
	}
}
