/*
 * Opens the downloaded-book database under the given name at schema version 1 and creates the book
 * table on first use. onUpgrade does nothing.
 */
package com.norvario.tcm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 已下载图书的数据库
 */
public class BookHelper extends SQLiteOpenHelper {

    public BookHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table book (id integer primary key autoincrement, name text, author text, cover text, s9id text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
