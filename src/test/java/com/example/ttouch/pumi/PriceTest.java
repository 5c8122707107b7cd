/*
 * Opens the price list for a category and checks its tabs of child types and its grid of items,
 * which change as tabs are clicked. A helper polls until both counts match, since both arrive from
 * the server. Other tests cover a child type with no items and a category with no child types. The
 * last test shows that booking first asks for a login and afterwards passes the category on to
 * BookActivity.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.ttouch.pumi.ui.BookActivity;
import com.example.ttouch.pumi.ui.LoginActivity;
import com.example.ttouch.pumi.ui.PriceActivity;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

/** Job 3: the price list's tabs and grid, the empty child type, tid 3, and 预约. */
public class PriceTest extends AppCase {

    /** Opens the category and waits for its tabs and the items of its first child (or its own items). */
    private static PriceActivity open(String tid, String title, final int tabs, final int items) {
        // The category id and title travel as extras, the same pair the booking intent carries on
        // below.
        final PriceActivity price = start(PriceActivity.class, new Intent(app(), PriceActivity.class)
                .putExtra("tid", tid).putExtra("title", title));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((RadioGroup) price.findViewById(R.id.rg_tab)).getChildCount() == tabs
                        && ((GridView) price.findViewById(R.id.gv)).getAdapter().getCount() == items;
            }
        });
        return price;
    }

    private static String item(PriceActivity price, int position) {
        // Grid items are maps, and the shown name is read from name_cn.
        return (String) ((Map<?, ?>) ((GridView) price.findViewById(R.id.gv)).getAdapter().getItem(position)).get("name_cn");
    }

    private static RadioButton tab(PriceActivity price, int index) {
        return (RadioButton) ((RadioGroup) price.findViewById(R.id.rg_tab)).getChildAt(index);
    }

    @Test
    public void tabsOfTheChildTypesAndTheirItems() {
        final PriceActivity price = open("1", "服装服饰", 3, 3);
        assertEquals("上衣", tab(price, 0).getText().toString());
        assertEquals("裤装", tab(price, 1).getText().toString());
        assertEquals("外套", tab(price, 2).getText().toString());
        assertEquals("T恤", item(price, 0));
        // Clicking a tab loads that child type's items into the grid; the wait ends when the first
        // item becomes 西裤.
        tab(price, 1).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "西裤".equals(item(price, 0));
            }
        });
    }

    @Test
    public void anEmptyChildTypeEmptiesTheGridTid3HasNoTabs() {
        PriceActivity curtains = open("4", "窗帘", 2, 2);
        tab(curtains, 1).performClick();
        // An empty child type toasts that it has no items and empties the grid instead of keeping
        // the previous tab's items.
        awaitToast("该分类暂无物品");
        assertEquals(0, ((GridView) curtains.findViewById(R.id.gv)).getAdapter().getCount());

        // Category 3 has no tabs at all, and its own three items fill the grid.
        PriceActivity leather = open("3", "皮具", 0, 3);
        assertEquals("皮包", item(leather, 0));
    }

    @Test
    public void bookNeedsALogin() {
        PriceActivity price = open("3", "皮具", 0, 3);
        // When not logged in, 预约 sends the user to LoginActivity and keeps the price list open.
        click(price, R.id.btn_book);
        next(price, LoginActivity.class);
        assertFalse(price.isFinishing());

        login("13800000001");
        // After login, the same button starts BookActivity with the category and closes the price
        // list.
        click(price, R.id.btn_book);
        Intent book = shadowOf(price).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("3", book.getStringExtra("tid"));
        assertEquals("皮具", book.getStringExtra("title"));
        assertTrue(price.isFinishing());
    }
}
