/*
 * Builds the non-cancelable consent dialog that PrivacyActivity shows, picking a portrait or
 * landscape layout from the current orientation. The constructor sets the theme, layout and
 * transparent window background, shows itself and then wires the views; the checkbox text gets two
 * colored, clickable key phrases. Every user action (the two link taps, refuse, agree with the
 * checkbox state, and back) is forwarded to a single OnClickListener that the caller sets after
 * construction.
 */
package com.bravitor.user.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;

public class PrivacyDialog extends Dialog {
    /**
     * Null until setOnClickListener runs; every forward checks it, so taps before then do nothing.
     * The field is read at click time, so a listener set after show still receives events.
     */
    private OnClickListener onClickListener = null;

    public PrivacyDialog(Context context) {
        super(context, ObjectUtil.toInt(ResUtils.getStyle("skyprivacy_PrivacyThemeDialog"),
                ResUtils.getStyle("skyuser_PrivacyThemeDialog")));
        Configuration configuration = context.getResources().getConfiguration();
        // Orientation is read once here, and this dialog keeps the layout chosen at construction.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            setContentView(ObjectUtil.withInt(
                    ResUtils.getLayout("skyprivacy_dialog_privacy_port"),
                    ResUtils.getLayout("skyuser_dialog_privacy_port")));
        } else {
            //横屏
            setContentView(ObjectUtil.withInt(
                    ResUtils.getLayout("skyprivacy_dialog_privacy_land"),
                    ResUtils.getLayout("skyuser_dialog_privacy_land")));
        }
        // Together with the back override below, these leave the dialog's own buttons as the only
        // way for the user to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.setBackgroundDrawableResource(ObjectUtil.withInt(
                ResUtils.getDrawable("skyprivacy_transparent_bg"),
                ResUtils.getDrawable("skyuser_transparent_bg")));
        // The dialog is shown from its own constructor, so creating it is enough to display it;
        // views are wired right after.
        show();
        initView(context);
    }

    private void initView(Context context) {
        int privacy_colorBlue = ObjectUtil.withInt(
                ResUtils.getColor("skyprivacy_colorBlue"),
                ResUtils.getColor("skyuser_colorBlue"));

        TextView tvProtocolMain = findViewById(ObjectUtil.withInt(
                ResUtils.getId("skyprivacy_tv_protocol_main"),
                ResUtils.getId("skyuser_tv_protocol_main")));
        // Lets the main text scroll when it is taller than its view.
        tvProtocolMain.setMovementMethod(ScrollingMovementMethod.getInstance());

        CheckBox checkBox = findViewById(ObjectUtil.withInt(
                ResUtils.getId("skyprivacy_cb_protocol"),
                ResUtils.getId("skyuser_cb_protocol")));

        TextView tvProtocolCheckbox = findViewById(ObjectUtil.withInt(
                ResUtils.getId("skyprivacy_tv_protocol_checkbox"),
                ResUtils.getId("skyuser_tv_protocol_checkbox")));

        TextView tvRefuse = findViewById(ObjectUtil.withInt(
                ResUtils.getId("skyprivacy_btn_refuse"),
                ResUtils.getId("skyuser_btn_refuse")));

        TextView tvAgree = findViewById(ObjectUtil.withInt(
                ResUtils.getId("skyprivacy_btn_agree"),
                ResUtils.getId("skyuser_btn_agree")));

        String protocol_checkbox_content = context.getResources().getString(ObjectUtil.withInt(
                ResUtils.getString("skyprivacy_protocol_checkbox_content"),
                ResUtils.getString("skyuser_protocol_checkbox_content")));

        String privacy_tips_key1 = context.getResources().getString(ObjectUtil.withInt(
                ResUtils.getString("skyprivacy_privacy_tips_key1"),
                ResUtils.getString("skyuser_privacy_tips_key1")));

        String privacy_tips_key2 = context.getResources().getString(ObjectUtil.withInt(
                ResUtils.getString("skyprivacy_privacy_tips_key2"),
                ResUtils.getString("skyuser_privacy_tips_key2")));

        final int privacy_tips_start_position1 = protocol_checkbox_content.indexOf(privacy_tips_key1);
        final int privacy_tips_start_position2 = protocol_checkbox_content.indexOf(privacy_tips_key2);

        SpannableString sp = new SpannableString(protocol_checkbox_content);
        //设置变色
        sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(privacy_colorBlue)), privacy_tips_start_position1, privacy_tips_start_position1 + privacy_tips_key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(privacy_colorBlue)), privacy_tips_start_position2, privacy_tips_start_position2 + privacy_tips_key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Key phrases are drawn at 14 density-independent pixels, whatever the size of the
        // surrounding text.
        sp.setSpan(new AbsoluteSizeSpan(14, true), privacy_tips_start_position1, privacy_tips_start_position1 + privacy_tips_key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sp.setSpan(new AbsoluteSizeSpan(14, true), privacy_tips_start_position2, privacy_tips_start_position2 + privacy_tips_key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //可点击区域1
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClickListener != null) {
                    onClickListener.onProtocol();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding without calling super drops both the default underline and the
                // default link color, so the blue ForegroundColorSpan set above stays visible.
                ds.setUnderlineText(false);
            }
        };

        sp.setSpan(clickableSpan1, privacy_tips_start_position1, privacy_tips_start_position1 + privacy_tips_key1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        //可点击区域2
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClickListener != null) {
                    onClickListener.onPrivacy();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        sp.setSpan(clickableSpan2, privacy_tips_start_position2, privacy_tips_start_position2 + privacy_tips_key2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // A transparent highlight avoids a colored flash over a tapped phrase.
        tvProtocolCheckbox.setHighlightColor(0x00000000);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans.
        tvProtocolCheckbox.setMovementMethod(LinkMovementMethod.getInstance());
        tvProtocolCheckbox.setText(sp);

        tvRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onRefuse();
                }
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    // The checkbox state is passed along, not checked here; the listener decides
                    // what an unchecked agree means.
                    onClickListener.onAgree(checkBox.isChecked());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the dialog; it is only reported to the
        // listener.
        if (onClickListener != null) {
            onClickListener.onBackPressed();
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

    /**
     * Callbacks for each dialog action; onAgree receives whether the consent box was ticked at the
     * moment of the tap.
     */
    public interface OnClickListener {
        void onPrivacy();

        void onProtocol();

        void onRefuse();

        void onAgree(boolean isChecked);

        void onBackPressed();

    }


}
