package com.calbebex.bootbox;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

class MainFetchBootMessageHandlerClosure2 implements DialogInterface.OnClickListener {
    final MainFetchBoot.messageHandler handler;

    MainFetchBootMessageHandlerClosure2(MainFetchBoot.messageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = MainPrint.getSettingsEditor(MainFetchBoot.messageHandler.mActivity);
        editor.putString("cache_location", "/sdcard/BootBox");
        editor.putBoolean("cache_fix", true);
        editor.commit();
        MainFetchBoot.messageHandler.mActivity.finish();
        Toast.makeText(
                MainFetchBoot.messageHandler.mActivity,
                MainFetchBoot.messageHandler.mActivity.getString(R.string.error_installing_redownload_suggest),
                Toast.LENGTH_SHORT
        ).show();
        dialog.dismiss();
    }
}
