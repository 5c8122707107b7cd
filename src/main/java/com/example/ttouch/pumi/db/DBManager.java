/*
 * openDatabase reuses an existing area.db file as it is and fills only a new one. If reading the
 * script fails, the partial file is deleted so that the next call starts over.
 */
package com.example.ttouch.pumi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.ttouch.pumi.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 地区数据库：首次使用时由res/raw/area.sql生成area.db
 */
public class DBManager {

    private static final String DB_NAME = "area.db";
    private Context context;

    public DBManager(Context context) {
        this.context = context;
    }

    public SQLiteDatabase openDatabase() {
        File file = context.getDatabasePath(DB_NAME);
        if (file.exists()) {
            return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        // The databases directory may not exist yet, and openOrCreateDatabase needs the parent
        // directory to be present.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            fill(db);
        } catch (IOException e) {
            // Closes and deletes the half-built file; otherwise later calls would find it and open
            // it without the missing rows. The error is then rethrown as an unchecked exception.
            db.close();
            context.deleteDatabase(DB_NAME);
            throw new RuntimeException(e);
        }
        return db;
    }

    /**
     * 逐行执行area.sql（每行一条语句）
     */
    private void fill(SQLiteDatabase db) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.area), "UTF-8"));
        // All statements run in one transaction: if any line throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every statement.
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines that are empty or whitespace-only are skipped rather than passed to
                // execSQL.
                if (line.trim().length() > 0) {
                    db.execSQL(line);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }
}
