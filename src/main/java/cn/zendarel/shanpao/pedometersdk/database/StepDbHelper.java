/*
 * Creates the step table on first open and, through onUpgrade, keeps existing rows when the schema
 * version changes.
 */
package cn.zendarel.shanpao.pedometersdk.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
public class StepDbHelper extends SQLiteOpenHelper {

    /**
     * The error handler is passed on to SQLiteOpenHelper, which calls it when the database file is
     * found corrupt.
     */
    public StepDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Thanks to if not exists, onUpgrade can rerun this on an existing table without
            // error; times and counts are integer columns and id autoincrements.
            db.execSQL("create table if not exists userstepinfo(" +
                    "id integer primary key autoincrement," +
                    "user_identity varchar(100)," +
                    "start_time integer," +
                    "finish_time integer," +
                    "step_num integer," +
                    "step_counter_num integer," +
                    "effective_time integer," +
                    "pre_active_time integer," +
                    "period_start_time integer" +
                    ")");
        } catch (Exception e) {
            // A failure is only printed, so the helper still opens even if the table was not
            // created.
            e.printStackTrace();
        }
    }

    /**
     * A version change keeps the stored steps; the table is only created when it is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onCreate(db);
    }
}
