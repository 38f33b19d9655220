/*
 * Creates and versions the local SQLite file that holds an Account table with an auto-increment ID
 * and two nullable text columns. Every constructor ends up passing the fixed version constant.
 * Creation builds the table inside a transaction and logs failures instead of throwing. Upgrading
 * from any version other than the current one drops Account and rebuilds it, so stored rows are
 * lost.
 */
package com.tordano.metrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordano.metrol.Utils.Utils;

public class DataBaseHelper extends SQLiteOpenHelper
{
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "MetroPayDB.db";

    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        // The version argument is ignored; DB_VERSION is always used.
        super(context, name, factory, DB_VERSION);
    }

    public DataBaseHelper(Context context, String name)
    {
        this(context, name, null, DB_VERSION);
    }

    public DataBaseHelper(Context context)
    {
        this(context, DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
        	createAccountTable(db);
        	
        }
        catch (Exception ex)
        {
            Utils.print("创建帐号表异常" + ex.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An old version equal to DB_VERSION (1) keeps the data; any other value goes to the
        // drop-and-recreate branch.
        switch (oldVersion)
        {
            case DB_VERSION:
                break;
            default:
            	db.execSQL("DROP TABLE IF EXISTS Account");
                onCreate(db);
                break;
        }
    }
    
    
    

    /**
     * 创建表Account
     */
    private static void createAccountTable(SQLiteDatabase db)  {
        try {
            // The transaction begins only when the database is open, yet endTransaction in finally
            // runs in every case.
            if (db.isOpen()) {
                db.beginTransaction();
            }

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("create table Account ( ");
            stringBuilder.append("ID integer PRIMARY KEY autoincrement,");
            stringBuilder.append("Passwd nvarchar(100) null,");
            stringBuilder.append("AccountId nvarchar(100) null )");
          
            try {
                db.execSQL(stringBuilder.toString());
            } catch (Exception ex) {
                Utils.print("创建帐号表异常" + ex.getMessage());
            }

            // This runs even when the CREATE failed, because the inner catch swallows that error.
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // 忽略事务异常
        }
        finally
        {
            db.endTransaction();
        }
    }
}
