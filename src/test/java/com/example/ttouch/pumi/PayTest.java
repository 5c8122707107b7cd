/*
 * Pays an order with coupons picked on CouponActivity, and checks the coupon screen on its own.
 * Coupons are granted straight on the server, expiring either a day after the class loads or a day
 * before it. The pay test picks coupons through a helper that clicks through the picker and hands
 * its result back to PayActivity, then watches the request passed to the WeChat factory. The
 * coupon screen test checks the empty state, a plain row, and paging over twelve coupons.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.ttouch.pumi.ui.CouponActivity;
import com.example.ttouch.pumi.ui.OrderDetailActivity;
import com.example.ttouch.pumi.ui.PayActivity;
import com.example.ttouch.pumi.utils.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Jobs 11 and 12: paying an order with coupons chosen in CouponActivity, and the coupons screen. */
public class PayTest extends AppCase {
    private static final String MOBILE = "13800000111";
    /**
     * In seconds, not milliseconds, one day after class load; the coupon row formats this same
     * value as its expiry.
     */
    private static final long LATER = System.currentTimeMillis() / 1000 + 86400;

    @Test
    public void payWithCouponsThenWeChatRefuses() {
        String auth = login(MOBILE);
        call("AddOrder", "authToken", auth, "tid", "1", "name", "张三", "mobile", MOBILE, "address", "北京市朝阳",
                "street", "建国路1号", "service_time", "2030-01-15 09:30", "remark", "");
        server.setAmount("1", "25");
        server.grantVoucher(MOBILE, "1", LATER);
        server.grantVoucher(MOBILE, "2", LATER);
        server.grantVoucher(MOBILE, "1", LATER - 2 * 86400); // expired yesterday
        OrderDetailActivity detail = start(OrderDetailActivity.class, new Intent().putExtra("order_id", "1"));
        final View goPay = detail.findViewById(R.id.btn_goPay);
        // The pay button appears only once the detail has loaded an order that has an amount.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return goPay.getVisibility() == View.VISIBLE;
            }
        });
        click(detail, R.id.btn_goPay);
        PayActivity pay = next(detail, PayActivity.class);
        assertEquals("1", pay.getIntent().getStringExtra("orderId"));
        awaitText(pay, R.id.tv_pay_total, "25.00元");
        assertEquals("25.00元", text(pay, R.id.tv_pay_due));

        // Positions 1 and 2 are the two valid coupons, worth 10 and 20; the 30 total and the 20
        // shown on a coupon row bear this out.
        Intent chosen = chooseCoupons(pay, 1, 2);
        assertEquals(2, chosen.getIntExtra("sum", 0));
        assertEquals(30, chosen.getDoubleExtra("price", 0), 0);
        assertEquals("1", chosen.getStringExtra("1"));
        assertEquals("2", chosen.getStringExtra("2"));
        assertEquals("已选2张，共30元", text(pay, R.id.tv_pay_coupon));
        // The 30 in coupons exceeds the 25 owed, and the amount due stops at 0.00.
        assertEquals("0.00元", text(pay, R.id.tv_pay_due));
        // Cleared so the next assertion can only see a request made by this click.
        WXAPIFactory.lastReq = null;
        click(pay, R.id.btn_pay);
        awaitToast("支付失败");
        // A request with a prepay id did reach WeChat, but the payment failed and is_pay stays
        // "1", the unpaid mark.
        assertTrue(((PayReq) WXAPIFactory.lastReq).prepayId.startsWith("wx"));
        assertEquals("1", server.order("1").get("is_pay"));

        // A new picker starts without the earlier choices; position 3 is the expired coupon worth
        // 10, so 25 less 10 leaves 15.
        chooseCoupons(pay, 3);
        assertEquals("15.00元", text(pay, R.id.tv_pay_due));
        WXAPIFactory.lastReq = null;
        click(pay, R.id.btn_pay);
        // The expired coupon is refused before any request reaches WeChat.
        awaitToast("优惠券已过期");
        assertNull(WXAPIFactory.lastReq);
    }

    @Test
    public void myCouponsPlainEmptyAndPaged() {
        login(MOBILE);
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.tv_tab_mine);
        click(main, R.id.rl_coupon);
        CouponActivity none = next(main, CouponActivity.class);
        final View tips = none.findViewById(R.id.tv_tips);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tips.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, none.findViewById(R.id.plv).getVisibility());

        // Each click on rl_coupon below opens a new CouponActivity, which loads from the server
        // afresh.
        server.grantVoucher(MOBILE, "2", LATER);
        click(main, R.id.rl_coupon);
        CouponActivity mine = next(main, CouponActivity.class);
        ListView list = awaitRows(mine, R.id.plv, 1);
        // Opened from the Mine tab rather than from paying, the screen shows no 完成 button and its
        // rows have no tick mark.
        assertEquals(View.GONE, mine.findViewById(R.id.tv_finish).getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.iv_choose).getVisibility());
        assertEquals("20", text(row, R.id.tv_num));
        // The expiry text is built from the same seconds value through Tools.formatDate.
        assertEquals("有效期至：" + Tools.formatDate("" + LATER),
                text(row, R.id.tv_time));

        // Twelve coupons in all: ten on page 1 and two on page 2.
        for (int i = 0; i < 11; i++) {
            server.grantVoucher(MOBILE, "1", LATER);
        }
        click(main, R.id.rl_coupon);
        CouponActivity twelve = next(main, CouponActivity.class);
        awaitRows(twelve, R.id.plv, 10);
        PullToRefreshListView plv = (PullToRefreshListView) twelve.findViewById(R.id.plv);
        twelve.onPullUpToRefresh(plv); // page 2 adds its 2 rows
        awaitRows(twelve, R.id.plv, 12);
        twelve.onPullUpToRefresh(plv); // past the last page
        awaitToast("没有更多的记录了");
        awaitRows(twelve, R.id.plv, 12);
        twelve.onPullDownToRefresh(plv); // back to page 1
        awaitRows(twelve, R.id.plv, 10);
    }

    /** rl_pay_coupon asks CouponActivity (exIsPay) for a result: ticks the rows, 完成, and hands the answer back. */
    private static Intent chooseCoupons(PayActivity pay, int... positions) {
        click(pay, R.id.rl_pay_coupon);
        Intent asked = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertTrue(asked.getBooleanExtra("exIsPay", false));
        CouponActivity coupons = start(CouponActivity.class, asked);
        // All three granted coupons are listed, the expired one included; positions start at 1
        // after the header.
        ListView list = awaitRows(coupons, R.id.plv, 3);
        for (int position : positions) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        click(coupons, R.id.tv_finish);
        assertTrue(coupons.isFinishing());
        Intent answer = shadowOf(coupons).getResultIntent();
        // Feeds the picker's answer back as PayActivity's result, the way the platform would on
        // its own.
        shadowOf(pay).receiveResult(asked, Activity.RESULT_OK, answer);
        return answer;
    }

    /**
     * Polls until the view reads the given text, because prices appear only after loading.
     */
    private static void awaitText(final Activity activity, final int id, final String text) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
    }
}
