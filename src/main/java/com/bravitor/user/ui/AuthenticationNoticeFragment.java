/*
 * Shows the real-name notice screen for an account. newInstance stores a JSON string under
 * "realname_info", and onCreateView parses identityBoxSwitch, uid and userName from it before
 * inflating, so initView can choose which buttons show and fill the account line. Both bind
 * buttons open the real-name fragment through LoginSDKActivity, the unbind button sends
 * CLOSE_WEB_VIEW and finishes, and back clears the stored account. A listener must be set through
 * setOnLoginFragmentListener before the fragment reaches onCreate.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationNoticeFragment extends BaseFragment {
    private String TAG = "AuthenticationNoticeFragment";
    private View rootView;

    private LinearLayout binding_layout;
    private Button btn_unbinding;
    private Button btn_binding;
    private Button btn_binding2;
    private ImageView yd_realname_tips;
    private ImageView yd_realname_back;
    private TextView text_account;
    /**
     * Defaults to 1, the single-button layout, when no info or "{}" is passed.
     */
    private int identityBoxSwitch = 1;
    private String uid = "";
    private String userName = "";

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws for any instance that reaches onCreate without setOnLoginFragmentListener having
        // been called, such as one built with newInstance alone.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();

        try {
            if (getArguments() != null) {
                //参数为identityBoxSwitch,uid,userName;
                String realname_info = getArguments().getString("realname_info");
                // Keys are read in order, so a missing key throws partway: info with
                // identityBoxSwitch 0 but no uid keeps the switch at 0 while uid and userName stay
                // "", and the exception is only logged.
                if (!TextUtils.isEmpty(realname_info) && !realname_info.equals("{}")) {
                    JSONObject realnameInfo = new JSONObject(realname_info);
                    identityBoxSwitch = realnameInfo.getInt("identityBoxSwitch");
                    uid = realnameInfo.getString("uid");
                    userName = realnameInfo.getString("userName");
                }
            }
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
        // Inflation comes after the parse because initView reads identityBoxSwitch and userName.
        rootView = inflater.inflate(ResUtils.getLayout("yd_authentication"), container, false);
        initView();
        initEvent();
        return rootView;
    }

    public void initView() {
        yd_realname_back = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_back"));
        yd_realname_tips = (ImageView) rootView.findViewById(ResUtils.getId("yd_realname_tips"));
        btn_unbinding = (Button) rootView.findViewById(ResUtils.getId("yd_btn_unbinding"));
        btn_binding2 = (Button) rootView.findViewById(ResUtils.getId("yd_realname_binding2"));
        btn_binding = (Button) rootView.findViewById(ResUtils.getId("yd_btn_binding"));
        binding_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_binding_layout"));

        // With 1 only btn_binding2 shows, and any other value shows the bind/unbind row instead;
        // INVISIBLE rather than GONE keeps the hidden view's space in the layout.
        if (identityBoxSwitch == 1) {
            binding_layout.setVisibility(View.INVISIBLE);
            btn_binding2.setVisibility(View.VISIBLE);
        } else {
            binding_layout.setVisibility(View.VISIBLE);
            btn_binding2.setVisibility(View.INVISIBLE);
        }

        text_account = (TextView) rootView.findViewById(ResUtils.getId("yd_realname_account"));
        // userName is "" when none was parsed, leaving only the label.
        text_account.setText("您的账号:" + userName);
    }

    public void initEvent() {
        yd_realname_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the stored account to "{}" means the heartbeat and logout reports in
                // YdUserHttpUsage find no token and skip their requests; the host activity then
                // finishes and HeartBeatReport is told of the account switch.
                SharedPreferencesUtil.setStringValue("cur_account", "{}");
                getActivity().finish();
                HeartBeatReport.switchAccount();
            }
        });

        btn_unbinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the fragment is detached, when
                // getActivity() returns null.
                if (getActivity() == null) {
                    return;
                }
                // Posts CLOSE_WEB_VIEW to mainHandler before the activity finishes.
                mainHandler.sendEmptyMessage(AppConfig.CLOSE_WEB_VIEW);
                getActivity().finish();
            }
        });

        btn_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bind buttons pass on the parsed identityBoxSwitch, so the real-name screen
                // gets the same value that chose this layout.
                LoginSDKActivity.goRealNameFragment(identityBoxSwitch);
            }
        });

        btn_binding2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginSDKActivity.goRealNameFragment(identityBoxSwitch);
            }
        });

        yd_realname_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipDialog(getActivity().getResources().getString(ResUtils.getString("yd_realname_notice")));
            }
        });
    }

    public static AuthenticationNoticeFragment newInstance(String info) {

        AuthenticationNoticeFragment fragment = new AuthenticationNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("realname_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void showTipDialog(String info) {
        // Window gravity and attributes are set before show(), so the dialog opens centred.
        final TipsDialog myDialog = new TipsDialog(getActivity());
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window
                .getAttributes();

        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        // A transparent background leaves only the dialog's own layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        myDialog.setMessage(info);
        myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }
}
