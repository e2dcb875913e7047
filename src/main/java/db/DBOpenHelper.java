/*
 * Creates and upgrades the SQLite database "gprinter.db", which holds a single escSetting table of
 * printer and label settings; SettingDao opens it through this helper.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Every column except _id has a default, so a row inserted with only some values fills in the
     * rest, e.g. copy 1, length 100, standby 15.
     */
    String createTableSql = "CREATE TABLE escSetting(" +
            //_id
            "_id INTEGER NOT NULL PRIMARY KEY," + //主鍵
            //宽度
            "width INTEGER DEFAULT 0," +
            //份数
            "copy INTEGER DEFAULT 1," +
            //标签长度
            "length INTEGER DEFAULT 100," +
            //节能时间
            "standby INTEGER DEFAULT 15," +
            //标签长度模式
            "length_mode INTEGER DEFAULT 0," +
            //最近连接
            "conn_last_printer_ble_address VARCHAR(40) DEFAULT ''," +
            "conn_last_printer_ble_name VARCHAR(40) DEFAULT ''," +
            //模板方向
            "orientation INTEGER DEFAULT 0" +
            ")";

    /**
     * Raising this makes onUpgrade drop and rebuild escSetting, discarding every stored row.
     */
    private static int version = 2;

    public DBOpenHelper(Context context) {
        super(context, "gprinter.db", null, version);
    }

    //建表
    @Override
    public void onCreate(SQLiteDatabase db) {
        //插入建表语句
        db.execSQL(createTableSql);
    }

    //升级数据库
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //删除表结构
        db.execSQL("drop table if exists escSetting");
        //创建新的表结构
        db.execSQL(createTableSql);
    }
}
