/*
 * Asks the user to confirm declining the protocol. Cancel closes the dialog, finishes the activity
 * and ends the process. OK closes it and reopens U8ProtocolDialog with the same listener. The two
 * dialogs alternate until the user agrees or exits.
 */
package com.u8.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.u8.sdk.utils.ResourceHelper;

public class U8ProtocolSecondDialog extends Dialog {

    private AlertDialog ad;
    private Activity context;
    private IProtocolListener listener;

    public U8ProtocolSecondDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;
        ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    public static void showDialog(Activity context, IProtocolListener listener){
        U8ProtocolSecondDialog dialog = new U8ProtocolSecondDialog(context, ResourceHelper.getIdentifier(context, "R.style.u8_permission_dialog"));
        dialog.context = context;
        dialog.listener = listener;
        dialog.doShow();
    }

    private void doShow() {
        // As in the first dialog, the custom layout is set only after show().
        ad.show();
        Window window = ad.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(ResourceHelper.getIdentifier(context, "R.layout.u8_fragment_protocol_second_dialog"));

        Button btnCancel = (Button) ResourceHelper.getViewByWindow(window,"R.id.u8_x_confirm_cancel");
        Button btnOK = (Button) ResourceHelper.getViewByWindow(window,"R.id.u8_x_confim_ok");


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Declining here is final: nothing is passed to the listener before the app exits.
                exitGame();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Going back starts a new U8ProtocolDialog rather than reusing the earlier one.
                U8ProtocolDialog.showDialog(context, listener);
            }
        });
    }

    private void exitGame(){
        context.finish();
        // System.exit(0) ends the whole process at once, so lifecycle callbacks queued after
        // finish() may never run.
        System.exit(0);
    }

    @Override
    public void dismiss(){
        // Closes only the wrapped AlertDialog and prints any exception.
        if(ad != null){
            try{
                ad.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
