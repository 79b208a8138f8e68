/*
 * Drives the SDK's pay flow under Robolectric. A logged-in GameActivity calls YdSdk.pay, and the
 * tests follow what happens next: the YdCheckoutActivity intent it starts, that activity's pay-way
 * list and coupon popup, the submitOrder request BackendStub records, the YdWebPayActivity result
 * codes and the later /pay/query requests. Pending orders live in the pay_order preference as a
 * JSON object mapping order id to try count, which pending() reads. Tests that pay must log in and
 * wait for the consent values first (startLoggedIn), and must space pay calls more than 200 ms
 * apart, because a repeat sooner is dropped. Query timing is checked by advancing the main looper
 * with idleFor.
 */
package com.galrarex.tfxyjel05zk14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.pay.YdCheckoutActivity;
import com.bravitor.pay.YdPay;
import com.bravitor.pay.YdWebPayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.BackendStub;
import stubserver.PayEndpoints;

/** Pay from the game activity — checkout, pay ways, coupons, order, web pay and the result query. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Every pay call passes this app id and key. PAY_HOST is the host whose recorded requests
     * queries() and submission() filter, and the expected web pay urls are built on it.
     */
    private static final String APP_ID = "1001";
    private static final String OPEN_KEY = "4f2c9a7e1b8d4e3f";
    private static final String PAY_HOST = "pay.payservice.example";

    /**
     * Set by startLoggedIn or TestSupport.startGame. openCheckoutRaw pays from game.get(), so this
     * must be set before any checkout helper runs.
     */
    private ActivityController<GameActivity> game;

    // ------------------------------------------------------------------ refusals

    @Test
    public void payBeforeLoginToastsAndOpensNoCheckout() throws Exception {
        game = TestSupport.startGame();
        // Drains the starts left by the game's own startup, so the null check below reflects only
        // the pay call.
        checkoutStarted();
        YdSdk.getInstance().pay(game.get(), APP_ID, OPEN_KEY, order(), "60金币", "u1", "p60", 600, "", "");
        // Without a login the call shows the login-required toast and returns before starting
        // anything.
        assertEquals("请先登陆", TestSupport.latestToast());
        assertNull(checkoutStarted());
    }

    @Test
    public void eachMissingFieldOrZeroPriceIsRefused() throws Exception {
        startLoggedIn();
        String uid = uid();
        Activity a = game.get();
        // The next five calls each blank one argument in turn (order id, product name, uid,
        // product id), and the last passes price 0; none may start a checkout.
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, "", "60金币", uid, "p60", 600, "", "");
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, order(), "", uid, "p60", 600, "", "");
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, order(), "60金币", "", "p60", 600, "", "");
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, order(), "60金币", uid, "", 600, "", "");
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, order(), "60金币", uid, "p60", 0, "", "");
        assertNull(checkoutStarted());
        // the same call with every field opens the checkout
        YdSdk.getInstance().pay(a, APP_ID, OPEN_KEY, order(), "60金币", uid, "p60", 600, "", "");
        // The checkout opens at once after the refusals, so a refused call does not start the 200
        // ms window that blocks a repeat.
        assertNotNull(checkoutStarted());
    }

    @Test
    public void secondCallWithin200MsIsIgnored() throws Exception {
        startLoggedIn();
        String uid = uid();
        YdSdk.getInstance().pay(game.get(), APP_ID, OPEN_KEY, order(), "60金币", uid, "p60", 600, "", "");
        YdSdk.getInstance().pay(game.get(), APP_ID, OPEN_KEY, order(), "60金币", uid, "p60", 600, "", "");
        assertNotNull(checkoutStarted());
        assertNull(checkoutStarted());
        // Waits past the 200 ms window; the third identical call is then accepted and starts a new
        // checkout.
        Thread.sleep(250);
        YdSdk.getInstance().pay(game.get(), APP_ID, OPEN_KEY, order(), "60金币", uid, "p60", 600, "", "");
        assertNotNull(checkoutStarted());
    }

    // ------------------------------------------------------------------ checkout

    @Test
    public void checkoutShowsYuanNameAndServerPayWaysFirstPreselected() throws Exception {
        startLoggedIn();
        Activity checkout = openCheckout(order(), "60金币", 600).get();
        // The price argument is in hundredths of a yuan: 600 shows as 6.00 followed by 元.
        assertEquals("6.00元", text(checkout, "skypay_order_price"));
        assertEquals("60金币", text(checkout, "skypay_order_name"));
        ListView ways = (ListView) view(checkout, "skypay_list");
        // The three ways appear in the order the server sent them. Since no way was used before,
        // the first row is checked.
        assertEquals(3, ways.getCount());
        assertEquals("支付宝", rowName(ways, 0));
        assertEquals("微信支付", rowName(ways, 1));
        assertEquals("银联支付", rowName(ways, 2));
        assertTrue(rowChecked(ways, 0));
        assertFalse(rowChecked(ways, 1));
        // no coupon in the reply: the coupon line stays empty
        assertEquals("", text(checkout, "skypay_dis"));
        assertEquals("", text(checkout, "skypay_coupon"));
    }

    @Test
    public void couponsListedWithNoCouponEntryAndPriceAfterCoupon() throws Exception {
        startLoggedIn();
        String orderId = order();
        // At 1200 the server reply offers one coupon worth 2, applied by default, so the shown
        // price is 12.00 - 2 = 10.00.
        Activity checkout = openCheckout(orderId, "120金币", 1200).get();
        assertEquals("可用优惠", text(checkout, "skypay_dis"));
        assertEquals("满10减2", text(checkout, "skypay_coupon"));
        assertEquals("-2元", text(checkout, "skypay_discount"));
        assertEquals("10.00元", text(checkout, "skypay_order_price"));

        // The coupon row opens a PopupWindow whose content view is the coupon list; the
        // application shadow keeps the latest popup.
        view(checkout, "skypay_coupon_pop").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView coupons = (ListView) popup.getContentView();
        // The list holds the one coupon plus the entry for using none, which sits at position 1
        // after it.
        assertEquals(2, coupons.getCount());
        assertEquals("不使用券", coupons.getAdapter().getItem(1));
        // Choosing the no-coupon entry closes the popup and restores the full 12.00.
        coupons.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("不使用券", text(checkout, "skypay_coupon"));
        assertEquals("12.00元", text(checkout, "skypay_order_price"));

        // paying without the coupon sends none
        view(checkout, "skypay_button").performClick();
        JSONObject sent = submitted(orderId);
        assertFalse(sent.has("userCoupon"));
        // amount is the order price in hundredths, not the price after a coupon; the coupon test
        // below also sends 1200.
        assertEquals("1200", sent.getString("amount"));
    }

    @Test
    public void nonOkReplyShowsStatusInfoInInfoDialogAndCloses() throws Exception {
        startLoggedIn();
        // 60000 is 600.00, which the server refuses with the status info checked below.
        // openCheckoutRaw is used because the pay-way list never appears and openCheckout would
        // wait for it in vain.
        YdCheckoutActivity checkout = openCheckoutRaw(order(), "600金币", 60000).get();
        TestSupport.waitFor("info dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("单笔充值金额不能超过500元", text(info, "skypay_info_dialog_message"));
        // On a refusal the checkout inflates no pay-way list.
        assertNull(checkout.findViewById(ResUtils.getId("skypay_list")));

        // its tips button opens the real-name notice
        view(info, "skypay_info_dialog_tips").performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(text(tips, "skypay_tip_dialog_message").startsWith("根据国家相关规定"));
        view(tips, "skypay_tip_dialog_close").performClick();
        assertFalse(tips.isShowing());
        // Closing the tips dialog returns to the info dialog without ending the checkout.
        assertFalse(checkout.isFinishing());

        view(info, "skypay_info_dialog_yes").performClick();
        // Idles the main looper so work posted by the yes click runs before the checks; the
        // checkout then finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void returningFromAgreementPageKeepsCheckoutOpenAndBooksNoQuery() throws Exception {
        startLoggedIn();
        String orderId = order();
        YdCheckoutActivity checkout = openCheckout(orderId, "60金币", 600).get();
        view(checkout, "skypay_agreement_info").performClick();
        // The agreement link starts an activity for result with the action extra set to agreement.
        Intent agreement = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals("agreement", agreement.getStringExtra("action"));
        // A cancel result from that page neither finishes the checkout nor adds the order to
        // pay_order. This differs from a web pay return in payAndReturn.
        shadowOf(checkout).receiveResult(agreement, YdWebPayActivity.RESULT_PAY_CANCEL, null);
        assertFalse(checkout.isFinishing());
        assertFalse(pending().has(orderId));
    }

    // ------------------------------------------------------------------ order and web pay

    @Test
    public void paySubmitsChosenWayAndCouponAndOpensWebPayWhichIsPreselectedNextTime() throws Exception {
        startLoggedIn();
        String orderId = order();
        YdCheckoutActivity checkout = openCheckout(orderId, "120金币", 1200).get();
        ListView ways = (ListView) view(checkout, "skypay_list");
        // Row 1 is the second server way, whose pay way code is W. The list is laid out again so
        // the rows are rebound with the new check state.
        ways.performItemClick(ways.getChildAt(1), 1, 1);
        layout(ways);
        assertTrue(rowChecked(ways, 1));
        assertFalse(rowChecked(ways, 0));
        view(checkout, "skypay_button").performClick();

        JSONObject sent = submitted(orderId);
        assertEquals(orderId, sent.getString("orderNo"));
        // The submission carries the chosen way W, the full amount 1200 and the default coupon as
        // a JSON string. Its couponAmount of 200 is the 2 shown off, also in hundredths.
        assertEquals("W", sent.getString("payWay"));
        assertEquals("1200", sent.getString("amount"));
        assertEquals(200, new JSONObject(sent.getString("userCoupon")).getInt("couponAmount"));

        TestSupport.waitFor("web pay", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(YdWebPayActivity.class.getName(), web.getComponent().getClassName());
        // For way W the web pay url is /pay/wxh5.do on PAY_HOST with the order id as orderNo.
        assertEquals("https://pay.payservice.example/pay/wxh5.do?orderNo=" + orderId, web.getStringExtra("url"));
        assertEquals("W", web.getStringExtra("payWay"));

        // the next checkout preselects the way used last
        Thread.sleep(250);
        YdCheckoutActivity next = openCheckout(order(), "60金币", 600).get();
        ListView nextWays = (ListView) view(next, "skypay_list");
        assertTrue(rowChecked(nextWays, 1));
        assertFalse(rowChecked(nextWays, 0));
    }

    @Test
    public void webPayFinishMarkersAndBackGiveTheirResults() throws Exception {
        // There is no login here, so the backend is started directly and each web pay activity is
        // built from its own intent by webPay().
        BackendStub.start();
        // alipay / union pay: the finish page
        YdWebPayActivity z = webPay("Z", "https://pay.payservice.example/pay/cashier.do?orderNo=w1");
        assertEquals("https://pay.payservice.example/pay/cashier.do?orderNo=w1",
                shadowOf((WebView) view(z, "skypay_activity_contenter")).getLastLoadedUrl());
        // A navigation to another page of the pay host leaves the activity open.
        navigate(z, "https://pay.payservice.example/pay/next.do");
        assertFalse(z.isFinishing());
        // For way Z, a url on host ydpay.finish.com ends the activity with RESULT_PAY_FINISH.
        navigate(z, "https://ydpay.finish.com/?orderNo=w1");
        assertTrue(z.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_FINISH, shadowOf(z).getResultCode());

        // wechat: the close flag with its result code, or the finish marker
        YdWebPayActivity wCancel = webPay("W", "https://pay.payservice.example/pay/wxh5.do?orderNo=w2");
        // For way W the shuyufuCloseFlag parameter closes the page: resultCode 203 maps to
        // RESULT_PAY_CANCEL and 200 maps to RESULT_PAY_FINISH.
        navigate(wCancel, "https://pay.payservice.example/back?shuyufuCloseFlag=1&resultCode=203");
        assertTrue(wCancel.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_CANCEL, shadowOf(wCancel).getResultCode());
        YdWebPayActivity wOk = webPay("W", "https://pay.payservice.example/pay/wxh5.do?orderNo=w3");
        navigate(wOk, "https://pay.payservice.example/back?shuyufuCloseFlag=1&resultCode=200");
        assertEquals(YdWebPayActivity.RESULT_PAY_FINISH, shadowOf(wOk).getResultCode());
        YdWebPayActivity wFinish = webPay("W", "https://pay.payservice.example/pay/wxh5.do?orderNo=w4");
        // A url whose path is /ydpay.finish on the pay host also gives RESULT_PAY_FINISH for way
        // W.
        navigate(wFinish, "https://pay.payservice.example/ydpay.finish?orderNo=w4");
        assertEquals(YdWebPayActivity.RESULT_PAY_FINISH, shadowOf(wFinish).getResultCode());

        // back cancels
        YdWebPayActivity back = webPay("Z", "https://pay.payservice.example/pay/cashier.do?orderNo=w5");
        // Back ends the page with RESULT_PAY_CANCEL; payAndReturn relies on this.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(YdWebPayActivity.RESULT_PAY_CANCEL, shadowOf(back).getResultCode());
    }

    @Test
    public void intentLinkToAppNotInstalledLeavesWebPayOpen() throws Exception {
        BackendStub.start();
        // With checkActivities on, Robolectric refuses to start an intent that no installed
        // activity resolves, as for the nopayapp scheme below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        YdWebPayActivity w = webPay("W", "https://pay.payservice.example/pay/wxh5.do?orderNo=w6");
        navigate(w, "intent://pay?orderNo=w6#Intent;scheme=nopayapp;package=com.nopay.app;end");
        // The failed launch throws nothing out of the handler, and the page stays open.
        assertFalse(w.isFinishing());
    }

    // ------------------------------------------------------------------ result query

    @Test
    public void unpaidOrderIsQueriedAt10ThenRequeriedAt30And120Seconds() throws Exception {
        startLoggedIn();
        String orderId = order();
        // Returning from web pay finishes the checkout and books the order in pay_order with try
        // count 1.
        YdCheckoutActivity checkout = payAndReturn(orderId);
        assertTrue(checkout.isFinishing());
        assertEquals(1, pending().getInt(orderId));

        // The first query comes 10 s after the return. Each answered unpaid query books the next
        // try (counts 2 and 3), which comes 30 s and then 120 s later.
        expectQueryAfter(orderId, 10, 1);
        TestSupport.waitFor("second try booked", () -> pending().optInt(orderId) == 2);
        expectQueryAfter(orderId, 30, 2);
        TestSupport.waitFor("third try booked", () -> pending().optInt(orderId) == 3);
        expectQueryAfter(orderId, 120, 3);
        // then no more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        TestSupport.settle();
        assertEquals(3, queries(orderId));
    }

    @Test
    public void paidOrderClosesCheckoutAndIsNotQueriedAgain() throws Exception {
        startLoggedIn();
        String orderId = order();
        YdCheckoutActivity checkout = payAndReturn(orderId);
        // The order is marked paid before the first query, so that query's answer settles it.
        PayEndpoints.markPaid(orderId);
        expectQueryAfter(orderId, 10, 1);
        // A paid answer removes the order from pay_order, and no later try is booked.
        TestSupport.waitFor("order settled", () -> !pending().has(orderId));
        assertTrue(checkout.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        TestSupport.settle();
        assertEquals(1, queries(orderId));
    }

    @Test
    public void queryPayResultQueriesEachPendingOrderOnce() throws Exception {
        startLoggedIn();
        String first = order();
        payAndReturn(first);
        // Keeps the second pay call outside the 200 ms window.
        Thread.sleep(250);
        String second = order();
        payAndReturn(second);
        assertEquals(2, pending().length());

        // Sends one query per pending order.
        YdPay.getInstance().queryPayResult();
        // an order leaves the pending list once its query is answered
        TestSupport.waitFor("both queried", () -> queries(first) == 1 && queries(second) == 1 && pending().length() == 0);
        // The second call finds pay_order empty and sends nothing.
        YdPay.getInstance().queryPayResult();
        TestSupport.settle();
        assertEquals(1, queries(first));
        assertEquals(1, queries(second));
    }

    @Test
    public void pendingOrderWhoseQueryFailsIsQueriedAgainNextTime() throws Exception {
        startLoggedIn();
        String orderId = order();
        payAndReturn(orderId);
        // The next /pay/query request to PAY_HOST is cut, so it is recorded but gets no answer.
        BackendStub.cutNext(PAY_HOST, "/pay/query");
        YdPay.getInstance().queryPayResult();
        TestSupport.waitFor("query", () -> queries(orderId) == 1);
        // Called before pay_order is read; the order must still be pending after the failed query.
        TestSupport.finishRequests();
        assertTrue(pending().has(orderId));
        YdPay.getInstance().queryPayResult();
        // The order was kept, so the next call queries it again, and the answered query clears it.
        TestSupport.waitFor("queried again and answered", () -> queries(orderId) == 2 && !pending().has(orderId));
    }

    // ------------------------------------------------------------------ helpers

    private static int orders;

    /**
     * Unique per call: nanoTime plus a static counter, for example ord123456789x3. Orders from
     * earlier tests therefore never collide in pay_order or in the recorded requests.
     */
    private static String order() {
        return "ord" + System.nanoTime() + "x" + (++orders);
    }

    private void startLoggedIn() throws Exception {
        // Logs in first, then waits for the ua and oaid values that the pay requests need.
        game = TestSupport.startGameAndLogin();
        consentSettled();
    }

    /**
     * Pay requests sign the device report (ext) built twice; after consent the SDK writes ua and
     * oaid on its own timer (750 ms ticks), so wait for that before paying.
     */
    private static void consentSettled() throws Exception {
        TestSupport.waitFor("ua and oaid", () -> !SharedPreferencesUtil.getStringValue("ua", "").isEmpty()
                && !SharedPreferencesUtil.getStringValue("oaid", "").isEmpty());
        // Sleeps 800 ms after both values exist, just over one 750 ms tick.
        Thread.sleep(800);
    }

    /** The checkout the app started since the last look, or null; other starts are passed over. */
    static Intent checkoutStarted() {
        Intent checkout = null;
        // Pulls every start queued since the last call and keeps the last checkout. All starts
        // read here are consumed, so a second call right after sees none.
        for (Intent i = TestSupport.nextStarted(); i != null; i = TestSupport.nextStarted()) {
            if (YdCheckoutActivity.class.getName().equals(i.getComponent().getClassName())) {
                checkout = i;
            }
        }
        return checkout;
    }

    /** The uid the game got with its login result. */
    private static String uid() {
        try {
            // The game logs onLoginResult 1 followed by a JSON object. The prefix and its space
            // are cut off and uid is read, so onLoginResult 1 {"uid":"u9"} gives u9.
            return new JSONObject(TestSupport.gameLog("onLoginResult 1").substring("onLoginResult 1 ".length())).getString("uid");
        } catch (Exception e) {
            // A missing or malformed log line fails the test rather than returning null.
            throw new AssertionError(e);
        }
    }

    /** The game pays; returns the checkout it opened, before the pay ways arrive. */
    private ActivityController<YdCheckoutActivity> openCheckoutRaw(String orderId, String name, int price) {
        // The product id is p plus the price (p600 for 600), and the uid is the one from the
        // login.
        YdSdk.getInstance().pay(game.get(), APP_ID, OPEN_KEY, orderId, name, uid(), "p" + price, price, "", "");
        Intent started = checkoutStarted();
        assertNotNull("checkout started", started);
        // Only the started intent is captured, so the checkout is launched here from it.
        return TestSupport.start(YdCheckoutActivity.class, started);
    }

    /** The game pays; returns the checkout once it shows the pay ways. */
    private ActivityController<YdCheckoutActivity> openCheckout(String orderId, String name, int price) throws Exception {
        ActivityController<YdCheckoutActivity> c = openCheckoutRaw(orderId, name, price);
        // Waits until the server's pay ways have been inflated into skypay_list. It then lays the
        // list out so its rows exist for rowName and rowChecked.
        TestSupport.waitFor("pay ways", () -> c.get().findViewById(ResUtils.getId("skypay_list")) != null);
        layout((ListView) view(c.get(), "skypay_list"));
        return c;
    }

    /** Pays with the preselected way (alipay), leaves the web pay with back and returns the checkout. */
    private YdCheckoutActivity payAndReturn(String orderId) throws Exception {
        YdCheckoutActivity checkout = openCheckout(orderId, "60金币", 600).get();
        view(checkout, "skypay_button").performClick();
        TestSupport.waitFor("web pay", () -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        Intent web = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // The web pay activity is launched from the captured intent and left with back, which
        // gives RESULT_PAY_CANCEL.
        YdWebPayActivity webPay = TestSupport.start(YdWebPayActivity.class, web).get();
        webPay.onBackPressed();
        // Feeding that result back finishes the checkout and books the order's first query.
        shadowOf(checkout).receiveResult(web, shadowOf(webPay).getResultCode(), null);
        return checkout;
    }

    private void expectQueryAfter(String orderId, int seconds, int count) throws Exception {
        // Worked case: seconds 10 and count 1 idles 9 s and expects 0 queries, then idles 1 s more
        // and waits for 1 query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        TestSupport.settle();
        assertEquals("queries before " + seconds + " s", count - 1, queries(orderId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor("query at " + seconds + " s", () -> queries(orderId) == count);
    }

    private static int queries(String orderId) {
        int n = 0;
        for (BackendStub.Request r : BackendStub.requests(PAY_HOST, "/pay/query")) {
            // Only requests whose orders parameter equals this id exactly are counted.
            if (orderId.equals(r.params.get("orders"))) {
                n++;
            }
        }
        return n;
    }

    private static JSONObject pending() {
        try {
            // pay_order holds a JSON object of pending order id to try count; when absent it reads
            // as {} and no order is pending.
            return new JSONObject(SharedPreferencesUtil.getStringValue("pay_order", "{}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The json of the order submitted for orderId, once it arrived. */
    private static JSONObject submitted(String orderId) throws Exception {
        // Polls until BackendStub has recorded a submission for this order, then parses it again
        // to return it.
        TestSupport.waitFor("order submitted", () -> submission(orderId) != null);
        return submission(orderId);
    }

    private static JSONObject submission(String orderId) {
        for (BackendStub.Request r : BackendStub.requests(PAY_HOST, "/pay/submitOrder.do")) {
            JSONObject json;
            try {
                // Each submitOrder request carries the order as JSON in its json parameter. The
                // first with a matching orderNo wins, and none gives null.
                json = new JSONObject(r.params.get("json"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (orderId.equals(json.optString("orderNo"))) {
                return json;
            }
        }
        return null;
    }

    private static YdWebPayActivity webPay(String payWay, String url) {
        // Built directly rather than from a checkout. The extras are the url to load, the pay way
        // that picks the finish rules above, and an action.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), YdWebPayActivity.class)
                .putExtra("url", url).putExtra("payWay", payWay).putExtra("action", "com/bravitor/pay");
        return TestSupport.start(YdWebPayActivity.class, i).get();
    }

    private static void navigate(YdWebPayActivity a, String url) {
        WebView web = (WebView) view(a, "skypay_activity_contenter");
        // Calls the page's WebViewClient as the WebView would on a navigation, without loading
        // anything.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static void layout(ListView list) {
        // An exact 480 by 800 size lets the ListView create and bind a child for every row. The
        // three pay ways fit, so child index equals position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static String rowName(ListView list, int i) {
        // Needs the list laid out first, as openCheckout does; otherwise getChildAt returns null.
        return ((TextView) list.getChildAt(i).findViewById(ResUtils.getId("skypay_channel_item_name"))).getText().toString();
    }

    private static boolean rowChecked(ListView list, int i) {
        return ((CheckBox) list.getChildAt(i).findViewById(ResUtils.getId("skypay_right_checkbox"))).isChecked();
    }

    private static View view(Activity a, String id) {
        // Resolves the view id from its resource name through ResUtils.
        return a.findViewById(ResUtils.getId(id));
    }

    private static View view(Dialog d, String id) {
        return d.findViewById(ResUtils.getId(id));
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }
}
