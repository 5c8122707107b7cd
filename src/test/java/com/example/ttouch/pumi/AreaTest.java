/*
 * Walks the service-area picker from the main screen through province, city and town lists. It
 * checks the rows taken from the area data and the toast each choice gets from the server's IsOpen
 * answer. A choice with a lower level opens the next list once the server answers; a closed choice
 * or a leaf only toasts. With the server stopped, a choice shows a network error and opens
 * nothing.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.example.ttouch.pumi.ui.DeliveryCityActivity;
import com.example.ttouch.pumi.ui.DeliveryProvinceActivity;
import com.example.ttouch.pumi.ui.DeliveryTownActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 4: 服务区域 walks the area data and asks the server (IsOpen) what is open. */
public class AreaTest extends AppCase {
    private static final String CLOSED = "该地区服务尚未开通，敬请期待";
    private static final String OPEN = "该地区服务已开通";

    /**
     * Builds each row view from the adapter instead of reading laid-out children, so rows off
     * screen are listed too. The result reads like "[A, B]".
     */
    private static String rows(Activity activity) {
        ListView lv = (ListView) activity.findViewById(R.id.lv);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(text(lv.getAdapter().getView(i, null, lv), R.id.area_name));
        }
        return names.toString();
    }

    private static void pick(Activity activity, int position) {
        ListView lv = (ListView) activity.findViewById(R.id.lv);
        // Clearing the last toast first stops awaitToast from matching a toast left over from an
        // earlier pick with the same text.
        ShadowToast.reset();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceAreaOpensTheLevelsThatAreOpen() {
        MainActivity main = start(MainActivity.class, new Intent());
        click(main, R.id.btn_service_area);
        DeliveryProvinceActivity provinces = next(main, DeliveryProvinceActivity.class);
        // Opened from the service-area button, the province list carries the exIsService flag and
        // the 服务范围 title.
        assertTrue(provinces.getIntent().getBooleanExtra("exIsService", false));
        assertEquals("服务范围", text(provinces, R.id.tv_act_title));
        assertEquals("[北京, 天津, 上海, 重庆, 广东, 江苏, 浙江]", rows(provinces));
        pick(provinces, 1);
        awaitToast(CLOSED);

        pick(provinces, 0);
        // awaitNext is used because the city list opens only after the server's answer.
        DeliveryCityActivity beijing = awaitNext(provinces, DeliveryCityActivity.class);
        assertEquals("[朝阳, 海淀, 东城]", rows(beijing));
        pick(beijing, 0);
        awaitToast(OPEN);
        pick(beijing, 2);
        awaitToast(CLOSED);

        // The test still holds the province screen, so it can pick there again. Index 4 is the
        // fifth row in the list checked above.
        pick(provinces, 4);
        DeliveryCityActivity guangdong = awaitNext(provinces, DeliveryCityActivity.class);
        assertEquals("[广州, 深圳]", rows(guangdong));
        pick(guangdong, 0);
        DeliveryTownActivity guangzhou = awaitNext(guangdong, DeliveryTownActivity.class);
        assertEquals("[天河, 越秀]", rows(guangzhou));
        pick(guangzhou, 0);
        awaitToast(OPEN);
        pick(guangzhou, 1);
        awaitToast(CLOSED);

        server.stop();
        server = null;
        // With no server, the pick must end in the network-error toast and start no activity,
        // leaving the user on the province list.
        pick(provinces, 0);
        awaitToast("网络错误");
        assertNull(shadowOf(provinces).getNextStartedActivity());
    }
}
