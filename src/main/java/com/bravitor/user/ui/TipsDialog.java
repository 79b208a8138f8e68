/*
 * Shows a dialog with a title, a scrollable message and a close button, and touches outside it do
 * not cancel it. setTitle and setMessage only store strings; onCreate inflates the layout, applies
 * them once and connects the close button to the listener from setNoOnclickListener. The strings
 * must therefore be set before the dialog is first created.
 */
package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

public class TipsDialog extends Dialog {
	private String titleStr;
	private String messageStr;

	private TextView message;

	private Button close;

	private TextView titleTV;

	private onNoOnclickListener noOnclickListener;// 取消

	public TipsDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Uses the yd_customDialog style looked up through ResUtils.
	 */
	public TipsDialog(Context context) {
		super(context, ResUtils.getStyle("yd_customDialog"));
	}


	public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
		this.noOnclickListener = onNoOnclickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayout("yd_tip_dialog"));
		setCanceledOnTouchOutside(false);

		initView();
		initData();

		initEvent();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		close = (Button) findViewById(ResUtils.getId("yd_tip_dialog_close"));
		
		titleTV = (TextView) findViewById(ResUtils.getId("yd_tip_dialog_atitle"));
		message = (TextView) findViewById(ResUtils.getId("yd_tip_dialog_message"));
		message.setMovementMethod(ScrollingMovementMethod.getInstance());
		message.setGravity(Gravity.LEFT);
	}

	/**
	 * 初始化界面的标题和内容
	 */
	private void initData() {
		// A null string leaves the text from the layout in place.
		if (titleStr != null) {
			titleTV.setText(titleStr);
		}
		if (messageStr != null) {
			message.setText(messageStr);
		}
	}

	/**
	 * 初始化界面的关闭监听器
	 */
	private void initEvent() {
		// 设置关闭按钮被点击后，向外界提供监听
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the close button does nothing; this handler never
				// dismisses the dialog itself.
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}
			}
		});
	}

	/**
	 * A String argument selects this overload over Dialog.setTitle(CharSequence), so the value is
	 * only stored for initData and the window title is not changed.
	 */
	public void setTitle(String title) {
		this.titleStr = title;

	}

	public void setMessage(String message) {
		this.messageStr = message;
	}

	public interface onNoOnclickListener {
		public void onNoClick();
	}

}
