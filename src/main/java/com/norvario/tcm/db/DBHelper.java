/*
 * Wraps the book table of a local SQLite database behind static methods. init creates the shared
 * helper, the two query methods turn matching rows into JSON array strings, and the rest insert,
 * delete or check for a book by its s9id. init must run before any other call, and close releases
 * the helper.
 */
package com.norvario.tcm.db;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper {
    /**
     * Shared by every method and stays null until init is called.
     */
    static BookHelper bookHelper;

    public static void init(Context context){
        bookHelper = new BookHelper(context,"book_database");
    }

    public static void close(){
        bookHelper.close();
    }

    public static String getAllBooks() throws JSONException {
        JSONArray result = new JSONArray();
        // Each row becomes an object with id, name, author, cover and s9id as strings; an empty
        // table yields "[]".
        Cursor cursor = bookHelper.getReadableDatabase().rawQuery("select * from book",null);
        while(cursor.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",cursor.getString(cursor.getColumnIndex("id")));
            jsonObject.put("name",cursor.getString(cursor.getColumnIndex("name")));
            jsonObject.put("author",cursor.getString(cursor.getColumnIndex("author")));
            jsonObject.put("cover",cursor.getString(cursor.getColumnIndex("cover")));
            jsonObject.put("s9id",cursor.getString(cursor.getColumnIndex("s9id")));
            result.put(jsonObject);
        }
        cursor.close();
        return result.toString();
    }

    public static String searchBooks(String keyWord) throws JSONException {
        JSONArray result = new JSONArray();
        // The keyword is wrapped in percent signs, so "li" becomes "%li%" and matches any name or
        // author containing it. An empty keyword matches every row with a non-null name or author.
        Cursor cursor = bookHelper.getReadableDatabase().rawQuery("select * from book where name like ? or author like ?",new String[]{"%"+keyWord+"%","%"+keyWord+"%"});
        while(cursor.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",cursor.getString(cursor.getColumnIndex("id")));
            jsonObject.put("name",cursor.getString(cursor.getColumnIndex("name")));
            jsonObject.put("author",cursor.getString(cursor.getColumnIndex("author")));
            jsonObject.put("cover",cursor.getString(cursor.getColumnIndex("cover")));
            jsonObject.put("s9id",cursor.getString(cursor.getColumnIndex("s9id")));
            result.put(jsonObject);
        }
        cursor.close();
        return result.toString();
    }
    public static void deleteBookByS9id(String s9id){
        bookHelper.getWritableDatabase().execSQL("delete from book where s9id=?",new String[]{s9id});
    }

    /**
     * info must hold exactly name, s9id, author and cover, in that order; id is not supplied here.
     */
    public static void addBook(String[] info){
        bookHelper.getWritableDatabase().execSQL("insert into book (name,s9id,author,cover) values(? , ?, ? , ?)",info);
    }

    public static boolean isBookDownloaded(String s9id){
        // Returns true as soon as one matching row exists, so duplicate rows for one s9id give the
        // same result.
        Cursor cursor = bookHelper.getReadableDatabase().rawQuery("select * from book where s9id=?",new String[]{s9id});
        if(cursor.moveToNext()){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
