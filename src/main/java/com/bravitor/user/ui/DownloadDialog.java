/*
 * Prompts for a download and then shows its progress in a dialog with a custom style. A title and
 * message set before the dialog is created are kept in fields and copied to the views in onCreate.
 * reSetTitle, setDownloadProgress and setUnClose write straight to the views, so they only work
 * once onCreate has run. Depending on updateSwitch, the yes or the ok button calls the yes
 * listener and swaps in the yd_downloading text; a tap on that text then calls the install
 * listener, and the close button calls the no listener.
 */
package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

/**
 * A download prompt that cannot be dismissed by the back key or an outside touch. updateSwitch picks
 * which buttons are visible.
 */
public class DownloadDialog extends Dialog {

    private onNoOnclickListener noOnclickListener;
    private onYesOnclickListener yesOnclickListener;
    private onInstallListener installOnclickListener;
    private Button close,yes,ok;
    private TextView titleTV,message,yd_downloading;
    private String titleStr,messageStr;
    private LinearLayout yd_twobutton_layout;
    /**
     * Only 1 has a special meaning, hiding yd_twobutton_layout; 0 or any other value hides the yes
     * button instead.
     */
    private int updateSwitch=0;
    public DownloadDialog(Context context,int updateSwitch) {
        super(context, ResUtils.getStyle("yd_customDialog"));
        this.updateSwitch=updateSwitch;
    }
    /**
     * Uses the default dialog theme and leaves updateSwitch at 0.
     */
    public DownloadDialog(Context context) {
        super(context);
    }

    public void setNoOnclickListener(onNoOnclickListener onNoOnclickListener) {
        this.noOnclickListener = onNoOnclickListener;
    }
    public void setYesOnclickListener(onYesOnclickListener onYesOnclickListener) {
        this.yesOnclickListener = onYesOnclickListener;
    }
    public void setOnInstallListener(onInstallListener onInstallListener) {
        this.installOnclickListener = onInstallListener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView needs this content view for its lookups, and initData and initEvent need the
        // views that initView finds.
        setContentView(ResUtils.getLayout("yd_download"));

        initView();
        initData();
        initEvent();
    }



    private void initView(){
        close = (Button) findViewById(ResUtils.getId("yd_download_dialog_close"));
        yes = (Button) findViewById(ResUtils.getId("yd_download_dialog_yes"));
        yd_twobutton_layout= findViewById(ResUtils.getId("yd_twobutton_layout"));
        // For example, updateSwitch 1 leaves yes visible and hides the two-button layout, while
        // updateSwitch 0 hides yes.
        if(updateSwitch==1){
            yd_twobutton_layout.setVisibility(View.INVISIBLE);
        }else{
            yes.setVisibility(View.INVISIBLE);
        }

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        ok  = (Button) findViewById(ResUtils.getId("yd_download_dialog_ok"));
        yd_downloading  =  findViewById(ResUtils.getId("yd_downloading"));
        // The progress text starts hidden and appears only after a yes or ok tap with a listener
        // set.
        yd_downloading.setVisibility(View.INVISIBLE);
        titleTV = (TextView) findViewById(ResUtils.getId("yd_download_dialog_atitle"));
        message = (TextView) findViewById(ResUtils.getId("yd_download_dialog_message"));
        // Lets a long message scroll inside its TextView.
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void initData(){
        // A null title or message leaves the layout's own text in place.
        if(titleStr!=null){
            titleTV.setText(titleStr);
        }
        if(messageStr!=null){
            message.setText(messageStr);
        }
    }
    /**
     * Needs onCreate to have run, because before that close is still null.
     */
    public void setUnClose(){
        close.setVisibility(View.INVISIBLE);
    }
    private void initEvent(){
        close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(noOnclickListener!=null){
                    noOnclickListener.onNoClick();
                }
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no yes listener the tap does nothing and the buttons stay as they are.
                if(yesOnclickListener!=null){
                    yesOnclickListener.onYesOnclick();
                    yes.setVisibility(View.INVISIBLE);
                    yd_downloading.setVisibility(View.VISIBLE);
                }

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(yesOnclickListener!=null){
                    yesOnclickListener.onYesOnclick();
                    // Hides the two-button layout rather than the yes button, the reverse of the
                    // yes handler above.
                    yd_twobutton_layout.setVisibility(View.INVISIBLE);
                    yd_downloading.setVisibility(View.VISIBLE);
                }

            }
        });
        yd_downloading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(installOnclickListener!=null){
                    installOnclickListener.onInstallOnclick();
                }

            }
        });
    }
    /**
     * For String arguments this overloads Dialog.setTitle(CharSequence) and only stores the text,
     * which initData copies in onCreate; after creation use reSetTitle instead.
     */
    public void setTitle(String str){
        this.titleStr=str;
    }
    public void reSetTitle(String str){
        titleTV.setText(str);
    }
    public void setDownloadProgress(String str){
        yd_downloading.setText(str);
    }
    /**
     * Like setTitle, this is only stored and has no effect once the dialog has been created.
     */
    public void setMessage(String str){
        this.messageStr=str;
    }
    public interface onNoOnclickListener{
        public void onNoClick();
    }
    public interface onInstallListener{
        public void onInstallOnclick();
    }
    public interface onYesOnclickListener{
        public void onYesOnclick();
    }
}
