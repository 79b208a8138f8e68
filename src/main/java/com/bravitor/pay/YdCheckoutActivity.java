/*
 * Runs a payment checkout screen. In onCreate it checks the order extras from the launching intent
 * and asks the server for the payable amount, the payment channels and any user coupons. From that
 * reply it builds a single-choice channel list and an optional coupon drop-down. Pressing pay
 * submits the order with the chosen channel code and coupon, and the server's reply decides
 * whether an in-app web page or an external payment link is opened. Every later outcome, whether
 * from a returning screen, a broadcast or a delayed server query, becomes a status code "9000",
 * "6001" or "7000" posted to mHandler. The static dialog, context and handler fields are shared
 * between instances and are torn down in onDestroy.
 */
package com.bravitor.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.pay.common.AmountUtils;
import com.bravitor.pay.common.PayResult;
import com.bravitor.pay.net.YdPayHttpUsage;
import com.bravitor.pay.ui.InfoDialog;
import com.bravitor.pay.ui.TipsDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the agreement link; every other view gets its own anonymous
 * listener.
 */
public class YdCheckoutActivity extends Activity implements OnClickListener {
    // 默认回调地址
    private String callbackUrl = "";
    // 订单号
    private String orderId;
    // 订单名称
    private String orderName;
    // 用户授权id
    private String userId;
    // 商品唯一标识
    private String productNo;
    // 商品价格
    private int price = 0;
    // 优惠信息
    private String coupon = "";
    // 支付渠道
    private String pcode;
    // 透传参数
    private String userpara;
    /**
     * JSON array text taken from the server reply's "content" field and parsed by buildData.
     */
    private String channel;

    private TextView noticeTv;
    private TextView orderNameTv;
    private TextView titleTv;
    private TextView priceTv;
    private TextView discountTv;
    private Button payButton;
    /**
     * Static so that the static dialogHandler can reach it; it is created in onCreate and set to
     * null in onDestroy.
     */
    private static ProgressDialog dialog;
    private ListView paylist;
    /**
     * Points at the most recently created instance; dialogHandler uses it to skip dialog calls
     * once that activity is finishing.
     */
    private static Context ctx;
    private ChannelAdapter adapter;

    private TextView couponTv;
    private TextView couponLabelTv;

    private LinearLayout couponPopLayout;
    private LinearLayout couponLayout;

    private PopupWindow popupWindow;
    private ListView listview;
    /**
     * Coupons from the server reply. initView appends a zero-amount entry to it, so its indexes
     * line up one-to-one with the coupon list rows.
     */
    private JSONArray userCoupons;
    /**
     * statusCode of the channel-list reply; only values other than 200 stop the build.
     */
    private int code;

    /**
     * Message what 0 dismisses the progress dialog, and what 1 shows it with the "dialogMsg" text
     * from the bundle.
     */
    private static Handler dialogHandler = null;
    /**
     * Each message carries an order id in obj and triggers one server status query, whose reply
     * goes to glWXHandler.
     */
    private static Handler queryHandler = null;
    /**
     * Request codes for startActivityForResult. onActivityResult returns early only for REQ_AGREE;
     * every other code starts status polling.
     */
    private static final int REQ_AGREE = 1;
    private static final int REQ_PAY_ZFB = 2;
    private static final int REQ_PAY_WX = 4;
    private static final int REQ_PAY_QQ = 8;
    private static final int REQ_PAY_WX_NATIVE_ACTIVITY = 32;
    private static final int REQ_PAY_WX_GL  = 64;

    private static final int REQ_PAY_CUP = 16;
    /**
     * Action of the broadcast that carries the result of a WeChat payment.
     */
    private static final String ACTION = "com.bravitor.pay.YdCheckoutActivity.action";

