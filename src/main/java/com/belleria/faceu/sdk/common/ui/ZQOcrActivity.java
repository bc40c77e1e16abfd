/*
 * Drives the ID card scan. onCreate reads SpecifyParms from the intent, decides which side comes
 * first and whether a back side follows, then opens the back camera, either at once or after the
 * guide dialog's confirm. Each tap on capture takes the latest preview frame, builds an
 * IdCardOcrRequest and runs it through IDCardService or FaceidIDCardService. The answer returns
 * through afterIdCardServiceFront or afterIdCardServiceBack, which fill the shared IDCardText and
 * then either switch to the back side or call sidesDone to hand off or end. mBusy keeps requests
 * from overlapping, and the flags set before finish() decide whether onDestroy sends the close
 * report.
 */
package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.SureAndCancelDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.service.FaceidIDCardService;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.service.IDCardService;

/**
 * Scans the card sides that idCardOperation asks for with the back camera, sends each side and
 * hands on to the next screen, or ends the flow.
 */
public class ZQOcrActivity extends Activity implements View.OnClickListener {

    /**
     * The front command string is the same in every mode; only the back's commands depend on the
     * operation, through mBackCommands.
     */
    private static final String FRONT_COMMANDS = "id_card_front_detect,id_card_front_ocr";

    //外面传进来的一些参数
    private SpecifyParms mSpecifyParms;
    /**
     * Passed on unchanged to the card info screen, and used as the start time of the liveness
     * tracking events sent from here.
     */
    private String mStartLivenessTime;
    private boolean mAuth;
    /**
     * Only matters when mAuth is set: true sends sidesDone on to the liveness screen, false means
     * liveness already ran and the last liveness step goes out from here.
     */
    private boolean mIsOCRFirst;
    //当前扫描的是否为正面
    private boolean mIsFront;
    //正面之后是否还要扫反面
    private boolean mHasBack;
    /**
     * Chosen once in onCreate and used for every back-side request.
     */
    private String mBackCommands;
    //识别内容
    private IDCardText mIdCardText = new IDCardText();
    /**
     * Stays null until startCamera runs, which may wait on the guide dialog; capture and onDestroy
     * both check for null.
     */
    private CameraPreview mCameraPreview;
    private SurfaceView mSurfaceView;
    private TextView mTvPrompt;
    //一次识别请求进行中
    private boolean mBusy;
    /**
     * Set on each capture and read by ocrTrackEvent as the event start; a timeout reported before
     * any capture records 0.
     */
    private long mSideStartTime;
    private LivenessWaitDialog mLivenessWaitDialog;

