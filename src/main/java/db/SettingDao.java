/*
 * Reads and writes the escSetting table, opening a short-lived database connection on each call.
 * queryTable opens the database and returns a cursor that closes that connection when the cursor
 * itself is closed. Each getter reads one column from the first row and then closes the cursor,
 * while insertRow opens, inserts and closes on its own.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

//escSetting表数据库操作
public class SettingDao {

    /**
     * Reads the first row only; if the table holds no rows, moveToFirst returns false and getInt
     * throws instead of returning the column default.
     */
    public static int getWidth(Context context) {

        Cursor c = queryTable(context, "escSetting", new String[]{"width"});
        c.moveToFirst();
        int width = c.getInt(c.getColumnIndex("width"));
        c.close();
        return width;
    }

    public static long insertRow(Context context,String table_name, ContentValues values) {
        DBOpenHelper openHelper = new DBOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails; a row whose _id already exists counts
        // as a failure.
        long _id = db.insert(table_name, null, values);
        db.close();
        return _id;
    }

    /**
     * The caller owns the returned cursor and must close it; closing it also closes the database
     * handle opened here.
     */
    public static Cursor queryTable(Context context, String table_name, String[] columns) {
        DBOpenHelper openHelper = new DBOpenHelper(context);
        // The handle has to stay open until the wrapper is closed, because the returned cursor
        // still reads from it.
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        return new CursorWrapper(db.query(table_name, columns, null, null, null, null, null)) {
            @Override
            public void close() {
                // Closes the cursor before its database, so the cursor is released while its
                // connection still exists.
                super.close();
                db.close();
            }
        };
    }

    public static int getCopy(Context context) {
        Cursor c = queryTable(context, "escSetting", new String[]{"copy"});
        c.moveToFirst();
        int copy = c.getInt(c.getColumnIndex("copy"));
        c.close();
        return copy;
    }

    /**
     * Used by the later getters, with the same empty-table behaviour as getWidth, because the
     * result of moveToFirst is ignored.
     */
    private static Cursor queryFirstRow(Context context, String table_name, String[] columns) {
        Cursor c = queryTable(context, table_name, columns);
        c.moveToFirst();
        return c;
    }

    public static int getLength(Context context) {
        Cursor c = queryTable(context, "escSetting", new String[]{"length"});
        c.moveToFirst();
        int length = c.getInt(c.getColumnIndex("length"));
        c.close();
        return length;
    }

    public static int getLengthMode(Context context) {
        Cursor c = queryFirstRow(context, "escSetting", new String[]{"length_mode"});
        int length_mode = c.getInt(c.getColumnIndex("length_mode"));
        c.close();
        return length_mode;
    }

    public static int getOrientation(Context context) {
        Cursor c = queryFirstRow(context, "escSetting", new String[]{"orientation"});
        int orientation = c.getInt(c.getColumnIndex("orientation"));
        c.close();
        return orientation;
    }

    public static String getConnLastPrinterBleAddress(Context context) {
        Cursor c = queryFirstRow(context, "escSetting", new String[]{"conn_last_printer_ble_address"});
        // A row inserted without this column gets the column's string default rather than null; a
        // NULL that was stored explicitly comes back as null.
        String address = c.getString(c.getColumnIndex("conn_last_printer_ble_address"));
        c.close();
        return address;
    }

    public static String getConnLastPrinterBleName(Context context) {
        Cursor c = queryFirstRow(context, "escSetting", new String[]{"conn_last_printer_ble_name"});
        String name = c.getString(c.getColumnIndex("conn_last_printer_ble_name"));
        c.close();
        return name;
    }
}
