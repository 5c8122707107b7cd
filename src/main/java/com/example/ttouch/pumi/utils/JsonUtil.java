/*
 * Turns JSON object text into plain Java collections by recursion. toMap walks object keys and
 * toList walks array indexes, and both hand each element to toValue. toValue picks the conversion,
 * so nested data comes back as HashMaps and ArrayLists whose leaves are all Strings.
 */
package com.example.ttouch.pumi.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {

    /**
     * 解析接口返回的json：对象转为HashMap，数组转为ArrayList，数字、布尔值、字符串都转为String，null转为""
     *
     * @param json 接口返回的内容
     * @return 解析失败时返回空的HashMap
     */
    public static HashMap<String, Object> parseJsonFinal(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private static ArrayList<Object> toList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.opt(i)));
        }
        return list;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }
}
