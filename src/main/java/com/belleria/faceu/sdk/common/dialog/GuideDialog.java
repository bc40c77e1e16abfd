/*
 * Shows a guide dialog that cannot be cancelled, with a picture chosen by the type passed to the
 * constructor. Tapping the check row toggles both the check icon and whether the confirm button
 * responds. The apply link opens ZQH5Activity carrying the order id. Confirm calls the registered
 * listener's sure() and then dismisses. The confirm handler calls the listener directly, so
 * setOnCancelLisenter has to be called before the user can reach that button.
 */
package com.belleria.faceu.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.ui.ZQH5Activity;

public class GuideDialog extends Dialog {


    private TextView mTv_count_down;
    private TextView mTv_apply_commit;
    private LinearLayout mLl_check;
    private ImageView mIv_check;
    private TextView mTv_sure;

    private int recLen = 5;
    Context mContext;
    /**
     * Starts true, so the first tap on the check row flips it to false and disables confirm, and a
     * second tap enables it again.
     */
    boolean isCheck = true;
    OnCancleLisenter lisenter;
    private int mType;
    private String mZqOrderId;

    /**
     * The type only matters in onCreate, where it picks the guide image. zqOrderId is handed
     * unchanged to ZQH5Activity as the "zqOrderId" extra.
     */
    public GuideDialog(@NonNull Context context, int type, String zqOrderId) {
        super(context, R.style.MyTheme);
        mContext = context;
        mType = type;
        mZqOrderId=zqOrderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guide);
        // With both outside touches and the back key ignored, the shown code closes the dialog
        // only through the confirm button.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        mTv_count_down = (TextView) findViewById(R.id.tv_count_down);
        mTv_apply_commit = (TextView) findViewById(R.id.tv_apply_commit);
        mLl_check = (LinearLayout) findViewById(R.id.ll_check);
        mIv_check = (ImageView) findViewById(R.id.iv_check);
        mTv_sure = (TextView) findViewById(R.id.tv_sure);
        ImageView iv_guide_image= (ImageView) findViewById(R.id.iv_guide_image);
        // Only 1, 2 and 3 have their own images; any other value, for example 0 or 4, falls
        // through to the liveness-plus-OCR drawable.
        if(mType==1){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_ocr));
        }else if(mType==2){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_face));
        }else if(mType==3){
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_auth));
        }else{
            iv_guide_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_liveness_ocr));
        }
        // Starts the H5 page on top but leaves this dialog open, so the user comes back to the
        // same state.
        mTv_apply_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ZQH5Activity.class);
                intent.putExtra("zqOrderId", mZqOrderId);
                mContext.startActivity(intent);
            }
        });

        mLl_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Icon, clickability and background are all switched together from the one flag,
                // keeping the visible state and the button's behaviour in step.
                isCheck = !isCheck;
                if (isCheck) {
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_checkblue));
                    mTv_sure.setClickable(true);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_button_bg));
                } else {
                    mIv_check.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_uncheckgray));
                    mTv_sure.setClickable(false);
                    mTv_sure.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gray_999_concer_bg));
                }
            }
        });

        // Looks up the same tv_sure view again instead of using mTv_sure. The listener's cancel()
        // is never called from this class; only sure() is.
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lisenter.sure();
                dismiss();
            }
        });
    }

    public void setOnCancelLisenter(OnCancleLisenter lisenter) {
        this.lisenter = lisenter;
    }

    public interface OnCancleLisenter {

        public void cancel();
        public void sure();

    }
}
