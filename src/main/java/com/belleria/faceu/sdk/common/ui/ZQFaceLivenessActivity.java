/*
 * Runs the action-based liveness step. It opens the front camera, optionally shows a guide, then
 * prompts a random selection of actions; each prompt stays on screen for PROMPT_DELAY before the
 * next preview frame is kept as that action's photo, and a final frame of the face looking at the
 * screen is kept last. In a liveness-first auth run the photos go through BitmapInstance to
 * ZQOcrActivity; otherwise they are sent through LivenessService or FaceidLivenessService with
 * commands chosen from SpecifyParms. Results and cancellations reach the app through
 * CommonEngine.zqEngineCallback, and onDestroy sends the close report only when a path has set
 * sendCloseCommand.
 */
package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.SureAndCancelDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.service.LivenessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Liveness screen: prompts the actions one by one on the front camera's preview, keeps one frame
 * per action and a last live frame, then sends them (or hands them to the OCR screen).
 */
public class ZQFaceLivenessActivity extends Activity implements View.OnClickListener, CameraPreview.FrameListener {

    //每个提示显示多久后取帧
    private static final long PROMPT_DELAY = 1500;

    private TextView mTvAction;
    private CameraPreview mCameraPreview;
    private SpecifyParms mSpecifyParms;
    /**
     * A main-looper handler, so the delayed mTakeFrame runs on the same thread as the camera
     * callbacks from the camera opened in onCreate, and the shared step state needs no locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ToneGenerator mToneGenerator;
    //本次要做的动作
    private List<Integer> mActions;
    //每个动作的照片
    private Bitmap[] mActionBitmaps;
    //当前动作序号，等于动作个数时取活体照片
    private int mStep = -1;
    //提示已显示够久，下一帧要留下
    private boolean mWantFrame;
    private LivenessWaitDialog mLivenessWaitDialog;
    private String mStartLivenessTime;

    //以下同ZQCardInfoActivity：结束报告
    protected boolean sendCloseCommand = false;
    /**
     * The close status sent in the report: 1 for user cancel, 2 for order timeout, 4 for finished
     * after the service answered.
     */
    private int closeSdkType = 4;
    protected String closeErrorCode = "";

