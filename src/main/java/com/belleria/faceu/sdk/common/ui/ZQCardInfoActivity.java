/*
 * Shows the identity-card data that OCR read, lets the user check and edit the name and ID number,
 * and then moves the flow on or closes it. onCreate reads the SpecifyParms and IDCardText extras
 * and pulls the card, face and liveness images from BitmapInstance for the order ID. It then picks
 * which panels to show from the card operation and from the auth and OCR-first flags. The confirm
 * click validates the input and takes one of three paths: it opens ZQFaceLivenessActivity, sends a
 * final liveness request through FaceidLivenessService, or just closes; it then reports the edits
 * to CommonEngine.zqEngineCallback. Each exit path (cancel, timeout, liveness result, confirm)
 * sets the shared close fields, which onDestroy turns into tracking events and a
 * BusinessCloseAsyncTask.
 */
package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.BusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.dialog.LivenessWaitDialog;
import com.belleria.faceu.sdk.common.dialog.SureAndCancelDialog;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.tool.IdCardUtil;

import java.util.regex.Pattern;

/**
 * Handles its own clicks, so every clickable view is routed through the single onClick switch on
 * view ID.
 */
public class ZQCardInfoActivity extends Activity implements View.OnClickListener {

    private EditText mEtName, mEtCardNo;
    private TextView mTv_loadmore;
    private ImageView mIv_loadmore;
    //身份证正反面操作
    private int idCardOperation;
    //识别内容
    private IDCardText mIdCardText;
    //外面传进来的一些参数
    private SpecifyParms mSpecifyParms;
    //是否修改过姓名
    private boolean modifyName;
    //是否修改过身份证号
    private boolean modifyIdNo;
    //身份证账号修改
    private boolean mIsModifyIdNo;
    //OCR识别的证件面：1正面，2反面，3两面
    private int mOcr_Check_side;
    //是否需要授权
    private boolean mAuth;
    //是否展开更多信息
    private boolean mIsStrench;
    private LinearLayout mLl_other_info;
    //是否先返回身份证，再活体检测
    private boolean mIsOCRFirst;
    /**
     * True on a cancel path (back button or back press) and false after confirm; resultPage
     * records it as status "1" or "2".
     */
    private boolean useCancel;
    //是否显示证件头像
    private boolean mOcr_head_display;
    /**
     * Created only on the auth path that skips OCR-first; it stays null otherwise, which is why
     * the ending methods check it for null.
     */
    private LivenessWaitDialog mLivenessWaitDialog;
    /**
     * Start time of the liveness step, passed in through the extras as a string and written
     * unchanged as the liveness_detect start time.
     */
    private String mStartLivenessTime;
    /**
     * Set when the page is created; resultPage uses it as the result_page start time.
     */
    private Long mStartTime;

