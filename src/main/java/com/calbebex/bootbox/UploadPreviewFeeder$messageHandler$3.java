/*
 * The dialog button sets UploadAnimation.uploadComplete before finishing the preview activity, so
 * the upload form also closes in its onResume when it comes back into view.
 */
package com.calbebex.bootbox;

import android.content.DialogInterface;

class UploadPreviewFeeder$messageHandler$3 implements DialogInterface.OnClickListener {
    final UploadPreviewFeeder.messageHandler handler;

    UploadPreviewFeeder$messageHandler$3(UploadPreviewFeeder.messageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        UploadAnimation.uploadComplete = true;
        dialog.dismiss();
        UploadPreviewFeeder.messageHandler.mActivity.finish();
    }
}
