/* Part of the backend stand-in (see BackendStub): billing: getAllPayWay, submitOrder and query. */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The billing host. Requests are signed with the app's open key (HmacSHA1 keyed "openKey&", Base64);
 * a bad signature is refused. Submitted orders are kept in memory and stay unpaid: only a test's own
 * call to {@link #markPaid} marks one paid.
 */
public final class PayEndpoints {
    static final String HOST = "pay.payservice.example";
    /** A single payment above this many fen is refused (the real-name limit for players). */
    static final int PAY_LIMIT = 50000;
    /** Orders of at least this many fen may use the coupon below. */
    static final int COUPON_FROM = 1000;
    static final int COUPON_AMOUNT = 200;

    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();

    private PayEndpoints() {
    }

    /** Marks an order paid; for tests only (the stand-in itself never does). */
    public static void markPaid(String orderNo) {
        PAID.add(orderNo);
    }

    static void register() {
        BackendStub.on(HOST, "/pay/getAllPayWay.do", PayEndpoints::getAllPayWay);
        BackendStub.on(HOST, "/pay/submitOrder.do", PayEndpoints::submitOrder);
        BackendStub.on(HOST, "/pay/query", PayEndpoints::query);
    }

    private static BackendStub.Answer getAllPayWay(BackendStub.Request r) throws Exception {
        if (!signed(r, r.param("appID") + "&" + r.param("json") + "&" + r.param("ext"))) {
            return status(401, "签名校验失败");
        }
        JSONObject json = new JSONObject(r.param("json"));
        int amount = json.optInt("amount");
        if (amount <= 0) {
            return status(400, "金额错误");
        }
        if (amount > PAY_LIMIT) {
            return status(403, "单笔充值金额不能超过" + PAY_LIMIT / 100 + "元");
        }
        JSONArray ways = new JSONArray()
                .put(new JSONObject().put("pcode", "Z").put("name", "支付宝"))
                .put(new JSONObject().put("pcode", "W").put("name", "微信支付"))
                .put(new JSONObject().put("pcode", "B").put("name", "银联支付"));
        JSONObject answer = new JSONObject().put("statusCode", 200).put("amount", amount)
                .put("content", ways.toString());
        if (amount >= COUPON_FROM) {
            String uid = new JSONObject(r.param("ext")).optString("uid");
            answer.put("userCoupons", new JSONArray().put(new JSONObject()
                    .put("couponName", "满" + COUPON_FROM / 100 + "减" + COUPON_AMOUNT / 100)
                    .put("couponAmount", COUPON_AMOUNT)
                    .put("couponShow", "-" + COUPON_AMOUNT / 100 + "元")
                    .put("uidKey", uid + "-c1")));
        }
        return BackendStub.Answer.ok(answer);
    }

    private static BackendStub.Answer submitOrder(BackendStub.Request r) throws Exception {
        if (!signed(r, r.param("appID") + "&" + r.param("json") + "&" + r.param("ext"))) {
            return status(401, "签名校验失败");
        }
        JSONObject json = new JSONObject(r.param("json"));
        String orderNo = json.optString("orderNo");
        String payWay = json.optString("payWay");
        int amount = Integer.parseInt(json.optString("amount", "0"));
        if (json.has("userCoupon")) {
            amount -= new JSONObject(json.getString("userCoupon")).optInt("couponAmount");
        }
        String url;
        String channel;
        String wapOrApp;
        if ("Z".equals(payWay) || "B".equals(payWay)) {
            wapOrApp = "WAP";
            channel = "Z".equals(payWay) ? "ALIWAP" : "UNIONWAP";
            url = "https://" + HOST + "/pay/cashier.do?orderNo=" + orderNo;
        } else if ("W".equals(payWay)) {
            wapOrApp = "WXWAP";
            channel = "WXH5";
            url = "https://" + HOST + "/pay/wxh5.do?orderNo=" + orderNo;
        } else {
            return status(400, "不支持的支付方式");
        }
        ORDERS.put(orderNo, new JSONObject().put("amount", amount).put("payWay", payWay));
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("pay_channel", channel)
                .put("payWay", payWay).put("wapOrApp", wapOrApp).put("url", url));
    }

    private static BackendStub.Answer query(BackendStub.Request r) throws Exception {
        String orderNo = r.param("orders");
        if (!signed(r, r.param("appID") + "&" + orderNo + "&" + r.param("nonceStr"))) {
            return status(401, "签名校验失败");
        }
        JSONArray orders = new JSONArray();
        JSONObject order = ORDERS.get(orderNo);
        if (order != null) {
            orders.put(new JSONObject().put("outTradeNo", orderNo).put("amount", order.getInt("amount"))
                    .put("status", PAID.contains(orderNo) ? 1 : 0).put("needCallBall", 0));
        }
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("orders", orders));
    }

    static boolean signed(BackendStub.Request r, String value) throws Exception {
        PlatformEndpoints.App app = PlatformEndpoints.app(r.param("appID"));
        return app != null && BackendStub.jsonSign(value, app.openKey).equals(r.param("sign"));
    }

    private static BackendStub.Answer status(int code, String info) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", code).put("statusInfo", info));
    }
}
