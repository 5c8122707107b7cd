/*
 * Static helpers the screens share: loose conversion of parsed values to String, int and boolean,
 * phone checks by regular expression, toasts, screen metrics and dp conversion, Unix-seconds
 * formatting, and opening the dialer. The converters all go through formatString, so a null value
 * gives "", 0 or false instead of throwing.
 */
package com.example.ttouch.pumi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

    public static String formatString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 转为int，无法转换时返回0
     */
    public static int formatInt(Object obj) {
        try {
            // The text is trimmed first, so " 12 " gives 12. Decimals such as "1.5", empty text
            // and numbers past the int range all give 0.
            return Integer.parseInt(formatString(obj).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean formatBoolean(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        String str = formatString(obj).trim();
        // Only "true" in any letter case or "1" counts as true. "yes" or "0" give false.
        return str.equalsIgnoreCase("true") || str.equals("1");
    }

    /**
     * 为null或空白
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 手机号码：1开头的11位数字
     */
    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("^1\\d{10}$");
    }

    /**
     * 手机号码或固定电话（如010-12345678、0755-1234567、12345678）
     */
    public static boolean validatePhone(String phone) {
        // The landline branch takes an optional area code (0 followed by 2 or 3 digits, with an
        // optional dash) and then 7 or 8 digits. 0755-1234567 matches; 12345 does not.
        return isMobileNO(phone) || (phone != null && phone.matches("^(0\\d{2,3}-?)?\\d{7,8}$"));
    }

    public static void MyToast(Context context, String msg) {
        showToast(context, msg);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 屏幕尺寸（px）
     *
     * @return {宽, 高}
     */
    public static int[] ScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int DPtoPX(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Unix时间（秒）转为yyyy-MM-dd HH:mm
     */
    public static String formatTime(String time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * Unix时间（秒）转为yyyy-MM-dd
     */
    public static String formatDate(String time) {
        return format(time, "yyyy-MM-dd");
    }

    private static String format(String time, String pattern) {
        try {
            // The input is in seconds, hence the times 1000 for Date. Null or non-numeric text
            // lands in the catch and gives "". The default locale and time zone apply.
            long seconds = Long.parseLong(time.trim());
            return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 打开拨号界面
     */
    public static void callPhone(String phone, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }
}
