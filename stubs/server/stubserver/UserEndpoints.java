/* Part of the backend stand-in (see BackendStub): the user endpoints: login, registration, reset password, verify codes, one-key login, bind game and the pay host's initalVerify. */
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accounts live in memory. A password is kept as the client sends it (the MD5 hex of what the
 * player typed). A verify code is "sent" by keeping it for its phone number; {@link #lastCode}
 * is the player's inbox. The one-key login accepts only a token made with a secret this server
 * handed out (see the one-key stand-in, PhoneNumberAuthHelper); the carrier gives that token the
 * number {@link #SIM_NUMBER}. The appID&json&ext requests with a bad sign are refused.
 */
public final class UserEndpoints {
    private static final String USER = "user.gamecenter.example";
    /** The phone number of the stand-in device's SIM. */
    public static final String SIM_NUMBER = "13800138000";

    /**
     * Fields a test adds to (or replaces in) every login answer, such as "tel" "" or
     * "identitySwitch" true; the test clears it when done.
     */
    public static final Map<String, Object> LOGIN_EXTRA = new ConcurrentHashMap<>();

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Set<String> SECRETS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(100000);

    private static final class Account {
        final String uid;
        final String userName;
        final String tel;
        volatile String passwd;

        Account(String userName, String passwd, String tel) {
            this(String.valueOf(NEXT_UID.incrementAndGet()), userName, passwd, tel);
        }

        Account(String uid, String userName, String passwd, String tel) {
            this.uid = uid;
            this.userName = userName;
            this.passwd = passwd;
            this.tel = tel;
        }
    }

    private UserEndpoints() {
    }

    /** The last verify code sent to tel, or null. */
    public static String lastCode(String tel) {
        return CODES.get(tel);
    }

    static void register() {
        BackendStub.on(USER, "/usr/login.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            JSONObject json = new JSONObject(r.param("json"));
            Account account = find(json.optString("userName"));
            if (account == null) {
                return fail(1002, "账号不存在");
            }
            if (!account.passwd.equals(json.optString("passwd"))) {
                return fail(1003, "密码错误");
            }
            return ok(loginInfo(account, 0));
        });
        BackendStub.on(USER, "/usr/registOne.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            String userName;
            do {
                userName = "yk" + (10000000 + RANDOM.nextInt(90000000));
            } while (find(userName) != null);
            Account account = add(new Account(userName, md5(UUID.randomUUID().toString()), ""));
            return ok(new JSONObject().put("userName", account.userName).put("passwd", account.passwd)
                    .put("loginType", 1));
        });
        BackendStub.on(USER, "/common/sendVerifyCode.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            String tel = new JSONObject(r.param("json")).optString("tel");
            if (find(tel) == null) {
                return fail(1004, "该手机号未注册");
            }
            sendCode(tel);
            return ok("验证码已发送");
        });
        BackendStub.on(USER, "/usr/resetPasswd.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            JSONObject json = new JSONObject(r.param("json"));
            String tel = json.optString("tel");
            Account account = find(tel);
            if (account == null) {
                return fail(1004, "该手机号未注册");
            }
            if (!takeCode(tel, json.optString("verifyCode"))) {
                return fail(1005, "验证码错误");
            }
            account.passwd = json.optString("passwd");
            return ok("密码重置成功");
        });
        BackendStub.on(USER, "/api/v3/user/verify/code", r -> {
            String tel = r.param("tel");
            if (tel == null || !tel.matches("1\\d{10}")) {
                return fail(1001, "手机号格式不正确");
            }
            sendCode(tel);
            return ok(new JSONObject().put("message", "验证码已发送"));
        });
        BackendStub.on(USER, "/api/v3/user/register/phone", r -> {
            String tel = r.param("tel");
            if (!takeCode(tel, r.param("verifyCode"))) {
                return fail(1005, "验证码错误");
            }
            Account account = find(tel);
            int loginType = account == null ? 1 : 0;
            if (account == null) {
                account = addPhoneAccount(tel);
            }
            return ok(loginInfo(account, loginType).put("passwd", account.passwd));
        });
        BackendStub.on(USER, "/api/v3/app/usr/phone/secret", r -> {
            String secret = UUID.randomUUID().toString().replace("-", "");
            SECRETS.add(secret);
            return ok(new JSONObject().put("secretKey", secret));
        });
        BackendStub.on(USER, "/api/v3/usr/phone/login", r -> {
            if (!tokenValid(r.param("spToken"))) {
                return fail(1006, "一键登录校验失败");
            }
            Account account = find(SIM_NUMBER);
            int loginType = account == null ? 1 : 0;
            if (account == null) {
                account = addPhoneAccount(SIM_NUMBER);
            }
            return ok(loginInfo(account, loginType).put("passwd", account.passwd));
        });
        BackendStub.on(USER, "/usr/bindGame.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            JSONObject json = new JSONObject(r.param("json"));
            Account account = ACCOUNTS.get(json.optString("uid"));
            if (account == null || json.optString("gameUid").isEmpty()) {
                return fail(1002, "账号不存在");
            }
            return ok("绑定成功");
        });
        BackendStub.on("pay.gamecenter.example", "/pay/initalVerify.do", r -> {
            if (!signed(r)) {
                return fail(401, "签名校验失败");
            }
            JSONObject json = new JSONObject(r.param("json"));
            if (json.optString("packageName").isEmpty()) {
                return fail(1007, "签名校验失败");
            }
            return ok("ok");
        });
    }

    /**
     * What a successful login answers: the account, its real-name record (none: authState 0, age
     * 18), no real-name demand, no coupons, then LOGIN_EXTRA.
     */
    private static JSONObject loginInfo(Account account, int loginType) throws Exception {
        LocalDate birth = AccountEndpoints.IDENTITIES.get(account.uid);
        JSONObject info = new JSONObject()
                .put("uid", account.uid)
                .put("userName", account.userName)
                .put("tel", account.tel)
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("loginType", loginType)
                .put("authState", birth == null ? 0 : 1)
                .put("birthday", birth == null ? "" : birth.format(DateTimeFormatter.BASIC_ISO_DATE))
                .put("age", birth == null ? 18 : AccountEndpoints.ageOf(birth))
                .put("identitySwitch", false)
                .put("identityBoxSwitch", 0)
                .put("antiAddictionSwitch", 0);
        for (Map.Entry<String, Object> field : LOGIN_EXTRA.entrySet()) {
            info.put(field.getKey(), field.getValue());
        }
        return info;
    }

    /** appID, json and ext signed as "appID&json&ext" with the app's open key, as the client's login requests are. */
    private static boolean signed(BackendStub.Request r) throws Exception {
        return PayEndpoints.signed(r, r.param("appID") + "&" + r.param("json") + "&" + r.param("ext"));
    }

    /**
     * An account the Quick host's login report made: its uid and user name, and as its password
     * the MD5 of the user name's last six characters, as the client saves it.
     */
    static void addChannelAccount(String uid, String userName) {
        ACCOUNTS.computeIfAbsent(uid, id -> new Account(id, userName, md5(userName.substring(userName.length() - 6)), ""));
    }

    /** A phone account's name is its number; its password the MD5 of the number's last six digits. */
    private static Account addPhoneAccount(String tel) {
        return add(new Account("yd" + tel, md5(tel.substring(tel.length() - 6)), tel));
    }

    private static Account add(Account account) {
        ACCOUNTS.put(account.uid, account);
        return account;
    }

    private static Account find(String nameOrTel) {
        if (nameOrTel == null || nameOrTel.isEmpty()) {
            return null;
        }
        for (Account account : ACCOUNTS.values()) {
            if (nameOrTel.equals(account.userName) || nameOrTel.equals(account.tel)) {
                return account;
            }
        }
        return null;
    }

    private static void sendCode(String tel) {
        CODES.put(tel, String.valueOf(100000 + RANDOM.nextInt(900000)));
    }

    private static boolean takeCode(String tel, String code) {
        return tel != null && code != null && CODES.remove(tel, code);
    }

    /** A token is "nonce.hex(HMAC-SHA256(secret, nonce))" for a secret handed out here. */
    private static boolean tokenValid(String token) throws Exception {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0) {
            return false;
        }
        String nonce = token.substring(0, dot);
        for (String secret : SECRETS) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (hex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8))).equals(token.substring(dot + 1))) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static BackendStub.Answer ok(Object content) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", 200).put("content", content));
    }

    private static BackendStub.Answer fail(int statusCode, String message) throws Exception {
        return BackendStub.Answer.ok(new JSONObject().put("statusCode", statusCode).put("content", message));
    }
}
