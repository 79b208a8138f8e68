/*
 * Drives the login screen: it builds a tabbed view for account/password login and phone-number
 * plus SMS-code login, and hands the chosen action to LoginSDKActivity.mServiceProxy. Saved
 * accounts come from the "account_password" JSON in SharedPreferencesUtil. That JSON prefills the
 * username, backs the drop-down of recent accounts, and supplies the stored password when the
 * masked placeholder is left untouched. onCreateView first tries a silent auto-login from
 * "cur_account", then initEvent inflates the layout, wires every button and picks the starting
 * tab. The two tabs share the same userNameEdit, passwordEdit and forget_password fields, which
 * showCommonLogin and showPhoneLogin rebind each time. An optional channel login is loaded by
 * reflection from the LOGIN_CHANNEL config and can finish the activity on success.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.common.ChannelModel;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.RegularUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.YdUser;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.activity.YdAccount;
import com.bravitor.user.common.WebviewActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are rebound on every tab switch. login_view tells the shared click
 * handlers which tab's fields userNameEdit and passwordEdit currently point at.
 */
public class LoginFragment extends BaseFragment {

    private TextView yd_login_yinsi_text;
    private View rootView;
    private ImageView third_login_btn;
    private CheckBox ydAgreementCheckBox;
    private TextView agreement_text, more_game, qq_num, forget_password;
    private TextView yd_onekey_btn;
    private EditText userNameEdit, passwordEdit;
    private LayoutInflater login_inflater;
    private LinearLayout common_login_tip, phone_login_tip, login_with_tourist_layout, login_no_tourist_layout;
    private Button login, quick_login, login_no_tourist, verifi_regist;
    /**
     * Sixty-second countdown for the SMS-code button. It is rebuilt on each showPhoneLogin call
     * and only started after a code request is sent.
     */
    private CountDownTimer timeCount;
    /**
     * Whole seconds left on the countdown, or 0 when idle. showPhoneLogin reads it so that a tab
     * switch mid-countdown shows the remaining seconds instead of the request label.
     */
    private int countingNumber = 0;
    private PopupWindow popupWindow;
    /**
     * Static, so every LoginFragment instance shares one list of saved account labels.
     * updateUserList clears and refills it, and the adapter's delete button removes from it.
     */
    private static List<String> userList = new ArrayList<String>();
    private int orientation;
    private ListView listview;
    /**
     * Time of the last accepted quick-register click, in epoch milliseconds. A value of 0 means no
     * click yet, so the first click always goes through.
     */
    private long quick_login_time = 0;
    private long onekey_login_time = 0;
    /**
     * True while the account/password tab is shown and false on the phone tab. The login buttons
     * and TimeCount branch on it.
     */
    private boolean login_view = true;

    private int BLUE_COLOR = Color.rgb(16, 97, 197);
    private int GRAY_COLOR = Color.rgb(158, 158, 158);

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Silently logs in the last account stored under "cur_account", before any view exists. It
     * returns without doing anything when the userName or passwd field is blank or missing.
     */
    private void tryAutoLogin() {
        String curUserInfo = SharedPreferencesUtil.getStringValue("cur_account", "{}");
        try {
            JSONObject userJson = new JSONObject(curUserInfo);
            String userName = userJson.optString("userName");
            String password = userJson.optString("passwd");
            String uid = userJson.optString("uid");
            // optString yields an empty string for a missing key, so a default "{}" record lands
            // here and stops.
            if (ObjectUtil.isBlank(userName) || ObjectUtil.isBlank(password)) {
                return;
            }
            // Auto-login is on unless "auto_logined_<uid>" has been set to false; an unset flag
            // counts as true.
            boolean isAutoLogin = SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true);
            if (isAutoLogin) {
                // Sets this flag before the request goes out, so that code handling the login
                // result can tell an automatic attempt from a button press.
                SharedPreferencesUtil.setBooleanValue("auto_logining", true); // 标记为自动登录
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userName", userName);
                jsonObject.put("passwd", password);
                // The stored passwd is passed as is, with no MD5 step. The manual path below sends
                // stored values the same way, while freshly typed passwords are hashed first.
                LoginSDKActivity.mServiceProxy.login(jsonObject.toString(), "login");
                Log.e("YD", "start AutoLogin");
            }
        } catch (JSONException je) {
            Log.e("YD", "auto login exception", je);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        login_inflater = inflater;
        // Runs before the view is inflated, so the auto-login request may already be in flight
        // while the form is being built.
        tryAutoLogin();
        getActivity().setFinishOnTouchOutside(false);
        // Takes the activity's login callback for this fragment's base class to use.
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        if (getArguments() != null) {
            orientation = getArguments().getInt("orientation");
        }
        // initEvent fills rootView. If the activity is null it returns early, and onCreateView
        // then returns a null rootView.
        initEvent(inflater, container);
        return rootView;
    }

