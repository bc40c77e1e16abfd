/*
 * Keeps a single static progress dialog, replacing it on each show.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shown while a request runs.
 */
public class DialogUtils {

    private static ProgressDialog progressDialog;

    public static void show(Context context, String text) {
        // Closes any earlier dialog first, so two requests never leave a stale one on screen.
        dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(text);
        // The user can't dismiss it; only dismiss() removes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
