/*
 * Shows the preview images listed in FileManager.imageAdress one after another, reposting itself
 * every 5 ms on previewHandler while UploadPreviewFeeder.running is true.
 */
package com.calbebex.bootbox;

import android.net.Uri;

import com.calbebex.utils.FileManager;

class UploadPreviewFeeder$1$1 implements Runnable {
    final UploadPreviewFeeder$1 handler;
    int i;

    UploadPreviewFeeder$1$1(UploadPreviewFeeder$1 handler) {
        this.handler = handler;
        this.i = 0;
    }

    // Shows the next preview frame and reschedules itself while the preview runs
    @Override
    public void run() {
        if (UploadPreviewFeeder.running == true) {
            UploadPreviewFeeder.preview.setImageURI(Uri.parse(FileManager.imageAdress.get(this.i)));
            this.i = (1 + this.i);
            // The index wraps after the last entry; with three images it goes 0, 1, 2, 0.
            if (this.i > -1 + FileManager.imageAdress.size())
                this.i = 0;
            UploadPreviewFeeder.previewHandler.postDelayed(this, 5L);
        }
    }
}
