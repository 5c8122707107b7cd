/*
 * Exercises the orders tab and the order detail screen against orders placed straight on the
 * server. The tab test follows the paging state across first load, pull-up, pull-down and return
 * to the screen, counting rows as the list count less its header and footer. The detail test moves
 * one order through status changes made on the server and checks which actions the screen refuses,
 * accepts or disables; it also checks that cancelling a paid order dials instead. A last test
 * feeds rows to the list adapter directly, reusing one row view, to check each status and payment
 * mark.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ttouch.pumi.adapter.OrderListViewAdapter;
import com.example.ttouch.pumi.fragment.OrderFragment;
import com.example.ttouch.pumi.ui.ChooseAddressActivity;
import com.example.ttouch.pumi.ui.OrderDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Jobs 9 and 10: the orders tab (empty, paged, refreshed) and an order's detail with its refusals. */
public class OrdersTest extends AppCase {
    /**
     * Login and server.orders both key on this number, so each test's orders belong to this one
     * account.
     */
    private static final String MOBILE = "13800000091";

    @Test
    public void ordersTabPagesRefreshesAndOpens() {
        String auth = login(MOBILE);
        // Built through a controller rather than start so the test can pause and resume the
        // activity, mimicking a return to the tab.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.tv_tab_order);
        // With no orders yet the tab shows this picture and hides the list.
        final View empty = main.findViewById(R.id.iv_wudindan);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, main.findViewById(R.id.ptr_lv).getVisibility());

        // Eleven orders make one full page of ten plus a single row on page two.
        for (int i = 0; i < 11; i++) {
            order(auth);
        }
        controller.pause().resume(); // back on the tab: page 1 again
        // awaitRows counts data rows only; 10 here shows that page 1 was fetched again on resume.
        final ListView list = awaitRows(main, R.id.ptr_lv, 10);
        assertEquals(View.GONE, empty.getVisibility());
        OrderFragment tab = (OrderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.ptr_lv);
        tab.onPullUpToRefresh(pull); // what the list calls on a pull from its end
        // 11 rows: page 2 added its single order to the ten already shown.
        awaitRows(main, R.id.ptr_lv, 11);
        // There is no third page, so the tab toasts and keeps its rows.
        tab.onPullUpToRefresh(pull);
        awaitToast("没有更多的记录了");
        assertEquals(11, list.getCount() - 2); // less its header and footer rows

