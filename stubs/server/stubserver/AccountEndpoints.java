/* Part of the backend stand-in (see BackendStub): identity submit, coupon receive, invitation, notice and the heartbeat monitor. */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The account services a logged-in player meets. State is kept in memory; the public fields are
 * the operator's settings that tests change (and put back).
 */
public final class AccountEndpoints {
    private static final String USER = "user.gamecenter.example";
    private static final String PLATFORM = "sdk.platform.example";
    public static final String INVITE_BG_URL = "https://" + USER + "/static/invite_bg.png";
    public static final String INVITE_IMG_URL = "https://" + USER + "/static/invite_img.png";
    public static final String COUPON_IMAGE_URL = "https://" + USER + "/static/coupon.png";

    /** Invitation (share) switch the app gets: 1 on, 0 off. */
    public static volatile int invitationSwitch = 0;
    /** Text of the app's notice (HTML); empty means no notice. */
    public static volatile String noticeContent = "";
    /** Heartbeat interval handed to the client, in seconds. */
    public static volatile int antiHeartTime = 60;
    /** Play time a minor may have, in seconds; past it the heartbeat is refused. */
    public static volatile long minorPlayLimit = Long.MAX_VALUE;

    /** uid to the birth date found from the identity number submitted for it. */
    public static final Map<String, LocalDate> IDENTITIES = new ConcurrentHashMap<>();
    /** uid to the coupon list it received. */
    public static final Map<String, String> RECEIVED_COUPONS = new ConcurrentHashMap<>();
    /** uid to the play time reported by its heartbeats, in seconds. */
    public static final Map<String, Long> PLAYED = new ConcurrentHashMap<>();

    private AccountEndpoints() {
    }

    /** Puts the settings back and forgets what was submitted. */
    public static void reset() {
        invitationSwitch = 0;
        noticeContent = "";
        antiHeartTime = 60;
        minorPlayLimit = Long.MAX_VALUE;
        IDENTITIES.clear();
        RECEIVED_COUPONS.clear();
        PLAYED.clear();
    }

    static void register() {
        BackendStub.on(USER, "/api/v3/user/identity/submit", AccountEndpoints::identitySubmit);
        BackendStub.on(USER, "/api/v3/user/coupon/receive", AccountEndpoints::couponReceive);
        BackendStub.on(USER, "/api/v3/app/info/invitation", AccountEndpoints::invitation);
        BackendStub.on(USER, "/api/v3/app/notice", AccountEndpoints::notice);
        BackendStub.on(PLATFORM, "/api/v3/device/heartbeat/monitor", AccountEndpoints::heartbeat);
        BackendStub.on(USER, "/static/invite_bg.png", r -> png(new Color(0xFF, 0xC8, 0x3C)));
        BackendStub.on(USER, "/static/invite_img.png", r -> png(new Color(0x2E, 0xA0, 0x43)));
        BackendStub.on(USER, "/static/coupon.png", r -> png(new Color(0xD9, 0x3B, 0x3B)));
    }

    /** Real name: checks the sign and the identity number, answers the holder's age. */
    private static BackendStub.Answer identitySubmit(BackendStub.Request r) throws Exception {
        if (!signed(r)) {
            return fail(401, "签名错误");
        }
        String uid = r.param("uid");
        String realName = r.param("realName");
        String number = r.param("identityNo");
        if (isBlank(uid) || isBlank(realName) || isBlank(number)) {
            return fail(400, "请填写完整的实名信息");
        }
        LocalDate birth = birthOf(number);
        if (birth == null) {
            return fail(400, "身份证号码无效");
        }
        int age = ageOf(birth);
        IDENTITIES.put(uid, birth);
        return ok(new JSONObject().put("uid", uid).put("age", age).put("result", 1));
    }