    //支付宝操作回调识别
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Maps the "PAY_RESULT" extra to callback codes: "WX_OK" to 9000, "WX_FAIL" to 7000 and
     * "WX_CANCEL" to 6001, each with the WeChat channel name. Any other value is ignored.
     */
    private BroadcastReceiver payResultBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals(ACTION))
            {
                String info = intent.getStringExtra("PAY_RESULT");
                if (info.equals("WX_OK"))
                {
                    sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
                }
                else if (info.equals("WX_FAIL"))
                {
                    sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
                }
                else if (info.equals("WX_CANCEL"))
                {
                    sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));
                }
            }
        }
    };

    //拉取支付渠道列表的回调函数
    HttpResponseHandler getAllChannelListener = new HttpResponseHandler(Looper.getMainLooper()) {
        // Shows the progress dialog with the launching notice while the channel request runs, by
        // posting what 1 to dialogHandler.
        @Override
        public void onStart() {
            if (null != dialogHandler) {
                Message msg = dialogHandler.obtainMessage();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("dialogMsg", getString(ResUtils.getString("skypay_checkout_launching_notice")));
                msg.setData(bundle);
                dialogHandler.sendMessage(msg);
            }
        }

        // The reply must carry "statusCode", "amount" and "content"; "userCoupons" is optional.
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                code = obj.getInt("statusCode");
                // When the status is not 200 and there is a status text, it is shown in
                // noticeDialog, whose dismissal finishes the screen. With no text, the screen is
                // finished directly.
                if (code != 200) {
                    String statusInfo = obj.optString("statusInfo");
                    if (!TextUtils.isEmpty(statusInfo)) {
                        noticeDialog(statusInfo );
                    } else {
                        finish();
                    }
                    return;
                }
                // optInt returns 0 when "amount" is missing, so a missing, zero or negative amount
                // closes the screen before any view is built.
                price = obj.optInt("amount");
                if (price <= 0) {
                    finish();
                    return;
                }
                // getString throws when "content" is missing. Control then goes to the catch
                // block, and no content view is ever set.
                channel = obj
                        .getString("content");
                if (obj.has("userCoupons")) {
                    // 有优惠券
                    userCoupons = obj.getJSONArray("userCoupons");
                    Log.e("YD", "userCoupons : " + userCoupons.toString());
                }
                // Must run after channel and userCoupons are assigned, because initView reads
                // both.
                initView();
            } catch (Exception e) {
                Log.e("YD", "yd checkout exception", e);
            } finally {
                // Runs whether parsing succeeded or threw, so the progress dialog never stays up
                // after the reply.
                if (null != dialogHandler)
                    dialogHandler.sendEmptyMessage(0);
            }
        }

        // On a network failure the user gets a toast, the dialog is dismissed and the checkout
        // closes.
        @Override
        public void onFailure(int errorCode) {
            Toast.makeText(
                    ctx,
                    ResUtils.getString("skypay_launch_checkout_failure_notice"),
                    Toast.LENGTH_SHORT).show();
            if (null != dialogHandler)
                dialogHandler.sendEmptyMessage(0);
            finish();
        }
    };

    /**
     * Handles replies to the delayed status queries. Only the first element of "orders" is passed
     * to dealWithPayResult. An empty array, a non-200 status or a failure is only logged, and no
     * further query is scheduled from here.
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override

        public void onSuccess(String response) {
            Log.e("YD", "glWXHandler response : " + response);
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getInt("statusCode") == 200) {
                    JSONArray jArray = obj.getJSONArray("orders");
                    if(jArray.length() > 0){
                        JSONObject jsonData = (JSONObject)jArray.getJSONObject(0);
                        dealWithPayResult(jsonData);
                    }
                } else {
                    Log.e("YD", "GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                Log.e("YD", "GL WX Query Pay Result Failure! e:" + e);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD", "glWXHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * 提交支付的回调handler
     */
    final HttpResponseHandler submitOrderHandler = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                int statusCode = obj.getInt("statusCode");
                if (statusCode == 200) {
                    String payChannel = obj.getString("pay_channel");
                    String payWay = obj.getString("payWay");
                    String wapOrApp = obj.getString("wapOrApp");
                    if (wapOrApp.equalsIgnoreCase("APP")) {
                        // For an APP-type reply with payWay "Z", the server's "reqParam" string is
                        // handed to doAliPayV2.
                        if (payWay.equalsIgnoreCase("Z")) {
                            //支付宝
                            String reqParam = obj.getString("reqParam");
                            doAliPayV2(reqParam);
                        } else if (payWay.equalsIgnoreCase("W")) {

                        }
                    } else if (wapOrApp.equalsIgnoreCase("WAP")) {
                        //网页跳转
                        if (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B")) {
                            //支付宝网页付款,银联网页付款
                            String form = obj
                                    .getString("url");
                            Intent i = new Intent(YdCheckoutActivity.this,
                                    YdWebPayActivity.class);
                            i.putExtra("url", form);
                            i.putExtra("payWay", payWay);
                            i.putExtra("action", "com/bravitor/pay");
                            YdCheckoutActivity.this.startActivityForResult(i,
                                    REQ_PAY_ZFB);
                        }
                    } else if (wapOrApp.equalsIgnoreCase("QR")) {
                        // QR-type replies start no screen, so no result or status polling follows
                        // them.
                        if (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("W")) {
                            //原生二维码 -- 支付宝,微信
                        } else if (payWay.equalsIgnoreCase("Q")) {
                            //原生二维码 -- QQ钱包
                        }

                    } else if (wapOrApp.equalsIgnoreCase("WXAPP")) {
                    } else if (wapOrApp.equalsIgnoreCase("WXWAP")) {
                        //微信外链
                        String form = obj
                                .getString("url");
                        if(form.startsWith("weixin://wap/pay")){
                            try{
                                Uri uri = Uri.parse(form);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                YdCheckoutActivity.this.startActivityForResult(intent,
                                        REQ_PAY_WX);
                            }catch(Exception e){
                                Toast.makeText(YdCheckoutActivity.this,
                                        ResUtils.getString("skypay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            // Any other WXWAP link loads in YdWebPayActivity. The "GLWX" pay
                            // channel uses REQ_PAY_WX_GL, which onActivityResult ends without a
                            // callback, leaving the result to the status queries.
                            Intent i = new Intent(YdCheckoutActivity.this, YdWebPayActivity.class);
                            i.putExtra("url", form);
                            i.putExtra("payWay", payWay);
                            i.putExtra("action", "com/bravitor/pay");
                            if (payChannel.equals("GLWX")) {
                                YdCheckoutActivity.this.startActivityForResult(i, REQ_PAY_WX_GL);
                            } else {
                                YdCheckoutActivity.this.startActivityForResult(i, REQ_PAY_WX);
                            }
                        }
                    }
                } else {
                    // getString throws when "statusInfo" is missing, so such a reply ends in the
                    // catch block with the generic failure toast.
                    String statusInfo = obj.getString("statusInfo");
                    if (!TextUtils.isEmpty(statusInfo)) {
                        Toast.makeText(YdCheckoutActivity.this, "错误码:" + statusCode + "  " + statusInfo, Toast.LENGTH_SHORT).show();

                    }
                }

            } catch (Exception e) {
                Log.e("YD", "exception", e);
                Toast.makeText(YdCheckoutActivity.this,
                        ResUtils.getString("skypay_goto_pay_failure_notice"), Toast.LENGTH_SHORT).show();
            }
        }

        // Request failures are ignored here, and the checkout stays open as it was.
        @Override
        public void onFailure(int errorCode) {
        }
    };

    /**
     * Builds the shared dialog handler on the main looper. The isFinishing checks keep it from
     * showing or dismissing a dialog of an activity that is closing. Any exception is swallowed
     * and logged.
     */
    private static void initDialogHandler() {
        dialogHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (0 == msg.what) {
                        if (null != ctx && !((Activity) ctx).isFinishing()
                                && null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else if (1 == msg.what) {
                        // A show request is dropped once onDestroy has set the dialog to null.
                        if (null == dialog) {
                            return;
                        }
                        Bundle bundle = msg.getData();
                        if (null != bundle) {
                            String dialogMsg = bundle.getString("dialogMsg");
                            if (null != ctx && !((Activity) ctx).isFinishing()
                                    && null != dialog) {
                                dialog.setMessage(dialogMsg);
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("YD", "dialogHandler showDialog or dismissDialog is failure!");
                }
            }
        };
    }


    /**
     * Replaces the static queryHandler on every onCreate. Each delayed message runs
     * orderResultQuery for the order id in msg.obj, with replies sent to this instance's
     * glWXHandler.
     */
    private void initResultQueryHandler() {
        queryHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String orderIdInfo = (String) msg.obj;
                try {
                    Log.e("YD", "Start Query :" + orderIdInfo);
                    YdPayHttpUsage.orderResultQuery(YdPay.APPID,
                            YdPay.DEVELOPER_KEY, orderIdInfo,
                            glWXHandler);
                } catch (Exception e) {
                    Log.e("YD", "orderResultQuery error:" + e);
                }
            }
        };
    }

    /**
     * Acts on a status-query order: status 0 means pending, 1 success and 2 failure. The number of
     * queries made so far is kept in the "pay_order" JSON preference, keyed by outTradeNo.
     */
    public void dealWithPayResult(JSONObject jsonData) {
        int statusStr = jsonData.optInt("status");
        String outTradeNo = jsonData.optString("outTradeNo");
        int needCallBall = jsonData.optInt("needCallBall");
        int amount = jsonData.optInt("amount");
        // Each pending reply sends another 6001 callback and may schedule one more query. Worked
        // example: onActivityResult stores 1 and queries after 10 s. If that reply is pending, the
        // count goes to 2 with a query after 30 s. If still pending, it goes to 3 with a query
        // after 120 s. At 3 nothing more is scheduled, so at most three queries run.
        if (statusStr == 0) {
            //待支付
            sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));

            String payOrderInfo = SharedPreferencesUtil.getStringValue("pay_order", "{}");
            try {
                JSONObject orderInfo = new JSONObject(payOrderInfo);
                // getInt throws when the key is absent, for example after deleteOrder removed it.
                // The catch then logs the error and no further query is made.
                int orderTimes = orderInfo.getInt(outTradeNo);
                Message msg = new Message();
                msg.obj = outTradeNo;
                if (orderTimes == 1) {
                    orderTimes += 1;
                    SharedPreferencesUtil.setJsonIntValue("pay_order", outTradeNo, orderTimes);
                    queryHandler.sendMessageDelayed(msg, 1000 * 30);
                    Log.e("YD", "Query sendMessageDelayed 30000 :" + outTradeNo);
                } else if (orderTimes == 2) {
                    orderTimes += 1;
                    SharedPreferencesUtil.setJsonIntValue("pay_order", outTradeNo, orderTimes);
                    queryHandler.sendMessageDelayed(msg, 1000 * 120);
                    Log.e("YD", "Query sendMessageDelayed 120000 :" + outTradeNo);
                }
            } catch (Exception e) {
                Log.e("YD", "dealWithPayResult error :" + e);
            }
        } else if (statusStr == 1) {
            //支付成功
            sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
            // When the server sets needCallBall to 1, the amount is reported through reflection to
            // MediaSdk.getInstance().mediaPay. Throwable is caught, so a missing class or method
            // only logs.
            if (needCallBall == 1) {
                try {
                    Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk", "getInstance");
                    if (ObjectUtil.isNotNull(channelObj)) {
                        ObjectUtil.invokePublicMethod(channelObj, "mediaPay", amount);
                        Log.d("YD", String.format("feedback media: pay(%s)", amount));
                    }
                } catch (Throwable e) {
                    Log.e("YD", String.format("feedback media: pay(%s) exception", amount));
                }
            }
            // A successful payment removes the order's counter, which ends its tracking. A failed
            // order (status 2) keeps its entry.
            deleteOrder(outTradeNo);

        } else if (statusStr == 2) {
            //支付失败
            sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
        }
    }

    /**
     * Removes one order's entry from the "pay_order" JSON preference.
     */
    public void deleteOrder(String outTradeNo) {
        SharedPreferencesUtil.removeJsonKey("pay_order", outTradeNo);
    }

    /**
     * Receives the SDK_PAY_FLAG messages posted by sendCallbackMessage. A "9000" status finishes
     * the checkout; other statuses leave it open. The handler is bound to the thread that builds
     * the activity, which here is the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The dialog and both handlers are created before the channel request, because the listener's
     * onStart posts to dialogHandler. ctx is set first so that the dialog handler can check it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        ctx = this;
        if (!YdPay.checkSdkInit()) {
            Toast.makeText(
                    this,
                    ResUtils.getString("skypay_launch_checkout_failure_init_notice"),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        boolean checked = checkExtra();
        if (!checked) {
            Toast.makeText(
                    this,
                    ResUtils.getString("skypay_launch_checkout_failure_param_notice"),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        dialog = new ProgressDialog(ctx);
        initDialogHandler();
        initResultQueryHandler();

        // Sends the intent's price along with productNo. The amount in the reply then replaces the
        // price.
        try {
            //调Http方法拉取支付渠道
            YdPayHttpUsage.getAllPayWay(YdPay.APPID, productNo, price,
                    YdPay.DEVELOPER_KEY, getAllChannelListener);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // sent from within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Called in onCreate before initView sets any content view.
     */
    private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shows a server message. Any dismissal, whether by the confirm button or a touch outside,
     * finishes the checkout. The tip link stacks the real-name notice on top in a TipsDialog.
     * ColorDrawable(0) makes the window background transparent.
     */
    public void noticeDialog(String info) {
        final InfoDialog myDialog = new InfoDialog(ctx);
        Window localWindow = myDialog.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localWindow.setGravity(Gravity.CENTER);
        localWindow.setAttributes(localLayoutParams);
        localWindow.setBackgroundDrawable(new ColorDrawable(0));
        myDialog.setMessage(info);
        myDialog.setCanceledOnTouchOutside(true);
        myDialog.setYesOnclickListener("确  认", new InfoDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                myDialog.dismiss();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        myDialog.setTipOnclickListener(new InfoDialog.onTipOnclickListener() {
            @Override
            public void onTipOnclick() {
                showTipDialog(ctx.getResources().getString(ResUtils.getString("skypay_realname_notice")));
            }
        });
        myDialog.show();
    }

    /**
     * Shows a stacked notice with a close button. Closing it dismisses only this dialog, so the
     * InfoDialog beneath stays up.
     */
    public void showTipDialog(String info) {
        final TipsDialog myDialog = new TipsDialog(ctx, ResUtils.getStyle("skypay_customDialog"));
        Window localWindow = myDialog.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localWindow.setGravity(Gravity.CENTER);
        localWindow.setAttributes(localLayoutParams);
        localWindow.setBackgroundDrawable(new ColorDrawable(0));
        myDialog.setMessage(info);
        myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    /**
     * Sets the content view only after a successful channel reply. It fills the price and name
     * fields, wires the channel list, builds the coupon drop-down when coupons exist, and hooks up
     * the pay button.
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        setContentView(ResUtils.getLayout("skypay_checkout_activity"));
        titleTv = (TextView) findViewById(ResUtils.getId("skypay_title"));
        payButton = (Button) findViewById(ResUtils.getId("skypay_button"));
        priceTv = (TextView) findViewById(ResUtils.getId("skypay_order_price"));
        discountTv = (TextView) findViewById(ResUtils.getId("skypay_discount"));
        try {
            // Shows the undiscounted price through AmountUtils.changeF2Y. If the conversion
            // throws, an error notice is shown in place of the amount.
            String priceStr = AmountUtils.changeF2Y(Long.valueOf(price));
            priceTv.setText(priceStr + getString(ResUtils.getString("skypay_rmb_unit")));
        } catch (Exception e) {
            priceTv.setText(ResUtils.getString("skypay_rmb_exception_notice"));
        }
        orderNameTv = (TextView) findViewById(ResUtils.getId("skypay_order_name"));
        orderNameTv.setText("" + orderName);
        noticeTv = (TextView) findViewById(ResUtils.getId("skypay_agreement_info"));
        noticeTv.setOnClickListener(this);
        JSONArray data = buildData();
        paylist = (ListView) findViewById(ResUtils.getId("skypay_list"));
        adapter = new ChannelAdapter(this, data);
        paylist.setAdapter(adapter);
        paylist.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clears every flag and then checks only the tapped row, so exactly one channel is
                // selected and its pcode becomes the one submitted.
                for (int i = 0; i < adapter.stateCheckedMap.size(); i++) {
                    adapter.stateCheckedMap.append(i, false);
                }
                adapter.stateCheckedMap.append(position, true);
                try {
                    JSONObject obj = adapter.channels.getJSONObject(position);
                    pcode = obj.getString("pcode");
                } catch (Exception e) {
                    Log.e("YD", "exception", e);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // CouponAdapter reads the userCoupons field directly, so the "no coupon" entry appended
        // below shows up as its last row.
        CouponAdapter couponAdapter = new CouponAdapter(this, userCoupons);
        listview = (ListView) LayoutInflater.from(this).inflate(
                ResUtils.getLayout("skypay_pop_view"), null);
        couponTv = (TextView) findViewById(ResUtils.getId("skypay_coupon"));
        couponLabelTv = (TextView) findViewById(ResUtils.getId("skypay_dis"));
        couponPopLayout = (LinearLayout) findViewById(ResUtils.getId("skypay_coupon_pop"));
        couponLayout = (LinearLayout) findViewById(ResUtils.getId("skypay_coupon_linearLayout"));

        // The coupon area is only wired when at least one coupon came back. A zero-amount "no
        // coupon" entry with an empty uidKey is appended, and the first server coupon is
        // preselected.
        if (userCoupons != null && userCoupons.length() > 0) {
            JSONObject emptycoupon = new JSONObject();
            try {
                emptycoupon.put("couponName", "不使用券");
                emptycoupon.put("couponAmount", 0);
                emptycoupon.put("couponShow", "");
                emptycoupon.put("uidKey", "");
                userCoupons.put(emptycoupon);
            } catch (Exception e) {
                priceTv.setText(ResUtils.getString("skypay_rmb_exception_notice"));
            }
            couponLabelTv.setText("可用优惠");
            try {
                couponTv.setText(userCoupons.getJSONObject(0).getString("couponName"));
                discountTv.setText((userCoupons.getJSONObject(0).getString("couponShow")));
                coupon = userCoupons.getJSONObject(0).toString();
                // The shown price is base price minus couponAmount. For example, with a price of
                // 1000 and a first coupon worth 300, changeF2Y receives 700.
                String priceStr = AmountUtils.changeF2Y(Long.valueOf(price - userCoupons.getJSONObject(0).getInt("couponAmount")));
                priceTv.setText(priceStr + getString(ResUtils.getString("skypay_rmb_unit")));
            } catch (Exception e) {
                priceTv.setText(ResUtils.getString("skypay_rmb_exception_notice"));
            }
            listview.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Log.e("YD", "setOnItemLongClickListener : " + position);
                    Log.e("YD", "setOnItemLongClickListener x: " + view.getX());
                    Log.e("YD", "setOnItemLongClickListener y: " + view.getY());
                    return false;
                }
            });

            listview.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Log.e("YD", "setOnItemClickListener : " + position);
                    // The row label comes from CouponAdapter.getItem, which is the coupon's
                    // "couponName" or an empty string.
                    String couponName = listview.getAdapter().getItem(position).toString();
                    if (userCoupons != null && userCoupons.length() > 0) {
                        try {
                            // Picking the zero-amount entry clears coupon so that no coupon is
                            // submitted. Any other pick stores that coupon's full JSON.
                            if (userCoupons.getJSONObject(position).getInt("couponAmount") == 0) {
                                coupon = "";
                            } else {
                                coupon = (userCoupons.getJSONObject(position).toString());
                            }
                        } catch (Exception e) {
                            Log.e("YD", "exception", e);
                        }
                    }
                    couponTv.setText(couponName);
                    try {
                        // The price is recomputed from the base price each time, so switching
                        // coupons never stacks discounts. For example, with a price of 1000,
                        // picking 300 shows 700, then picking the zero entry shows 1000 again.
                        String priceStr = AmountUtils.changeF2Y(Long.valueOf(price - userCoupons.getJSONObject(position).getInt("couponAmount")));
                        priceTv.setText(priceStr + getString(ResUtils.getString("skypay_rmb_unit")));
                        discountTv.setText((userCoupons.getJSONObject(position).getString("couponShow")));
                    } catch (Exception e) {
                        priceTv.setText(ResUtils.getString("skypay_rmb_exception_notice"));
                    }
                    popupWindow.dismiss();
                }
            });
            // Tapping the coupon area toggles the drop-down. If it is showing it is closed;
            // otherwise a new popup is created as wide as couponLayout and 100 dp high, and shown
            // right below it.
            couponPopLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listview.setAdapter(couponAdapter);
                    listview.setBackgroundColor(Color.TRANSPARENT);
                    listview.setVisibility(View.VISIBLE);
                    listview.setSelector(ResUtils.getColor("skypay_gray"));//设置选择颜色
                    listview.setDivider(null);//去掉分割线
                    listview.setVerticalScrollBarEnabled(true);//显示滚动条
                    listview.setPadding(1, 1, 1, 1);
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        return;
                    } else {
                        popupWindow = new PopupWindow(YdCheckoutActivity.this);
                        popupWindow.setWidth(couponLayout.getWidth());
                        popupWindow.setHeight(DimenUtils.dp2px(YdCheckoutActivity.this, 100));

                        popupWindow.setBackgroundDrawable(getResources().getDrawable(ResUtils.getDrawable("skypay_gray_leftlist_bg")));

                        popupWindow.setContentView(listview);

                        // Setting outside-touchable and focusable lets a tap outside the popup, or
                        // the back key, close it.
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        popupWindow.setFocusable(true);

                        popupWindow.showAsDropDown(couponLayout, 0, 0);
                    }
                }
            });
        }
        // Submits the base price as a string together with the coupon JSON, rather than the
        // discounted display value. pcode is saved only after submitOrder returns without
        // throwing, so the next checkout preselects it.
        payButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    YdPayHttpUsage.submitOrder(YdPay.APPID,YdPay.DEVELOPER_KEY,orderId,userId,productNo,orderName,price+"",pcode,userpara, coupon,
                            callbackUrl,submitOrderHandler);
                    SharedPreferencesUtil.setStringValue("pay_pcode", pcode);
                } catch (Exception e) {
                    Log.e("YD", "exception", e);
                }
            }
        });
    }

    public void doAliPayV2(String orderInfo) {
    }

    /**
     * Maps a channel code, ignoring case, to its icon drawable. An unknown code returns -1, which
     * makes getView skip both the icon and the name of that row.
     */
    private int selectImage(String pcode) {
		int imgRes = -1;
        if (pcode.equalsIgnoreCase("Z")){
			imgRes = ResUtils.getDrawable("skypay_alipay");
		} else if (pcode.equalsIgnoreCase("W")){
			imgRes = ResUtils.getDrawable("skypay_wechatpay");
		} else if (pcode.equalsIgnoreCase("U")) {
			imgRes = ResUtils.getDrawable("skypay_app");
		} else if (pcode.equalsIgnoreCase("B")) {
			imgRes = ResUtils.getDrawable("skypay_bankpay");
		}else if (pcode.equalsIgnoreCase("Q")) {
			imgRes = ResUtils.getDrawable("skypay_qqpay");
		}else if (pcode.equalsIgnoreCase("C")) {
			imgRes = ResUtils.getDrawable("skypay_czkpay");
		}
		return imgRes;
	}

    /**
     * Parses the channel JSON text, returning null when the text is missing or malformed.
     */
    private JSONArray buildData() {
        try {
            return new JSONArray(channel);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
        return null;
    }

    /**
     * orderId, orderName, userId and productNo must be non-empty. price defaults to 0, and only a
     * negative value is rejected. userpara is optional, and callbackUrl is overwritten only when
     * the extra is present.
     */
    private boolean checkExtra() {
        Intent i = this.getIntent();

        orderId = i.getStringExtra("orderId");
        if (TextUtils.isEmpty(orderId))
            return false;

        orderName = i.getStringExtra("orderName");
        if (TextUtils.isEmpty(orderName))
            return false;

        userId = i.getStringExtra("userId");
        if (TextUtils.isEmpty(userId))
            return false;

        productNo = i.getStringExtra("productNo");
        if (TextUtils.isEmpty(productNo))
            return false;

        price = i.getIntExtra("price", 0);
        if (price < 0)
            return false;

        userpara = i.getStringExtra("userpara");

        if (i.hasExtra("callbackUrl"))
            callbackUrl = i.getStringExtra("callbackUrl");

        return true;
    }

    /**
     * The agreement link opens a web page under REQ_AGREE, whose result onActivityResult ignores.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResUtils.getId("skypay_agreement_info")) {
            Intent i = new Intent(this, YdWebPayActivity.class);
            i.putExtra("action", "agreement");
            i.putExtra("url",
                    "https://help.payment.example/help/payment-agreement.html");
            startActivityForResult(i, REQ_AGREE);
        }
    }
    /**
     * Returns the localized channel name for the Alipay, WeChat, QQ and UnionPay request codes.
     * Any other code, such as REQ_PAY_WX_GL, yields an empty string.
     */
    private String codeToPayWayName(int requestCode) {
        String payWay = "";
        if (requestCode == REQ_PAY_ZFB) {
            payWay = this
                    .getApplicationContext()
                    .getResources()
                    .getString(
                            ResUtils.getString("skypay_sdk_checkout_activity_zhifubao"));
        } else if (requestCode == REQ_PAY_WX) {
            payWay = this
                    .getApplicationContext()
                    .getResources()
                    .getString(
                            ResUtils.getString("skypay_sdk_checkout_activity_weixin"));
        } else if (requestCode == REQ_PAY_QQ) {
            payWay = this
                    .getApplicationContext()
                    .getResources()
                    .getString(
                            ResUtils.getString("skypay_sdk_checkout_activity_qqphone"));
        } else if (requestCode == REQ_PAY_CUP) {
            payWay = this
                    .getApplicationContext()
                    .getResources()
                    .getString(
                            ResUtils.getString("skypay_sdk_checkout_activity_yinlian"));
        }

        return payWay;
    }

    /**
     * Packs the status with a JSON summary of price, productNo, orderId, userId and payWay into a
     * map under "resultStatus" and "result". It posts the map to mHandler as SDK_PAY_FLAG, so it
     * is handled on a later turn of the main loop, not inline.
     */
    private void sendCallbackMessage(String resultStatus, String payWay) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        JSONObject rstJson = new JSONObject();
        try {
            rstJson.put("price", price);
            rstJson.put("productNo", productNo);
            rstJson.put("orderId", orderId);
            rstJson.put("userId", userId);
            rstJson.put("payWay", payWay);
        } catch (JSONException e) {
            Log.e("YD",
                    "YdCheckoutActivity onActivityResult JSONObject Failure!");
        }
        result.put("result", rstJson.toString());
        Message msg = new Message();
        msg.what = SDK_PAY_FLAG;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    /**
     * Every return from a payment screen starts the same polling. The orderId counter is set to 1
     * and the first status query is scheduled 10 s later, before any early exit below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_AGREE) {
            return;
        }

        String payWay = codeToPayWayName(requestCode);
        SharedPreferencesUtil.setJsonIntValue("pay_order", orderId, 1);
        Message msg = new Message();
        msg.obj = orderId;
        queryHandler.sendMessageDelayed(msg, 1000 * 10);
        Log.e("YD","Query sendMessageDelayed :" + 10000 + orderId);

        // A "GLWX" web payment closes at once without a callback; its outcome arrives only through
        // the status queries.
        if(requestCode == REQ_PAY_WX_GL){
            finish();
            return;
        }
        // A result code of 2 from any of the four named payment codes counts as success.
        if ((requestCode == REQ_PAY_ZFB || requestCode == REQ_PAY_WX
                || requestCode == REQ_PAY_QQ || requestCode == REQ_PAY_CUP)
                && resultCode == 2) {
            sendCallbackMessage("9000", payWay);
            finish();
            return;
        }
        // With no result intent the checkout closes without a callback message; only the scheduled
        // status query reports the outcome.
        if (null == data) {
            finish();
            return;
        }
        // A "resultCode" extra equal to "success", ignoring case, reports 9000. Anything else,
        // including an absent value, reports 6001.
        String respCode = data.getExtras().getString("resultCode");
        if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
            sendCallbackMessage("9000", payWay);
        } else {
            sendCallbackMessage("6001", payWay);
        }
        finish();
    }

    /**
     * After the default back handling finishes the screen, a cancel (6001) is reported with an
     * empty channel name.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sendCallbackMessage("6001", "");
    }

    /**
     * Dismisses and drops the shared dialog, and clears dialogHandler's pending messages.
     * queryHandler is left in place, so status queries that are already scheduled still run after
     * the screen closes.
     */
    @Override
    public void onDestroy() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        if (null != dialogHandler) {
            dialogHandler.removeCallbacksAndMessages(null);
            dialogHandler = null;
        }
        unregisterReceiver(payResultBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Adapter for the channel rows. It holds the parsed channel array and one checked flag per
     * row; its constructor picks the initial selection and sets the activity's pcode.
     */
    public class ChannelAdapter extends BaseAdapter {
        JSONArray channels = null;
        private boolean isShowCheckBox = false;
        private Context mContext;
        /**
         * Position-to-checked flags read by getView and rewritten by the list's item click
         * listener.
         */
        private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();
        ViewHolder holder;


        public class ViewHolder {
            public ImageView iconIv;
            public TextView nameTv;
            public CheckBox checkBox;
            public String payCode;
        }

        /**
         * If a "pay_pcode" was saved earlier, only the row with that code is checked. If the saved
         * code is no longer offered, no row is checked and pcode keeps its previous value. Without
         * a saved code, the first row is checked. For example, with saved "W" and channels [Z, W],
         * row 1 is checked and pcode becomes "W".
         */
        public ChannelAdapter(Context context, JSONArray channels) {
            this.channels = channels;
            mContext = context;
            for (int i = 0; i < channels.length(); i++) {
                String ppcode = null;
                try {
                    ppcode = channels.getJSONObject(i).getString("pcode");
                    String oldpcode = SharedPreferencesUtil
                            .getStringValue("pay_pcode", "");
                    if (!TextUtils.isEmpty(oldpcode)) {
                        if (oldpcode.equals(ppcode)) {
                            YdCheckoutActivity.this.pcode = ppcode;
                            stateCheckedMap.append(i, true);
                        } else {
                            stateCheckedMap.append(i, false);
                        }
                    } else {
                        if (i == 0) {
                            YdCheckoutActivity.this.pcode = ppcode;
                            stateCheckedMap.append(i, true);
                        } else {
                            stateCheckedMap.append(i, false);
                        }
                    }
                } catch (Exception e) {
                    Log.e("YD", "exception", e);
                }
            }
        }

        @Override
        public int getCount() {
            return channels.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row through its tag, but looks up the holder's views again on every
         * call. The checkbox reflects the row's flag, not the tapped view's own state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, ResUtils.getLayout("skypay_item_checkout_channel"), null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iconIv = (ImageView) convertView.findViewById(ResUtils.getId("skypay_channel_item_icon"));
            holder.nameTv = (TextView) convertView.findViewById(ResUtils.getId("skypay_channel_item_name"));
            holder.checkBox = (CheckBox) convertView.findViewById(ResUtils.getId("skypay_right_checkbox"));
            if (stateCheckedMap.get(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            try {
                JSONObject obj = channels.getJSONObject(position);
                holder.payCode = obj.getString("pcode");
                int imgRes = selectImage(holder.payCode);
				// The exception is thrown before the name is set, so a row with an unknown code
				// shows neither icon nor name; the catch below only logs it.
				if (imgRes == -1) {
					throw new Exception(getString(ResUtils.getString("skypay_launch_checkout_failure_pic")));
				}
				holder.iconIv.setBackgroundResource(imgRes);

                holder.nameTv.setText(obj.getString("name"));
                holder.nameTv.setTextColor(Color.BLACK);

            } catch (Exception e) {
                Log.e("YD", "exception", e);
            }

            return convertView;
        }
	}


	/**
	 * Adapter for the coupon drop-down. Its rows come from the activity's userCoupons field,
	 * including the appended "no coupon" entry.
	 */
	public class CouponAdapter extends BaseAdapter {
        private Context mContext;
        @Override
        public int getCount() {
            return userCoupons.length();
        }

        /**
         * Returns the coupon's name, or an empty string when the entry has no "couponName"; the
         * coupon click listener uses this as the label.
         */
        @Override
        public Object getItem(int i) {
            try {
                return userCoupons.getJSONObject(i).getString("couponName");
            } catch (JSONException e) {
                return "";
            }
        }

        public CouponAdapter(Context context, JSONArray coupons) {
            mContext = context;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on every call without reusing convertView; a missing field is only
         * logged and leaves that text empty.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = View.inflate(mContext, ResUtils.getLayout("skypay_coupon_payitem"), null);
            TextView couponNameTv = (TextView) newView.findViewById(ResUtils.getId("skypay_coupon_item_des"));
            TextView couponDiscountTv = (TextView) newView.findViewById(ResUtils.getId("skypay_coupon_item_discount"));
            couponNameTv.setTextSize(DimenUtils.dp2px(mContext, 5));
            couponDiscountTv.setTextSize(DimenUtils.dp2px(mContext, 5));
            couponNameTv.setTextColor(Color.GRAY);
            couponDiscountTv.setTextColor(Color.GRAY);

            try {
                couponNameTv.setText(userCoupons.getJSONObject(position).getString("couponName"));
                couponDiscountTv.setText((userCoupons.getJSONObject(position).getString("couponShow")));
            } catch (JSONException je) {
                Log.e("YD", "" + je.getMessage());
            }
            couponNameTv.setPadding(DimenUtils.dp2px(mContext, 15), 0, 0, DimenUtils.dp2px(mContext, 5));
            return newView;
        }
    }
}
