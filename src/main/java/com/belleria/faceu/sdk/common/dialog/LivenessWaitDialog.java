/*
 * A non-cancelable progress dialog whose showing can be delayed and called off.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Shown while the liveness answer is awaited.
 */
public class LivenessWaitDialog extends ProgressDialog {

    /**
     * Main-looper handler, so the delayed show runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips showing once the owner screen is gone or closing, since the dialog window
            // would have nothing to attach to.
            Activity act = getOwnerActivity();
            if (act != null && !act.isFinishing()) {
                show();
            }
        }
    };

    public LivenessWaitDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
        setMessage("认证中...");
        setCancelable(false);
    }

    /**
     * Shows the dialog after the delay, unless dismissLoading comes first.
     */
    public void showDelay(long delayMillis) {
        handler.postDelayed(showRunnable, delayMillis);
    }

    public void dismissLoading() {
        // Cancels a pending delayed show as well as closing a visible one; this is harmless if
        // showDelay was never called.
        handler.removeCallbacks(showRunnable);
        if (isShowing()) {
            dismiss();
        }
    }
}
