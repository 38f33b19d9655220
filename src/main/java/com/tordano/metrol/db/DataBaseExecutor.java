/*
 * Wraps a single writable SQLite connection behind a lazily created singleton. All insert, update,
 * delete, query and raw SQL calls go through that one shared handle, which stays open until close
 * is called. Insert, raw query and invokeSql catch exceptions and log them, returning a fallback
 * value instead. Update, delete and the structured query let exceptions reach the caller.
 */
package com.tordano.metrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordano.metrol.Utils.Utils;

public class DataBaseExecutor
{
    private DataBaseHelper dbHelper; // 数据库帮助类

    private SQLiteDatabase db; // 数据库接口

    /**
     * Shared by every caller; after close it still points at the same, now closed, executor.
     */
    private static DataBaseExecutor instance; // 静态实例

    private DataBaseExecutor(Context context)
    {
        dbHelper = new DataBaseHelper(context);
        // The database opens once, here, and every method reuses this handle.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Only the context from the first call builds the instance; later calls ignore their context
     * argument.
     */
    public static DataBaseExecutor getInstance(Context context)
    {
        if (instance == null)
            instance = new DataBaseExecutor(context);
        return instance;
    }

    /*
     * 插入
     */
    public long insert(String tableName, ContentValues vs) {
        // Stays -1 when the database is closed or insert throws; SQLiteDatabase.insert itself also
        // returns -1 on failure.
        long result = -1;
        try {
            if (this.db.isOpen()) {
                Utils.print("插入数据表=" + tableName);
                result = this.db.insert(tableName, null, vs);
            }
        } catch (Exception ex) {
            Utils.print("插入数据表" + tableName + ",出现异常,异常信息为:" + ex.getMessage());
        }
        return result;
    }

    /*
     * 修改
     */
    public int update(String tableName, ContentValues vs, String whereCase, String[] whereValue)
    {
        return db.update(tableName, vs, whereCase, whereValue);
    }

    /*
     * 删除
     */
    public int delete(String tableName, String whereCase, String[] whereValue)
    {
        return db.delete(tableName, whereCase, whereValue);
    }

    /*
     * 查询
     */
    public Cursor query(String tableName, String[] columns, String whereCase,
                           String[] whereValue, String groupBy, String having, String orderBy)
    {
        // With no limit given, at most 20 rows come back.
        return query(tableName, columns, whereCase, whereValue, groupBy, having, orderBy, "20");
    }

    public Cursor query(String tableName, String[] columns, String whereCase, String[] whereValue,
                           String groupBy, String having, String orderBy, String limit)
    {
        return db.query(tableName, columns, whereCase, whereValue, groupBy, having, orderBy, limit);
    }

    /*
     * sql语句
     */
    public Cursor queryBySql(String sql)
    {
        return queryBySql(sql, null);
    }

    public Cursor queryBySql(String sql, String[] selectionArgs) {
        // On a SQL error this returns null, so callers must null-check the cursor and close it
        // when done.
        Cursor c = null;
        try {
            c = this.db.rawQuery(sql, selectionArgs);
        } catch (Exception ex) {
            Utils.print("执行SQL语句=" + sql + "异常" + ex.getMessage());
        }
        return c;
    }

    public void invokeSql(String sql)
    {
        try
        {
            this.db.execSQL(sql);
        }
        catch (Exception ex)
        {
            Utils.print("执行SQL语句=" + sql + "异常" + ex.getMessage());
        }
    }

    public void close()
    {
        // Closes the shared handle, but the singleton is not reset. After this, insert returns -1
        // because isOpen is false, while the other methods throw.
        this.db.close();
    }
}
