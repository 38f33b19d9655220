/*
 * Logs a user in with a phone number and an SMS code. Moving focus off the number field checks
 * with the server that the number is registered and, if it is, requests a code and starts a
 * 60-second resend countdown. The login button sends the typed code for verification. On success
 * it posts the login, stores the returned customer id and opens SplashActivity. The fields
 * `account` and `passwd` carry the phone number and derived password between these asynchronous
 * steps. The static nested `TimeCount` drives the resend label's text and clickability while the
 * countdown runs.
 */
package com.tordano.metrol.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synenor.metrolpay.R;
import com.tordano.metrol.GlobalAppliction;
import com.tordano.metrol.RequestModel.CheckAccountRequest;
import com.tordano.metrol.RequestModel.LoginRequest;
import com.tordano.metrol.RequestModel.QueryRequest;
import com.tordano.metrol.RequestModel.SMSRequest;
import com.tordano.metrol.RequestModel.VerifyRequest;
import com.tordano.metrol.Utils.ParamUtil;
import com.tordano.metrol.Utils.Sha1;
import com.tordano.metrol.model.BankInfo;
import com.tordano.metrol.model.CardDetail;
import com.tordano.metrol.model.QueryCardsResponse;
import com.tordano.metrol.net.ApiCode;
import com.tordano.metrol.net.NetRequestLisener;
import com.tordano.metrol.net.NetRequestUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 * 
 * @ClassName: LoginActivity
 */

@SuppressLint("ViewHolder")
public class LoginActivity extends BaseActivity {

    EditText et_account, et_validateCode;
    TextView tv_areaCode;

    ListView lv_account;

    ArrayList<Map<String, String>> accountList;
    SimpleAdapter simpleAdapter;
    View chooseAccount;

    /**
     * Starts as "+86" in initView; onActivityResult only changes the label, not this field.
     */
    String areacode;

    /**
     * Set from the number field before each request chain; sendCodeRequest, verifyCodeRequest and
     * loginRequest read it rather than the view.
     */
    String account, passwd;
    GlobalAppliction instance = GlobalAppliction.instance;

    private TextView send_code;

