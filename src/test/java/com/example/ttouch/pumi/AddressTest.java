/*
 * Tests the saved-address screens against the test server: the list with swipe-to-delete, editing
 * an entry and adding one. Entries are seeded and checked through direct server calls, while the
 * screens are driven by clicks, synthetic touch events and hand-delivered picker results. The save
 * checks show that coordinates follow the picked area, not the street: an area the geocoder does
 * not know is refused, and a known area fills lng and lat.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.example.ttouch.pumi.newView.SwipeListView;
import com.example.ttouch.pumi.ui.AddAddressActivity;
import com.example.ttouch.pumi.ui.AddressManagerActivity;
import com.example.ttouch.pumi.ui.DeliveryProvinceActivity;
import com.example.ttouch.pumi.ui.EditAddressActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 13: the address list, swipe-delete, add and edit. */
public class AddressTest extends AppCase {

    @Test
    public void listSwipeDeleteAndEdit() {
        String auth = login("13800000013");
        call("AddUserAddress", "authToken", auth, "address", "广东省广州市天河区", "street", "体育西路1号",
                "name", "张三", "mobile", "13800000001", "lng", "113.2644", "lat", "23.1291");
        call("AddUserAddress", "authToken", auth, "address", "河北省石家庄市长安区", "street", "建国路2号",
                "name", "李四", "mobile", "13800000002", "lng", "116.4074", "lat", "39.9042");
        AddressManagerActivity manager = start(AddressManagerActivity.class, null);
        final SwipeListView list = (SwipeListView) manager.findViewById(R.id.slv_address);
        // The list fills only after the server answers, so the test waits for both rows before
        // reading their text.
        awaitRows(list, 2);
        assertEquals("张三", text(list.getChildAt(0), R.id.tv_name));
        assertEquals("河北省石家庄市长安区建国路2号", text(list.getChildAt(1), R.id.tv_address));

        View row = list.getChildAt(0);
        // Targets the vertical middle of the first row. The drag goes left from x 300 to 100, 200
        // pixels over two moves, and is then released.
        int y = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 250, y);
        touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        // After release, the row should rest scrolled by exactly the width of its hidden
        // right-hand area, which exposes tv_delete.
        assertEquals(list.getRightViewWidth(), row.getScrollX());
        row.findViewById(R.id.tv_delete).performClick();
        awaitToast("删除成功");
        awaitRows(list, 1);
        assertEquals("李四", text(list.getChildAt(0), R.id.tv_name));
        // The deletion is confirmed on the server too, not only in the list.
        assertEquals(1, addresses(auth).size());

        // Tapping the remaining row opens the edit screen with its area and street filled from
        // that entry.
        list.performItemClick(list.getChildAt(0), 0, 0);
        EditAddressActivity edit = next(manager, EditAddressActivity.class);
        assertEquals("河北省石家庄市长安区", text(edit, R.id.tv_area));
        assertEquals("建国路2号", text(edit, R.id.et_address));
        ((EditText) edit.findViewById(R.id.et_address)).setText("体育东路88号");
        click(edit, R.id.tv_save); // a city that the geocoder does not know
        awaitToast("请输入正确的地址");
        assertFalse(edit.isFinishing());
        // Picking a known area lets the same street save. The stored coordinates then follow the
        // new area, while the name stays unchanged.
        pickArea(edit, "广东", "广州", "天河");
        assertEquals("广东省广州市天河区", text(edit, R.id.tv_area));
        click(edit, R.id.tv_save);
        awaitToast("修改成功");
        assertTrue(edit.isFinishing());
        HashMap<String, String> held = addresses(auth).get(0);
        assertEquals("广东省广州市天河区", held.get("address"));
        assertEquals("体育东路88号", held.get("street"));
        assertEquals("李四", held.get("name"));
        assertEquals("113.2644", held.get("lng"));
        assertEquals("23.1291", held.get("lat"));
    }

    @Test
    public void addRefusesThenGeocodesAndSaves() {
        String auth = login("13800000014");
        AddressManagerActivity manager = start(AddressManagerActivity.class, null);
        // An account with no addresses shows the tips view and hides the list.
        final View tips = manager.findViewById(R.id.tv_tips);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tips.getVisibility() == View.VISIBLE; // no addresses yet
            }
        });
        assertEquals(View.GONE, manager.findViewById(R.id.slv_address).getVisibility());
        click(manager, R.id.tv_new);
        AddAddressActivity add = next(manager, AddAddressActivity.class);

        // These refusals are read at once with getTextOfLatestToast, not awaited, so the test
        // expects them to be shown before any server call.
        click(add, R.id.tv_save);
        assertEquals("信息未填写完整", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_name)).setText("王五");
        ((EditText) add.findViewById(R.id.et_address)).setText("天河路1号");
        ((EditText) add.findViewById(R.id.et_tel)).setText("12345");
        click(add, R.id.tv_save);
        assertEquals("手机号码不合法", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_tel)).setText("13800000003");
        click(add, R.id.tv_save); // no area picked: no city for the geocoder
        assertEquals("请输入正确的地址", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        pickArea(add, "广东", "广州", "天河");
        assertEquals("广东省广州市天河区", text(add, R.id.tv_area));
        // The isCity result drops the town part. The area then reads province, 市 and city, and
        // this second pick replaces the first.
        pickArea(add, "北京", "朝阳", null);
        assertEquals("北京市朝阳", text(add, R.id.tv_area));
        click(add, R.id.tv_save);
        awaitToast("添加成功");
        assertTrue(add.isFinishing());
        // Only one entry is held, and its coordinates are those of the last picked area, not of
        // the first pick or the street.
        List<HashMap<String, String>> held = addresses(auth);
        assertEquals(1, held.size());
        assertEquals("北京市朝阳", held.get(0).get("address"));
        assertEquals("天河路1号", held.get(0).get("street"));
        assertEquals("13800000003", held.get(0).get("mobile"));
        assertEquals("116.4074", held.get(0).get("lng"));
        assertEquals("39.9042", held.get(0).get("lat"));
    }

    /** rl_address asks DeliveryProvinceActivity for a result; answers it as the pickers do (town null: a municipality). */
    private static void pickArea(Activity screen, String province, String city, String town) {
        click(screen, R.id.rl_address);
        // The click is recorded as a start-for-result. Its intent is checked to target the
        // province picker, then reused as the request being answered.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeliveryProvinceActivity.class.getName(), asked.getComponent().getClassName());
        // The keys match what the pickers return: province and city always, then either town or
        // the isCity flag.
        Intent data = new Intent().putExtra("province", province).putExtra("city", city);
        if (town == null) {
            data.putExtra("isCity", true);
        } else {
            data.putExtra("town", town);
        }
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /**
     * Reads page 1 of the account's addresses from the server. The casts rely on JsonUtil turning
     * data into a map whose result entry is a list of string maps.
     */
    @SuppressWarnings("unchecked")
    private static List<HashMap<String, String>> addresses(String auth) {
        HashMap<String, Object> data = (HashMap<String, Object>) call("GetUserAddressList",
                "authToken", auth, "page", "1").get("data");
        return (List<HashMap<String, String>>) data.get("result");
    }

    /**
     * Both counts are needed: the adapter count changes when data arrives, but child views exist
     * only after layout.
     */
    private static void awaitRows(final SwipeListView list, final int rows) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == rows && list.getChildCount() == rows;
            }
        });
    }

    /**
     * Sends one touch at (x, y) with down time and event time both now, then recycles it. Idling
     * the main looper runs any posted scroll work before the next event.
     */
    private static void touch(View list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
