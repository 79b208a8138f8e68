/*
 * Shows a message dialog with a scrollable text area, a confirm button and a tips button, and
 * passes each click to an optional listener. The setters only store values in fields. onCreate,
 * which runs when the dialog is first shown, inflates the layout and copies the message, gravity
 * and button label into the views, so those values must be set before the first show. Listeners
 * are read at click time and can be set at any point. Neither button closes the dialog by itself.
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

public class InfoDialog extends Dialog {  
    
    private TextView message;   
    private Button yes;
    private Button tips;
    private String yesStr;
    /**
     * Centred unless setMessageGravity changes it; the value is applied to the view only once, in
     * initView.
     */
    private int gravitySide = Gravity.CENTER;
    private String messageStr;
    private onYesOnclickListener yesOnclickListener;
    private onTipOnclickListener tipOnclickListener;
    
    public interface onYesOnclickListener{
        public void onYesOnclick();
        
    }
    
    public interface onTipOnclickListener{
        public void onTipOnclick();
        
    }
    
    public InfoDialog(Context context) {   
        // The one-argument form looks up a theme by resource name instead of taking a theme id.
        super(context, ResUtils.getStyle("skypay_customDialog"));  
    }  
    
    public InfoDialog(Context context, int theme) {   
        super(context, theme);   
    } 
    
    public void setTipOnclickListener(onTipOnclickListener onTipOnclickListener){
        this.tipOnclickListener = onTipOnclickListener;
    }
    
    
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener){
        // A null label keeps any label set earlier, or else the text from the layout, while the
        // listener is still replaced.
        if(str!=null){
            yesStr = str;
        }
        this.yesOnclickListener = onYesOnclickListener;
    }
    
    @Override   
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(ResUtils.getLayout("skypay_info_dialog"));
        // initView has to run first: initData and initEvent use the views it finds in the layout
        // inflated just above.
        initView();
        initData();
        initEvent();
    } 
    
    /**
	 * 初始化界面控件
	 */
	private void initView() {
	    yes = (Button) this
				.findViewById(ResUtils.getId("skypay_info_dialog_yes"));
	    tips = (Button) this
				.findViewById(ResUtils.getId("skypay_info_dialog_tips"));
	    message = (TextView) this
				.findViewById(ResUtils.getId("skypay_info_dialog_message"));
	    // The scrolling movement method lets long messages scroll inside the text view.
	    message.setMovementMethod(ScrollingMovementMethod.getInstance());
	    message.setGravity(gravitySide);
	}
	/**
	 * 初始化界面数据
	 */
	private void initData() {
		if(messageStr!=null){
			message.setText(messageStr);
		}
		if(yesStr!=null){
			yes.setText(yesStr);
		}
	}


	/**
	 * 初始化界面控件的事件
	 */
	private void initEvent() {
	    yes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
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
	
	public void setMessage(String message){
		this.messageStr = message;
	}
	
	public void setMessageGravity(int side){
		this.gravitySide = side;
	}
}
