package com.galrarex.tfxyjel05zk14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bravitor.user.activity.LoginSDKActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendStub;
import stubserver.UserEndpoints;

/** The login screens (LoginSDKActivity and its fragments) as the game's login opens them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void phoneCodeRegistersTheNumberAndLogsIn() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // no saved account: the phone tab shows first
        EditText phone = login.findViewById(R.id.yd_phonelogin_username);
        phone.setText("12345");
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        assertEquals("手机号格式不正确", String.valueOf(phone.getError()));

        String tel = TestSupport.newPhoneNumber();
        TestSupport.loginByPhone(login, tel);

        JSONObject result = new JSONObject(TestSupport.gameLog("onLoginResult 1 ").substring(16));
        assertEquals("yd" + tel, result.getString("key"));
        assertNotNull(result.optString("uid", null));
        assertEquals(1, BackendStub.requests("user.gamecenter.example", "/api/v3/user/register/phone").stream()
                .filter(r -> tel.equals(r.params.get("tel"))).count());
        assertTrue(login.isFinishing());
    }
}
