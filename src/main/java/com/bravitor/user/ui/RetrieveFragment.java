/*
 * Password-reset screen: the user requests an SMS code for a phone number, then submits phone,
 * code and new password through LoginSDKActivity.mServiceProxy. The code request passes
 * codeTimerHandler to getCode. When a successful JsonResult arrives, the 60-second TimeCount
 * starts; it keeps the code button disabled with a seconds display and re-enables it when it
 * finishes. The timer is created in onCreateView before initView and initEvent, and onDestroy
 * cancels it. The eye icon switches the password field between visible and hidden input types.
 */
package com.bravitor.user.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.common.net.JsonResult;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.RegularUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.YDLogger;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveFragment extends BaseFragment {
    private View rootView;
    // 用户手机号、验证码和密码
    private EditText phone;
    private EditText verifyCode;
    private EditText password;
    // 返回图标
    private ImageView yd_back;
    // 获取验证码按钮和确定按钮
    private TextView btn_code;
    private Button btn_confirm;
    private CountDownTimer timeCount;
    private ImageView yd_inputtype;
    // 检查是否显示密码
    private boolean showPwd = true;

    // 获取验证码结果处理
    private Handler codeTimerHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Object object = msg.obj;
            if (object instanceof JsonResult) {
                JsonResult jsonResult = (JsonResult) object;
                if (jsonResult.isSuccess()) {
                    // The timer is only created in onCreateView, so a result arriving earlier
                    // starts nothing.
                    if (timeCount != null) {
                        timeCount.start();
                    }
                } else if (getActivity() != null) {

                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_fail_to_get_business_code"));

                    ToastUtils.showShort(getActivity(), text + "："
                            + jsonResult.getMessage());
                }
            }
        }
    };

    public RetrieveFragment() {
        super();
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 获取登录回调
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();

        //  点击外部不会取消Activity
        getActivity().setFinishOnTouchOutside(false);

        // 初始化从外部传进来的数据
        getArguments();

        // 赋值处理
        rootView = inflater.inflate(ResUtils.getLayout("yd_resetpassword"), container, false);

        // 60 * 1000 = 60000 ms in total, with a tick every 1000 ms, which gives about 60 updates
        // of the button label.
        timeCount = new TimeCount(60 * 1000, 1000);

        initView();

        // 事件处理
        initEvent();

        return rootView;
    }

    // 初始化 View
    public void initView() {
        yd_back = (ImageView)rootView.findViewById(ResUtils.getId("yd_reset_back"));
        btn_code = (TextView)rootView.findViewById(ResUtils.getId("yd_reset_btn_code"));
        phone = (EditText)rootView.findViewById(ResUtils.getId("yd_reset_phone"));
        verifyCode = (EditText)rootView.findViewById(ResUtils.getId("yd_reset_verifyCode"));
        password = (EditText)rootView.findViewById(ResUtils.getId("yd_reset_password"));
        yd_inputtype = (ImageView)rootView.findViewById(ResUtils.getId("yd_reset_inputtype"));
        btn_confirm = (Button)rootView.findViewById(ResUtils.getId("yd_reset_confirm_btn"));


    }
    // 注册重置密码事件
    public  void  initEvent(){
        // 返回
        yd_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginFragmentListener.exit(false);
            }
        });

        // 获取修改密码验证码
        btn_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneStr = phone.getText().toString();

                if (TextUtils.isEmpty(phoneStr)) {

                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));

                    phone.setError(text);
                    phone.requestFocus();
                } else if (!TextUtils.isEmpty(phoneStr)
                        && !RegularUtils.isMobile(phoneStr)) {
                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));

                    phone.setError(text);
                    phone.requestFocus();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();

                        if (!TextUtils.isEmpty(phoneStr)) {
                            jsonObject.put("tel", phoneStr);
                        }
                        jsonObject.put("codeType", 1);
                        YDLogger.self("onClick jsonObject : " + jsonObject.toString());
                        // The countdown starts only when the handler sees success, so a failed
                        // request leaves the button enabled for another try.
                        LoginSDKActivity.mServiceProxy.getCode(jsonObject.toString(),
                                codeTimerHandler);
                    } catch (JSONException e) {
                        Log.e("YD", "exception", e);
                    }
                }
            }
        });
        // 重置密码完成
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppUtils.hideKeyWord(getActivity(), v);

                String phoneStr = phone.getText().toString();
                String verifyCodeStr = verifyCode.getText().toString();
                String passwordStr = password.getText().toString();

                // Each check marks its field, takes focus and returns, so nothing is sent until
                // the phone number, code and password all pass.
                if (TextUtils.isEmpty(phoneStr) || !(RegularUtils.isMobile(phoneStr))) {

                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));

                    phone.setError(text);
                    phone.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(verifyCodeStr)) {

                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));

                    verifyCode.setError(text);
                    verifyCode.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(passwordStr)) {

                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_psw"));

                    password.setError(text);
                    password.requestFocus();
                    return;
                }else{
                    // The password rules are those of GlobalUtils.checkPasswd.
                    if (!GlobalUtils.checkPasswd(passwordStr)) {

                        String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_psw_input_error_tip"));

                        password.setError(text);
                        password.requestFocus();
                        return;
                    }
                }

                if(!GlobalUtils.checkPasswd(passwordStr)){
                    String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_psw_input_error_tip"));

                    password.setError(text);
                    password.requestFocus();
                    return;
                }

                //转换成MD5值
                passwordStr = MD5Utils.md5(passwordStr);

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("tel", phoneStr);
                    jsonObject.put("passwd", passwordStr);
                    jsonObject.put("verifyCode", verifyCodeStr);
                    jsonObject.put("checkPass", passwordStr);
                    LoginSDKActivity.mServiceProxy.retrieve(jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }

            }
        });
        // 显示密码
        yd_inputtype.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOrHiddenPwdWithInputType();
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls from touching btn_code after the
        // fragment is gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }
    // 找回密码传递参数到Fragment内部（静态工厂方法）
    public static RetrieveFragment newInstance(int orientation)  {
        // The orientation is stored under "orientation", but onCreateView never reads it.
        RetrieveFragment retrieveFragment = new RetrieveFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        retrieveFragment.setArguments(bundle);

        return retrieveFragment;
    }
    /**
     * An inner class, so its callbacks reach btn_code and getActivity of the enclosing fragment.
     */
    class TimeCount extends CountDownTimer {
        // 定时时长和频率，单位：毫秒
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 在最后的时候执行
        @Override
        public void onFinish() {
            // Both callbacks return early once the fragment is detached, because the label string
            // is loaded through the activity.
            if (getActivity() == null) {
                return;
            }

            String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
            btn_code.setText(text);
            btn_code.setEnabled(true);
        }

        // 定时过程
        @Override
        public void onTick(long millisUntilFinished) {
            if (getActivity() == null) {
                return;
            }

            // The button is disabled on each tick, not in the click handler, so it becomes
            // disabled only once the timer runs.
            btn_code.setEnabled(false);

            String text = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_str_second"));
            // Integer division drops the remainder, so 59500 ms left shows "59" followed by the
            // seconds suffix string.
            btn_code.setText(millisUntilFinished / 1000 + text);
        }
    }
    /**
     * @Description: 显示或者隐藏密码
     * @return:void
     */
    private void showOrHiddenPwdWithInputType() {
        Log.e("YD", "showOrHiddenPwdWithInputType");
        if (!showPwd) {
            showPwd = true;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_openeye"));
            password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
        } else {
            showPwd = false;
            yd_inputtype.setImageResource(ResUtils.getDrawable("yd_closeeye"));
            password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);

        }
    }
}
