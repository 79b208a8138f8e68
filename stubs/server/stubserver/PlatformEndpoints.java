/* Part of the backend stand-in (see BackendStub): the vendor's sdk init, word check, init data, click report and device activation, and the platform's media channel, register limit, init data and deviceActive. */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The backend knows each app by its id and open key, checks every signed request with that key
 * and answers from what it keeps for the app. Tests change an app's settings through app(id), as
 * its operator would in the backend's console, and put them back with reset().
 */
public final class PlatformEndpoints {
    public static final String VENDOR = "user.sdk-vendor.example";
    public static final String VENDOR_API = "api.sdk-vendor.example";
    public static final String PLATFORM = "sdk.platform.example";

    /** Words the word check flags. */
    static final List<String> FLAGGED_WORDS = List.of("外挂", "赌博");

    /** What the backend keeps for one app. */
    public static final class App {
        public final String openKey;
        /** Switch code the vendor's sdk init answers (sdkFlag). */
        public int sdkFlag;
        /** When set, the vendor's sdk init answers HTTP 503. */
        public boolean initDown;
        /** Privacy and user agreement pages the vendor's sdk init answers. */
        public String yinsiUrl;
        public String userAgreeUrl;
        /** Privacy (type 1) and agreement (type 2) pages in the platform's init data. */
        public String privacyPage;
        public String agreementPage;
        /** Media channel the platform gives this app's devices; "yd" means none. */
        public String mediaChannel;
        public int oneRegisterSwitch = 1;
        /** The notice (init data type 12): its status, or null for no notice. */
        public Integer noticeStatus = 1;
        public String noticePage;
        /** Devices activated, by the vendor and by the platform. */
        public final Set<String> vendorActivated = ConcurrentHashMap.newKeySet();
        public final Set<String> platformActivated = ConcurrentHashMap.newKeySet();
        /** Click reports received. */
        public final List<Map<String, String>> clicks = new CopyOnWriteArrayList<>();

        App(String appId, String openKey) {
            this.openKey = openKey;
            yinsiUrl = "https://" + VENDOR + "/yinsi/" + appId + "/yinsi.html";
            userAgreeUrl = "https://" + VENDOR + "/yinsi/" + appId + "/user.html";
            privacyPage = "https://" + PLATFORM + "/agreement/" + appId + "/privacy.html";
            agreementPage = "https://" + PLATFORM + "/agreement/" + appId + "/user.html";
            mediaChannel = "media_" + appId;
            noticePage = "https://" + VENDOR + "/notice/" + appId + ".html";
        }
    }

    private static final Map<String, App> APPS = new ConcurrentHashMap<>();

    static {
        reset();
    }

    private PlatformEndpoints() {
    }

    /** The app the backend knows by this id, or null. */
    public static App app(String appId) {
        return APPS.get(appId);
    }

    /** Back to the apps the backend starts with: the game (src/main/assets/ydConfig). */
    public static void reset() {
        APPS.clear();
        APPS.put("1001", new App("1001", "4f2c9a7e1b8d4e3f"));
    }

    static void register() {
        BackendStub.on(VENDOR, "/usr/sdk/init.do", PlatformEndpoints::sdkInit);
        BackendStub.on(VENDOR, "/api/v3/app/word/check", PlatformEndpoints::wordCheck);
        BackendStub.on(VENDOR, "/api/v3/init/data", PlatformEndpoints::initData);
        BackendStub.on(VENDOR_API, "/track/click/twzw2", PlatformEndpoints::click);
        BackendStub.on(VENDOR, "/usr/deviceActive.do", r -> deviceActive(r, true));
        BackendStub.on(PLATFORM, "/api/v3/device/media/channel", PlatformEndpoints::mediaChannel);
        BackendStub.on(PLATFORM, "/api/v3/user/app/limit/register", PlatformEndpoints::registerLimit);
        BackendStub.on(PLATFORM, "/api/v3/init/data", PlatformEndpoints::initData);
        BackendStub.on(PLATFORM, "/usr/deviceActive.do", r -> deviceActive(r, false));
    }