        // A twelfth order is placed after the list has loaded; it is the one the server lists
        // first, taken as newest below.
        order(auth);
        String newest = (String) server.orders(MOBILE).get(0).get("order_id");
        // Pull-down goes back to page 1, so the list drops to ten rows with the new order on top.
        tab.onPullDownToRefresh(pull);
        awaitRows(main, R.id.ptr_lv, 10);
        assertEquals("订单号：" + server.order(newest).get("order_sn"), text(list, 1, R.id.tv_order_number));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest, detail.getStringExtra("order_id"));

        // Page 2 now holds two rows, giving 12.
        tab.onPullUpToRefresh(pull);
        awaitRows(main, R.id.ptr_lv, 12);
        controller.pause().resume(); // back from a detail: the list shows page 1 again
        awaitRows(main, R.id.ptr_lv, 10);
        // Reset so the wait below can tell a fresh no-more toast from the earlier one.
        ShadowToast.reset();
        tab.onPullUpToRefresh(pull);
        // Stops on either outcome. If resuming left the page counter where it was, this pull asks
        // for a page past the end and toasts instead of adding rows; the assertion below then
        // fails at once rather than the wait running out.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null || list.getCount() - 2 == 12;
            }
        });
        assertEquals("page 2 after coming back", 12, list.getCount() - 2);
    }

    @Test
    public void aPullUpAfterAFailedFirstLoadFindsNoMore() {
        // With the server stopped, the first load fails.
        server.stop();
        server = null; // every load answers 网络错误
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.tv_tab_order);
        OrderFragment tab = (OrderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // With no page ever loaded, the pull-up still ends in the same no-more-records toast as a
        // pull past the last page.
        tab.onPullUpToRefresh((PullToRefreshListView) main.findViewById(R.id.ptr_lv));
        awaitToast("没有更多的记录了");

        // ChooseAddressActivity's list pages the same way and must answer the same way.
        ChooseAddressActivity choose = start(ChooseAddressActivity.class, new Intent());
        ShadowToast.reset();
        choose.onPullUpToRefresh((PullToRefreshListView) choose.findViewById(R.id.listview));
        awaitToast("没有更多的记录了");
    }

    @Test
    public void detailRefusesByStatusThenUrgesComplainsCancels() {
        String auth = login(MOBILE);
        // Two orders, with ids "1" and "2", both for the contact that order() uses.
        order(auth);
        order(auth);
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("order_id", "1")).setup();
        final OrderDetailActivity detail = controller.get();
        View screen = detail.getWindow().getDecorView();
        // Waiting for the order number makes sure the detail load has finished before the fields
        // below are read.
        awaitShows(screen, R.id.tv_order_number, "订单号：" + server.order("1").get("order_sn"));
        // A new order shows the first progress picture, and until a staff member is assigned,
        // urging and complaining are refused with toasts.
        assertEquals(R.mipmap.xiangqin_001_1x, picture(screen, R.id.iv_order_progress));
        assertEquals("联系人：张三", text(screen, R.id.tv_order_contant_name));
        assertEquals("联系方式：13800000099", text(screen, R.id.tv_order_contant_tel));
        assertEquals("地址：北京市朝阳建国路1号", text(screen, R.id.tv_order_contant_address));
        click(detail, R.id.btn_cuidan);
        assertEquals("分配专员后方可催单", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.btn_tousu);
        assertEquals("分配专员后方可投诉", ShadowToast.getTextOfLatestToast());

        // Setting the amount moves the order to status 2, which reads 已确认金额 in the row texts
        // below; the resume reloads the detail to show it.
        server.setAmount("1", "30");
        controller.pause().resume();
        awaitShows(screen, R.id.iv_order_progress, R.mipmap.xiangqin_003_1x);
        LinearLayout log = (LinearLayout) detail.findViewById(R.id.ll_order_status);
        // The log lists the newest entry first, so the amount entry sits above the submission
        // entry.
        assertEquals(2, log.getChildCount());
        assertEquals("已确认金额", text(log.getChildAt(0), R.id.tv_msg));
        assertEquals("订单已提交，等待分配专员", text(log.getChildAt(1), R.id.tv_msg));

        click(detail, R.id.btn_cuidan);
        // Urging now opens a confirm dialog whose commit button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        awaitToast("催单成功");
        click(detail, R.id.btn_tousu);
        // Item 1 of the reason list is stored as 物品没洗干净; it sets the complaint flag and becomes
        // the newest log entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitToast("投诉成功");
        Map<String, Object> order = server.order("1");
        assertEquals("1", order.get("is_complain"));
        assertEquals("用户投诉：物品没洗干净", ((List<Map<String, Object>>) order.get("order_log")).get(0).get("content"));

        // Cancelling also goes through a confirm dialog; afterwards the status is "5", the button
        // reads 已取消 and all three actions are disabled.
        click(detail, R.id.btn_cancle);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
        awaitToast("订单已取消");
        awaitShows(screen, R.id.btn_cancle, "已取消");
        assertEquals(R.mipmap.xiangqin_004_1x, picture(screen, R.id.iv_order_progress));
        assertEquals("5", server.order("1").get("status"));
        for (int id : new int[]{R.id.btn_cuidan, R.id.btn_tousu, R.id.btn_cancle}) {
            assertFalse(detail.findViewById(id).isEnabled());
        }

        // Order 2 gets an amount and is marked paid, so its cancel button cannot cancel it in the
        // app.
        server.setAmount("2", "30");
        server.markPaid("2");
        OrderDetailActivity paid = start(OrderDetailActivity.class, new Intent().putExtra("order_id", "2"));
        awaitShows(paid.getWindow().getDecorView(), R.id.iv_order_progress, R.mipmap.xiangqin_003_1x);
        click(paid, R.id.btn_cancle);
        // The alert's positive button dials the service number from resources, and the order keeps
        // status "2".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(paid).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + paid.getString(R.string.frg_center_tel_number), dial.getDataString());
        assertEquals("2", server.order("2").get("status"));
    }

    @Test
    public void rowTextsAndMarksByStatusAndPayment() {
        // Indexed by status 0 to 5, giving these texts and, in icons, these pictures; status 4
        // shares the third icon and status 5 the fourth.
        String[] progress = {"订单已确认", "专员上门中", "已确认金额", "订单已完成", "待确认金额", "订单已取消"};
        int[] icons = {R.mipmap.dindan_zt01_1x, R.mipmap.dindan_zt02_1x, R.mipmap.dindan_zt03_1x,
                R.mipmap.dindan_zt04_1x, R.mipmap.dindan_zt03_1x, R.mipmap.dindan_zt04_1x};
        // Indexed by is_pay; 0 hides the payment mark, so its entry is never read.
        String[] payment = {null, "未支付", "已支付", "已退款"};
        int[] statuses = {5, 0, 1, 2, 3, 4}; // 5 first: the recycled row must show its price again
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // Row i gets status statuses[i], is_pay i % 4, is_complain i % 2, and a price of 0.00 on
        // even rows. For example, row 1 is status 0, unpaid, complained and 12.50.
        for (int i = 0; i < 6; i++) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("status", "" + statuses[i]);
            row.put("is_pay", "" + i % 4);
            row.put("is_complain", "" + i % 2);
            row.put("total_price", i % 2 == 0 ? "0.00" : "12.50");
            rows.add(row);
        }
        OrderListViewAdapter adapter = new OrderListViewAdapter(app(), rows);
        View row = null; // one row view, recycled as the list does
        for (int i = 0; i < 6; i++) {
            // Passing the previous row back in makes the adapter reuse it, so every field,
            // visibility included, must be set anew for each position.
            row = adapter.getView(i, row, null);
            int status = statuses[i];
            assertEquals(progress[status], text(row, R.id.tv_order_progress));
            assertEquals(icons[status], picture(row, R.id.iv_order_progress));
            View price = row.findViewById(R.id.tv_order_price);
            // Cancelled rows hide the price, and a price of 0.00 reads 待确认 instead of an amount.
            assertEquals(status == 5 ? View.INVISIBLE : View.VISIBLE, price.getVisibility());
            assertEquals(i % 2 == 0 ? "订单金额：待确认" : "订单金额：12.50元", text(row, R.id.tv_order_price));
            assertEquals(i % 2 == 0 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.iv_complain).getVisibility());
            View paid = row.findViewById(R.id.tv_order_status);
            assertEquals(i % 4 == 0 ? View.INVISIBLE : View.VISIBLE, paid.getVisibility());
            if (i % 4 != 0) {
                assertEquals(payment[i % 4], text(row, R.id.tv_order_status));
            }
        }
    }

    /**
     * Places a tid 1 order through the server call, so it exists without going through any screen.
     */
    private static void order(String auth) {
        call("AddOrder", "authToken", auth, "tid", "1", "name", "张三", "mobile", "13800000099",
                "address", "北京市朝阳", "street", "建国路1号", "service_time", "2030-01-15 09:30", "remark", "");
    }

    /** Waits until the view id shows want: a text, or the resource id of a picture. */
    private static void awaitShows(final View screen, final int id, final Object want) {
        // A picture is compared as a boxed resource id, so want must be an Integer for an
        // ImageView and a String for a TextView; any other pairing never matches and the wait runs
        // out.
        await(new Callable<Boolean>() {
            public Boolean call() {
                boolean isText = screen.findViewById(id) instanceof TextView;
                return want.equals(isText ? text(screen, id) : picture(screen, id));
            }
        });
    }

    private static int picture(View view, int id) {
        ImageView image = (ImageView) view.findViewById(id);
        // 0 stands for no drawable; otherwise this is the resource id the drawable was created
        // from.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(ListView list, int position, int id) {
        // Builds a fresh row view for the position, so position 1 is the first order after the
        // header.
        return text(list.getAdapter().getView(position, null, list), id);
    }
}
