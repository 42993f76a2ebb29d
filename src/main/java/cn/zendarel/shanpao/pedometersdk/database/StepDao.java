/*
 * Keeps daily step records in a local SQLite table, in practice one row per day, matched by the
 * day's start time. A single shared instance opens the database in its constructor. Every read and
 * write goes through the private query, insert, update and delete wrappers, which return null, -1,
 * false or 0 when the database is missing. getTodayEntity loads or builds today's record.
 * checkEntity decides when to persist it and reports day or five-minute period changes.
 * getRecentEntities reads back up to six days, and close releases the database and the shared
 * instance.
 */
package cn.zendarel.shanpao.pedometersdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;
import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometerlib.utils.PLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作
 */
public class StepDao {
    private Context context = null;
    private StepDbHelper dbHelper = null;
    /**
     * Opened once in the constructor and shared by every wrapper; null after close, which turns
     * each wrapper into a no-op.
     */
    private SQLiteDatabase db = null;
    private final String dbName = "sdk_stepdata";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private final int dbVersion = 2;

    /**
     * Shared instance handed out by getInstance; close resets it so the next call opens a fresh
     * database.
     */
    public static StepDao instance = null;

    public StepDao(Context context) {
        this.context = context;
        DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {

            @Override
            public void onCorruption(SQLiteDatabase database) {
                // On corruption only the helper reference is dropped; the open db field is left as
                // it was.
                dbHelper = null;
            }
        };
        dbHelper = new StepDbHelper(this.context, dbName, null, dbVersion, errorHandler);
        if (dbHelper != null) {
            // Opening for writing here runs the helper's onCreate or onUpgrade as needed before
            // any query.
            db = dbHelper.getWritableDatabase();
        }

    }

    /**
     * Returns the number of rows removed, or 0 without touching the database when db, table or
     * whereClause is null.
     */
    private int delete(String table, String whereClause, String[] whereArgs) {
        int rows = 0;
        if (db != null && table != null && whereClause != null) {
            rows = db.delete(table, whereClause, whereArgs);
        }
        return rows;

    }