    /**
     * Gates the close report in onDestroy: only exits that set this to true send the sdk_close
     * event and start BusinessCloseAsyncTask.
     */
    protected boolean sendCloseCommand = false;
    /**
     * Status written to the sdk_close event: 1 on user cancel, 2 on timeout, and 4 on the confirm,
     * liveness-finished and other-card paths as well as by default.
     */
    private int closeSdkType = 4;
    /**
     * Stays empty except on cancel and timeout; onDestroy attaches it to the close event only when
     * it is non-empty.
     */
    protected String closeErrorCode = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_zq_cardinfo);
        // Taken before any views or extras are set up, so the result_page duration covers the
        // whole time the page is open.
        mStartTime = System.currentTimeMillis();

        LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
        LinearLayout llCardFront = (LinearLayout) findViewById(R.id.ll_card_front);
        LinearLayout llCardBack = (LinearLayout) findViewById(R.id.ll_card_back);
        ImageView ocrIdCard = (ImageView) findViewById(R.id.ocr_id_card);
        ImageView ocrIdCardBack = (ImageView) findViewById(R.id.ocr_id_card_back);
        mLl_other_info = (LinearLayout) findViewById(R.id.ll_other_info);
        RelativeLayout rl_header = (RelativeLayout) findViewById(R.id.rl_header);
        ImageView ivHeader = (ImageView) findViewById(R.id.iv_header);
        mEtName = (EditText) findViewById(R.id.et_name);
        mEtCardNo = (EditText) findViewById(R.id.tv_cardno);
        TextView tv_gender = (TextView) findViewById(R.id.tv_gender);
        TextView tv_nation = (TextView) findViewById(R.id.tv_nation);
        TextView tv_birth = (TextView) findViewById(R.id.tv_birth);
        TextView tv_address = (TextView) findViewById(R.id.tv_address);
        TextView tv_police = (TextView) findViewById(R.id.tv_police);
        TextView tv_enddate = (TextView) findViewById(R.id.tv_enddate);
        LinearLayout ll_back_info = (LinearLayout) findViewById(R.id.ll_back_info);

        LinearLayout ll_ed_name = (LinearLayout) findViewById(R.id.ll_ed_name);
        LinearLayout ll_ed_card = (LinearLayout) findViewById(R.id.ll_ed_card);

        LinearLayout ll_loadmore = (LinearLayout) findViewById(R.id.ll_loadmore);
        mTv_loadmore = (TextView) findViewById(R.id.tv_loadmore);
        mIv_loadmore = (ImageView) findViewById(R.id.iv_loadmore);
        TextView tv_sure = (TextView) findViewById(R.id.tv_sure);

        LinearLayout ll_front_info1 = (LinearLayout) findViewById(R.id.ll_front_info1);
        LinearLayout ll_front_info2 = (LinearLayout) findViewById(R.id.ll_front_info2);

        // Only these five views get the listener; the gender, address and other detail fields are
        // display-only.
        llBack.setOnClickListener(this);
        tv_sure.setOnClickListener(this);
        ll_loadmore.setOnClickListener(this);
        ll_ed_name.setOnClickListener(this);
        ll_ed_card.setOnClickListener(this);

        // The launching intent must carry the extras bundle, and mSpecifyParms is dereferenced
        // below without a null check, so callers must supply specify_parms.
        Bundle bundle = getIntent().getExtras();
        mSpecifyParms = (SpecifyParms) bundle.getSerializable("specify_parms");

        mIdCardText = (IDCardText) bundle.getSerializable("idcardtext");
        mStartLivenessTime = bundle.getString("mStartLivenessTime");

        // Fills every field from the OCR result; when no result is passed, the fields keep
        // whatever the layout gives them.
        if (mIdCardText != null) {
            mEtName.setText(mIdCardText.getName());
            tv_gender.setText(mIdCardText.getGender());
            tv_address.setText(mIdCardText.getAddress());
            tv_birth.setText(mIdCardText.getBirth());
            tv_nation.setText(mIdCardText.getRace());
            mEtCardNo.setText(mIdCardText.getIdNo());
            tv_police.setText(mIdCardText.getIssuedBy());
            tv_enddate.setText(mIdCardText.getValidDate());
        }

        // When no parameters are passed, all these flags keep their false or zero defaults.
        if (mSpecifyParms != null) {
            mAuth = mSpecifyParms.isAuth();
            mOcr_head_display = mSpecifyParms.isOcr_head_display();
            idCardOperation = mSpecifyParms.getIdCardOperation();
            mIsOCRFirst = mSpecifyParms.isOcr_first();
            mIsModifyIdNo = mSpecifyParms.isModifyIdNo();
        }

        // The ID-number edit row appears only when editing is allowed; the same flag later decides
        // whether the number is validated and whether a change counts.
        if (mIsModifyIdNo) {
            ll_ed_card.setVisibility(View.VISIBLE);
        } else {
            ll_ed_card.setVisibility(View.GONE);
        }

        // Maps the operation to a side code; for example FRONT_DETECT gives 1, BACK_RECOGNIZE
        // gives 2, and any other operation, including front-and-back, gives 3.
        if (idCardOperation == IDCardOperation.FRONT_DETECT || idCardOperation == IDCardOperation.FRONT_RECOGNIZE) {
            mOcr_Check_side = 1;
        } else if (idCardOperation == IDCardOperation.BACK_DETECT || idCardOperation == IDCardOperation.BACK_RECOGNIZE) {
            mOcr_Check_side = 2;
        } else {
            mOcr_Check_side = 3;
        }


        // All three images come from the per-order BitmapInstance, so earlier capture screens must
        // have stored them under the same order ID.
        Bitmap frontBitmap = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFrontBitmap();
        Bitmap backBitmap = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getBackBitmap();
        Bitmap faceBitmap = BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getFaceBitmap();

        // The button says it leads to liveness detection only when auth is on and OCR runs first;
        // in every other case it reads as a plain confirm.
        if (mAuth) {
            if (mIsOCRFirst) {
                tv_sure.setText("下一步,活体检测");
            } else {
                tv_sure.setText("确认");
            }
        } else {
            tv_sure.setText("确认");
        }

        // A missing image leaves that ImageView as the layout defines it rather than hiding it.
        if (frontBitmap != null) {
            ocrIdCard.setImageBitmap(frontBitmap);//显示正面图片
        }
        if (backBitmap != null) {
            ocrIdCardBack.setImageBitmap(backBitmap);//显示反面图片
        }

        // The portrait header needs both the display flag and a captured face image; if either is
        // missing it is hidden.
        if (mOcr_head_display) {
            if (faceBitmap != null) {
                rl_header.setVisibility(View.VISIBLE);
                ivHeader.setImageBitmap(faceBitmap);
            } else {
                rl_header.setVisibility(View.GONE);
            }
        } else {
            rl_header.setVisibility(View.GONE);
        }

        // Side 3 hides neither card, so both images stay visible when both sides were scanned.
        if (mOcr_Check_side == 1) {
            llCardBack.setVisibility(View.GONE);
        } else if (mOcr_Check_side == 2) {
            llCardFront.setVisibility(View.GONE);
        }

        // Back-only recognition shows the detail panel already expanded and removes the front rows
        // and the load-more toggle, since there is no front data to expand.
        if (idCardOperation == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE) {
            ll_back_info.setVisibility(View.VISIBLE);
        } else if(idCardOperation == IDCardOperation.BACK_RECOGNIZE){
            mLl_other_info.setVisibility(View.VISIBLE);
            ll_front_info1.setVisibility(View.GONE);
            ll_front_info2.setVisibility(View.GONE);
            ll_loadmore.setVisibility(View.GONE);
        } else {
            ll_back_info.setVisibility(View.GONE);
        }
    }

    /**
     * A name passes only if, after trimming, it has at least two characters and is one or more
     * runs of CJK ideographs (basic block or Extension A) joined by the middle dot "·". For
     * example, two ideographs pass, one ideograph fails the length test, and Latin letters fail
     * the pattern.
     */
    public static boolean isChineseName(String name) {
        // The length test trims but the pattern is matched against the raw string, so surrounding
        // spaces pass this test but then fail the match; onClick trims before calling.
        if (!TextUtils.isEmpty(name) && name.trim().length() >= 2) {
            String regname2 = "^([\\u4e00-\\u9fa5\\u3400-\\u4db5]+(·[\\u4e00-\\u9fa5\\u3400-\\u4db5]+)*)$";
            return (Pattern.matches(regname2, name));
        }
        return false;
    }


    /**
     * Dispatches on view ID to the back, confirm, load-more and two edit-row handlers; an unknown
     * ID does nothing.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.ll_back) {
            // Set before the dialog is even answered, so if the user dismisses the dialog and
            // later confirms, the confirm branch resets it to false.
            useCancel = true;
            //其他证件模式可以直接退出
            if (idCardOperation != IDCardOperation.BACK_RECOGNIZE) {
                // Outside back-only mode the user must confirm leaving; only on OK is USER_CANCEL
                // reported with empty name and number, and the page closes with type 1.
                SureAndCancelDialog sureAndCancelDialog = new SureAndCancelDialog(ZQCardInfoActivity.this);
                sureAndCancelDialog.setOnOkClickLisenter(new SureAndCancelDialog.OnOkClickLisenter() {
                    @Override
                    public void OnOK() {
                        CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                                ErrorCode.USER_CANCEL.getCode(), ErrorCode.USER_CANCEL.getErrorDesp(),
                                ErrorCode.USER_CANCEL.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                                "", "");
                        closeSdkType = 1;
                        closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                        sendCloseCommand = true;
                        finish();
                    }
                });
                sureAndCancelDialog.show();
            } else {
                // Back-only mode closes at once with the cancel code and sends no modify-result
                // notification.
                closeSdkType = 1;
                closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                sendCloseCommand = true;
                finish();
            }
        } else if (i == R.id.tv_sure) {
            // Confirm counts as a non-cancel exit for the result_page event even if validation
            // below fails.
            useCancel = false;
            if (idCardOperation != IDCardOperation.BACK_RECOGNIZE) {

                // Both values are trimmed, so the name check, the ID check and the change
                // comparison all work on the trimmed text.
                String newName = mEtName.getText().toString().trim();
                String newCardNo = mEtCardNo.getText().toString().trim();
                // The name is always checked; the ID number is checked only when editing is
                // allowed, so a read-only invalid number still passes.
                if (!isChineseName(newName)) {
                    Toast.makeText(ZQCardInfoActivity.this, "姓名不符合规则", Toast.LENGTH_SHORT).show();
                } else if (!IdCardUtil.isValidIdCardNo(newCardNo) && mIsModifyIdNo) {
                    Toast.makeText(ZQCardInfoActivity.this, "身份证号有误，请重新输入", Toast.LENGTH_SHORT).show();
                } else {
                    // Three routes once input is valid: auth with OCR first continues to liveness,
                    // auth without OCR first submits liveness now, and no auth closes with type 4.
                    if (mAuth) {
                        if (mIsOCRFirst) {
                            // The edited name and number are written into the shared parameters so
                            // that the liveness screen receives them in specify_parms.
                            mSpecifyParms.setId_no(newCardNo);
                            mSpecifyParms.setName(newName);
                            Intent intent = new Intent(ZQCardInfoActivity.this, ZQFaceLivenessActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("specify_parms", mSpecifyParms);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        } else {
                            // The wait dialog is shown (with the argument 500) only when it has a
                            // non-finishing owner activity; the null check after new never fails.
                            mLivenessWaitDialog = new LivenessWaitDialog(this);
                            if (mLivenessWaitDialog != null) {
                                Activity act = mLivenessWaitDialog.getOwnerActivity();
                                if (act != null && !act.isFinishing()) {
                                    mLivenessWaitDialog.showDelay(500);
                                }
                            }
                            LivenessRequest livenessRequest = new LivenessRequest();
                            // Marked as the last step, and it carries the user's edited name and
                            // number instead of the OCR values.
                            livenessRequest.setLastStep(true);
                            livenessRequest.setId_no(newCardNo);
                            livenessRequest.setName(newName);
                            // Real-auth decides the commands: with face compare all four commands
                            // are sent, without it face_compare is dropped, and without real-auth
                            // real_auth is dropped instead.
                            if (mSpecifyParms.isRealAuth()) {
                                if (mSpecifyParms.isNeedFaceCompare()) {
                                    livenessRequest.setCommands("liveness,liveness_detect,face_compare,real_auth");
                                } else {
                                    livenessRequest.setCommands("liveness,liveness_detect,real_auth");
                                }
                            } else {
                                livenessRequest.setCommands("liveness,liveness_detect,face_compare");
                            }

                            // The liveness and action images must already be stored for this order
                            // by the earlier liveness capture.
                            livenessRequest.setLivenessImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getLivenessBitmap());
                            livenessRequest.setActionImage(BitmapInstance.getInstance(mSpecifyParms.getZqOrderId()).getActionsBitmap());
                            livenessRequest.setOrderId(mSpecifyParms.getZqOrderId());

                            try {
                                // The service gets this activity, so the afterLivenessService and
                                // notifyUserTimeout methods below are the ways this screen ends
                                // the liveness step.
                                FaceidLivenessService faceidLivenessService = new FaceidLivenessService(CommonEngine.zqEngineCallback, CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(), mSpecifyParms.isRealAuth(), mSpecifyParms.getZqOrderId(), livenessRequest);
                                faceidLivenessService.invokeLivenessAsyncTask(this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure while building or starting the service is reported as
                                // PRO_ERROR with the exception message; sendCloseCommand is not
                                // set here, so onDestroy sends no close report for this exit.
                                CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.PRO_ERROR.getCode(),
                                        ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage(),
                                        mSpecifyParms.getZqOrderId(), null);
                                finish();
                            }
                        }
                    } else {
                        // Without auth there is no further step, so the page closes with the
                        // normal type 4.
                        closeSdkType = 4;
                        sendCloseCommand = true;
                        finish();
                    }

                    // This still runs on every route, because finish() only schedules the close
                    // and does not end this method. Once set, the flags are never cleared, so a
                    // later confirm keeps an earlier change.
                    if (!newName.equals(mIdCardText.getName())) {
                        modifyName = true;
                    }
                    if (!newCardNo.equals(mIdCardText.getIdNo()) && mIsModifyIdNo) {
                        modifyIdNo = true;
                    }
                    // Exactly one SUCCESS notification is sent per confirm: both edited values
                    // together, a single one with the other left empty, or two empty strings when
                    // nothing changed.
                    if (modifyName && modifyIdNo) {
                        CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                                ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(),
                                ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                                newName, newCardNo);
                    } else {
                        if (modifyName) {
                            CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                                    ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(),
                                    ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                                    newName, "");
                        }
                        if (modifyIdNo) {
                            CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                                    ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(),
                                    ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                                    "", newCardNo);
                        }
                        if (!modifyName && !modifyIdNo) {
                            CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                                    ErrorCode.SUCCESS.getCode(), ErrorCode.SUCCESS.getErrorDesp(),
                                    ErrorCode.SUCCESS.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                                    "", "");
                        }
                    }
                }
            } else {
                //其他证件直接关闭页面
                closeSdkType = 4;
                // Back-only mode has no editable data, so confirm skips validation and
                // notification and closes with type 4.
                sendCloseCommand = true;
                finish();
            }

        } else if (i == R.id.ll_loadmore) {
            // Toggles the expanded state; each press flips the panel, the label text and the arrow
            // icon together so they stay in step.
            mIsStrench = !mIsStrench;
            if (mIsStrench) {
                mLl_other_info.setVisibility(View.VISIBLE);
                mTv_loadmore.setText("收起更多");
                mIv_loadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_up));
            } else {
                mLl_other_info.setVisibility(View.GONE);
                mTv_loadmore.setText("查看更多");
                mIv_loadmore.setImageDrawable(getResources().getDrawable(R.drawable.ic_strench_down));
            }
        } else if (i == R.id.ll_ed_name) {
            // Placing the cursor at the end before focusing means the keyboard opens with the
            // cursor after the existing text.
            mEtName.setSelection(mEtName.getText().length());//光标移动到末尾
            mEtName.setFocusable(true);
            mEtName.setFocusableInTouchMode(true);
            mEtName.requestFocus();   //获取焦点 光标出现
            // The keyboard is requested on the field's own context right after focus, so tapping
            // the row acts like tapping the field.
            InputMethodManager inputManager =
                    (InputMethodManager) mEtName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mEtName, 0);
        } else if (i == R.id.ll_ed_card) {
            mEtCardNo.setSelection(mEtCardNo.getText().length());//光标移动到末尾
            mEtCardNo.setFocusable(true);
            mEtCardNo.setFocusableInTouchMode(true);
            mEtCardNo.requestFocus();   //获取焦点 光标出现
            InputMethodManager inputManager =
                    (InputMethodManager) mEtCardNo.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mEtCardNo, 0);
        }
    }

    /**
     * Behaves the same as the on-screen back button: it asks for confirmation outside back-only
     * mode and closes directly inside it.
     */
    @Override
    public void onBackPressed() {
        useCancel = true;
        //其他证件模式可以直接退出
        if (idCardOperation != IDCardOperation.BACK_RECOGNIZE) {
            // The system back key only opens the dialog; the activity stays open unless OK is
            // pressed.
            SureAndCancelDialog sureAndCancelDialog = new SureAndCancelDialog(ZQCardInfoActivity.this);
            sureAndCancelDialog.setOnOkClickLisenter(new SureAndCancelDialog.OnOkClickLisenter() {
                @Override
                public void OnOK() {
                    CommonEngine.zqEngineCallback.notifyIDCardFrontModifyResult(
                            ErrorCode.USER_CANCEL.getCode(), ErrorCode.USER_CANCEL.getErrorDesp(),
                            ErrorCode.USER_CANCEL.getErrorDetail(), mSpecifyParms.getZqOrderId(),
                            "", "");
                    closeSdkType = 1;
                    closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
                    sendCloseCommand = true;
                    finish();
                }
            });
            sureAndCancelDialog.show();
        } else {
            // No USER_CANCEL notification is sent here, matching the back button in back-only
            // mode.
            closeSdkType = 1;
            closeErrorCode = ErrorCode.USER_CANCEL.getCode() + "";
            sendCloseCommand = true;
            finish();
        }
    }

    /**
     * Result-page tracking always runs, then the close report runs only when an exit path set
     * sendCloseCommand and an order ID exists.
     */
    @Override
    protected void onDestroy() {
        // Runs before the close task is built from this order's event list, so the result-page
        // events are filled first; it reads mSpecifyParms without the null guard below.
        resultPage();
        if (mSpecifyParms != null && mSpecifyParms.getZqOrderId() != null) {
            if (sendCloseCommand) {
                TrackEventBean closeSdkTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
                closeSdkTrackEvent.setEvent_name("sdk_close");
                closeSdkTrackEvent.setEvent_start_time(System.currentTimeMillis() + "");
                closeSdkTrackEvent.setEvent_status(closeSdkType + "");
                if (!TextUtils.isEmpty(closeErrorCode)) {
                    closeSdkTrackEvent.setEvent_error_code(closeErrorCode);
                }
                // The close task is given the service code and the whole tracked-event list for
                // this order, including the sdk_close event filled just above.
                BusinessCloseAsyncTask businessCloseAsyncTask = new BusinessCloseAsyncTask(this,
                        CommonEngine.getRunEnv(), mSpecifyParms.getAppKey(), mSpecifyParms.getSecretKey(),
                        mSpecifyParms.getZqOrderId(), TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getServiceCode(),
                        TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBeansList());
                businessCloseAsyncTask.execute();
            }
        }
        super.onDestroy();
    }

    /**
     * Fills three events for this order: result_page with the open time and the cancel flag, and
     * whether the name and the ID number were changed.
     */
    private void resultPage() {
        //结果页
        TrackEventBean resultPageTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        // The start is the onCreate time and the end is now, so the event spans the whole time the
        // page was open.
        resultPageTrackEvent.setEvent_name("result_page");
        resultPageTrackEvent.setEvent_start_time(mStartTime + "");
        resultPageTrackEvent.setEvent_end_time(System.currentTimeMillis() + "");
        // Status "1" marks a cancel exit and "2" a confirm or any other exit.
        if (useCancel) {
            resultPageTrackEvent.setEvent_status("1");
        } else {
            resultPageTrackEvent.setEvent_status("2");
        }
        //结果页姓名是否修改过
        TrackEventBean resultPageNameTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        // "1" only if a confirm detected a changed name; a page left by cancel always records "0".
        resultPageNameTrackEvent.setEvent_name("result_page_name");
        if (modifyName) {
            resultPageNameTrackEvent.setEvent_status("1");
        } else {
            resultPageNameTrackEvent.setEvent_status("0");
        }
        //结果页身份证号是否修改过
        TrackEventBean resultPageIdNoTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        resultPageIdNoTrackEvent.setEvent_name("result_page_id_no");
        // Stays "0" whenever ID editing was disabled, because modifyIdNo is only set when editing
        // is allowed.
        if (modifyIdNo) {
            resultPageIdNoTrackEvent.setEvent_status("1");
        } else {
            resultPageIdNoTrackEvent.setEvent_status("0");
        }

    }

    /**
     * Timeout ending. It reports USER_TIMEOUT, records the liveness event with the given outcome,
     * then dismisses the wait dialog and closes with type 2 and the USER_TIMEOUT code.
     */
    public void notifyUserTimeout(boolean isOcr, boolean isFront, boolean isSuccess, String errorCode) {
        // The callback gets the timeout code regardless of isSuccess; isSuccess and errorCode only
        // shape the tracking event.
        CommonEngine.zqEngineCallback.notifyLivenessCompareResult(ErrorCode.USER_TIMEOUT.getCode(),
                ErrorCode.USER_TIMEOUT.getErrorDesp(), ErrorCode.USER_TIMEOUT.getErrorDetail(),
                mSpecifyParms.getZqOrderId(), null);
        // Sets the close fields before finish() so that onDestroy reports the timeout, with type 2
        // and its code.
        closeSdkType = 2;
        closeErrorCode = ErrorCode.USER_TIMEOUT.getCode()+"";
        sendCloseCommand = true;
        livenessDetectTrackEvent(isSuccess, errorCode);
        if (mLivenessWaitDialog != null) {
            mLivenessWaitDialog.dismissLoading();
        }
        finish();

    }

    /**
     * Records the liveness outcome and closes with the normal type 4 and no error code, whether or
     * not the liveness step succeeded.
     */
    public void afterLivenessService(boolean isSuccess, String errorCode) {
        livenessDetectTrackEvent(isSuccess, errorCode);
        closeSdkType = 4;
        sendCloseCommand = true;
        // Dismisses only a dialog that is still showing and whose owner is not finishing, which
        // avoids touching a dialog on a closing window.
        if (mLivenessWaitDialog != null && mLivenessWaitDialog.isShowing()) {
            Activity act = mLivenessWaitDialog.getOwnerActivity();
            if (act != null && !act.isFinishing()) {
                mLivenessWaitDialog.dismissLoading();
            }
        }
        finish();
    }

    /**
     * Records the liveness_detect event; status is "1" on success, and on failure "0" with a
     * message chosen from errorCode.
     */
    private void livenessDetectTrackEvent(boolean isSuccess, String errorCode) {
        TrackEventBean livenessDetectTrackEvent = TrackEventList.getInstance(mSpecifyParms.getZqOrderId()).getTrackEventBean();
        livenessDetectTrackEvent.setEvent_name("liveness_detect");
        // The start time is the string passed in at launch, and the end time is when the result
        // arrived.
        livenessDetectTrackEvent.setEvent_start_time(mStartLivenessTime + "");
        livenessDetectTrackEvent.setEvent_end_time(System.currentTimeMillis() + "");
        if (isSuccess) {
            livenessDetectTrackEvent.setEvent_status("1");
        } else {
            livenessDetectTrackEvent.setEvent_status("0");
            // Network and server errors map to a network-error message and an expired order to an
            // order-timeout message; any other code, including an unknown one, is logged as no
            // face found in the image.
            if (errorCode.equals(ApiErrorCode.NET_ERROR.getCode())
                    || errorCode.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {
                livenessDetectTrackEvent.setEvent_error_message("网络异常");
            } else if (errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                livenessDetectTrackEvent.setEvent_error_message("订单超时");
            } else {
                livenessDetectTrackEvent.setEvent_error_message("图片找不到人脸");
            }
        }
    }

}
