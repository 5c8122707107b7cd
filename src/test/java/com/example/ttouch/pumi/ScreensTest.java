/*
 * Walks to the text screens and a few simple ones from each place that opens them, checking titles
 * and body text against string resources. Two helpers take the screen the preceding click opened
 * and check that it is the introduction or the agreement. The last test sends the refresh
 * broadcast the WeChat SDK uses and checks that the app registers its id with the factory.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.ttouch.pumi.ui.IntegralActivity;
import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.MoreActivity;
import com.example.ttouch.pumi.ui.RegisterActivity;
import com.example.ttouch.pumi.ui.ServiceDealActivity;
import com.example.ttouch.pumi.ui.ServiceIntroduceActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

/** Jobs 5, 16, 17, 18: the introduction and agreement screens, More, My points, WeChat registration. */
public class ScreensTest extends AppCase {

    private static void introduction(Activity from) {
        // Called right after the click that opens the screen, since the screen checked is the one
        // that click started.
        Activity screen = next(from, ServiceIntroduceActivity.class);
        assertEquals("服务介绍", text(screen, R.id.tv_act_title));
        assertEquals(screen.getString(R.string.service_introduce_text), text(screen, R.id.tv_service_introduce));
    }

    private static void agreement(Activity from) {
        Activity screen = next(from, ServiceDealActivity.class);
        assertEquals("服务协议", text(screen, R.id.tv_act_title));
        assertEquals(screen.getString(R.string.service_deal_text), text(screen, R.id.tv_service_deal));
    }

    @Test
    public void introductionAndAgreementFromHomeMoreLoginAndRegister() {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.btn_service_introduce);
        introduction(main);

        click(main, R.id.tv_tab_mine);
        click(main, R.id.rl_more);
        MoreActivity more = next(main, MoreActivity.class);
        click(more, R.id.rl_question);
        introduction(more);
        click(more, R.id.rl_xieyi);
        agreement(more);

        // No login happens in this test, so rl_user on the Mine tab opens LoginActivity.
        click(main, R.id.rl_user);
        LoginActivity login = next(main, LoginActivity.class);
        click(login, R.id.tv_xieyi);
        agreement(login);
        click(login, R.id.tv_newUser);
        RegisterActivity register = next(login, RegisterActivity.class);
        click(register, R.id.tv_xieyi);
        agreement(register);
    }

    @Test
    public void myPointsOpensFromMine() {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.tv_tab_mine);
        click(main, R.id.rl_integral);
        assertEquals("我的积分", text(next(main, IntegralActivity.class), R.id.tv_act_title));
    }

    @Test
    public void weChatRefreshBroadcastRegistersTheApp() {
        // Cleared first so the value read below can only come from this broadcast.
        WXAPIFactory.registeredAppId = null;
        app().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // The broadcast is delivered through the main looper, which must be idled before the
        // registration can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("YOUR_WX_REGISTER_APP_ID", WXAPIFactory.registeredAppId);
    }
}