    /** Coupons: the uid receives the listed coupons. */
    private static BackendStub.Answer couponReceive(BackendStub.Request r) throws Exception {
        if (!signed(r)) {
            return fail(401, "签名错误");
        }
        String uid = r.param("uid");
        String coupons = r.param("userCoupons");
        if (isBlank(uid)) {
            return fail(400, "请先登录");
        }
        JSONArray list = new JSONArray(coupons);
        RECEIVED_COUPONS.put(uid, list.toString());
        return ok("已领取 " + list.length() + " 张优惠券");
    }

    /** Invitation: the switch, the download link for the app and channel, the share art. */
    private static BackendStub.Answer invitation(BackendStub.Request r) throws Exception {
        String appId = r.param("appID");
        if (PlatformEndpoints.app(appId) == null) {
            return fail(404, "应用不存在");
        }
        String url = "https://" + USER + "/download/" + appId + "?channelId=" + r.param("channelId")
                + "&inviteNew=" + r.param("inviteNew");
        return ok(new JSONObject()
                .put("invitationSwitch", invitationSwitch)
                .put("invitationUrl", url)
                .put("inviteBgUrl", INVITE_BG_URL)
                .put("inviteImgUrl", INVITE_IMG_URL)
                .put("inviteContent", "邀请好友一起玩，复制下载链接发给好友：" + url));
    }

    /** Notice of the app. */
    private static BackendStub.Answer notice(BackendStub.Request r) throws Exception {
        if (PlatformEndpoints.app(r.param("appID")) == null) {
            return fail(404, "应用不存在");
        }
        return ok(new JSONObject().put("noticeTitle", "公告").put("noticeContent", noticeContent));
    }

    /**
     * Anti-addiction heartbeat: adds the reported time to the uid's play time. Past the minors'
     * limit the answer is 463 for an account with no real name, 464 for a minor.
     */
    private static BackendStub.Answer heartbeat(BackendStub.Request r) throws Exception {
        String uid = r.param("uid");
        if (isBlank(uid) || isBlank(r.param("token"))) {
            return heartbeatFail(401, "登录已失效，请重新登录");
        }
        long played = PLAYED.merge(uid, Long.parseLong(r.param("antiHeartTime")), Long::sum);
        if (played > minorPlayLimit) {
            LocalDate birth = IDENTITIES.get(uid);
            if (birth == null) {
                return heartbeatFail(463, "您的账号未实名认证，游戏体验时间已用完，请完成实名认证。");
            }
            if (ageOf(birth) < 18) {
                return heartbeatFail(464, "您今日的游戏时间已用完，请注意休息。");
            }
        }
        return ok(new JSONObject().put("antiHeartTime", antiHeartTime));
    }

    static int ageOf(LocalDate birth) {
        return Period.between(birth, LocalDate.now()).getYears();
    }

    /** Birth date in an 18- or 15-digit identity number, or null if it has none. */
    private static LocalDate birthOf(String number) {
        String digits;
        if (number.matches("\\d{17}[\\dXx]")) {
            digits = number.substring(6, 14);
        } else if (number.matches("\\d{15}")) {
            digits = "19" + number.substring(6, 12);
        } else {
            return null;
        }
        try {
            LocalDate birth = LocalDate.parse(digits,
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            return birth.isAfter(LocalDate.now()) ? null : birth;
        } catch (Exception e) {
            return null;
        }
    }

    /** The sign is the hex HmacSHA1, under the app's key, of the other params sorted as k=v&k=v. */
    private static boolean signed(BackendStub.Request r) throws Exception {
        PlatformEndpoints.App app = PlatformEndpoints.app(r.param("appID"));
        return app != null && BackendStub.paramSign(r.params, app.openKey).equals(r.param("sign"));
    }

    private static BackendStub.Answer png(Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return BackendStub.Answer.bytes("image/png", out.toByteArray());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static BackendStub.Answer ok(Object content) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("content", content));
    }

    /** A refusal as the SDK's user calls read it: the reason is the content. */
    private static BackendStub.Answer fail(int code, String message) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", code).put("content", message));
    }

    /** A refused heartbeat: HeartBeatReport reads the reason from message. */
    private static BackendStub.Answer heartbeatFail(int code, String message) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", code).put("message", message));
    }
}
