/*
 * Shows a coupon image inside LoginSDKActivity and offers three actions: close, receive, and never
 * show again. The image URL comes from the cur_coupon_url preference, while the coupon data
 * travels in the fragment arguments that newInstance sets. The screen orientation at inflation
 * time picks a landscape or a portrait layout, each with its own view ids. Receiving builds a
 * signed parameter map from the stored account, the app id and the coupon data, and hands it to
 * LoginSDKActivity.mServiceProxy.receiveCoupon. setOnLoginFragmentListener must be called before
 * the fragment is created, or onCreate throws.
 */
package com.bravitor.user.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponFragment extends BaseFragment {
    private Button yd_coupon_fragment_close;
    private Button yd_coupon_fragment_receive;
    private Button yd_coupon_fragment_nevershow;
    private ImageView yd_coupon_fragment_image;
    private View rootView;

    /**
     * The listener field is not declared in this class, so it is inherited from BaseFragment; it
     * has to be set before onCreate runs.
     */
    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking here rather than in onCreateView makes a missing listener fail as soon as the
        // fragment is created.
        if (onLoginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Copies the login callback from LoginSDKActivity into mYDAccountCallback, which is also
        // inherited rather than declared here.
        mYDAccountCallback = LoginSDKActivity.getLoginCallback();
        // A touch outside the activity's window finishes the activity, closing the coupon the same
        // way the close button does.
        getActivity().setFinishOnTouchOutside(true);
        // initEvent is what assigns rootView, so it must run before the return below, or null
        // would be returned.
        initEvent(inflater, container);
        return rootView;
    }

    private void initEvent(LayoutInflater inflater, ViewGroup container) {
        Configuration configuration = getActivity().getResources().getConfiguration(); //获取设置的配置信息
        int orientation = configuration.orientation; // 获取屏幕方向
        // An absent preference yields the empty string, which the check below treats as having no
        // coupon to show.
        String couponUrl= SharedPreferencesUtil.getStringValue("cur_coupon_url", "");
        
        if (TextUtils.isEmpty(couponUrl)) {
            getActivity().finish();
            Log.e("YD", "getActivity().finish() couponUrl=" + couponUrl);
        }
        // Only landscape picks the landscape layout; portrait and undefined orientations both fall
        // to the portrait branch, whose ids carry a _portrait suffix.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView = inflater.inflate(ResUtils.getLayout("yd_coupon_layout_new"), container, false);
            yd_coupon_fragment_image = (ImageView) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_image"));
            // Glide loads the URL asynchronously into the image view and ties the request to the
            // activity's lifecycle.
            Glide.with(getActivity()).load(couponUrl).into(yd_coupon_fragment_image);
            GlobalUtils.setLandscapeDisplayParams(getActivity());

            yd_coupon_fragment_close = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_colse"));
            yd_coupon_fragment_receive = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_receive"));
            yd_coupon_fragment_nevershow = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_nevershow"));

        } else {
            rootView = inflater.inflate(ResUtils.getLayout("yd_coupon_layout_portrait"), container, false);
            yd_coupon_fragment_image = (ImageView) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_image_portrait"));
            Glide.with(getActivity()).load(couponUrl).into(yd_coupon_fragment_image);
            GlobalUtils.setFullScreenDisplayParams(getActivity());

            yd_coupon_fragment_close = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_colse_portrait"));
            yd_coupon_fragment_receive = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_receive_portrait"));
            yd_coupon_fragment_nevershow = (Button) rootView.findViewById(ResUtils.getId("yd_coupon_fragment_nevershow_portrait"));
        }

        //关闭按钮
        yd_coupon_fragment_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        //领取按钮
        yd_coupon_fragment_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = "";
                // The default "{}" and any malformed JSON both leave uid as "", and the
                // request still goes out with an empty uid.
                String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account", "{}");
                try {
                    JSONObject object  =new JSONObject(userInfoJson);
                    uid =object .optString("uid");
                } catch (JSONException e) {
                    Log.e("YD", "exception", e);
                }

                // Holds couponinfo only when the fragment was built through newInstance; without
                // arguments this is null.
                Bundle data = getArguments();

                //公共参数
                Map<String,Object> params = new HashMap<>();
                try{
                    params.put("appID", AccountUtils.getAPPID());
                    params.put("uid", uid);
                    params.put("userCoupons", data.getString("couponinfo"));

                    // The signature is computed over the map while userCoupons is still raw. Only
                    // afterwards is that value URL-encoded and the sign added, so the sign covers
                    // the unencoded coupon text and never covers itself.
                    String sign = ObjectUtil.urlEncode(
                            SignUtils.getSign16(PackageUtils.mapToString(params), AccountUtils.getOpenKey()));
                    params.put("userCoupons", ObjectUtil.urlEncode(params.get("userCoupons").toString()));
                    params.put("sign", sign);

                }catch (Exception e){
                    // Any exception is only logged, for example a null couponinfo that makes
                    // toString fail. The request below still goes out with the entries put so far,
                    // possibly without a sign.
                    Log.e("YD", "exception", e);
                }
                LoginSDKActivity.mServiceProxy.receiveCoupon(params);
            }
        });

        //不再提示
        yd_coupon_fragment_nevershow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores false under canshow_coupon_list before closing the activity.
                SharedPreferencesUtil.setBooleanValue("canshow_coupon_list", false);
                getActivity().finish();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        super.onStop();
    }

    /**
     * Puts couponinfo into the arguments that the receive button reads back.
     */
    public static CouponFragment newInstance(String couponinfo) {
        CouponFragment fragment = new CouponFragment();
        Bundle bundle = new Bundle();
        bundle.putString("couponinfo", couponinfo);
        fragment.setArguments(bundle);
        return fragment;
    }
}