    /**
     * Created in initView, so onDestroy relies on initView having run to cancel it.
     */
    private TimeCount timecount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no tick or finish callback updates the label after the activity
        // is gone.
        timecount.cancel();
    }

    private void initView() {
        send_code = (TextView) findViewById(R.id.send_get_code);

        // Counts down 60 000 ms in 1 000 ms steps on the send_code label, using the TextView
        // overload because send_code is a TextView.
        timecount =  TimeCount.TimeCountConstruct(60000, 1000,send_code);

        et_validateCode = (EditText) findViewById(R.id.et_validateCode);
        areacode = "+86";
        chooseAccount = findViewById(R.id.iv_chooseAccount);

        tv_areaCode = (TextView) findViewById(R.id.tv_areacode);

        et_account = (EditText) findViewById(R.id.et_account);

        // Validation runs only when the field loses focus; an empty field is skipped silently.
        et_account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 手机号验证
                if (!hasFocus) {
                    account = et_account.getText().toString();
                    if (!TextUtils.isEmpty(account)) {
                        if (!ParamUtil.checkPhonenum(account)) {

                            showToast("手机号码格式不正确");
                        } else if (send_code.isClickable()) {
                            verifyRequest(account);
                        }
                    }

                }
            }
        });

        lv_account = (ListView) findViewById(R.id.lv_account);

        accountList = new ArrayList<Map<String, String>>();

        // An existing session skips the form and goes straight to SplashActivity with isDefferent
        // false; a fresh login passes true instead.
        if (isLogined()) {
            // 已登录
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDefferent", false);
            starttargetActivity(SplashActivity.class, bundle);
            this.finish();
        }
    }

    /**
     * 验证账号是否存在
     */
    private void verifyRequest(String phonenum) {
        CheckAccountRequest request = new CheckAccountRequest();

        request.tranCode = ApiCode.CHECK_USER_INFO;
        request.checkType = "02";
        request.checkValue = phonenum;
        // Asks the server whether the number exists with check type "02"; only a registered number
        // continues to sendCodeRequest.
        NetRequestUtils.callNetRequestPost(request.getJsonParams(),
                LoginActivity.this, true, new NetRequestLisener() {
                    @Override
                    public void success(String result) {
                        try {
                            // 手机号未注册
                            if (new JSONObject(result.toString()).getString("totalNum").equals("0")) {
                                showToast("该号码未注册");
                            } else {
                                sendCodeRequest();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("连接服务器异常");
                        }

                    }

                    @Override
                    public void error(String error) {
                        showToast(error);
                    }
                });
    }

    /**
     * 验证码发送
     */
    private void sendCodeRequest() {
        // The countdown starts before the request is sent, so the label is locked for 60 s even if
        // the SMS request fails.
        timecount.start();
        SMSRequest request = new SMSRequest();

        request.mobileNo = account;
        // Action flag "02" is sent with the number and the code-sending transaction code; the
        // server's reply is only turned into a toast.
        request.actionFlag = "02";
        request.tranCode = ApiCode.SEDN_VERIFY_CODE;

        NetRequestUtils.callNetRequestPost(request.getJsonParams(),
                LoginActivity.this, true, new NetRequestLisener() {
                    @Override
                    public void success(String result) {
                        showToast( "成功获取验证码");
                    }

                    @Override
                    public void error(String error) {
                        showToast(error);
                    }
                });
    }

    /**
     * 验证码验证
     */
    public void verifyCodeRequest(String validateCode) {
        VerifyRequest request = new VerifyRequest();
        request.mobileNo = account;
        request.checkCode = validateCode;
        request.tranCode = ApiCode.VERIFY_CODE;

        NetRequestUtils.callNetRequestPost(request.getJsonParams(),
                LoginActivity.this, true, new NetRequestLisener() {
                    @Override
                    public void success(String result) {
                        loginRequest();
                    }

                    @Override
                    public void error(String error) {
                        showToast(error);
                    }
                });
    }

    /**
     * Only validates the number. Moving focus to the code field makes the number field lose focus
     * if it held it, and its listener then starts the check-and-send chain.
     */
    public void sendCode(View v) {

        account = et_account.getText().toString();

        if (TextUtils.isEmpty(account)) {
            showToast( "手机号不能为空");
        } else {
            if (!ParamUtil.checkPhonenum(account)) {

                showToast( "手机号码格式不正确");
            } else {
                et_validateCode.requestFocus();
            }
        }
    }

    /**
     * Fetches the customer's linked accounts, sorts each entry into userInfo by account type, then
     * opens SplashActivity with isDefferent true. It needs userInfo to already hold a customer id.
     */
    public void queryRequest() {
        /**
         * 查询绑卡
         *
         */
        QueryRequest queryReq = new QueryRequest();
        queryReq.tranCode = ApiCode.GET_ACCOUNT_LIST;
        queryReq.customerId = GlobalAppliction.instance.userInfo
                .getCustomerId();
        queryReq.queryType = "00";
        queryReq.pageFlag = "0";

        NetRequestUtils.callNetRequestPost(queryReq.getJsonParams(),
                LoginActivity.this, true, new NetRequestLisener() {
                    @Override
                    public void success(String result) {
                        Gson gson = new Gson();
                        QueryCardsResponse queryCardsResponse = gson.fromJson(
                                result, QueryCardsResponse.class);

                        // Called before the loop that re-adds cards through addCard from this
                        // response.
                        clearCards();

                        ArrayList<BankInfo> cardnos = new ArrayList<BankInfo>();

                        for (CardDetail cardDetail : queryCardsResponse
                                .getiUserBindAccountIcoll()) {
                            // An entry with no account type is the user's own account; only record
                            // type "03" updates the stored account number and balance.
                            if (cardDetail.getAccountType() == null) {
                                // 用户账户
                                if (cardDetail.getRecType().equals("03")) {
                                    GlobalAppliction.instance.userInfo
                                            .setAccountNo(cardDetail
                                                    .getAccountNo());
                                    GlobalAppliction.instance.userInfo
                                            .setBalance(cardDetail
                                                    .getTotalBalance());
                                }
                            } else if ((cardDetail.getAccountType().equals("10") || cardDetail.getAccountType().equals("30"))) {
                                // 绑定的银行卡
                                BankInfo bankInfo = new BankInfo();
                                // Types "10" and "30" are bank cards collected into cardnos for
                                // the pay-method list; addCard gets slot 0 for each of them.
                                bankInfo.setBankName(cardDetail.getBankName());
                                bankInfo.setBankNo(cardDetail.getAccountNo());
                                // "10" is labelled as a savings card (储蓄卡); "30" falls to the
                                // credit card (信用卡) label.
                                bankInfo.setBankType(cardDetail.getAccountType().equals("10")?"储蓄卡":"信用卡");
                                cardnos.add(bankInfo);
                                // Each bank card is also passed to addCard under index 0.
                                addCard(0, cardDetail.getAccountNo());
                            } else if (cardDetail.getAccountType().equals("40")) {
                                // Types "40", "50" and "60" map to addCard indexes 2, 1 and 3 and
                                // are stored on userInfo through setJxCard, setWhCard and
                                // setGzCard; types "13" and "14" are matched and ignored.
                                addCard(2, cardDetail.getAccountNo());
                                GlobalAppliction.instance.userInfo.setJxCard(cardDetail);
                            } else if (cardDetail.getAccountType().equals("50")) {
                                addCard(1, cardDetail.getAccountNo());
                                GlobalAppliction.instance.userInfo.setWhCard(cardDetail);
                            } else if (cardDetail.getAccountType().equals("60")) {
                                addCard(3, cardDetail.getAccountNo());
                                GlobalAppliction.instance.userInfo.setGzCard(cardDetail);
                            } else if (cardDetail.getAccountType().equals("13")) {
                            } else if (cardDetail.getAccountType().equals("14")) {
                            }
                        }

                        // Replaces the stored bank-card list with this response's cards, so an
                        // empty response leaves an empty list.
                        GlobalAppliction.instance.userInfo
                                .setBindcardnos(cardnos);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isDefferent", true);
                        starttargetActivity(SplashActivity.class, bundle);
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void error(String error) {
                        showToast(error.toString());
                    }
                });
    }

    public void select_area(View v) {

    }

    /**
     * 显示列表
     */
    public void showList(View view) {
        setListShow();
    }

    /**
     * 忘记密码
     */
    public void forGetPwd(View v) {

    }

    /**
     * Toggles the account dropdown and rotates the arrow to match.
     */
    public void setListShow() {

        RotateAnimation animation = null;
        // The current visibility decides the direction. Opening turns the arrow 0→180 degrees and
        // closing turns it 180→360, so it returns to its starting look.
        if (findViewById(R.id.account_content).getVisibility() == View.VISIBLE) {
            animation = new RotateAnimation(180, 360,
                    chooseAccount.getWidth() / 2, chooseAccount.getHeight() / 2);
        } else {
            animation = new RotateAnimation(0, 180,
                    chooseAccount.getWidth() / 2, chooseAccount.getHeight() / 2);
        }
        animation.setDuration(500);
        animation.setStartOffset(0);
        // Keeps the arrow at its end angle after the 500 ms animation instead of snapping back.
        animation.setFillAfter(true);
        chooseAccount.startAnimation(animation);

        // Visibility is flipped only after the animation was chosen from the old state; VISIBLE
        // becomes GONE and anything else becomes VISIBLE.
        findViewById(R.id.account_content)
                .setVisibility(
                        findViewById(R.id.account_content).getVisibility() == View.VISIBLE ? View.GONE
                                : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is handled, and it expects an "areacode" extra; other codes are
        // ignored.
        switch (resultCode) {
            case 1:
                // This local shadows the areacode field, so only the displayed label changes.
                String areacode = data.getStringExtra("areacode");
                tv_areaCode.setText(areacode);
                break;

            default:
                break;
        }
    }

    /**
     * 登录
     */
    public void login(View v) {

        // Closes an open account dropdown first so the arrow and list stay in step.
        if (findViewById(R.id.account_content).getVisibility() == View.VISIBLE) {
            setListShow();
        }

        account = et_account.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showToast( "请输入帐号");
        } else if (!ParamUtil.checkPhonenum(account)) {
            showToast( "手机号码格式不正确");
        } else {
            // The password is the SHA digest of the number from index 5 on; for an 11-digit
            // "13812345678" that is "345678".
            passwd = Sha1.getSHA(account.substring(5));
            String validateCode = et_validateCode.getText().toString();
            if (TextUtils.isEmpty(validateCode)) {
                showToast( "验证码不能为空");
            } else {
                // Login continues only after the server accepts the code: verifyCodeRequest calls
                // loginRequest on success.
                verifyCodeRequest(validateCode);
            }
        }
    }

    /**
     * 登录请求
     */
    public void loginRequest() {
        LoginRequest request = new LoginRequest();
        request.tranCode = ApiCode.LOGIN;
        request.userId = account;
        request.password = passwd;
        NetRequestUtils.callNetRequestPost(request.getJsonParams(),
                LoginActivity.this, true, new NetRequestLisener() {
                    @Override
                    public void success(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            // The customer id goes both to the shared userInfo and to
                            // BaseActivity's setCustomerId. A reply without "customerId" throws
                            // JSONException, which shows the connection error and stays on this
                            // screen.
                            GlobalAppliction.instance.userInfo.setCustomerId(jsonObject.getString("customerId"));
                            // Clears any card held on the application object from an earlier
                            // session before moving on.
                            GlobalAppliction.instance.setCard(null);
                            setCustomerId(jsonObject.getString("customerId"));
                            /**
                             * 启动界面
                             */
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isDefferent", true);
                            starttargetActivity(SplashActivity.class, bundle);
                            LoginActivity.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("连接服务器异常");
                        }
                    }

                    @Override
                    public void error(String error) {
                        showToast(error);
                    }
                });
    }

    /**
     * 注册接口
     */
    public void registe(View v) {

    }

    /**
     * Drives either a Button or a TextView, whichever the factory was given; when both are null,
     * onTick and onFinish dereference textView.
     */
    public static class TimeCount extends CountDownTimer  {
        private Button button;
        private TextView textView;

        /**
         * The constructor is private, so these factories are the only way to build one and attach
         * its target view.
         */
        public static LoginActivity.TimeCount TimeCountConstruct(long millisInFuture, long countDownInterval ,Button button){
            LoginActivity.TimeCount timeCount =  new LoginActivity.TimeCount(millisInFuture,countDownInterval);
            timeCount.button = button;
            return timeCount;
        }

        public static LoginActivity.TimeCount TimeCountConstruct(long millisInFuture, long countDownInterval ,TextView textView){
            LoginActivity.TimeCount timeCount =  new LoginActivity.TimeCount(millisInFuture,countDownInterval);
            timeCount.textView = textView;
            return timeCount;
        }
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {// 计时完毕时触发
            // A null button means the TextView overload was used.
            if (button==null) {
                textView.setText("重新获取");
                textView.setClickable(true);
            }else{
                button.setText("重新获取");
                button.setClickable(true);
            }
        }
        @Override

        public void onTick(long millisUntilFinished) {// 计时过程显示

            if (button==null) {
                textView.setClickable(false);
                // Integer division floors the seconds, e.g. 45 900 ms left shows "45秒后获取"; the
                // view stays unclickable until onFinish.
                textView.setText(millisUntilFinished / 1000 + "秒后获取");
            }else{
                button.setClickable(false);
                button.setText(millisUntilFinished / 1000 + "秒后获取");
            }
        }
    }

}
