/*
 * Keeps a single floating logo window over the current activity, added through that activity's
 * WindowManager and placed by mWmParams offsets from the top-left corner. Touch events drag the
 * window; on release it snaps to the left or right edge and restarts a hide timer, and any new
 * touch cancels a pending hide. When the timer fires, a main-thread handler switches the logo to
 * an edge image at 0.7 alpha, but only while logged in. A tap that was not a drag opens the user
 * center by sending a message carrying a URL to the handler passed to getInstance.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FloatView implements View.OnTouchListener {
    /**
     * The sole instance: getInstance creates it once and destroy clears it.
     */
    private static FloatView mFloatViewInstance = null;
    private LinearLayout mContentLayout;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;
    private float mTouchCurrentX, mTouchCurrentY;
    private float mTouchStartX, mTouchStartY;
    /**
     * Raw screen coordinates at press and at release, compared in onTouch to tell a drag from a
     * tap.
     */
    private float mStopX, mStopY, mStartX, mStartY;
    private int mScreenWidth, mScreenHeight;
    private boolean mIsRight;
    private boolean mDragging; //是否有移动
    private Context mContext;
    /**
     * Replaced on every getInstance call, but init reads it only once, so the window stays on the
     * first activity's WindowManager.
     */
    private static Activity mCurActivity = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;
    private final int HANDLER_TYPE_HIDE_LOGO = 100;               //隐藏图标
    private boolean mCanHide=true;
    private Handler mainHandler;
    private boolean isClick = false;
    private boolean isInitSuccess = false;

    private ImageView mIvFloatLogo;

    /**
     * Bound to the main looper so that view changes happen on the UI thread; the timer thread only
     * posts messages here.
     */
    final Handler mTimerHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg)
        {
            // Drops messages that arrive before init finished or after removeFloatView cleared the
            // layout.
            if (!FloatView.this.isInitSuccess || FloatView.this.mContentLayout == null) {
                return;
            }
            if (msg.what == HANDLER_TYPE_HIDE_LOGO) {
                Log.d("YD", "HANDLER_TYPE_HIDE_LOGO");
            }

            if (mCanHide && isLogin()) {
                // Picks the side from the current x. With a screen width of 1080, an x of 540 or
                // more counts as right.
                mIsRight = mWmParams.x >= mScreenWidth / 2;
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
                if (!mIsRight) {
                    mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_left"));
                    mIvFloatLogo.setScaleType(ImageView.ScaleType.FIT_START);
                    layout.gravity = Gravity.LEFT;
                }else {
                    mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_right"));
                    mIvFloatLogo.setScaleType(ImageView.ScaleType.FIT_END);
                    layout.gravity = Gravity.RIGHT;
                }
                mIvFloatLogo.setLayoutParams(layout);
                mWmParams.alpha = 0.7f;
                // Skips updateViewLayout for a view that is no longer attached to the window.
                if (mContentLayout.isAttachedToWindow()) {
                    mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                }
            }
            }
    };

    private FloatView(Context context, Handler mainHandler) {
        this.mContext = context;
        this.mainHandler = mainHandler;
        // Screen size is read once here, and both the edge snapping in onTouch and the hide
        // handler use these values.
        mScreenHeight = GlobalUtils.getScreenHeight(context);
        mScreenWidth = GlobalUtils.getScreenWidth(context);
        mTimer = new Timer();
    }

    /**
     * Synchronized so that two concurrent first calls cannot each create and add a window.
     */
    public synchronized static FloatView getInstance(final Context cxt, Activity activity, Handler mainHandler){
        mCurActivity = activity;
        if (mFloatViewInstance == null) {
            mFloatViewInstance = new FloatView(cxt, mainHandler);
            mFloatViewInstance.init(cxt);
        }
        return mFloatViewInstance;
    }

    private void init(final Context context){
        mContext = context;
        // 获取WindowManager
        mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
        // 设置LayoutParams(全局变量）相关参数
        mWmParams = new WindowManager.LayoutParams();
        // The application window type and the not-focusable flag keep the logo over the activity
        // without taking key input from it.
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION; // 应用窗口类型
        mWmParams.format = PixelFormat.RGBA_8888;
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 不能抢占聚焦点
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner, which the drag and
        // snap code relies on.
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // Starts a third of the way down; a 1920 px tall display gives y 640.
        mWmParams.y = screenHeight / 3;

        mContentLayout = new LinearLayout(mContext);
        LayoutInflater inflater = LayoutInflater.from(mCurActivity);
        mContentLayout = (LinearLayout) inflater.inflate(ResUtils.getLayout("yd_floatball_menu_view"), null);
        mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils.getId("yd_float_iv"));

        // onTouch returns false, so the click listener still receives taps through this same view.
        mContentLayout.setOnTouchListener(this);
        mContentLayout.setOnClickListener(mClickListener);
        mWindowManager.addView(mContentLayout, mWmParams);

        if(mTimer==null) {
            mTimer = new Timer();
        }
        // Set before the timer starts, so the hide handler accepts its first message.
        isInitSuccess = true;

        timerForHide();
    }

    private boolean isLogin(){
        // Returns false when the flag was never stored, so the hide step does nothing before
        // login.
        return SharedPreferencesUtil.getBooleanValue("login_status", false);
    }

    private void openUserCenter(){
        try{
            Message activityMsg = new Message();
            Bundle bundle = new Bundle();

            // A missing account falls back to an empty object, which gives empty userName and uid
            // strings.
            String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account", "{}");
            JSONObject object  =new JSONObject(userInfoJson);
            String userName = object.optString("userName");
            String uid = object.optString("uid");

            // Defaults to true, so an account with no stored flag is sent with autoLogin=1.
            boolean isAutoLogin = SharedPreferencesUtil.getBooleanValue("auto_logined_"+uid, true);

            String appid = AccountUtils.getAPPID();
            int autoLoginFlag = isAutoLogin ? 1 : 0;
            // Only userName is URL-encoded; the app id and open key are inserted as returned.
            String url = String.format("https://user.portal.example/center/v41_coupon/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s",
                    ObjectUtil.urlEncode(userName), appid, autoLoginFlag, AccountUtils.getOpenKey());
            // 日志中不输出openKey
            Log.d("YD", String.format("open user center load(%s)", url.substring(0, url.indexOf("&openKey="))));
            bundle.putString("url", url);
            activityMsg.setData(bundle);
            activityMsg.what = AppConfig.OPEN_WEB_VIEW;
            // mainHandler receives OPEN_WEB_VIEW with the URL under "url".
            mainHandler.sendMessage(activityMsg);
        }catch (Exception e){
            // Malformed account JSON or any other failure is logged, and no message is sent.
            Log.e("YD", "open user center exception",e);
        }
    }

    private void removeTimerTask() {
        // Does nothing when no task is pending, since onTouch calls it on every event.
        if (mTimerTask == null) {
            return;
        }
        mTimerTask.cancel();
        mTimerTask = null;
    }

    private void timerForHide(){
        mCanHide = true;

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        try {
            // The task removes itself after its first run, so despite the 3000 ms period it
            // normally fires once, 6000 ms after scheduling.
            mTimerTask = new TimerTask(){
                public void run()
                {
                    Message msg = mTimerHandler.obtainMessage();
                    msg.what = HANDLER_TYPE_HIDE_LOGO;
                    mTimerHandler.sendMessage(msg);
                    removeTimerTask();
                }
            };
            if (mCanHide) {
                this.mTimer.schedule(mTimerTask, 6000, 3000L);
            }
        }catch (Exception e){
            Log.e("YD", "time for hide exception",e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event cancels a pending hide, and ACTION_UP schedules a new one.
        removeTimerTask();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Drag state is reset only on press, so it still holds for the click delivered
                // after release.
                mDragging = false;
                // 获取相对屏幕的坐标，即以屏幕左上角为原点
                mTouchStartX = (int)event.getRawX();
                mTouchStartY = (int)event.getRawY();
                // 拖动判断也用屏幕坐标：View随手指移动，相对View的坐标几乎不变
                mStartX = (int)event.getRawX();
                mStartY = (int)event.getRawY();
                isClick = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 此处必须要用 getRawX和getRawY，否则误差太大！
                mTouchCurrentX = (int)event.getRawX();
                mTouchCurrentY = (int)event.getRawY();

                // 此处修改的是LayoutParams
                mWmParams.x += mTouchCurrentX - mTouchStartX;
                // Both offsets grow by the movement since the last event. For example, moving from
                // x 100 to 130 adds 30, and the start point then becomes 130, so the next event
                // adds only its own delta.
                mWmParams.y += mTouchCurrentY - mTouchStartY;
                // Shows the full ball image while dragging, replacing any edge image the hide
                // handler set.
                mIvFloatLogo.setImageResource(ResUtils.getDrawable("yd_float_view_ball"));

                mWindowManager.updateViewLayout(mContentLayout, mWmParams);

                mTouchStartX = mTouchCurrentX;
                mTouchStartY = mTouchCurrentY;
                isClick = true;
                break;
            case MotionEvent.ACTION_UP:
                timerForHide();
                mStopX = event.getRawX();
                mStopY = event.getRawY();
                // 以下if语句的含义是：松手后控件移至两端
                if (mWmParams.x >=mScreenWidth/2){
                    mWmParams.x =mScreenWidth;
                    mIsRight=true;
                }
                else
                {
                    mIsRight=false;
                    mWmParams.x = 0;
                }
                // Restores the full opacity that the hide handler lowered to 0.7.
                mWmParams.alpha = 1.0f;
                mWindowManager.updateViewLayout(mContentLayout, mWmParams);
                // Moving 3 px or more on screen counts as a drag. Returning false lets
                // the click still be delivered after this ACTION_UP, and mClickListener then skips
                // it because mDragging is set.
                if((Math.abs(mStartX - mStopX) >= 3)||(Math.abs(mStartY - mStopY) >= 3)){
                    mDragging=true;
                }

                break;
        }
        return false;
    }

    /**
     * Clearing the instance makes the next getInstance build and add a new window, with its own
     * Timer, so this one's thread is ended.
     */
    public void destroy(){
        removeFloatView();
        // Cancelling the Timer ends its thread and drops any scheduled hide along with it.
        mTimer.cancel();
        mFloatViewInstance = null;
    }

    private void removeFloatView(){
        // Returns early when the view is already removed or hidden, so a second call does nothing.
        if(mContentLayout==null|| mContentLayout.getVisibility()==View.GONE) {
            return ;
        }

        try {
            if(!isInitSuccess || !isLogin()){
                Log.e("YD", "isInitSuccess = " + isInitSuccess);
            }

            mContentLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mContentLayout);
            // Clearing the layout makes mTimerHandler ignore any later hide message.
            mContentLayout = null;

        }catch (Exception e){
            Log.e("YD", "remove float view exception",e);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Acts only when the clicked view carries the yd_float id; init sets this listener on
            // mContentLayout.
            if (viewId == ResUtils.getId("yd_float")) {
                // A release that moved 3 px or more set mDragging, so a drag does not open the
                // user center.
                if(!mDragging) {
                    openUserCenter();
                }
            }
        }
    };
}
