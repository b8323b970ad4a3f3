/*
 * On any message, starts the preview frame loop from the first image.
 */
package com.calbebex.bootbox;

import android.os.Handler;
import android.os.Message;

class UploadPreviewFeeder$1 extends Handler {
    UploadPreviewFeeder$1() {
    }

    @Override
    public void handleMessage(Message message) {
        (new UploadPreviewFeeder$1$1(this)).run();
    }
}