    /**
     * Returns the new row id, or -1 when the values are empty, the database is closed or the
     * insert throws.
     */
    private synchronized long insert(String table, String nullColumnHack, ContentValues values) {
        if (values == null || values.size() == 0 || table == null || db == null) {
            return -1;
        }
        long id = -1;
        try {
            id = db.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Returns an open cursor that the caller must close, or null when the database is closed or
     * the query fails.
     */
    private synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {

        Cursor cursor = null;
        if (db != null && table != null) {
            try {
                cursor = db.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Copies the cursor's current row into a new entity, so the cursor must already sit on a row.
     */
    private UserStepInfoEntity readEntity(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        UserStepInfoEntity entity = new UserStepInfoEntity();
        entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
        entity.setUserIdentity(cursor.getString(cursor.getColumnIndex("user_identity")));
        entity.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
        entity.setFinishTime(cursor.getLong(cursor.getColumnIndex("finish_time")));
        entity.setStepNum(cursor.getInt(cursor.getColumnIndex("step_num")));
        entity.setmStepCountNum(cursor.getInt(cursor.getColumnIndex("step_counter_num")));
        entity.setEffectiveStepTime(cursor.getLong(cursor.getColumnIndex("effective_time")));
        entity.setStepServicePreActiveTime(cursor.getLong(cursor.getColumnIndex("pre_active_time")));
        entity.setStepPeriodStartTime(cursor.getLong(cursor.getColumnIndex("period_start_time")));
        return entity;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context from the first
     * call is kept and later ones are ignored.
     */
    public static synchronized StepDao getInstance(Context context) {
        if (instance == null) {
            instance = new StepDao(context);
        }
        return instance;
    }

    /**
     * True only when at least one row changed; false for bad arguments, a thrown error or a where
     * clause matching nothing.
     */
    private synchronized boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (db == null || table == null || values == null || values.size() == 0) {
            return false;
        }
        int rows = 0;
        try {
            rows = db.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rows > 0;
    }

    /**
     * Upserts by start time: an existing row with the same start_time is overwritten, otherwise a
     * new row is inserted and its id copied back into the entity.
     */
    private boolean save(UserStepInfoEntity entity) {
        boolean succ = false;
        if (entity != null) {
            if (!this.exists("userstepinfo", null, "start_time=?", new String[]{String.valueOf(entity.getStartTime())}, null, null, null, "1")) {
                // A new record must have id 0; with a positive id nothing is written and false is
                // returned.
                if (entity.getId() > 0) {
                    PLog.p("===StepServiceSDKDebug===计步数据ID应该为0，但是不为0");
                } else {
                    long id = insert("userstepinfo", null, toValues(entity));
                    // insert reports failure as -1, so only a positive id counts as saved.
                    if (id > 0) {
                        entity.setId((int) id);
                        succ = true;
                    } else {
                        succ = false;
                    }
                }
            } else {
                succ = update("userstepinfo", toValues(entity), "start_time=?", new String[]{String.valueOf(entity.getStartTime())});
            }
        }
        return succ;
    }

    private synchronized boolean exists(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        // moveToFirst is true only if the query returned at least one row.
        boolean found = cursor != null && cursor.moveToFirst(); // 游标不为null，并将游标移到首位
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    /**
     * The id column is left out, so inserts get an autoincrement id and updates never change it.
     */
    private ContentValues toValues(UserStepInfoEntity entity) {
        if (entity == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("user_identity", entity.getUserIdentity());
        values.put("start_time", entity.getStartTime());
        values.put("finish_time", entity.getFinishTime());
        values.put("step_num", entity.getStepNum());
        values.put("step_counter_num", entity.getmStepCountNum());
        values.put("effective_time", entity.getEffectiveStepTime());
        values.put("pre_active_time", entity.getStepServicePreActiveTime());
        values.put("period_start_time", entity.getStepPeriodStartTime());
        return values;
    }

    // 返回状态位：1 表示日期变更，2 表示周期变更
    public int checkEntity(UserStepInfoEntity entity, boolean force) {
        boolean diffDate = false;
        boolean diffPeriod = false;
        int status = 0;

        if (entity != null) {
            long todayStartTime = DateUtil.getTodayStartMillis();
            // 日期变更
            if (entity.getStartTime() != todayStartTime) {
                diffDate = true;
                status = status | 1;
            }
            //周期变更
            long currentTime = 0;
            // The period is checked only on the same day, so the result is 0, 1 or 2 and never
            // both bits. A record from yesterday gives 1, while today's record whose period began
            // six minutes ago gives 2 and restarts the period now.
            if (!diffDate) {
                currentTime = System.currentTimeMillis();
                // 300000 ms is five minutes.
                if (currentTime - entity.getStepPeriodStartTime() > 300000) {
                    status = status | 2;
                    diffPeriod = true;
                    entity.setStepPeriodStartTime(currentTime);
                }
            }

            //日期、周期变更或强制时保存
            if (diffDate || diffPeriod || force) {
                // The record is stamped with the save time before it is written, so a finished
                // day's row keeps the time of its last save.
                currentTime = System.currentTimeMillis();
                entity.setStepServicePreActiveTime(currentTime);
                entity.setFinishTime(currentTime);

                // save's result is ignored; the returned status reflects only the detected
                // changes.
                save(entity);
            }

            if (diffDate) {//日期更新，清零
                // The reset comes after the save, so the old day's totals are stored first.
                entity.resetToNewDay();
            }
        }
        return status;
    }

    /**
     * Returns an entity in every case: today's stored row if one exists, otherwise a new one whose
     * start is DateUtil's start of today.
     */
    public UserStepInfoEntity getTodayEntity(String userId) {

        UserStepInfoEntity entity = new UserStepInfoEntity();

        long todayStartTime = DateUtil.getTodayStartMillis();

        // Only start_time is matched, so a row is found whatever its user identity; the identity
        // is then set from userId.
        Cursor cursor = this.query("userstepinfo", null, "start_time=?", new String[]{String.valueOf(todayStartTime)}, null, null, null, "1");

        if (cursor != null && cursor.moveToFirst()) {
            entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
            entity.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
            entity.setFinishTime(cursor.getLong(cursor.getColumnIndex("finish_time")));
            entity.setStepNum(cursor.getInt(cursor.getColumnIndex("step_num")));
            entity.setmStepCountNum(cursor.getInt(cursor.getColumnIndex("step_counter_num")));
            entity.setEffectiveStepTime(cursor.getLong(cursor.getColumnIndex("effective_time")));
            entity.setStepServicePreActiveTime(cursor.getLong(cursor.getColumnIndex("pre_active_time")));
            entity.setStepPeriodStartTime(cursor.getLong(cursor.getColumnIndex("period_start_time")));
        } else {
            entity.setStartTime(todayStartTime);
            entity.setStepServicePreActiveTime(System.currentTimeMillis());
        }
        if (cursor != null) {
            cursor.close();
        }
        entity.setUserIdentity(userId);
        // The period start is reset to now on every load, so checkEntity's five-minute period
        // counts from this call.
        entity.setStepPeriodStartTime(System.currentTimeMillis());
        return entity;
    }

    /**
     * Returns null, not an empty list, when no row qualifies.
     */
    public List<UserStepInfoEntity> getRecentEntities() {
        List<UserStepInfoEntity> entities = null;
        long todayStartTime = DateUtil.getTodayStartMillis();

        // Rows up to and including today, at most six, with no ordering requested.
        Cursor cursor = this.query("userstepinfo", null, "start_time<=?", new String[]{String.valueOf(todayStartTime)}, null, null, null, "6");
        if (cursor != null && cursor.moveToFirst()) {
            entities = new ArrayList<UserStepInfoEntity>();
            // Steps back before the first row so that the moveToNext loop also reads it.
            cursor.moveToPrevious();
            while (cursor.moveToNext()) {
                UserStepInfoEntity entity = readEntity(cursor);
                if (entity != null) {
                    entities.add(entity);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return entities;
    }

    /**
     * Deletes every row sharing the entity's start time, but never today's.
     */
    public void deleteEntity(UserStepInfoEntity entity) {

        if (entity != null) {
            long currentTime = DateUtil.getTodayStartMillis();
            if (currentTime != entity.getStartTime()) {
                delete("userstepinfo", "start_time=?", new String[]{String.valueOf(entity.getStartTime())});
            }
        }
    }

    public void close() {
        // Clearing instance lets getInstance build a new DAO; this object can't be reused because
        // its db and helper are nulled.
        instance = null;
        if (db != null) {
            db.close();
            db = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        context = null;
    }
}
