/*
 * Real-name verification screen: it collects a name and an ID number, validates them, and submits
 * a signed parameter map through LoginSDKActivity.mServiceProxy. The identityBoxSwitch argument is
 * set by newInstance and read in onCreateView before initView, and it decides whether the close
 * icon or the tips icon is hidden. The bind handler reads the logged-in uid from the cur_account
 * JSON in SharedPreferences, and the back icon resets that same entry to log out. realNameNo is
 * state shared between methods: the bind click writes it and getBirthday reads it.
 */
package com.bravitor.user.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.MultiChannelPackageUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameFragment extends BaseFragment {
    private View rootView;
    // 实名制的姓名和身份证号
    private EditText real_name;
    private EditText realname_number;
    private Button btn_binding;
    private ImageView yd_realname_close;
    private ImageView yd_realname_tips;
    private ImageView yd_realname_back;

    /**
     * Holds the last ID number entered at bind time; it stays empty until the bind button is
     * pressed, so getBirthday returns "" before then.
     */
    public String realNameNo = "";
    // Log tag.
    private String TAG = "RealNameFragment";

    /**
     * A value of 1 hides the close icon. Any other value, including the 0 that getInt returns when
     * the key is absent, hides the tips icon instead.
     */
    public int switchBox;

    public RealNameFragment() {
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
        Bundle bundle = getArguments();

        // This must run before initView, which reads switchBox to choose which icon to hide.
        switchBox = bundle.getInt("identityBoxSwitch");
        // 赋值处理
        rootView = inflater.inflate(ResUtils.getLayout("yd_realname"), container, false);

        initView();

        // 事件处理
        initEvent();

        return rootView;
    }

    // 初始化 View
    public void initView() {
        real_name = (EditText)rootView.findViewById(ResUtils.getId("yd_realname_edit"));
        realname_number = (EditText)rootView.findViewById(ResUtils.getId("yd_realname_number"));
        btn_binding = (Button)rootView.findViewById(ResUtils.getId("yd_realname_binding"));
        yd_realname_close = (ImageView)rootView.findViewById(ResUtils.getId("yd_realname_close"));
        yd_realname_tips = (ImageView)rootView.findViewById(ResUtils.getId("yd_realname_tips"));
        yd_realname_back = (ImageView)rootView.findViewById(ResUtils.getId("yd_realname_back"));
        if(switchBox == 1){
            yd_realname_close.setVisibility(View.INVISIBLE);
            Log.e("YD", "yd_realname_close  INVISIBLE");
        }else{
            yd_realname_tips.setVisibility(View.INVISIBLE);
            Log.e("YD", "yd_realname_tips  INVISIBLE");
        }

    }

    /**
     * Returns "" unless realNameNo holds exactly 15 or 18 characters. For 15 characters it
     * prefixes "19" to characters 6–11. For example, if those characters are "850312", the result
     * is "19850312". For 18 characters it returns characters 6–13 unchanged.
     */
    public String getBirthday() {
        if (TextUtils.isEmpty(realNameNo)) {
            return "";
        }

        if (realNameNo.length() != 15 & realNameNo.length() != 18) {
            return "";
        }

        // 15位身份证的生日为6位yyMMdd（19xx年），18位为8位yyyyMMdd
        return realNameNo.length() == 15 ? "19" + realNameNo.substring(6, 12) : realNameNo.substring(6, 14);
    }

    // 注册实名制事件
    public  void  initEvent(){
        // 实名制绑定
        btn_binding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String real_name_text = real_name.getText().toString();         // 用户名
                realNameNo = realname_number.getText().toString();    // 身份证号
                String uid = "";
                // The "{}" default makes a missing account parse to an empty object, so optString
                // yields "" and the not-logged-in branch below is taken.
                String userInfoJson = SharedPreferencesUtil.getStringValue(
                        "cur_account", "{}");
                try {
                    JSONObject userInfoObj = new JSONObject(userInfoJson);
                    uid = userInfoObj.optString("uid");
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }

                // Checks run in order. The first failure marks its field and takes focus, and no
                // request is sent.
                if (TextUtils.isEmpty(real_name_text)) {
                    real_name.setError("请输入名字");
                    real_name.requestFocus();
                } else if (TextUtils.isEmpty(realNameNo)) {
                    realname_number.setError("请输入身份证号");
                    realname_number.requestFocus();
                } else if (realNameNo.length() != 15 & realNameNo.length() != 18) {
                    realname_number.setError("身份证号位数不正确");
                    realname_number.requestFocus();
                } else if (TextUtils.isEmpty(uid)) {
                    real_name.setError("未登陆，需重新登陆");
                    real_name.requestFocus();
                } else {
                    // An empty channel from the manifest metadata falls back to "yd".
                    String channelId = MultiChannelPackageUtils.getChannelFromMeta(getActivity());
                    if(channelId.isEmpty()) {
                        channelId = "yd";
                    }

                    Map<String, Object> params = new HashMap<>();
                    try {
                        params.put("appID", AccountUtils.getAPPID());
                        params.put("channelId", channelId); // String
                        params.put("identityNo", realNameNo); // String
                        params.put("realName", real_name_text); // String
                        params.put("uid", uid); // String

                        // 签名，之后再对姓名进行URL编码
                        String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params),
                                AccountUtils.getOpenKey()));
                        params.put("realName", ObjectUtil.urlEncode(params.get("realName").toString()));
                        params.put("sign", sign);
                    }catch (Exception e){
                        // An exception here is only logged, and submit still runs with whatever
                        // entries were put before it.
                        Log.e("YD", "exception", e);
                    }

                    LoginSDKActivity.mServiceProxy.submit(params);
                }
            }
        });

        // 关闭实名制界面
        yd_realname_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes the activity directly and does not notify onLoginFragmentListener.
                getActivity().finish();
                }
        });

        // 实名制提示信息
        yd_realname_tips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTipDialog(getActivity().getResources().getString(ResUtils.getString("yd_realname_notice")));

            }
        });

        // 返回：清除当前账号并切换账号
        yd_realname_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writing "{}" is the same empty-account state that the bind handler treats as not
                // logged in. The activity is then finished and the account switch is reported.
                SharedPreferencesUtil.setStringValue("cur_account", "{}");
                getActivity().finish();
                //登录状态改变上报
                HeartBeatReport.switchAccount();

            }
        });

    }
    // 实名制传递参数到Fragment内部（静态工厂方法）
    public static RealNameFragment newInstance(int identityBoxSwitch)  {
        // The switch value travels in the arguments because onCreateView reads it from there under
        // "identityBoxSwitch".
        RealNameFragment fragment = new RealNameFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("identityBoxSwitch", identityBoxSwitch);
        fragment.setArguments(bundle);

        return fragment;
    }

    //实名制提示框
    public void showTipDialog(String text) {
        // Builds a centred TipsDialog with a transparent window background, shows the given text,
        // and dismisses it from its No button.
        final TipsDialog myDialog = new TipsDialog(getActivity());
        Window win = myDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.CENTER); // 居中显示
        win.setAttributes(params);
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置Dialog背景颜色
        myDialog.setMessage(text);
        // 关闭对话框
        myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        // 主动关闭对话框
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }
}