    /**
     * Set together with closeSdkType just before finish(), so onDestroy knows whether to send the
     * close report; hand-offs to the next screen leave it false.
     */
    protected boolean sendCloseCommand = false;
    //1用户取消，2用户超时，4正常结束
    private int closeSdkType = 4;
    /**
     * Stays empty for a normal end; cancel and timeout set it to the ErrorCode's code as text.
     */
    protected String closeErrorCode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_zq_ocr);
        mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        mTvPrompt = (TextView) findViewById(R.id.tv_prompt);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_capture).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) bundle.getSerializable("specify_parms");
        mStartLivenessTime = bundle.getString("mStartLivenessTime");
        // The flags are copied once here, so later writes to mSpecifyParms in sidesDone do not
        // change the flow.
        mAuth = mSpecifyParms.isAuth();
        mIsOCRFirst = mSpecifyParms.isOcr_first();

        // 3 正面；48 反面；19 正面+反面检测；51 正反面检测+识别
        int idCardOperation = mSpecifyParms.getIdCardOperation();
        // Every operation except BACK_RECOGNIZE starts on the front side.
        mIsFront = idCardOperation != IDCardOperation.BACK_RECOGNIZE;
        // Only the two FRONT_RECOGNIZE_BACK_* operations scan the back after the front. With
        // BACK_RECOGNIZE, mIsFront and mHasBack are both false, so the back is the only side.
        mHasBack = idCardOperation == IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT || idCardOperation == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE;
        // Only FRONT_RECOGNIZE_BACK_DETECT asks for detection alone on the back; any other value,
        // BACK_RECOGNIZE included, asks for detection and OCR.
        mBackCommands = idCardOperation == IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT ? "id_card_back_detect" : "id_card_back_detect,id_card_back_ocr";
        showPrompt();

        // The guide shows only on the first screen of a flow: OCR only, or auth with OCR first.
        if (mSpecifyParms.isNeedUserGuide() && (!mAuth || mIsOCRFirst)) {
            // The dialog's type argument differs between the auth and OCR-only flows.
            GuideDialog guideDialog = new GuideDialog(this, mAuth ? 3 : 1, mSpecifyParms.getZqOrderId());
            guideDialog.setOnCancelLisenter(new GuideDialog.OnCancleLisenter() {
                // Cancel does nothing, so the camera never opens and capture keeps returning early
                // while mCameraPreview is null.
                @Override
                public void cancel() {
                }

                @Override
                public void sure() {
                    startCamera();
                }
            });
            guideDialog.show();
        } else {
            startCamera();
        }
    }

    private void showPrompt() {
        mTvPrompt.setText(mIsFront ? "请将身份证人像面放入框内" : "请将身份证国徽面放入框内");
    }

    private void startCamera() {
        // Frames are not handled as they arrive; capture pulls the latest one with lastFrame when
        // the user taps.
        mCameraPreview = new CameraPreview(mSurfaceView, new CameraPreview.FrameListener() {
            @Override
            public void onFrame() {
            }
        });
        // If the back camera fails to open, CAMERA_ERROR goes to the engine callback and the
        // screen closes with no close report, since sendCloseCommand is still false.
        if (!mCameraPreview.open(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            CommonEngine.zqEngineCallback.notifyEngineError(ErrorCode.CAMERA_ERROR.getCode(),
                    ErrorCode.CAMERA_ERROR.getErrorDesp(), ErrorCode.CAMERA_ERROR.getErrorDetail());
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.ll_back) {
            onBackPressed();
        } else if (i == R.id.tv_capture) {
            capture();
        }
    }

    /**
     * Takes the current frame of the side being scanned and sends it.
     */
    private void capture() {
        // A request in flight or a camera that never started turns the tap into a no-op.
        if (mBusy || mCameraPreview == null) {
            return;
        }
        Bitmap frame = mCameraPreview.lastFrame();
        if (frame == null) {
            Toast.makeText(this, "相机未就绪，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared again at the start of afterIdCardServiceFront and afterIdCardServiceBack.
        mBusy = true;
        mSideStartTime = System.currentTimeMillis();
        String orderId = mSpecifyParms.getZqOrderId();
        IdCardOcrRequest request = new IdCardOcrRequest();
        request.setOrderId(orderId);
        request.setFront(mIsFront);
        if (mIsFront) {
            // 证件头像在正面右侧的固定区域
            int w = frame.getWidth(), h = frame.getHeight();
            // The face crop is a fixed box on the right of the frame. For a 640x480 frame it
            // starts at x=448, y=48 and is 160 wide and 288 high, so it ends at column 607 and row
            // 335, inside the frame.
            Bitmap face = Bitmap.createBitmap(frame, w * 70 / 100, h * 10 / 100, w * 25 / 100, h * 60 / 100);
            // The full frame and the face crop are stored under the order id, where later steps of
            // the same order can read them.
            BitmapInstance.getInstance(orderId).setFrontBitmap(frame);
            BitmapInstance.getInstance(orderId).setFaceBitmap(face);
            request.setCommands(FRONT_COMMANDS);
            request.setFrontImage(frame);
            request.setFaceImage(face);
        } else {
            BitmapInstance.getInstance(orderId).setBackBitmap(frame);
            request.setCommands(mBackCommands);
            request.setBackImage(frame);
        }
        // Auth always ends with a liveness step; OCR only ends with its last side.
        request.setLastStep(!mAuth && !(mIsFront && mHasBack));
        try {
            IDCardService service;
            // Auth flows use the Faceid service, which also takes the isRealAuth flag.
            if (mAuth) {
                service = new FaceidIDCardService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(),
                        mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.isRealAuth(), request);
            } else {
                service = new IDCardService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(),
                        mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), request);
            }
            // The answer returns to this activity through afterIdCardServiceFront or
            // afterIdCardServiceBack.
            service.invokeIDCardOcrAsyncTask(this);
        } catch (Exception e) {
            e.printStackTrace();
            // If the service fails to build or start, PRO_ERROR goes to the callback of the side
            // being scanned and the screen closes with no close report.
            notifySide(mIsFront, ErrorCode.PRO_ERROR, e.getMessage());
            finish();
        }
    }

    public void afterIdCardServiceFront(IDCardFrontInfo info, boolean isSuccess, String code, String msg) {
        // Cleared first so that a failed side can be retaken with another tap.
        mBusy = false;
        ocrTrackEvent(true, isSuccess, code);
        if (!isSuccess) {
            // 失败可重新拍摄
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            // On failure the side, prompt and camera stay as they were; only a toast shows.
            return;
        }
        mIdCardText.setName(info.getName());
        mIdCardText.setGender(info.getGender());
        mIdCardText.setRace(info.getRace());
        mIdCardText.setBirth(info.getBirth());
        mIdCardText.setAddress(info.getAddress());
        mIdCardText.setIdNo(info.getIdNo());
        // With a back still to scan, only the side flag and prompt change; the camera stays open
        // and the next capture sends the back.
        if (mHasBack) {
            mIsFront = false;
            showPrompt();
        } else {
            sidesDone();
        }
    }

    public void afterIdCardServiceBack(IDCardBackInfo info, boolean isSuccess, String code, String msg) {
        mBusy = false;
        ocrTrackEvent(false, isSuccess, code);
        if (!isSuccess) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The back fields go into the same IDCardText the front filled, so the next screen gets
        // both sides.
        mIdCardText.setIssuedBy(info.getIssuedBy());
        mIdCardText.setValidDate(info.getValidDate());
        sidesDone();
    }

    /**
     * All sides read: the card info screen, the liveness screen, the last liveness step from here,
     * or the end of an OCR-only flow.
     */
    private void sidesDone() {
        // The camera is released because no further capture follows, whichever branch runs.
        mCameraPreview.close();
        // Text display is checked before the auth flags, so when it is on, the card info screen
        // carries on with the parms, the recognised text and the start time.
        if (mSpecifyParms.isOcr_text_display()) {
            Intent intent = new Intent(this, ZQCardInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("specify_parms", mSpecifyParms);
            bundle.putSerializable("idcardtext", mIdCardText);
            bundle.putString("mStartLivenessTime", mStartLivenessTime);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (mAuth && mIsOCRFirst) {
            // Only this branch copies the recognised name and number into SpecifyParms, which is
            // how the liveness screen receives them.
            mSpecifyParms.setName(mIdCardText.getName());
            mSpecifyParms.setId_no(mIdCardText.getIdNo());
            Intent intent = new Intent(this, ZQFaceLivenessActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("specify_parms", mSpecifyParms);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else if (mAuth) {
            // The screen stays open behind the wait dialog until afterLivenessService or
            // notifyUserTimeout finishes it.
            sendLastLiveness(mIdCardText.getName(), mIdCardText.getIdNo());
        } else {
            // OCR-only end: a normal close (type 4) with the close report.
            closeSdkType = 4;
            sendCloseCommand = true;
            finish();
        }
    }

    /**
     * Liveness ran first: the last step goes out from here as ZQCardInfoActivity sends it, and
     * afterLivenessService or notifyUserTimeout closes this screen.
     */
    private void sendLastLiveness(String name, String idNo) {
        mLivenessWaitDialog = new LivenessWaitDialog(this);
        mLivenessWaitDialog.showDelay(500);
        String orderId = mSpecifyParms.getZqOrderId();
        LivenessRequest livenessRequest = new LivenessRequest();
        livenessRequest.setLastStep(true);
        livenessRequest.setId_no(idNo);
        livenessRequest.setName(name);
        // The images are the ones stored earlier under the same order id by the liveness screen.
        livenessRequest.setCommands(FlowTracking.authLivenessCommands(mSpecifyParms));
        livenessRequest.setLivenessImage(BitmapInstance.getInstance(orderId).getLivenessBitmap());
        livenessRequest.setActionImage(BitmapInstance.getInstance(orderId).getActionsBitmap());
        livenessRequest.setOrderId(orderId);
        try {
            FaceidLivenessService faceidLivenessService = new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.isRealAuth(), orderId, livenessRequest);
            faceidLivenessService.invokeLivenessAsyncTask(this);
        } catch (Exception e) {
            e.printStackTrace();
            // If the liveness task cannot start, PRO_ERROR goes to the liveness callback and the
            // screen closes with no close report.
            CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.PRO_ERROR.getCode(),
                    ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage(), orderId, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key and the ll_back button both come here; dismissing the dialog leaves
        // the scan running.
        SureAndCancelDialog sureAndCancelDialog = new SureAndCancelDialog(this);
        sureAndCancelDialog.setOnOkClickLisenter(new SureAndCancelDialog.OnOkClickLisenter() {
            @Override
            public void OnOK() {
                // 取消报给正在扫描的那一面
                notifySide(mIsFront, ErrorCode.USER_CANCEL, ErrorCode.USER_CANCEL.getErrorDetail());
                closeSdkType = 1;
                closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                sendCloseCommand = true;
                finish();
            }
        });
        sureAndCancelDialog.show();
    }

    /**
     * The order expired: USER_TIMEOUT goes to the callback the flags name, then the screen closes
     * with type 2.
     */
    public void notifyUserTimeout(boolean isOcr, boolean isFront, boolean isSuccess, String errorCode) {
        // isOcr picks the OCR side's tracking and callback; otherwise the liveness tracking, the
        // liveness callback and the wait dialog are handled.
        if (isOcr) {
            ocrTrackEvent(isFront, isSuccess, errorCode);
            notifySide(isFront, ErrorCode.USER_TIMEOUT, ErrorCode.USER_TIMEOUT.getErrorDetail());
        } else {
            FlowTracking.livenessDetect(mSpecifyParms.getZqOrderId(), mStartLivenessTime, isSuccess, errorCode);
            CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.USER_TIMEOUT.getCode(),
                    ErrorCode.USER_TIMEOUT.getErrorDesp(), ErrorCode.USER_TIMEOUT.getErrorDetail(),
                    mSpecifyParms.getZqOrderId(), null);
            dismissWait();
        }
        // Type 2 with the timeout code; onDestroy sends the close report.
        closeSdkType = 2;
        closeErrorCode = ErrorCode.USER_TIMEOUT.getCode() + "";
        sendCloseCommand = true;
        finish();
    }

    /**
     * Normal end after the last liveness step sent from here.
     */
    public void afterLivenessService(boolean isSuccess, String errorCode) {
        // Success and failure both close normally with type 4; only the tracking event records the
        // outcome.
        FlowTracking.livenessDetect(mSpecifyParms.getZqOrderId(), mStartLivenessTime, isSuccess, errorCode);
        closeSdkType = 4;
        sendCloseCommand = true;
        dismissWait();
        finish();
    }

    /**
     * Reports an ending without card info to the callback of the given side.
     */
    private void notifySide(boolean isFront, ErrorCode code, String detail) {
        // The info argument is null in both branches, because these endings carry no card data.
        if (isFront) {
            CommonEngine.zqEngineCallback.notifyIDCardFrontResult(code.getCode(), code.getErrorDesp(), detail,
                    mSpecifyParms.getZqOrderId(), null);
        } else {
            CommonEngine.zqEngineCallback.notifyIDCardBackResult(code.getCode(), code.getErrorDesp(), detail,
                    mSpecifyParms.getZqOrderId(), null);
        }
    }

    private void dismissWait() {
        // The dialog exists only after sendLastLiveness has run; on other paths this does nothing.
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers ends that skip sidesDone, such as cancel, timeout and startup errors, while the
        // camera may still be open.
        if (mCameraPreview != null) {
            mCameraPreview.close();
        }
        // The report goes out only when sendCloseCommand was set: hand-offs to the next screen and
        // the PRO_ERROR and CAMERA_ERROR ends skip it.
        if (mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null && sendCloseCommand) {
            FlowTracking.sendClose(this, mSpecifyParms, closeSdkType, closeErrorCode);
        }
        super.onDestroy();
    }

    /**
     * One "ocr_front" or "ocr_back" event per answer: status 1 success, 0 failure with its code.
     */
    private void ocrTrackEvent(boolean isFront, boolean isSuccess, String errorCode) {
        TrackEventBean ocrTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        ocrTrackEvent.setEvent_name(isFront ? "ocr_front" : "ocr_back");
        // The start time is that of the last capture, so the duration covers the request for this
        // side.
        ocrTrackEvent.setEvent_start_time(mSideStartTime + "");
        ocrTrackEvent.setEvent_end_time(System.currentTimeMillis() + "");
        ocrTrackEvent.setEvent_status(isSuccess ? "1" : "0");
        // The error code is written only on failure; a success leaves that field as it was.
        if (!isSuccess) {
            ocrTrackEvent.setEvent_error_code(errorCode);
        }
    }
}
