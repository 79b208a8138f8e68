/*
 * Shows a dialog with a title, a left-aligned scrollable message and a close button. The setters
 * store the title and message, and onCreate copies them into the views, so they need to be set
 * before the first show. Touching outside the dialog does not cancel it. The close button only
 * calls the optional listener, so that listener must close the dialog.
 */
package com.bravitor.pay.ui;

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
    private TextView message;   
    private Button close;
    private TextView titleTV;
    private String messageStr;
    private String titleStr;
    
    private onNoOnclickListener noOnclickListener;
    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener){
        this.noOnclickListener = onNoOnclickListener;
    }
    
    public interface onNoOnclickListener{
        public void onNoClick();
    }
    
    public TipsDialog(Context context, int theme) {   
        super(context, theme);   
    }
    
    public TipsDialog(Context context) {   
        super(context); 
        
    }
    
    
    @Override   
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(ResUtils.getLayout("skypay_tip_dialog"));
        // Only outside touches are blocked here; the back key still follows the dialog's default
        // cancel behaviour.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    } 
    
    /**
	 * 初始化界面控件
	 */
	private void initView() {
	    close = (Button) this
				.findViewById(ResUtils.getId("skypay_tip_dialog_close"));
	    titleTV = (TextView) this
				.findViewById(ResUtils.getId("skypay_tip_dialog_atitle"));
	    message = (TextView) this
				.findViewById(ResUtils.getId("skypay_tip_dialog_message"));
	    message.setMovementMethod(ScrollingMovementMethod.getInstance());
	    message.setGravity(Gravity.LEFT);
	}
	/**
	 * 初始化界面数据
	 */
	private void initData() {
		if(titleStr!=null){
			titleTV.setText(titleStr);
		}
		if(messageStr!=null){
			message.setText(messageStr);
		}
	}

	/**
	 * 初始化界面控件的事件
	 */
	private void initEvent() {
	    close.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(noOnclickListener!=null){
                    noOnclickListener.onNoClick();
                }
            }
        });
	}
	
	/**
	 * When called with a String, this overload is chosen over Dialog.setTitle(CharSequence), and
	 * it only stores text for the layout's title view instead of setting the window title.
	 */
	public void setTitle(String title){
		this.titleStr = title;
	}
	
	public void setMessage(String message){
		this.messageStr = message;
	}
}
