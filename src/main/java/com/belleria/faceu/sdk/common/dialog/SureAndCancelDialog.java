/*
 * A confirm-to-exit alert whose sure button forwards to an optional listener.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks whether to leave the flow; OnOK runs only on the sure button.
 */
public class SureAndCancelDialog extends AlertDialog {

    /**
     * May stay null; then the sure button only closes the dialog.
     */
    private OnOkClickLisenter lisenter;

    public SureAndCancelDialog(Context context) {
        super(context);
        setMessage("确定要退出认证吗？");
        setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lisenter != null) {
                    lisenter.OnOK();
                }
            }
        });
        // The cancel button has no listener and just closes the dialog.
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }

    public void setOnOkClickLisenter(OnOkClickLisenter lisenter) {
        this.lisenter = lisenter;
    }

    public interface OnOkClickLisenter {
        void OnOK();
    }
}
