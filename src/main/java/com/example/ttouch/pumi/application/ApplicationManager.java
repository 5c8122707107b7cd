/*
 * Keeps two static, process-wide collections of open activities, one for the main flow and one for
 * enlarged-image screens, so that either group can later be finished together. Screens register
 * themselves through the add methods, and the finish methods call finish on each non-null entry
 * and then empty the collection.
 */
package com.example.ttouch.pumi.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ApplicationManager {

    /**
     * 首页的所有activity
     */
    public static Stack<Activity> activities;


    /**
     * 放大显示图片的所有activity
     */
    public static List<Activity> imgsActivity;

    public ApplicationManager() {

    }

    /**
     * 添加首页的activity
     *
     * @param activity
     */
    public static void addActivity(Activity activity) {
        // The collection is created on first registration, so the field stays null until then.
        if (activities == null) {
            activities = new Stack<Activity>();
        }
        activities.add(activity);
    }

    /**
     * 添加放大显示图片的activity
     *
     * @param activity
     */
    public static void addImgActivity(Activity activity) {
        if (imgsActivity == null) {
            imgsActivity = new ArrayList<Activity>();
        }
        imgsActivity.add(activity);
    }

    /**
     * 结束所有activity
     */
    public static void finishAllActivity() {
        try {
            // Before any addActivity call the stack is still null and size() throws; the catch
            // prints the exception and the call finishes nothing.
            for (int i = 0, size = activities.size(); i < size; i++) {
                if (null != activities.get(i)) {
                    activities.get(i).finish();
                }
            }
            // The stack is cleared after finishing so a later call does not finish the same
            // activities again.
            activities.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束放大显示图片所有activity
     */
    public static void finshImgActivity() {
        try {
            for (int i = 0, size = imgsActivity.size(); i < size; i++) {
                if (null != imgsActivity.get(i)) {
                    imgsActivity.get(i).finish();
                }
            }
            imgsActivity.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出所有activity
     */
    public static void AppExit() {
        try {
            finishAllActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
