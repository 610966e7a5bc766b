package com.ixlerex.pluginamap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A prompt on the page: left is the negative button, right the positive one. Settings stay until
 * they are set anew, and each show() builds the dialog again from them, so one helper can be
 * dismissed and shown again with other texts.
 */
public class DialogHelper {

    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public DialogHelper(Activity activity) {
        builder = new AlertDialog.Builder(activity);
    }

    public DialogHelper setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public DialogHelper setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public DialogHelper setLeftBtn(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public DialogHelper setRightBtn(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public DialogHelper setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dismiss();
        dialog = builder.create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
