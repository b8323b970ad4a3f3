/*
 * The dialog button dismisses the dialog and finishes the preview activity held in
 * messageHandler.mActivity, leaving uploadComplete unchanged so the upload form stays open.
 */
package com.calbebex.bootbox;

import android.content.DialogInterface;

class UploadPreviewFeeder$messageHandler$2 implements DialogInterface.OnClickListener {
    final UploadPreviewFeeder.messageHandler handler;

    UploadPreviewFeeder$messageHandler$2(UploadPreviewFeeder.messageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        UploadPreviewFeeder.messageHandler.mActivity.finish();
    }
}
