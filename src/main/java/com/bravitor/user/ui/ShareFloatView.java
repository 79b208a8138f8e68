/*
 * Shows a draggable floating share button over the current activity. On a tap that was not a drag,
 * it opens a dialog that can copy a stored download link. getInstance stores the activity in a
 * static field, and on its first call it builds the single instance, whose init adds the view
 * through that activity's WindowManager and starts the hide timer. Touches move the window, snap
 * it to the left or right edge on release and restart the timer, whose task posts to a main-thread
 * handler that dims the button to 0.7 alpha. destroy removes the view, stops the timer and clears
 * the singleton, so the next getInstance builds a new one.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.net.LoadImagesTask;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFloatView implements View.OnTouchListener {
	/**
	 * Set on the first getInstance call and cleared by destroy.
	 */
	private static ShareFloatView mShareFloatViewInstance = null;
	private int mScreenHeight;
	private int mScreenWidth;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWmParams;
	private Context mContext;
	/**
	 * Set in ACTION_UP when the finger moved 3 px or more, and read by the click listener to
	 * ignore a tap that ended a drag.
	 */
	private boolean mDragging;
	private boolean mIsRight;
	/**
	 * Static and overwritten by every getInstance call, so dialogs and the clipboard service use
	 * the activity passed most recently.
	 */
	private static Activity mCurActivity = null;
	private float mStartX;
	private float mStartY;
	private float mStopX;
	private float mStopY;
	/**
	 * Last raw touch point during a move; each ACTION_MOVE adds the delta since this point to the
	 * window position, then advances it.
	 */
	private float mTouchStartX;
	private float mTouchStartY;
	private float mTouchCurrentX;
	private float mTouchCurrentY;

	private LinearLayout mContentLayout;
	private ImageView mIvFloatLogo;
	private final int HANDLER_TYPE_CANCEL_ANIM = 101;
	private final int HANDLER_TYPE_HIDE_LOGO = 100;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private boolean mCanHide = true;
	private boolean isClick = false;
	private Bitmap inviteBg;
	private Bitmap inviteImg;
	/**
	 * Lets the handler ignore messages that arrive before init has finished.
	 */
	private boolean isInitSuccess = false;

	private ShareFloatView(Context context) {
		mContext = context;
		mScreenHeight = GlobalUtils.getScreenHeight(context);
		mScreenWidth = GlobalUtils.getScreenWidth(context);
		mTimer = new Timer();
	}

	/**
	 * init runs only when a new instance is built, so the window stays attached to the activity
	 * from that first call even though later calls replace mCurActivity.
	 */
	public synchronized static ShareFloatView getInstance(Context cxt,
			Activity activity) {
		mCurActivity = activity;
		if (mShareFloatViewInstance == null) {
			mShareFloatViewInstance = new ShareFloatView(cxt);
			mShareFloatViewInstance.init(cxt);
		}
		return mShareFloatViewInstance;
	}

	/**
	 * Bound to the main looper because TimerTask.run executes on the Timer's background thread,
	 * and window updates must happen on the UI thread.
	 */
	final Handler mTimerHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			// Also covers the state after removeFloatView has set mContentLayout to null.
			if (!isInitSuccess || mContentLayout == null) {

				return;
			}
			if (msg.what == HANDLER_TYPE_HIDE_LOGO) {

				Log.e("YD", "share HANDLER_TYPE_HIDE_LOGO");
			}
			if (mCanHide) {
				// For a 1080 px wide screen, x = 600 gives 600 >= 540, so the logo is
				// right-aligned inside its frame.
				mIsRight = mWmParams.x >= mScreenWidth / 2;
				FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mIvFloatLogo
						.getLayoutParams();
				if (!mIsRight) {
					layout.gravity = Gravity.LEFT;
				} else {
					layout.gravity = Gravity.RIGHT;
				}
				mIvFloatLogo.setLayoutParams(layout);

				mWmParams.alpha = 0.7F;
				// Skips the update once the view is detached, since updateViewLayout throws for a
				// view the WindowManager no longer holds.
				if (mContentLayout.isAttachedToWindow()) {
					mWindowManager.updateViewLayout(mContentLayout, mWmParams);
				}
			}
		}
	};

	private void createAlertDialog() {

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				mCurActivity);

		final View v = LayoutInflater.from(mCurActivity).inflate(
				ResUtils.getLayout("yd_share"), null);

		final View yd_copy_btn = v.findViewById(ResUtils
				.getId("yd_share_copy_btn"));

		final CheckBox checkbox = (CheckBox) v.findViewById(ResUtils
				.getId("yd_share_check_box"));

		final ImageView yd_dialog_layout = (ImageView) v.findViewById(ResUtils
				.getId("yd_share_layout"));
		final TextView yd_copy_text = (TextView) v.findViewById(ResUtils
				.getId("yd_share_copy_text"));

		// The dialog is shown first; the 300 by 200 dp size, centring and inflated content are
		// applied to its window afterwards.
		final Dialog dialog = builder.create();
		dialog.show();

		yd_copy_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				copyToClipBoard();

				dialog.cancel();
			}
		});

		// Ticking the box closes the dialog and tears down the whole float view, so the button
		// stays gone until getInstance is called again.
		checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				destroy();
			}
		});

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
		lp.width = DimenUtils.dp2px(mCurActivity, 300);
		lp.height = DimenUtils.dp2px(mCurActivity, 200);
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setContentView(v);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// 读取保存的背景图配置
		String callResultData = SharedPreferencesUtil.getStringValue(
				"backgroud_url", "");
		// 设置背景图与文案
		try {
			// The config is parsed separately for the background and the text, so each falls back
			// on its own; an empty or non-JSON string or a missing key throws JSONException and
			// selects the default.
			JSONObject object = new JSONObject(callResultData);
			String inviteBgUrl = object.getString("inviteBgUrl");

			if (!TextUtils.isEmpty(inviteBgUrl)) {
				new LoadImagesTask(yd_dialog_layout).execute(inviteBgUrl);
			} else {

				yd_dialog_layout.setBackgroundResource(ResUtils
						.getDrawable("yd_share_bg"));
			}
		} catch (JSONException e) {

			yd_dialog_layout.setBackgroundResource(ResUtils
					.getDrawable("yd_share_bg"));
		}
		try {
			JSONObject object = new JSONObject(callResultData);
			String inviteContent = object.getString("inviteContent");

			if (!TextUtils.isEmpty(inviteContent)) {
				yd_copy_text.setText(inviteContent);
			} else {

				yd_copy_text
						.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
			}
		} catch (JSONException e) {
			yd_copy_text
					.setText("亲爱的玩家，点击复制按钮，即可获得本游戏的下载地址，要分享给好友哦，备注：链接需在浏览器中打开");
		}

	}

	/**
	 * An empty stored link shows a failure toast and leaves the clipboard unchanged.
	 */
	private void copyToClipBoard() {

		String downloadUrl = SharedPreferencesUtil.getStringValue(
				"download_url", "");
		if (TextUtils.isEmpty(downloadUrl)) {

			ToastUtils.showLong(mContext, "复制失败");
			return;
		}
		ClipboardManager cm = (ClipboardManager) mCurActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);

		// 将文本内容放到系统剪贴板里。
		ClipData clipData = ClipData.newPlainText("Label", downloadUrl);
		cm.setPrimaryClip(clipData);

		ToastUtils.showLong(mContext, "复制成功");
	}

	/**
	 * TYPE_APPLICATION with FLAG_NOT_FOCUSABLE keeps key input with the activity while the button
	 * floats over it.
	 */
	private void init(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) mCurActivity
				.getSystemService(Context.WINDOW_SERVICE);
		mWmParams = new WindowManager.LayoutParams();
		mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		mWmParams.format = PixelFormat.RGBA_8888;
		mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		// With top-left gravity, x equal to the screen width places the button at the right edge;
		// a 1920 px tall screen gives y = 192.
		mWmParams.y = screenHeight / 10;
		mWmParams.x = screenWidth;
		mContentLayout = new LinearLayout(mContext);
		LayoutInflater inflater = LayoutInflater.from(mCurActivity);
		// Replaces the LinearLayout created on the line above with the inflated layout.
		mContentLayout = (LinearLayout) inflater.inflate(
				ResUtils.getLayout("yd_share_menu_view"), null);
		mIvFloatLogo = (ImageView) mContentLayout.findViewById(ResUtils
				.getId("yd_share_float_manu"));

		mContentLayout.setOnTouchListener(this);
		// onTouch returns false, so this click listener still receives taps after the touch
		// handler has run.
		mContentLayout.setOnClickListener(mClickListener);

		mWindowManager.addView(mContentLayout, mWmParams);

		if (mTimer == null) {
			mTimer = new Timer();
		}
		isInitSuccess = true;
		timerForHide();

		try {
			String callResultData = SharedPreferencesUtil.getStringValue(
					"backgroud_url", "");
			JSONObject object = new JSONObject(callResultData);

			String inviteImgUrl = object.getString("inviteImgUrl");

			if (!TextUtils.isEmpty(inviteImgUrl)) {
				new LoadImagesTask(mIvFloatLogo).execute(inviteImgUrl);
			} else {

				mIvFloatLogo.setBackgroundResource(ResUtils
						.getDrawable("yd_invite_bg"));
			}
		} catch (JSONException e) {

			mIvFloatLogo.setBackgroundResource(ResUtils
					.getDrawable("yd_invite_bg"));
		}

	}

	/**
	 * Cancels only the pending task; the Timer itself stays usable for later schedules.
	 */
	private void removeTimerTask() {
		if (mTimerTask == null) {
			return;
		}
		mTimerTask.cancel();
		mTimerTask = null;
	}

	/**
	 * Each call cancels any pending task and schedules a new one that first runs after 6000 ms.
	 * The task cancels itself after posting one message, so the button is dimmed once per
	 * schedule.
	 */
	private void timerForHide() {
		mCanHide = true;
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		try {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = mTimerHandler.obtainMessage();
					msg.what = HANDLER_TYPE_HIDE_LOGO;
					mTimerHandler.sendMessage(msg);
					removeTimerTask();
				}
			};
			if (mCanHide) {
				mTimer.schedule(mTimerTask, 6000, 3000);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch cancels a pending dim, so the button never fades during a drag.
		removeTimerTask();
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			mTouchStartX = (int) event.getRawX();
			mTouchStartY = (int) event.getRawY();
			mStartX = (int) event.getRawX();
			mStartY = (int) event.getRawY();
			isClick = false;

			break;
		case MotionEvent.ACTION_MOVE:

			mTouchCurrentX = (int) event.getRawX();
			mTouchCurrentY = (int) event.getRawY();

			// Adds the movement since the last event; a finger going from raw x 500 to 520 moves
			// the window 20 px right.
			mWmParams.x += mTouchCurrentX - mTouchStartX;
			mWmParams.y += mTouchCurrentY - mTouchStartY;

			mWindowManager.updateViewLayout(mContentLayout, mWmParams);

			mTouchStartX = mTouchCurrentX;
			mTouchStartY = mTouchCurrentY;

			isClick = true;

			break;
		case MotionEvent.ACTION_UP:
			timerForHide();
			mStopX = event.getRawX();
			mStopY = event.getRawY();
			// For a 1080 px wide screen, a release at x = 300 is below 540, so the button snaps to
			// x = 0 on the left.
			if (mWmParams.x >= mScreenWidth / 2) {
				mWmParams.x = mScreenWidth;
				mIsRight = true;
			} else {
				mIsRight = false;
				mWmParams.x = 0;

			}
			// Restores full opacity after a dim by the handler.
			mWmParams.alpha = 1f;
			mWindowManager.updateViewLayout(mContentLayout, mWmParams);

			// A move of 3 px or more in screen coordinates counts as a drag, which suppresses the
			// click. The view follows the finger, so its own coordinates barely change.
			if (Math.abs(mStartX - mStopX) >= 3
					|| Math.abs(mStartY - mStopY) >= 3) {
				mDragging = true;
			}
			break;
		}
		// Returning false lets the click listener still receive the tap. mDragging is already set
		// by then.
		return false;
	}

	/**
	 * Timer.cancel makes that Timer unusable, so the singleton is cleared as well and the next
	 * getInstance creates a fresh instance with a new Timer.
	 */
	public void destroy() {
		removeFloatView();
		mTimer.cancel();
		mShareFloatViewInstance = null;
	}

	private void removeFloatView() {
		// The early return lets destroy run more than once without touching a removed view.
		if (mContentLayout == null || mContentLayout.getVisibility() == View.GONE) {

			return;
		}
		try {
			mContentLayout.setVisibility(View.GONE);
			mWindowManager.removeView(mContentLayout);
			mContentLayout = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();

			// Opens the dialog only for taps on the view with this id that did not end a drag.
			if ((viewId == ResUtils.getId("yd_share_float")) && !mDragging) {
				createAlertDialog();
			}
		}
	};

}
