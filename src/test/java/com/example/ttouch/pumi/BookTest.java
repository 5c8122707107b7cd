/*
 * Drives a full booking through the real screens. It logs in and stores one address by calling the
 * server directly, opens the booking screen from home, and checks that each missing field blocks
 * submission with its own toast. The address comes back as a result handed from
 * ChooseAddressActivity, and the time comes from a date dialog followed by a time dialog. The
 * stored order is then checked on the server and as the first row of the orders tab. Each toast
 * check reads only the latest toast, so the steps must keep this order.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.ttouch.pumi.ui.BookActivity;
import com.example.ttouch.pumi.ui.ChooseAddressActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 8: 我要预约 from home, an address from ChooseAddressActivity, a time from the pickers, AddOrder. */
public class BookTest extends AppCase {

    @Test
    public void bookFromHomeThenSeeItInOrders() {
        String auth = login("13800000081");
        call("AddUserAddress", "authToken", auth, "name", "张三", "mobile", "13800000082",
                "address", "北京市朝阳", "street", "建国路1号", "lng", "116.4074", "lat", "39.9042");
        MainActivity main = start(MainActivity.class, null);
        click(main, R.id.btn_book);
        BookActivity book = next(main, BookActivity.class);
        // Opening from home without picking a category shows 服装服饰, and the order stored below
        // carries tid "1".
        assertEquals("服装服饰", text(book, R.id.tv_book_title));
        click(book, R.id.btn_book_submit);
        assertEquals("请选择服务地址", ShadowToast.getTextOfLatestToast());

        click(book, R.id.rl_book_address);
        // The address row starts ChooseAddressActivity for a result; the test starts that screen
        // itself with the same intent so its answer can be fed back below.
        Intent asked = shadowOf(book).getNextStartedActivityForResult().intent;
        ChooseAddressActivity choose = start(ChooseAddressActivity.class, asked);
        ListView list = awaitRows(choose, R.id.listview, 1);
        // Position 1 is the first address, since position 0 is the list's header; choosing it
        // turns tv_new into 完成.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("完成", text(choose, R.id.tv_new));
        click(choose, R.id.tv_new);
        assertTrue(choose.isFinishing());
        // The booking screen sees the chosen address only through this result, so without handing
        // it back the address text would stay unset.
        shadowOf(book).receiveResult(asked, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        // Name, two spaces and mobile, then a line break, then address and street joined with
        // nothing between.
        assertEquals("张三  13800000082\n北京市朝阳建国路1号", text(book, R.id.tv_book_address));
        click(book, R.id.btn_book_submit);
        assertEquals("请选择上门时间", ShadowToast.getTextOfLatestToast());

        click(book, R.id.rl_book_time);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 15);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("2030-01-15 09:30", text(book, R.id.tv_book_time));
        ((EditText) book.findViewById(R.id.et_book_remark)).setText("请带熨斗");
        click(book, R.id.btn_book_submit);
        awaitToast("预约成功");
        assertTrue(book.isFinishing());
        // get(0) is the only order for this number; its stored address is address plus street,
        // without the contact name and mobile.
        Map<String, Object> order = server.orders("13800000081").get(0);
        assertEquals("1", order.get("tid"));
        assertEquals("2030-01-15 09:30", order.get("service_time"));
        assertEquals("北京市朝阳建国路1号", order.get("address"));
        assertEquals("请带熨斗", order.get("remark"));

        click(main, R.id.tv_tab_order);
        // Row 1 again, because row 0 is the header.
        list = awaitRows(main, R.id.ptr_lv, 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("订单号：" + order.get("order_sn"), text(row, R.id.tv_order_number));
        assertEquals("上门时间：2030-01-15 09:30", text(row, R.id.tv_order_time));
    }

    /**
     * Presses the positive button, then runs the main looper so work posted by that click, such as
     * opening the time dialog after the date, happens before the next getLatestDialog.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
