/*
 * Asks the signed-in user whether to bind now. Bind builds the bind web page URL from the stored
 * "cur_account" and sends it to mainHandler as OPEN_WEB_VIEW, skip sends CLOSE_WEB_VIEW, and both
 * finish the activity. Back clears the stored account and exits through the login listener, which
 * must be set before onCreate or creation throws.
 */
package com.bravitor.user.ui;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingFragment extends BaseFragment {

    private TextView tv_header_back;
    private Button btn_bind;
    private Button btn_unbind;
    private View rootView;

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
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        // Touches outside the window do not finish the activity, so the user has to pick an
        // option.
        getActivity().setFinishOnTouchOutside(false);

        getArguments();
        rootView = inflater.inflate(ResUtils.getLayout("yd_bangding"), container, false);
        initView();//绑定View
        initEvent();//绑定click事件
        return rootView;
    }

    public void initView() {
        tv_header_back = (TextView) rootView.findViewById(ResUtils.getId("yd_bang_back"));
        btn_bind = (Button) rootView.findViewById(ResUtils.getId("yd_bind_yes"));
        btn_unbind = (Button) rootView.findViewById(ResUtils.getId("yd_bind_no"));
    }


    public void initEvent() {

        btn_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Message activityMsg = new Message();
                    Bundle b = new Bundle();

                    // A missing account falls back to "{}", so userName and uid become "" and the
                    // URL is still built, with an empty userName.
                    String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account", "{}");
                    JSONObject object = new JSONObject(userInfoJson);
                    String userName = object.optString("userName");
                    String uid = object.optString("uid");

                    // The auto-login flag is stored per uid and defaults to true; the URL carries
                    // it as 1 or 0, for example 1 for a uid with no saved flag.
                    boolean isAutoLogin = SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true);
                    // Only userName is URL-encoded; the app ID and open key go in exactly as
                    // AccountUtils returns them.
                    String url = String.format("https://sdk.platform.example/center/v41/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel",
                            ObjectUtil.urlEncode(userName), AccountUtils.getAPPID(), (isAutoLogin ? 1 : 0), AccountUtils.getOpenKey());
                    b.putString("url", url);
                    activityMsg.setData(b);
                    activityMsg.what = AppConfig.OPEN_WEB_VIEW;
                    // Hands the bind page URL to mainHandler as OPEN_WEB_VIEW under the key "url", then
                    // finishes the activity.
                    mainHandler.sendMessage(activityMsg);
                    // finish() runs only after the message is queued; a JSONException from
                    // malformed stored data skips both and leaves this screen open.
                    getActivity().finish();
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }
            }
        });


        btn_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                mainHandler.sendEmptyMessage(AppConfig.CLOSE_WEB_VIEW);
                getActivity().finish();
            }
        });

        tv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtil.setStringValue("cur_account", "{}");
                // The account is cleared before exit(false), so whatever the listener does next
                // finds no stored account.
                onLoginFragmentListener.exit(false);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        super.onStop();

    }


    public static BindingFragment newInstance(int orientation) {
        BindingFragment fragment = new BindingFragment();
        Bundle b = new Bundle();
        b.putInt("orientation",orientation);
        fragment.setArguments(b);
        return fragment;
    }


}
