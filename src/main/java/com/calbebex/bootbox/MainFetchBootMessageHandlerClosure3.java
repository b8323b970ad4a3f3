package com.calbebex.bootbox;

import android.content.DialogInterface;

class MainFetchBootMessageHandlerClosure3 implements DialogInterface.OnClickListener {
    final MainFetchBoot.messageHandler handler;

    MainFetchBootMessageHandlerClosure3(MainFetchBoot.messageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
