package com.bravitor.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;

/**
 * Confirmation dialog with a title, a message and yes / no buttons (layout yd_box_dialog).
 * Neither button dismisses the dialog by itself; the listeners have to. Touches outside do not
 * cancel it.
 */
public class BoxDialog extends Dialog {
    private String titleStr;
    private String messageStr;
    private String yesStr;
    private String noStr;

    private TextView titleTV;
    private TextView messageTV;
    private Button yes;
    private Button no;

    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public BoxDialog(Context context) {
        super(context, ResUtils.getStyle("yd_customDialog"));
    }

    /**
     * @param str label of the yes button; null keeps the layout's label
     */
    public void setYesOnclickListener(String str, onYesOnclickListener onYesOnclickListener) {
        yesStr = str;
        this.yesOnclickListener = onYesOnclickListener;
    }

    /**
     * @param str label of the no button; null keeps the layout's label
     */
    public void setNoOnclickListener(String str, onNoOnclickListener onNoOnclickListener) {
        noStr = str;
        this.noOnclickListener = onNoOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayout("yd_box_dialog"));
        setCanceledOnTouchOutside(false);

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        titleTV = (TextView) findViewById(ResUtils.getId("yd_box_dialog_title"));
        messageTV = (TextView) findViewById(ResUtils.getId("yd_box_dialog_message"));
        yes = (Button) findViewById(ResUtils.getId("yd_box_dialog_yes"));
        no = (Button) findViewById(ResUtils.getId("yd_box_dialog_no"));
    }

    /**
     * Title, message and labels are applied here, when the dialog is first created.
     */
    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        if (messageStr != null) {
            messageTV.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    private void initEvent() {
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoClick();
                }
            }
        });
    }

    /**
     * A String argument binds to this overload instead of Dialog.setTitle(CharSequence), so the
     * window title is not set.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
