/*
 * Checks the helpers the screens depend on by calling them directly, without starting any screen.
 * It covers JSON parsing into maps of strings, the form checks and the number and time formats in
 * Tools, and the province, city and town lookups in FindDB.
 */
package com.example.ttouch.pumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.ttouch.pumi.db.FindDB;
import com.example.ttouch.pumi.entity.Model;
import com.example.ttouch.pumi.entity.Sort;
import com.example.ttouch.pumi.utils.JsonUtil;
import com.example.ttouch.pumi.utils.Tools;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/** The rules the jobs rest on: parsing answers, the form checks and formats, the area data. */
public class RulesTest extends AppCase {

    @Test
    @SuppressWarnings("unchecked")
    public void parseJsonFinal() {
        // Every scalar comes back as a string, objects as HashMap and arrays as ArrayList, so
        // callers compare against strings such as "1" and "true".
        HashMap<String, Object> map = JsonUtil.parseJsonFinal(
                "{\"status\":1,\"ok\":true,\"data\":{\"page\":{\"totalPage\":2},"
                        + "\"result\":[{\"id\":7,\"price\":9.5,\"name\":\"朝阳\"}]}}");
        assertEquals("1", map.get("status"));
        assertEquals("true", map.get("ok"));
        HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
        assertEquals("2", ((HashMap<String, Object>) data.get("page")).get("totalPage"));
        HashMap<String, Object> row = ((ArrayList<HashMap<String, Object>>) data.get("result")).get(0);
        assertEquals("7", row.get("id"));
        assertEquals("9.5", row.get("price"));
        assertEquals("朝阳", row.get("name"));
        // Non-JSON and empty input both give an empty map rather than null, so callers can read
        // keys without a null check.
        assertTrue(JsonUtil.parseJsonFinal("<html>502 Bad Gateway</html>").isEmpty());
        assertTrue(JsonUtil.parseJsonFinal("").isEmpty());
    }

    @Test
    public void toolsChecksAndFormats() {
        assertTrue(Tools.isNull(null));
        // A whitespace-only string counts as empty.
        assertTrue(Tools.isNull("  "));
        assertFalse(Tools.isNull("a"));
        assertTrue(Tools.isMobileNO("13800138000"));
        // Ten digits fail and a leading 2 fails, while eleven digits starting with 1 pass.
        assertFalse(Tools.isMobileNO("1380013800"));
        assertFalse(Tools.isMobileNO("23800138000"));
        assertTrue(Tools.validatePhone("13800138000"));
        // Landlines with an area code and a dash pass, as mobiles do.
        assertTrue(Tools.validatePhone("010-12345678"));
        assertFalse(Tools.validatePhone("12345"));
        assertFalse(Tools.validatePhone("abc-defg"));
        assertEquals(12, Tools.formatInt(" 12 "));
        // Any non-digit other than surrounding spaces gives 0, and so does null.
        assertEquals(0, Tools.formatInt("12元"));
        assertEquals(0, Tools.formatInt(null));
        assertEquals("", Tools.formatString(null));
        TimeZone zone = TimeZone.getDefault();
        // The formatters use the default time zone, so it is fixed here to match the expected
        // strings and restored in finally so later tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("2023-11-15 06:13", Tools.formatTime("1700000000"));
            assertEquals("2023-11-15", Tools.formatDate("1700000000"));
            // Non-numeric input formats to an empty string.
            assertEquals("", Tools.formatTime("明天"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void areaData() {
        FindDB db = new FindDB(app());
        List<String> provinces = new ArrayList<String>();
        for (Sort sort : db.getProvinces()) {
            provinces.add(sort.getSortName());
        }
        // Compared as a list, so the order in which FindDB returns provinces is part of the rule.
        assertEquals(Arrays.asList("北京", "天津", "上海", "重庆", "广东", "江苏", "浙江"), provinces);
        assertEquals(Arrays.asList("朝阳", "海淀", "东城"), names(db.getCitys("1")));
        assertEquals(Arrays.asList("广州", "深圳"), names(db.getCitys("5")));
        assertEquals(Arrays.asList("天河", "越秀"), names(db.getTowns("10")));
        // The city id from getCitys is what getTowns takes, chaining the lookups from province to
        // city to town.
        assertEquals("10", db.getCitys("5").get(0).getId());
    }

    private static List<String> names(List<Model> models) {
        List<String> names = new ArrayList<String>();
        for (Model model : models) {
            names.add(model.getModelName());
        }
        return names;
    }
}
