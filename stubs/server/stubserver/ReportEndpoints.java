/* Part of the backend stand-in (see BackendStub): role report, logout, version (update) and the APK download. */
package stubserver;

import org.json.JSONObject;

public final class ReportEndpoints {
    private static final String HOST = PlatformEndpoints.PLATFORM;

    /** The version code the platform offers; an app at it or newer gets "no update" (204). */
    public static volatile int latestVersion = 0;
    /** 1: the offered update is forced. */
    public static volatile int updateSwitch = 0;

    private ReportEndpoints() {
    }

    /** Back to no update offered. */
    public static void reset() {
        latestVersion = 0;
        updateSwitch = 0;
    }

    static void register() {
        // Registered after PlatformEndpoints, so this answer to the version path is the one served.
        BackendStub.on(HOST, "/api/v3/app/version", ReportEndpoints::version);
        BackendStub.on(HOST, "/api/v3/device/log/role", request -> signedAnswer(request, "role logged"));
        BackendStub.on(HOST, "/api/v3/device/log/logout", request -> signedAnswer(request, "logged out"));
    }

    private static BackendStub.Answer version(BackendStub.Request request) throws Exception {
        int client = Integer.parseInt(request.param("version"));
        int offered = latestVersion;
        if (!signed(request)) {
            return answer(401, "sign error");
        }
        if (offered <= client) {
            return answer(204, "no new version");
        }
        String name = "game-" + offered + ".apk";
        BackendStub.on(HOST, "/download/" + name, r -> apk(offered));
        JSONObject content = new JSONObject()
                .put("version", offered)
                .put("updateSwitch", updateSwitch)
                .put("versionDesc", "version " + offered + " for channel " + request.param("channelId"))
                .put("updateUrl", "https://" + HOST + "/download/" + name);
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("content", content));
    }

    private static BackendStub.Answer apk(int version) {
        StringBuilder body = new StringBuilder();
        while (body.length() < 8000) {
            body.append("stand-in APK, version ").append(version).append('\n');
        }
        return new BackendStub.Answer(200, body.toString());
    }

    private static BackendStub.Answer signedAnswer(BackendStub.Request request, String content) throws Exception {
        return signed(request) ? answer(200, content) : answer(401, "sign error");
    }

    private static BackendStub.Answer answer(int statusCode, String content) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", statusCode).put("content", content));
    }

    /**
     * Whether the request carries the platform's sign: hex HmacSHA1, under the open key of an app
     * the platform knows, of every other parameter as sorted "k=v" pairs joined by "&".
     */
    public static boolean signed(BackendStub.Request request) throws Exception {
        PlatformEndpoints.App app = PlatformEndpoints.app(request.params.get("appID"));
        return app != null && BackendStub.paramSign(request.params, app.openKey).equals(request.params.get("sign"));
    }
}
