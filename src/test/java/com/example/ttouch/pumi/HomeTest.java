/*
 * Checks the home screen against the server's banners and categories. A helper opens MainActivity,
 * polls until the banner dots, category dots and toast count all match, and then checks the
 * pager's page count. One test reopens home after stopping the server: banners kept from the
 * earlier load still show, while categories and toasts reflect the failure. Another test tears a
 * screen down to show its paging timer stops, then removes every banner to show an empty pager.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.example.ttouch.pumi.fancyCoverFlow.FancyCoverFlow;
import com.example.ttouch.pumi.ui.PriceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 2: the home screen's banners and categories, and its fallback on cached banners. */
public class HomeTest extends AppCase {

    /** Waits for `banners` banner dots and `categories` category dots on the home screen. */
    private static MainActivity home(final int banners, final int categories, final int toasts) {
        final MainActivity main = start(MainActivity.class, new Intent());
        // All three conditions are polled together, since the banner and category loads finish
        // independently.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) main.findViewById(R.id.ll_dian2)).getChildCount() == banners
                        && ((LinearLayout) main.findViewById(R.id.ll_dian)).getChildCount() == categories
                        && ShadowToast.shownToastCount() == toasts;
            }
        });
        // the pager pages round the banners 100 times
        assertEquals(banners * 100, ((ViewPager) main.findViewById(R.id.vp)).getAdapter().getCount());
        return main;
    }

    @Test
    public void bannersAndCategoriesFromTheServerACategoryOpensItsPrices() {
        MainActivity main = home(3, 4, 0);
        FancyCoverFlow flow = (FancyCoverFlow) main.findViewById(R.id.fancyCoverFlow);
        assertEquals(4, flow.getAdapter().getCount());
        // Position 1 is the second category, which the assertions show carries tid "2" and title
        // 鞋靴.
        flow.performItemClick(flow.getAdapter().getView(1, null, flow), 1, 1);
        Intent price = shadowOf(main).getNextStartedActivity();
        assertEquals(PriceActivity.class.getName(), price.getComponent().getClassName());
        assertEquals("2", price.getStringExtra("tid"));
        assertEquals("鞋靴", price.getStringExtra("title"));
    }

    @Test
    public void withTheServerDownHomeShowsTheBannersOfAnEarlierRun() {
        home(3, 4, 0);
        server.stop();
        server = null;
        // Zero category dots and two toasts mean both loads failed, yet the three banners from the
        // first open still appear.
        home(3, 0, 2);
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannersStopPagingWithTheirScreenAndMayBeNone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        final LinearLayout dots = (LinearLayout) controller.get().findViewById(R.id.ll_dian2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return dots.getChildCount() == 3;
            }
        });
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.vp);
        // The page shown at teardown is remembered so that any later automatic advance would show
        // up as a changed item.
        int shown = pager.getCurrentItem();
        controller.pause().stop().destroy();
        // Six seconds is longer than one timer period, so a surviving timer would have moved the
        // pager at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(shown, pager.getCurrentItem()); // the 5 s banner timer went with its screen

        server.removeBanners();
        // With no banners the pager must report 0 pages while the four categories still load.
        home(0, 4, 0);
    }
}