    /**
     * Only raises the flag; the frame itself is taken on the next preview callback, so each photo
     * comes at least PROMPT_DELAY after its prompt.
     */
    private final Runnable mTakeFrame = new Runnable() {
        @Override
        public void run() {
            mWantFrame = true;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_zq_liveness);
        mTvAction = (TextView) findViewById(R.id.tv_action);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        llBack.setOnClickListener(this);

        mSpecifyParms = (SpecifyParms) getIntent().getExtras().getSerializable("specify_parms");

        mCameraPreview = new CameraPreview((SurfaceView) findViewById(R.id.sv_preview), this);
        // Failure reports CAMERA_ERROR and ends here, before any guide or prompt starts.
        if (!mCameraPreview.open(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            CommonEngine.zqEngineCallback.notifyEngineError(ErrorCode.CAMERA_ERROR.getCode(),
                    ErrorCode.CAMERA_ERROR.getErrorDesp(), ErrorCode.CAMERA_ERROR.getErrorDetail());
            finish();
            return;
        }
        if (mSpecifyParms.isOpenSpeaker()) {
            // Created only with the speaker on; nextPrompt beeps only when it exists, and
            // onDestroy releases it.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        }

        // 流程的第一页（仅活体，或先活体的认证）才显示引导：2 仅活体，0 先活体的认证
        if (!mSpecifyParms.isOcr_first() && mSpecifyParms.isNeedUserGuide()) {
            GuideDialog guideDialog = new GuideDialog(this, mSpecifyParms.isAuth() ? 0 : 2, mSpecifyParms.getZqOrderId());
            guideDialog.setOnCancelLisenter(new GuideDialog.OnCancleLisenter() {
                @Override
                public void cancel() {
                }

                @Override
                public void sure() {
                    startActions();
                }
            });
            guideDialog.show();
        } else {
            startActions();
        }
    }

    /**
     * 从动作集合中随机取actionNum个，逐个提示
     */
    private void startActions() {
        mStartLivenessTime = System.currentTimeMillis() + "";
        // Copied into a list because a Set has no order to shuffle.
        mActions = new ArrayList<>(mSpecifyParms.getActions());
        Collections.shuffle(mActions);
        // Keeps the first actionNum entries of the shuffled list, so actionNum 2 of {1,2,3,4}
        // might give [3,1]; an actionNum larger than the set would throw here, and
        // LivenessOperation.checkActionValid rules that out when it is applied.
        mActions = mActions.subList(0, mSpecifyParms.getActionNum());
        mActionBitmaps = new Bitmap[mActions.size()];
        nextPrompt();
    }

    private void nextPrompt() {
        // With 2 actions, mStep is 0 and 1 for the prompts and 2 for the face prompt, which gives
        // three frames at least 1.5 s apart.
        mStep++;
        if (mStep < mActions.size()) {
            mTvAction.setText(actionText(mActions.get(mStep)));
            if (mToneGenerator != null) {
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
            }
        } else {
            mTvAction.setText("请正对屏幕");
        }
        // Posted after every prompt, including the last, so each step waits before its frame is
        // taken.
        mHandler.postDelayed(mTakeFrame, PROMPT_DELAY);
    }

    private static String actionText(int action) {
        switch (action) {
            case LivenessOperation.ACTION_BLINK:
                return "眨眨眼";
            case LivenessOperation.ACTION_OPEN_MOUTH:
                return "张张嘴";
            case LivenessOperation.ACTION_NOD:
                return "点点头";
            // Any value other than the first three shows the shake-head prompt.
            default:
                return "摇摇头";
        }
    }

    @Override
    public void onFrame() {
        // Frames arrive continuously; only the first one after each delay is used.
        if (!mWantFrame) {
            return;
        }
        mWantFrame = false;
        // Never null here, because onPreviewFrame stores the frame before it calls onFrame.
        Bitmap frame = mCameraPreview.lastFrame();
        if (mStep < mActions.size()) {
            mActionBitmaps[mStep] = frame;
            nextPrompt();
        } else {
            // The camera is closed before sending, so no more frames reach onFrame during the
            // request.
            mCameraPreview.close();
            mTvAction.setText("检测中");
            sendLiveness(frame);
        }
    }

    private void sendLiveness(Bitmap liveBitmap) {
        String orderId = mSpecifyParms.getZqOrderId();
        if (mSpecifyParms.isAuth() && !mSpecifyParms.isOcr_first()) {
            // 先活体：照片交给OCR页，最后一步由它发出；动作照片只在要返回时留下
            BitmapInstance.getInstance(orderId).setLivenessBitmap(liveBitmap);
            if (mSpecifyParms.isMySaveActionImage()) {
                BitmapInstance.getInstance(orderId).setActionsBitmap(mActionBitmaps);
            }
            Intent intent = new Intent(this, ZQOcrActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("specify_parms", mSpecifyParms);
            // The prompts' start time goes along with the settings, so the next screen has the
            // time the liveness step began.
            bundle.putString("mStartLivenessTime", mStartLivenessTime);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }
        mLivenessWaitDialog = new LivenessWaitDialog(this);
        mLivenessWaitDialog.showDelay(500);
        LivenessRequest livenessRequest = new LivenessRequest();
        livenessRequest.setOrderId(orderId);
        livenessRequest.setLastStep(true);
        livenessRequest.setLivenessImage(liveBitmap);
        // Action photos are sent only when the settings ask for them.
        if (mSpecifyParms.isMySaveActionImage()) {
            livenessRequest.setActionImage(mActionBitmaps);
        }
        try {
            LivenessService livenessService;
            if (!mSpecifyParms.isAuth()) {
                if (mSpecifyParms.isCompare()) {
                    livenessRequest.setCommands("liveness,liveness_detect,face_compare");
                    // The compare image is read from BitmapInstance for this order, so it must be
                    // stored there before this screen reaches this point.
                    livenessRequest.setFaceImage(BitmapInstance.getInstance(orderId).getOutFaceBitmap());
                    livenessRequest.setFaceImageType(mSpecifyParms.getCompareImageType());
                } else {
                    livenessRequest.setCommands("liveness,liveness_detect");
                }
                livenessService = new LivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(),
                        mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), orderId, livenessRequest);
            } else {
                // 先OCR的认证：命令同ZQCardInfoActivity
                livenessRequest.setCommands(FlowTracking.authLivenessCommands(mSpecifyParms));
                // In this branch OCR came first, so the name and ID number go with the auth
                // request.
                livenessRequest.setName(mSpecifyParms.getName());
                livenessRequest.setId_no(mSpecifyParms.getId_no());
                livenessService = new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(),
                        mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.isRealAuth(),
                        orderId, livenessRequest);
            }
            livenessService.invokeLivenessAsyncTask(this);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to build or start the request reports PRO_ERROR and ends the screen
            // without a close report.
            CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage(), orderId, null);
            dismissWait();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_back) {
            askCancel();
        }
    }

    @Override
    public void onBackPressed() {
        askCancel();
    }

    private void askCancel() {
        SureAndCancelDialog sureAndCancelDialog = new SureAndCancelDialog(this);
        sureAndCancelDialog.setOnOkClickLisenter(new SureAndCancelDialog.OnOkClickLisenter() {
            @Override
            public void OnOK() {
                CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.USER_CANCEL.getCode(),
                        ErrorCode.USER_CANCEL.getErrorDesp(), ErrorCode.USER_CANCEL.getErrorDetail(),
                        mSpecifyParms.getZqOrderId(), null);
                // Cancel sets status 1 and the cancel code, and finish then lets onDestroy send
                // the report.
                closeSdkType = 1;
                closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                sendCloseCommand = true;
                finish();
            }
        });
        sureAndCancelDialog.show();
    }

    /**
     * 订单超时：回调USER_TIMEOUT，记录活体事件，以类型2结束
     */
    public void notifyUserTimeout(boolean isOcr, boolean isFront, boolean isSuccess, String errorCode) {
        CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.USER_TIMEOUT.getCode(),
                ErrorCode.USER_TIMEOUT.getErrorDesp(), ErrorCode.USER_TIMEOUT.getErrorDetail(),
                mSpecifyParms.getZqOrderId(), null);
        closeSdkType = 2;
        closeErrorCode = ErrorCode.USER_TIMEOUT.getCode() + "";
        sendCloseCommand = true;
        // The liveness event is added before finish, so it is in the list that onDestroy's close
        // report sends.
        FlowTracking.livenessDetect(mSpecifyParms.getZqOrderId(), mStartLivenessTime, isSuccess, errorCode);
        dismissWait();
        finish();
    }

    /**
     * 活体服务应答后正常结束
     */
    public void afterLivenessService(boolean isSuccess, String errorCode) {
        // Recording the event first puts it ahead of sdk_close in the order's list.
        FlowTracking.livenessDetect(mSpecifyParms.getZqOrderId(), mStartLivenessTime, isSuccess, errorCode);
        closeSdkType = 4;
        sendCloseCommand = true;
        dismissWait();
        finish();
    }

    private void dismissWait() {
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending mTakeFrame stops a frame from being flagged after the screen is
        // gone.
        mHandler.removeCallbacks(mTakeFrame);
        // Closing again after sendLiveness has already closed the camera does nothing, because
        // close checks for null.
        mCameraPreview.close();
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
        // 先活体交给OCR页与打不开摄像头时不发结束报告
        if (sendCloseCommand && mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null) {
            FlowTracking.sendClose(this, mSpecifyParms, closeSdkType, closeErrorCode);
        }
        super.onDestroy();
    }
}
