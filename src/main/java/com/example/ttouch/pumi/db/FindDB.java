/*
 * Reads area records from a SQLite table named city, in which each row points to its parent
 * through pid, and turns them into lists for pickers. Provinces are the rows with pid 0, and
 * cities and towns are the children of a given id. Every query method first opens the database
 * through DBManager if the shared static handle is missing or closed. It then walks the cursor,
 * copies the id and name columns into entity objects, and closes the cursor in a finally block.
 */
package com.example.ttouch.pumi.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.ttouch.pumi.entity.Model;
import com.example.ttouch.pumi.entity.Sort;

import java.util.ArrayList;
import java.util.List;

public class FindDB {

    /**
     * The handle is static, so every FindDB instance shares it, and closing it through any
     * instance closes it for all of them.
     */
    private static SQLiteDatabase database;
    private DBManager dBManager;


    /**
     * 创建数据库管理对象
     *
     * @param context 应用程序上下文环境
     */
    public FindDB(Context context) {
        dBManager = new DBManager(context);
    }


    /**
     * 打开数据库
     */
    protected void openDataBase() {
        // This replaces the shared handle with whatever DBManager opens.
        database = dBManager.openDatabase();
    }


    /**
     * 关闭数据库
     */
    protected void closeDataBase() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * 获取配送省份
     *
     * @return
     */
    public List<Sort> getProvinces() {
        if (database == null || !database.isOpen()) {
            openDataBase();
        }
        String sql = "SELECT * from city where pid = 0 order by sort asc";
        // Rows come back sorted by the sort column, and each one becomes a Sort with its id and
        // name.
        Cursor cur = database.rawQuery(sql, null);
        if (null != cur) {
            try {
                int number = cur.getCount();
                // The list is sized with the row count; on zero rows moveToFirst fails and an
                // empty list is returned.
                List<Sort> groups = new ArrayList<Sort>(number);
                if (cur.moveToFirst()) {
                    do {
                        String name = cur.getString(cur.getColumnIndex("name"));
                        String id = cur.getString(cur.getColumnIndex("id"));
                        Sort pro = new Sort();
                        pro.setId(id);
                        pro.setSortName(name);
                        groups.add(pro);
                    } while (cur.moveToNext());
                }
                return groups;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
        // Reached after an exception while reading the rows, so callers then get null instead of a
        // list.
        return null;
    }


    /**
     * 查询对应的城市
     *
     * @param provinceId 省份编号
     * @return
     */
    public List<Model> getCitys(String provinceId) {
        if (database == null || !database.isOpen()) {
            openDataBase();
        }
        // Ids 1 to 4 are swapped for 36 to 39 before the query, so "2" looks up the children of
        // pid 37, and other ids are used as given. A non-numeric id makes parseInt throw a
        // NumberFormatException, which is not caught here.
        switch (Integer.parseInt(provinceId)) {
            case 1:
                provinceId = "36";
                break;
            case 2:
                provinceId = "37";
                break;
            case 3:
                provinceId = "38";
                break;
            case 4:
                provinceId = "39";
                break;
        }
        // The id is placed inside quotes in the SQL text, and the children come back ordered by
        // the sort column.
        String sql = "SELECT * from city where pid ='" + provinceId + "' order by sort asc";
        Cursor cur = database.rawQuery(sql, null);
        if (null != cur) {
            try {
                int number = cur.getCount();
                List<Model> groups = new ArrayList<Model>(number);
                if (cur.moveToFirst()) {
                    do {
                        String name = cur.getString(cur.getColumnIndex("name"));
                        String id = cur.getString(cur.getColumnIndex("id"));
                        Model city = new Model();
                        city.setId(id);
                        city.setModelName(name);
                        groups.add(city);
                    } while (cur.moveToNext());
                }
                // Any exception while reading is swallowed without logging, and the method falls
                // through to return null.
                return groups;
            } catch (Exception e) {

            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
        return null;
    }

    /**
     * 查询对应的城镇
     *
     * @param cityId 城市编号
     * @return
     */
    public List<Model> getTowns(String cityId) {
        if (database == null || !database.isOpen()) {
            openDataBase();
        }
        // The same 1 to 4 remapping as in getCitys is applied here to the city id.
        switch (Integer.parseInt(cityId)) {
            case 1:
                cityId = "36";
                break;
            case 2:
                cityId = "37";
                break;
            case 3:
                cityId = "38";
                break;
            case 4:
                cityId = "39";
                break;
        }
        // Unlike the getCitys query, this one has no order clause, so rows come back in whatever
        // order SQLite yields them.
        String sql = "SELECT * from city where pid ='" + cityId + "'";
        Cursor cur = database.rawQuery(sql, null);
        if (null != cur) {
            try {
                int number = cur.getCount();
                List<Model> groups = new ArrayList<Model>(number);
                if (cur.moveToFirst()) {
                    do {
                        String name = cur.getString(cur.getColumnIndex("name"));
                        String id = cur.getString(cur.getColumnIndex("id"));
                        Model city = new Model();
                        city.setId(id);
                        city.setModelName(name);
                        groups.add(city);
                    } while (cur.moveToNext());
                }
                return groups;
            } catch (Exception e) {

            } finally {
                cur.close();
            }
        } else {
            cur.close();
        }
        return null;
    }


    /**
     * 删除数据库
     *
     * @param context 应用程序上下文环境
     */
    public void deleteDataBase(Context context) {
        // Removes the database file named area.db from the app's private storage through the
        // Context.
        context.deleteDatabase("area.db");
    }

}
