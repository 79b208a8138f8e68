/*
 * Shows the yd_moregame layout and reports a tap on its title bar to the login listener as
 * exit(false). The listener must be set through setOnLoginFragmentListener before onCreate, which
 * throws otherwise. onCreateView then takes the login callback, stops the host activity from
 * finishing on outside taps, inflates the layout, and runs initView before initEvent, because the
 * click handler is attached to the view that initView looks up.
 */
package com.bravitor.user.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravitor.common.util.ResUtils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;

public class MoregameFragment  extends BaseFragment {
    private View rootView;
    private RelativeLayout yd_more_title;
    public MoregameFragment() {
        super();
    }

    public void setOnLoginFragmentListener(OnLoginFragmentListener onLoginFragmentListener) {
        this.onLoginFragmentListener = onLoginFragmentListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failing here, before any view exists, is what guarantees the title click handler never
        // meets a null listener.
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
        rootView = inflater.inflate(ResUtils.getLayout("yd_moregame"), container, false);

        initView();

        // 事件处理
        initEvent();

        return rootView;
    }

    // 初始化 View
    public void initView() {
        // ResUtils resolves the id by its resource name at runtime, so the name must match the
        // layout's id exactly.
        yd_more_title = (RelativeLayout)rootView.findViewById(ResUtils.getId("yd_more_title"));

    }
    // 注册事件
    public  void  initEvent(){
        // 更多游戏
        yd_more_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginFragmentListener.exit(false);
            }
        });

    }
    // 更多游戏传递参数到Fragment内部（静态工厂方法）
    public static MoregameFragment newInstance(int orientation)  {
        // The orientation goes into the arguments under "orientation"; onCreateView calls
        // getArguments but never reads this value.
        MoregameFragment fragment = new MoregameFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        fragment.setArguments(bundle);

        return fragment;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
