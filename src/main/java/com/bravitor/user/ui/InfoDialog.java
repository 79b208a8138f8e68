/*
 * Shows a scrollable message with a yes button and a tips button, each passing its tap to an
 * optional listener. The message, yes label and message gravity are held in fields until onCreate
 * copies them to the views, so they must be set before the dialog is first shown.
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

public class InfoDialog extends Dialog {

	private onTipOnclickListener tipOnclickListener;
	private onYesOnclickListener yesOnclickListener;
	private Button yes,tips;
	private TextView message;
	private String yesStr,messageStr;
	/**
	 * Centered unless setMessageGravity changes it before the dialog is created.
	 */
	private int gravitySide = Gravity.CENTER;
	public InfoDialog(Context context) {
		super(context, ResUtils.getStyle("yd_customDialog"));
	}
	public InfoDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void setTipOnclickListener(onTipOnclickListener onTipOnclickListener) {
		this.tipOnclickListener = onTipOnclickListener;
	}
	public void setYesOnclickListener(String str,onYesOnclickListener onYesOnclickListener) {
		// A null label keeps any earlier label, while the listener is replaced even when it is
		// null.
		if(str!=null){
			this.yesStr=str;
		}
		this.yesOnclickListener = onYesOnclickListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtils.getLayout("yd_info_dialog"));
		initView();
		initData();
		initEvent();
	}
	
	private void initView(){
		yes = (Button) findViewById(ResUtils.getId("yd_info_dialog_yes"));
		tips = (Button) findViewById(ResUtils.getId("yd_info_dialog_tips"));
		message = (TextView) findViewById(ResUtils.getId("yd_info_dialog_message"));
		message.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Gravity is applied only here, so calling setMessageGravity after creation changes
		// nothing on screen.
		message.setGravity(gravitySide);
	}
	private void initData(){
		if(messageStr!=null){
			message.setText(messageStr);
		}
		if(yesStr!=null){
			yes.setText(yesStr);
		}
	}
	private void initEvent(){
		yes.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// A tap with no listener does nothing, because the dialog does not dismiss itself
				// here.
				if(yesOnclickListener!=null){
					yesOnclickListener.onYesOnclick();
				}
			}
		});
		tips.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tipOnclickListener!=null){
					tipOnclickListener.onTipOnclick();
				}
				
			}
		});
	}
	public void setMessage(String str){
		this.messageStr=str;
	}
	public void setMessageGravity(int gravity) {
		gravitySide = gravity;
	}
	public interface onYesOnclickListener{
		public void onYesOnclick();
	}
	public interface onTipOnclickListener{
		public void onTipOnclick();
	}
}