    /**
     * Switches to the account/password tab: it highlights that tab, swaps its input layout into
     * yd_login_input and rebinds the shared fields. It then prefills the most recently used saved
     * account with the masked placeholder as its password.
     */
    public void showCommonLogin() {
        login_view = true;
        ((TextView) rootView.findViewById(ResUtils.getId("yd_login_common_text"))).setTextColor(BLUE_COLOR);
        ((TextView) rootView.findViewById(ResUtils.getId("yd_login_tel_text"))).setTextColor(GRAY_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_common_line")).setBackgroundColor(BLUE_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_tel_line")).setBackgroundColor(GRAY_COLOR);

        // A fresh ListView is inflated on every tab switch and becomes the popup's content. The
        // click listener set on it further down reads userNameEdit and passwordEdit at click time,
        // so it follows whichever tab is current.
        listview = (ListView) LayoutInflater.from(getActivity()).inflate(ResUtils.getLayout("yd_pop_view"), null);
        LinearLayout login_input = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        // Clears whatever tab layout was there, so the old EditTexts are dropped and the fields
        // below point only at the new ones.
        login_input.removeAllViews();
        login_input.addView(login_inflater.inflate(ResUtils.getLayout("yd_commonlogin_layout"), login_input, false));
        userNameEdit = (EditText) login_input.findViewById(ResUtils.getId("yd_commonlogin_username"));
        passwordEdit = (EditText) login_input.findViewById(ResUtils.getId("yd_commonlogin_password"));
        forget_password = (TextView) login_input.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));

        //账号密码登陆页面的忘记密码
        forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onLoginFragmentListener == null){
                    ToastUtils.showShort(getContext(),"无法处理");
                }else{
                    onLoginFragmentListener.startFragment(new RetrieveFragment());
                }
            }
        });
        // Arrow that opens the saved-accounts drop-down. It is hidden when no accounts are stored,
        // which covers an empty string or "{}".
        recorded_username = (ImageView) login_input.findViewById(ResUtils.getId("yd_commonlogin_recoreded_username"));
        String caller = "";
        String userJsonString = SharedPreferencesUtil.getStringValue("account_password", "");
        if (TextUtils.isEmpty(userJsonString) || userJsonString.equals("{}")) {
            recorded_username.setVisibility(View.INVISIBLE);
        } else {
            recorded_username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Re-reads the store at click time, because entries may have been deleted
                    // through the drop-down since the tab was built.
                    String userJsonString = SharedPreferencesUtil.getStringValue("account_password", "");
                    if (TextUtils.isEmpty(userJsonString) || userJsonString.equals("{}")) {
                        return;
                    }
                    updateUserList();
                    listview.setAdapter(userListAdapter);
                    listview.setBackgroundColor(Color.TRANSPARENT);
                    listview.setVisibility(View.VISIBLE);
                    listview.setVerticalScrollBarEnabled(true);
                    // The arrow works as a toggle: a second click while the popup is open only
                    // closes it.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        return;
                    } else {
                        popupWindow = new PopupWindow(getActivity());
                        // The popup matches the username field's width and sits directly under it,
                        // with a fixed height of 80dp.
                        popupWindow.setWidth(userNameEdit.getWidth());
                        popupWindow.setHeight(DimenUtils.dp2px(WebViewJsFunction.mContext, 80));
                        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popupWindow.setContentView(listview);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        popupWindow.setFocusable(true);
                        popupWindow.showAsDropDown(userNameEdit, 0, 0);
                    }
                }
            });
        }

        // Choosing an account fills the username and puts the masked placeholder in the password
        // field. The login handler later swaps that placeholder for the stored password.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                String userName = listview.getAdapter().getItem(position).toString();
                userNameEdit.setText(userName);
                if (!TextUtils.isEmpty(userName)) {
                    passwordEdit.setText(GlobalUtils.genMaskedPassword());
                } else {
                    passwordEdit.setText("");
                }
                popupWindow.dismiss();
            }
        });//添加监听器
        // Finds the saved account with the largest loginTime and prefills it. For example, entries
        // with loginTime 100 and 300 pick the 300 one. An entry missing loginTime reads as 0 and
        // never wins, because the comparison is strictly greater.
        String account = SharedPreferencesUtil.getStringValue("account_password", "");
        if (!TextUtils.isEmpty(account)) {
            try {
                JSONObject jsObject = new JSONObject(account);
                Iterator<String> userNameIter = jsObject.keys();
                String defaultUser = "";
                String tel = "";
                long loginTime = 0;
                while (userNameIter.hasNext()) {
                    String tmpUid = userNameIter.next();
                    JSONObject tmpUserJson = jsObject.optJSONObject(tmpUid);
                    if (tmpUserJson != null) {
                        long tmpTime = tmpUserJson.optLong("loginTime");
                        if (tmpTime > loginTime) {
                            loginTime = tmpTime;
                            defaultUser = tmpUserJson.optString("userName");
                            // getString throws JSONException when "tel" is absent. The catch below
                            // then logs it and skips the rest of the prefill.
                            tel = tmpUserJson.getString("tel");
                            if (tmpUserJson.has("caller")) {
                                caller = tmpUserJson.getString("caller");
                            }
                        }
                    }
                }
                // Accounts registered by phone ("caller" is "telRegist") are shown by their tel
                // when one is stored. Every other account is shown by its userName.
                if (TextUtils.isEmpty(caller) || !caller.equals("telRegist")) {
                    userNameEdit.setText(defaultUser);
                } else {
                    if (!TextUtils.isEmpty(tel)) {
                        userNameEdit.setText(tel);
                    } else {
                        userNameEdit.setText(defaultUser);
                    }
                }

                // The placeholder only goes in when a default user was found, so a new install
                // leaves both fields empty.
                if (!TextUtils.isEmpty(defaultUser)) {
                    String passwd = GlobalUtils.genMaskedPassword();
                    passwordEdit.setText(passwd);
                }

            } catch (Exception e) {
                Log.e("YD", "exception", e);
            }
        }

    }


    /**
     * Switches to the phone tab: it builds a fresh 60 s/1 s countdown, highlights the tab and
     * swaps in the phone layout. On this tab forget_password acts as the "send verification code"
     * button.
     */
    public void showPhoneLogin() {
        login_view = false;
        // Only the newest timer is held here, so onDestroy and the code button can reach only the
        // one built by the latest switch.
        timeCount = new TimeCount(1 * 60 * 1000, 1000);// 构造CountDownTimer对象
        ((TextView) rootView.findViewById(ResUtils.getId("yd_login_common_text"))).setTextColor(GRAY_COLOR);
        ((TextView) rootView.findViewById(ResUtils.getId("yd_login_tel_text"))).setTextColor(BLUE_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_common_line")).setBackgroundColor(GRAY_COLOR);
        rootView.findViewById(ResUtils.getId("yd_login_tel_line")).setBackgroundColor(BLUE_COLOR);

        LinearLayout login_input = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_input"));
        login_input.removeAllViews();
        login_input.addView(login_inflater.inflate(ResUtils.getLayout("yd_phonelogin_layout"), login_input, false));
        login_input.findViewById(ResUtils.getLayout("yd_commonlogin_layout"));
        userNameEdit = (EditText) login_input.findViewById(ResUtils.getId("yd_phonelogin_username"));
        passwordEdit = (EditText) login_input.findViewById(ResUtils.getId("yd_phonelogin_password"));
        forget_password = (TextView) login_input.findViewById(ResUtils.getId("yd_commonlogin_forget_password"));
        // Restores the button label from countingNumber, so coming back mid-countdown shows, say,
        // "42秒" instead of the request label.
        if (countingNumber == 0) {
            forget_password.setText("获取验证码");
        } else {
            forget_password.setText(countingNumber + "秒");
        }
        final Activity activity = getActivity();
        forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = userNameEdit.getText().toString().trim();

                // The number is checked before any request: empty gives one error, a number
                // failing RegularUtils.isMobile gives another, and only a valid number reaches the
                // request.
                if (TextUtils.isEmpty(tel)) {
                    String str = activity.getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_num_can_not_be_null"));
                    userNameEdit.setError(str);
                    userNameEdit.requestFocus();
                } else if (!TextUtils.isEmpty(tel) && !RegularUtils.isMobile(tel)) {
                    String str = activity.getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_phone_format_is_illegal"));
                    userNameEdit.setError(str);
                    userNameEdit.requestFocus();
                } else {
                    // The countdown starts right after the request is issued, not when a reply
                    // arrives. onTick disables the button, which blocks repeated requests for 60
                    // s.
                    toGetVerifyCode(tel);
                    if (timeCount != null) {
                        timeCount.start();
                    }

                }
            }
        });
    }

    /**
     * Swaps the guest-login row for the no-guest row when the stored "limit_register" is 0. It
     * uses the same rule initEvent applies on first display.
     */
    public void enableQuickLogin() {
        int limit_register = SharedPreferencesUtil.getIntValue("limit_register", 1);
        if (limit_register == 0) {
            login_with_tourist_layout.setVisibility(View.INVISIBLE);
            login_no_tourist_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the root layout, sets up the optional channel login, binds the tab tips, links and
     * buttons, then picks the starting tab. It must run before any tab method, since they all use
     * rootView.
     */
    private void initEvent(LayoutInflater inflater, final ViewGroup container) {
        final Activity activity = getActivity();
        if (ObjectUtil.isNull(activity)) {
            return;
        }
        // With ADJUST_PAN the window shifts instead of resizing when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        rootView = inflater.inflate(ResUtils.getLayout("yd_login"), container, false);
        login = (Button) rootView.findViewById(ResUtils.getId("yd_login_common_btn"));
        login_no_tourist = (Button) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_btn"));
        quick_login = (Button) rootView.findViewById(ResUtils.getId("yd_login_tourist_btn"));
        yd_onekey_btn = (TextView) rootView.findViewById(ResUtils.getId("yd_onekey_btn"));
        third_login_btn = (ImageView) rootView.findViewById(ResUtils.getId("yd_third_btn"));
        // The channel button only appears when both a LOGIN_CHANNEL class name is configured and a
        // "yd_third" drawable exists. ResUtils returns a value ≤ 0 when the drawable is absent.
        int thirdResId = ResUtils.getDrawable("yd_third");
        String loginChannel = YdConfigUtil.getStringValueInConfig("LOGIN_CHANNEL");
        if (ObjectUtil.isNotBlank(loginChannel) && thirdResId > 0) {
            third_login_btn.setImageResource(thirdResId);
            // Calls a static getInstance on the configured class by reflection. Anything that is
            // not a ChannelModel, including null, leaves the channel button untouched.
            Object channelObj = ObjectUtil.staticInvokeAndInstance(loginChannel, "getInstance");
            if (channelObj instanceof ChannelModel) {
                final ChannelModel cm = (ChannelModel) channelObj;
                cm.init(activity, YdUser.ydAppId, YdUser.ydOpenKey, new YdCallBack() {
                    @Override
                    public void onInitResult(int status, String result) {
                        // Init status 1 reveals the button. The callback may arrive off the main
                        // thread, which is why the view work is posted through runOnUiThread.
                        if (status == 1) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    third_login_btn.setVisibility(View.VISIBLE);
                                    third_login_btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cm.login(activity);
                                            // The login form is hidden while the channel's own
                                            // login UI is active. A status 0 result shows it
                                            // again.
                                            rootView.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoginResult(int status, String result) {
                        Log.i("YD", String.format("login result:(%s - %s)", status, result));
                        if (status == 0) {
                            rootView.setVisibility(View.VISIBLE);
                        } else if (status == 1) {
                            // The channel's account is the game's login result too, and its uid
                            // the one report() sends, as after YdUser's own login.
                            try {
                                YdUser.getInstance().curYdUserId = new JSONObject(result).optString("uid");
                            } catch (JSONException e) {
                                Log.e("YD", "channel login result exception", e);
                            }
                            // The channel result is forwarded unchanged to the game's YdUser
                            // callback, and the login activity then closes.
                            YdUser.mYdCallBack.onLoginResult(status, result);
                            activity.finish();
                        }
                    }

                    @Override
                    public void onSwitchAccount() {

                    }

                    @Override
                    public void onLogout() {

                    }
                });
            }
        }
        common_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_common_tip"));
        phone_login_tip = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_phone_tip"));
        common_login_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment.this.showCommonLogin();
            }
        });
        phone_login_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFragment.this.showPhoneLogin();
            }
        });

        ydAgreementCheckBox = (CheckBox) rootView.findViewById(ResUtils.getId("yd_login_agreement_box"));
        agreement_text = (TextView) rootView.findViewById(ResUtils.getId("yd_login_agreement_text"));
        yd_login_yinsi_text = (TextView) rootView.findViewById(ResUtils.getId("yd_login_yinsi_text"));//隐私条款
        more_game = (TextView) rootView.findViewById(ResUtils.getId("yd_login_more_game"));
        qq_num = (TextView) rootView.findViewById(ResUtils.getId("yd_login_qq_num"));
        login_with_tourist_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_with_tourist_layout"));
        login_no_tourist_layout = (LinearLayout) rootView.findViewById(ResUtils.getId("yd_login_no_tourist_layout"));

        // With no "cur_account" stored, the screen opens on the phone tab. Otherwise it opens on
        // the account tab, with the guest row swapped out when "limit_register" is 0.
        String account = SharedPreferencesUtil.getStringValue("cur_account", "");
        // The agreement box always starts unchecked. Every login or register button refuses to
        // proceed with a toast until it is ticked.
        ydAgreementCheckBox.setChecked(false);
        if (TextUtils.isEmpty(account)) {
            showPhoneLogin();
        } else {
            showCommonLogin();
            int limit_register = SharedPreferencesUtil.getIntValue("limit_register", 1);
            if (limit_register == 0) {
                login_with_tourist_layout.setVisibility(View.INVISIBLE);
                login_no_tourist_layout.setVisibility(View.VISIBLE);
            }
        }
        agreement_text.setOnClickListener(new View.OnClickListener() {//用户协议
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WebviewActivity.class);
                i.putExtra("action", "agreement");
                // The config value "AGREE_URL" overrides the built-in AppConfig.userAgreementUrl.
                String url = YdConfigUtil.getStringValueInConfig("AGREE_URL", AppConfig.userAgreementUrl);
                i.putExtra("url", url);
                // Request code 2 is the one onActivityResult watches for, so a result of 200 from
                // this page ticks the agreement box.
                activity.startActivityForResult(i, 2);
            }
        });

        yd_login_yinsi_text.setOnClickListener(new View.OnClickListener() {//隐私条款
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WebviewActivity.class);
                i.putExtra("action", "agreement");
                String url = YdConfigUtil.getStringValueInConfig("YINSI_URL", AppConfig.userYinsiUrl);
                i.putExtra("url", url);
                activity.startActivityForResult(i, 2);
            }
        });
        more_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ObjectUtil.isNotNull(onLoginFragmentListener)) {
                    onLoginFragmentListener.startFragment(new MoregameFragment());
                }
            }
        });

        qq_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQQ();
            }
        });

        // Main login button. On the account tab it validates and sends a login; on the phone tab
        // it validates the number and code and sends a phone registration.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ydAgreementCheckBox.isChecked()) {
                    if (login_view) {
                        AppUtils.hideKeyWord(getActivity(), v);
                        String user = userNameEdit.getText().toString().trim();
                        String password = passwordEdit.getText().toString();
                        // When the password field still holds the masked placeholder, the user has
                        // not typed a password. In that case the format check is skipped and the
                        // stored password is looked up below.
                        boolean isDefaultPasswd = password.equals(GlobalUtils.genMaskedPassword());
                        // Checks run in order and only the first failure is shown: empty user,
                        // empty password, user format, and then password format for typed
                        // passwords only.
                        if (TextUtils.isEmpty(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_account"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                        } else if (TextUtils.isEmpty(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_psw"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else if (!GlobalUtils.checkLoginUserName(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_account_input_error_tip"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                        } else if (!isDefaultPasswd && !GlobalUtils.checkPasswd(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else {
                            try {
                                // The store is searched for the first account whose userName or
                                // tel equals the typed user, and its stored passwd replaces the
                                // placeholder. If none matches, the placeholder text itself is
                                // sent.
                                if (isDefaultPasswd) {
                                    // when user not modify password, password use last login uid record.
                                    String account = SharedPreferencesUtil.getStringValue("account_password", "");
                                    JSONObject accountListObject = new JSONObject(account);
                                    Iterator<String> iterator = accountListObject.keys();
                                    while (iterator.hasNext()) {
                                        String uid = iterator.next();
                                        JSONObject userInfo = accountListObject.optJSONObject(uid);
                                        if (userInfo != null && userInfo.get("userName") != null && (userInfo.get("userName").equals(user) || userInfo.get("tel").equals(user))) {
                                            password = userInfo.getString("passwd");
                                            break;
                                        }
                                    }
                                } else {
                                    // Typed passwords are sent as their MD5 hash. The stored
                                    // "passwd" values reused above are sent as they are.
                                    password = MD5Utils.md5(password);
                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("userName", user);
                                jsonObject.put("passwd", password);
                                LoginSDKActivity.mServiceProxy.login(jsonObject.toString(), "login");
                            } catch (JSONException e) {
                                Log.e("YD", "exception", e);
                            }
                        }
                    } else {
                        String user = userNameEdit.getText().toString().trim();
                        String password = passwordEdit.getText().toString();
                        // Phone tab: a missing or malformed number stops here with an error before
                        // the code field is even checked.
                        if (TextUtils.isEmpty(user) || !RegularUtils.isMobile(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                            return;
                        }

                        if (TextUtils.isEmpty(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else {
                            // The argument order is code first and then phone number, matching
                            // toRegister(code, tel).
                            toRegister(password, user);
                        }
                    }
                } else {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                }
            }
        });
        // Same behaviour as the main login button. This copy sits in the no-guest layout that is
        // shown when "limit_register" is 0.
        login_no_tourist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ydAgreementCheckBox.isChecked()) {
                    if (login_view) {
                        AppUtils.hideKeyWord(getActivity(), v);
                        String user = userNameEdit.getText().toString().trim();
                        String password = passwordEdit.getText().toString();
                        boolean isDefaultPasswd = password.equals(GlobalUtils.genMaskedPassword());
                        if (TextUtils.isEmpty(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_account"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                        } else if (TextUtils.isEmpty(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_please_input_psw"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else if (!GlobalUtils.checkLoginUserName(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_account_input_error_tip"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                        } else if (!isDefaultPasswd && !GlobalUtils.checkPasswd(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_login_psw_input_error_tip"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else {
                            try {
                                if (isDefaultPasswd) {
                                    String account = SharedPreferencesUtil.getStringValue("account_password", "");
                                    JSONObject accountListObject = new JSONObject(account);
                                    Iterator<String> iterator = accountListObject.keys();
                                    while (iterator.hasNext()) {
                                        String uid = iterator.next();
                                        JSONObject userInfo = accountListObject.optJSONObject(uid);
                                        if (userInfo != null && userInfo.get("userName") != null && (userInfo.get("userName").equals(user) || userInfo.get("tel").equals(user))) {
                                            password = userInfo.getString("passwd");
                                            break;
                                        }
                                    }
                                } else {
                                    password = MD5Utils.md5(password);
                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("userName", user);
                                jsonObject.put("passwd", password);
                                LoginSDKActivity.mServiceProxy.login(jsonObject.toString(), "login");
                            } catch (JSONException e) {
                                Log.e("YD", "exception", e);
                            }
                        }
                    } else {
                        String user = userNameEdit.getText().toString().trim();
                        String password = passwordEdit.getText().toString();
                        if (TextUtils.isEmpty(user) || !RegularUtils.isMobile(user)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_legal_phone_number"));
                            userNameEdit.setError(str);
                            userNameEdit.requestFocus();
                            return;
                        }

                        if (TextUtils.isEmpty(password)) {
                            String str = getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_please_input_verificationcode"));
                            passwordEdit.setError(str);
                            passwordEdit.requestFocus();
                        } else {
                            toRegister(password, user);
                        }
                    }
                } else {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                }
            }
        });

        // Getting the activity as LoginSDKActivity assumes this fragment is always hosted there,
        // or the cast throws. One-key login is offered only when that activity's checkEnvAvailable
        // is true.
        if (((LoginSDKActivity) getActivity()).checkEnvAvailable) {
            yd_onekey_btn.setVisibility(View.VISIBLE);
        } else {
            yd_onekey_btn.setVisibility(View.GONE);
        }
        yd_onekey_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Throttles one-key login to one message per 3 s. For example, a click at t=10000
                // sends, a click at 12000 is ignored (2000 ≤ 3000), and a click at 13500 sends and
                // becomes the new reference.
                if (onekey_login_time == 0) {
                    onekey_login_time = new Date().getTime();
                    LoginSDKActivity.mainHandler.sendEmptyMessage(101);
                } else {
                    long curTime = new Date().getTime();
                    if (curTime - onekey_login_time > 3000) {
                        onekey_login_time = curTime;
                        LoginSDKActivity.mainHandler.sendEmptyMessage(101);
                    }
                }
            }
        });
        // Guest quick-register button, gated by the agreement box and throttled to one request per
        // 5 s by the same scheme as one-key login.
        quick_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (ydAgreementCheckBox.isChecked()) {
                    if (quick_login_time == 0) {
                        quick_login_time = new Date().getTime();
                        // Quick registration takes no user data, so an empty JSON object is sent.
                        LoginSDKActivity.mServiceProxy.quickRegister("{}");
                    } else {
                        long curTime = new Date().getTime();
                        if (curTime - quick_login_time > 5000) {
                            quick_login_time = curTime;
                            LoginSDKActivity.mServiceProxy.quickRegister("{}");
                        }
                    }
                } else {
                    ToastUtils.showLong(getActivity(), "请勾选用户协议");
                }

            }
        });
    }

    public void toFollowOfficialAccount() {
        final BoxDialog myDialog = new BoxDialog(getActivity());
        Window window = myDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("跳转微信搜索“蓝鲸乐园”");
        myDialog.setMessage("关注“蓝鲸乐园”公众号领取更多福利");
        myDialog.setYesOnclickListener("跳转微信", new BoxDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                try {
                    String url = "weixin://";
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    getActivity().startActivity(intent);
                    // The dialog is dismissed only after the intent starts. On failure it stays
                    // open behind the toast.
                    myDialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLong(getActivity(), "检查到您手机没有安装微信，请安装后使用该功能");
                }
            }
        });

        myDialog.setNoOnclickListener("不跳转", new BoxDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.show();

    }

    public void openQQ() {

        try {
            String QQ = "800012345";
            String url = "mqqwpa://im/chat?chat_type=crm&uin=" + QQ;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            getActivity().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            ToastUtils.showLong(getActivity(), "检查到您手机没有安装QQ，请安装后使用该功能");
        }
    }

    /**
     * Rebuilds the shared userList from "account_password", with the most recent login first. Each
     * entry is labelled by tel for phone-registered accounts that have one, and by userName
     * otherwise.
     */
    public void updateUserList() {
        userList.clear();
        String userJsonString = SharedPreferencesUtil.getStringValue("account_password", "");
        List<Long> timeList = new ArrayList<Long>();
        Map<Long, String> timeToName = new HashMap<Long, String>();
        // An empty store leaves the list empty. The adapter then shows nothing, and the
        // delete-button rule sees a count of 0.
        if (!userJsonString.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(userJsonString);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getJSONObject, getString and getLong throw on a missing or mistyped field.
                    // The single catch below then stops the whole rebuild, leaving userList empty.
                    JSONObject userInfoJsonObject = jsonObject.getJSONObject(key);
                    String userName = userInfoJsonObject.getString("userName");
                    String tel = userInfoJsonObject.getString("tel");
                    String caller = "";
                    if (userInfoJsonObject.has("caller")) {
                        caller = userInfoJsonObject.getString("caller");
                    }
                    long userLoginTime = userInfoJsonObject.getLong("loginTime");
                    // Labels are keyed by loginTime. Two accounts with the same time share one map
                    // slot, so the later one's label appears twice and the other is lost.
                    timeList.add(userLoginTime);
                    if (TextUtils.isEmpty(caller) || !caller.equals("telRegist")) {
                        timeToName.put(userLoginTime, userName);
                    } else {
                        if (TextUtils.isEmpty(tel)) {
                            timeToName.put(userLoginTime, userName);
                        } else {
                            timeToName.put(userLoginTime, tel);
                        }

                    }
                }
                // 将用户的存储时间进行排序
                Collections.sort(timeList, new Comparator<Long>() {
                    @Override
                    public int compare(Long time1, Long time2) {
                        if (time2 > time1) {
                            return 1;
                        } else if (time2.longValue() == time1.longValue()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                // 最近登录的用户排在前面
                for (Long key : timeList) {
                    userList.add(timeToName.get(key));
                }

            } catch (JSONException je) {
                Log.e("YD", "" + je.getMessage());
            }
        }

    }

    private ImageView recorded_username;

    /**
     * Adapter for the drop-down that reads straight from the static userList. Each row is inflated
     * fresh, with no reuse of convertView.
     */
    private BaseAdapter userListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View newView = getActivity().getLayoutInflater().inflate(
                    ResUtils.getLayout("yd_userinfo_item"), null);
            ImageView item_delete_btn = (ImageView) newView
                    .findViewById(ResUtils.getId("yd_userinfo_item_delete_btn"));
            TextView item_userid = (TextView) newView
                    .findViewById(ResUtils.getId("yd_userinfo_item_userid"));

            // The last remaining account cannot be deleted from the drop-down, because its delete
            // button is hidden.
            if (getCount() == 1) {
                item_delete_btn.setVisibility(View.INVISIBLE);
            } else {
                item_delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes every stored account whose userName or tel equals this row's
                        // label, so an account shown by tel is still matched.
                        String accountList = SharedPreferencesUtil.getStringValue("account_password", "{}");
                        if (!TextUtils.isEmpty(accountList)) {
                            try {
                                JSONObject jsonObject = new JSONObject(accountList);
                                Iterator<String> it = jsonObject.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    JSONObject userInfoJsonObject = jsonObject.getJSONObject(key);
                                    String userName = userInfoJsonObject.getString("userName");
                                    String tel = userInfoJsonObject.getString("tel");
                                    String uid = userInfoJsonObject.getString("uid");
                                    if (!TextUtils.isEmpty(userList.get(position)) && (userName.equals(userList.get(position)) || tel.equals(userList.get(position)))) {
                                        SharedPreferencesUtil.removeJsonKey("account_password", uid);
                                    }
                                }
                            } catch (JSONException je) {
                                Log.e("YD", "" + je.getMessage());
                            }
                        }
                        // The row is removed from the in-memory list by position, whether or not a
                        // stored entry matched. notifyDataSetChanged then redraws the popup.
                        userList.remove(position);
                        notifyDataSetChanged();

                    }
                });
            }

            // Text size and padding are converted from dp through WebViewJsFunction.mContext
            // rather than this fragment's context.
            item_userid.setTextSize(DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            item_userid.setTextColor(Color.BLACK);
            item_userid.setText(userList.get(position));
            item_userid.setPadding(DimenUtils.dp2px(WebViewJsFunction.mContext, 15), 0, 0, DimenUtils.dp2px(WebViewJsFunction.mContext, 5));
            return newView;
        }
    };

    /**
     * Passes the orientation through the arguments bundle. onCreateView reads it back under the
     * same "orientation" key.
     */
    public static LoginFragment newInstance(int orientation) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * Cancels the latest countdown so its callbacks do not touch the views after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the request code the agreement and privacy links use. A result of 200 from
        // that page ticks the agreement box for the user.
        if (requestCode == 2 && resultCode == 200) {
            ydAgreementCheckBox.setChecked(true);
        }
    }

    /**
     * Builds a signed verification-code request for the given number and hands it to the service
     * proxy.
     */
    private void toGetVerifyCode(String tel) {
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("appID", AccountUtils.getAPPID());
            params.put("tel", tel);
            // codeType is sent as the integer 4 and is included in the signed string.
            params.put("codeType", 4);
            // The signature is made over the string form of appID, tel and codeType using the open
            // key, then URL-encoded. "sign" is added afterwards, so it is not part of the signed
            // content.
            String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), AccountUtils.getOpenKey()));
            params.put("sign", sign);

        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        // This runs even when signing threw, in which case the request goes out without a "sign"
        // entry.
        LoginSDKActivity.mServiceProxy.getVerifi(params);
    }

    /**
     * Builds a signed phone-registration request from the phone number and SMS code and hands it
     * to the service proxy.
     */
    private void toRegister(String code, String tel) {
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("appID", AccountUtils.getAPPID());
            params.put("channelId", YdAccount.getInstance().getChannelInfo());
            params.put("ext", PackageUtils.buildExt());
            params.put("tel", tel);
            params.put("verifyCode", code);
            // The signature covers the raw ext value put in a few lines above.
            String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), AccountUtils.getOpenKey()));
            params.put("sign", sign);
            // After signing, ext is replaced with a URL-encoded copy built by a second buildExt
            // call. The value sent is encoded, while the value signed is not.
            params.put("ext", ObjectUtil.urlEncode(PackageUtils.buildExt()));
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        LoginSDKActivity.mServiceProxy.telRegist(params);
    }

    /**
     * Countdown for the code button: it updates countingNumber every second and touches the shared
     * button only while the phone tab is visible.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // The counter is reset even when the account tab is showing, so the next switch to the
            // phone tab shows the request label.
            countingNumber = 0;

            if (!login_view) {
                // The fragment may already be detached when the timer ends. Without this check the
                // resource lookup below would fail on a null activity.
                if (LoginFragment.this.getActivity() == null) {
                    return;
                }

                String str = LoginFragment.this.getActivity().getApplicationContext().getResources().getString(ResUtils.getString("yd_retrieve_send_business_code"));
                forget_password.setText(str);
                forget_password.setEnabled(true);
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示

            // Whole seconds remaining, rounded down: for example, 45900 ms left gives 45.
            countingNumber = (int) (millisUntilFinished / 1000);
            // On the account tab the shared button is the forgot-password link, so the countdown
            // text and disabling are applied only on the phone tab.
            if (!login_view) {
                forget_password.setEnabled(false);
                forget_password.setText(millisUntilFinished / 1000 + "秒");
            }
        }
    }
}
