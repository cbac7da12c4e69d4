/*
 * Opens the protocol consent dialog one second after the call, passing the listener on to
 * U8ProtocolDialog.
 */
package com.u8.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.view.WindowManager;

import java.util.List;

public class U8PermissionDialog extends Dialog {

    private AlertDialog ad;
    private Activity context;


    public U8PermissionDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;

        // The AlertDialog, not this Dialog, is the window the class manages; back presses and
        // outside taps cannot close it.
        ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    @Override
    public void dismiss(){
        // Only the wrapped AlertDialog is closed, and any exception from that is printed and
        // swallowed.
        if(ad != null){
            try{
                ad.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void showDialog(final Activity context, List<U8PermissionInfo> permissions, final IProtocolListener listener){
        // The no-argument Handler binds to the calling thread's Looper, so callers must be on a
        // thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                U8ProtocolDialog.showDialog(context, listener);
            }
        }, 1000);
    }
}