    // appID, json and ext signed as "appID&json&ext" (Base64 HMAC-SHA1, key + "&").
    private static BackendStub.Answer sdkInit(BackendStub.Request r) throws Exception {
        App app = app(r.param("appID"));
        if (app != null && app.initDown) {
            return new BackendStub.Answer(503, "maintenance");
        }
        BackendStub.Answer refused = checkJsonSign(r, app);
        if (refused != null) {
            return refused;
        }
        JSONObject content = new JSONObject()
                .put("sdkFlag", app.sdkFlag)
                .put("clientPrintSign", 0)
                .put("clientHttpPrintLog", 0)
                .put("clientHttpConnectTime", 3000)
                .put("clientHttpReadTime", 8000)
                .put("userLoginCanBackToClose", 1)
                .put("yinsiUrl", app.yinsiUrl)
                .put("userAgreeUrl", app.userAgreeUrl);
        return ok(content);
    }

    // The parameters in the query string, signed as sorted "k=v&..." (hex HMAC-SHA1, key).
    private static BackendStub.Answer wordCheck(BackendStub.Request r) throws Exception {
        App app = app(r.param("appID"));
        BackendStub.Answer refused = checkHexSign(r, app);
        if (refused != null) {
            return refused;
        }
        String content = r.param("content");
        int result = 0;
        for (String word : FLAGGED_WORDS) {
            if (content.contains(word)) {
                result = 1;
            }
        }
        return ok(new JSONObject().put("result", result).put("content", content));
    }

    // Unsigned GET: type 12 asks for the notice, any other type for the privacy and agreement pages.
    private static BackendStub.Answer initData(BackendStub.Request r) throws Exception {
        App app = app(r.param("appID"));
        if (app == null) {
            return status(404, "unknown app");
        }
        JSONArray infos = new JSONArray();
        if ("12".equals(r.param("type"))) {
            if (app.noticeStatus != null) {
                infos.put(new JSONObject().put("type", 12).put("status", app.noticeStatus).put("url", app.noticePage));
            }
        } else {
            infos.put(new JSONObject().put("type", 1).put("status", 1).put("url", app.privacyPage));
            infos.put(new JSONObject().put("type", 2).put("status", 1).put("url", app.agreementPage));
        }
        return ok(new JSONObject().put("agreeInfos", infos));
    }

    private static BackendStub.Answer click(BackendStub.Request r) throws Exception {
        App app = app(r.param("ydAppId"));
        if (app == null) {
            return ok(new JSONObject().put("ret", 0).put("msg", "unknown app"));
        }
        app.clicks.add(Map.copyOf(r.params));
        return ok(new JSONObject().put("ret", 1).put("msg", "click reported"));
    }

    // A device is known by its ext (android id and udid); the answer says whether it is new.
    private static BackendStub.Answer deviceActive(BackendStub.Request r, boolean vendor) throws Exception {
        App app = app(r.param("appID"));
        BackendStub.Answer refused = checkJsonSign(r, app);
        if (refused != null) {
            return refused;
        }
        JSONObject ext = new JSONObject(r.param("ext"));
        String device = ext.optString("androidId") + "/" + ext.optString("yddid");
        boolean isNew = (vendor ? app.vendorActivated : app.platformActivated).add(device);
        return ok(new JSONObject().put("device", device).put("isNew", isNew));
    }

    private static BackendStub.Answer mediaChannel(BackendStub.Request r) throws Exception {
        App app = app(r.param("appID"));
        BackendStub.Answer refused = checkHexSign(r, app);
        return refused != null ? refused : ok(new JSONObject().put("channelId", app.mediaChannel));
    }

    private static BackendStub.Answer registerLimit(BackendStub.Request r) throws Exception {
        App app = app(r.param("appID"));
        BackendStub.Answer refused = checkHexSign(r, app);
        return refused != null ? refused : ok(new JSONObject().put("oneRegisterSwitch", app.oneRegisterSwitch));
    }

    private static BackendStub.Answer checkJsonSign(BackendStub.Request r, App app) throws Exception {
        if (app == null) {
            return status(404, "unknown app");
        }
        String value = r.param("appID") + "&" + r.param("json") + "&" + r.param("ext");
        String sign = BackendStub.jsonSign(value, app.openKey);
        return sign.equals(r.param("sign")) ? null : status(401, "sign error");
    }

    private static BackendStub.Answer checkHexSign(BackendStub.Request r, App app) throws Exception {
        if (app == null) {
            return status(404, "unknown app");
        }
        return BackendStub.paramSign(r.params, app.openKey).equals(r.param("sign")) ? null : status(401, "sign error");
    }

    private static BackendStub.Answer ok(JSONObject content) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("content", content));
    }

    private static BackendStub.Answer status(int code, String message) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", code).put("message", message));
    }
}
