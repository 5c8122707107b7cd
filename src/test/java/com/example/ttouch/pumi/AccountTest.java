/*
 * Drives registration and SMS-code login end to end against the test server. It checks each
 * refusal toast, the resend countdown, the agreement toggle, and what a successful login stores in
 * the pumi preferences. type fills a field; tap clicks and then waits until the latest toast has
 * exactly the given text, so checks also cover answers that arrive later from the server.
 * registerThenLogin passes the register result back to login by hand, because login opened
 * register for a result.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** Jobs 6 and 7: register from Login's new-user link, then log in. */
public class AccountTest extends AppCase {
    /**
     * Both tests use this number. The server is reset before each test, so loginRefusals finds it
     * unregistered.
     */
    static final String MOBILE = "13800000001";

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id, String toast) {
        click(a, id);
        awaitToast(toast);
    }

    @Test
    public void registerThenLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login, R.id.tv_newUser);
        // Robolectric records the start-for-result instead of opening the screen. The recorded
        // intent is started by hand and later reused to deliver the result.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), forResult.intent.getComponent().getClassName());
        RegisterActivity register = start(RegisterActivity.class, forResult.intent);

        tap(register, R.id.btn_sendCode, "手机号码不能为空");
        // This has ten digits, so it fails the 11-digit mobile rule.
        type(register, R.id.et_tel, "1380000000");
        tap(register, R.id.btn_sendCode, "手机号码格式错误");
        type(register, R.id.et_tel, MOBILE);
        tap(register, R.id.btn_register, "验证码不能为空");

        final Button send = (Button) register.findViewById(R.id.btn_sendCode);
        tap(register, R.id.btn_sendCode, "验证码已发送");
        // The countdown starts only after the server answers, so the test waits for the label to
        // end in 秒 rather than reading it at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return send.getText().toString().endsWith("秒");
            }
        });
        // A two-digit value from 50 to 59 shows the countdown has just begun, and the button stays
        // disabled while it runs.
        assertTrue(send.getText().toString().matches("5\\d秒"));
        assertFalse(send.isEnabled());

        Button button = (Button) register.findViewById(R.id.btn_register);
        // Tapping the agreement box twice turns it off and back on. Register is enabled only while
        // the box is ticked.
        click(register, R.id.iv_xieyi);
        assertFalse(button.isEnabled());
        click(register, R.id.iv_xieyi);
        assertTrue(button.isEnabled());

        type(register, R.id.et_code, "0");
        tap(register, R.id.btn_register, "验证码错误");
        // A wrong code must keep the register screen open.
        assertFalse(register.isFinishing());
        type(register, R.id.et_code, server.smsCode(MOBILE));
        tap(register, R.id.btn_register, "注册成功");
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Intent result = shadowOf(register).getResultIntent();
        assertEquals(MOBILE, result.getStringExtra("mobile"));

        // Delivers register's result to login as the framework would. That fills login's phone
        // field with the returned mobile.
        shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, result);
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.et_tel)).getText().toString());
        tap(login, R.id.btn_code, "验证码已发送");
        type(login, R.id.et_code, server.smsCode(MOBILE));
        tap(login, R.id.btn_login, "登录成功");
        SharedPreferences sp = app().getSharedPreferences("pumi", 0);
        assertTrue(sp.getBoolean("isLogin", false));
        assertEquals(MOBILE, sp.getString("mobile", null));
        assertEquals("1", sp.getString("uid", null));
        // The stored authToken must also be accepted by a real server call that answers status
        // "1".
        assertEquals("1", call("VoucherLists", "authToken", sp.getString("authToken", "")).get("status"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_tel, MOBILE);
        tap(login, R.id.btn_login, "验证码不能为空");
        click(login, R.id.iv_xieyi);
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        click(login, R.id.iv_xieyi);

        tap(login, R.id.btn_code, "验证码已发送");
        type(login, R.id.et_code, server.smsCode(MOBILE));
        tap(login, R.id.btn_login, "该手机号未注册");
        assertFalse(app().getSharedPreferences("pumi", 0).getBoolean("isLogin", false));
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the server stopped, the request fails and login stays open. Nulling the field makes
        // the next test start a fresh server.
        server.stop();
        server = null;
        tap(login, R.id.btn_login, "网络错误");
        assertFalse(login.isFinishing());
    }
}
