/* Part of the backend stand-in (see BackendStub): the Quick channel's verify, login report, order and role urls (ydConfig ACTION_*). */
package stubserver;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK backend's side of the Quick channel. A channel user's token is verified first; the login
 * report then gives that user an account of this app (uid, user name, a fresh token; the openId is
 * the channel user id), which the user host then knows too; orders and roles are taken only for
 * such an account. Orders stay unpaid.
 * Every request is signed with the app's open key, and a bad sign is refused.
 */
final class QuickEndpoints {
    private static final String HOST = "quick.gamecenter.example";
    /** The one app this stand-in serves: ydConfig YD_APP_ID, YD_OPEN_KEY and ProductCode. */
    private static final String APP_ID = "1001";
    private static final String OPEN_KEY = "4f2c9a7e1b8d4e3f";
    private static final String PRODUCT_CODE = "20260415";

    /** Channel user id -> the token verified for it. */
    private static final Map<String, String> VERIFIED = new ConcurrentHashMap<>();
    /** Channel user id (the account's openId) -> account {uid, userName, nickName}. */
    private static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** Order number -> the order's json with its status. */
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    /** Role id -> the last role report. */
    private static final Map<String, JSONObject> ROLES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(300001);
    private static final AtomicInteger NEXT_ORDER = new AtomicInteger(700001);

    private QuickEndpoints() {
    }

    static void register() {
        BackendStub.on(HOST, "/api/quick/verify", QuickEndpoints::verify);
        BackendStub.on(HOST, "/api/quick/login/report", QuickEndpoints::reportLogin);
        BackendStub.on(HOST, "/api/quick/order", QuickEndpoints::order);
        BackendStub.on(HOST, "/api/quick/role", QuickEndpoints::role);
    }

    /** userId, productCode, channelCode, token, sign16: the channel's token for its user. */
    private static BackendStub.Answer verify(BackendStub.Request r) throws Exception {
        if (!PRODUCT_CODE.equals(r.param("productCode"))) {
            return error(404, "unknown product");
        }
        if (!sign16(r, null).equals(r.param("sign"))) {
            return error(401, "sign error");
        }
        String userId = r.param("userId");
        String token = r.param("token");
        if (blank(userId) || blank(token) || blank(r.param("channelCode"))) {
            return error(400, "userId, token and channelCode are required");
        }
        VERIFIED.put(userId, token);
        return ok(new JSONObject().put("userId", userId));
    }

    /** appID, ext, nickName, simpleCode, openUserId, channelId, sign16: signs in a verified channel user. */
    private static BackendStub.Answer reportLogin(BackendStub.Request r) throws Exception {
        if (!APP_ID.equals(r.param("appID"))) {
            return error(404, "unknown app");
        }
        if (!sign16(r, null).equals(r.param("sign"))) {
            return error(401, "sign error");
        }
        String openUserId = r.param("openUserId");
        if (blank(openUserId) || !VERIFIED.containsKey(openUserId)) {
            return error(403, "channel user not verified");
        }
        JSONObject account = ACCOUNTS.computeIfAbsent(openUserId, id -> {
            String uid = String.valueOf(NEXT_UID.getAndIncrement());
            return new JSONObject(Map.of("uid", uid, "userName", "qk" + uid));
        });
        UserEndpoints.addChannelAccount(account.getString("uid"), account.getString("userName"));
        account.put("nickName", URLDecoder.decode(r.param("nickName"), StandardCharsets.UTF_8));
        return ok(new JSONObject()
                .put("uid", account.getString("uid"))
                .put("userName", account.getString("userName"))
                .put("openId", openUserId)
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("authState", "0")
                .put("age", "0")
                .put("birthday", ""));
    }

    /** appID, json (the order), ext, sign (over appID&json&ext): an unpaid order for a signed-in account. */
    private static BackendStub.Answer order(BackendStub.Request r) throws Exception {
        if (!APP_ID.equals(r.param("appID"))) {
            return error(404, "unknown app");
        }
        if (!sign(r.param("appID") + "&" + r.param("json") + "&" + r.param("ext")).equals(r.param("sign"))) {
            return error(401, "sign error");
        }
        JSONObject order = new JSONObject(r.param("json"));
        JSONObject account = ACCOUNTS.get(order.optString("openUserId"));
        if (account == null || !account.getString("uid").equals(order.optString("uid"))) {
            return error(403, "not signed in");
        }
        if (blank(order.optString("orderNo")) || order.optInt("amount") <= 0) {
            return error(400, "orderNo and a positive amount are required");
        }
        String orderNo = "QK" + NEXT_ORDER.getAndIncrement();
        ORDERS.put(orderNo, order.put("status", "unpaid"));
        return ok(new JSONObject()
                .put("orderNo", orderNo)
                .put("cpOrderNo", order.getString("orderNo"))
                .put("amount", order.getString("amount"))
                .put("notifyUrl", "https://" + HOST + "/api/quick/notify"));
    }

    /**
     * actionType (0 enter server, 1 create role, 2 level up), appID, openId, uid, the role's zone,
     * name, level, vip, gender, power, createRoleTimestamp, channelId, ext, sign16. The sign is over
     * the url-encoded ext and the plain zone and role names.
     */
    private static BackendStub.Answer role(BackendStub.Request r) throws Exception {
        if (!APP_ID.equals(r.param("appID"))) {
            return error(404, "unknown app");
        }
        if (!sign16(r, URLEncoder.encode(r.param("ext"), StandardCharsets.UTF_8)).equals(r.param("sign"))) {
            return error(401, "sign error");
        }
        JSONObject account = ACCOUNTS.get(r.param("openId"));
        if (account == null || !account.getString("uid").equals(r.param("uid"))) {
            return error(403, "not signed in");
        }
        if (!String.valueOf(r.param("actionType")).matches("[012]")) {
            return error(400, "unknown actionType");
        }
        ROLES.put(r.param("roleId"), new JSONObject(r.params));
        return ok(new JSONObject().put("roleId", r.param("roleId")).put("actionType", r.param("actionType")));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static BackendStub.Answer ok(JSONObject content) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("content", content));
    }

    private static BackendStub.Answer error(int statusCode, String message) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", statusCode).put("message", message));
    }

    /** Base64 HmacSHA1 with the key "openKey&". */
    private static String sign(String value) throws Exception {
        return BackendStub.jsonSign(value, OPEN_KEY);
    }

    /**
     * Lower-case hex HmacSHA1 with the open key over every parameter but sign as "k=v" sorted by
     * name and joined with "&"; ext, when given, stands for the ext parameter.
     */
    private static String sign16(BackendStub.Request r, String ext) throws Exception {
        Map<String, String> params = new HashMap<>(r.params);
        if (ext != null) {
            params.put("ext", ext);
        }
        return BackendStub.paramSign(params, OPEN_KEY);
    }
}
