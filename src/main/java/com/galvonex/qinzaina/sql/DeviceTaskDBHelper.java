/*
 * Keeps a local SQLite log of device operations in one task table, each row holding a task name,
 * the time it was written, a state and a type. Callers write rows with insert, change state and
 * type by task name with update, and read the state back with getState. selectType asks whether a
 * type has a row younger than five minutes. On their normal path, insert, update, delete, getState
 * and selectType close the database before returning, while select and selectAll hand back a
 * cursor that is still open.
 */
package com.galvonex.qinzaina.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvonex.qinzaina.tools.DateUtil;

public class DeviceTaskDBHelper extends SQLiteOpenHelper {

    public static final String ID = "_id";
    public static final String TASK = "task"; // 任务名称
    public static final String TIME = "time"; // 任务时间
    public static final String STATE = "state"; // 任务状态
    public static final String TYPE = "type"; // 任务类型
    // 任务状态类型
    public static final int STATE_FAIL = -1;
    public static final int STATE_BEGIN = 0;
    public static final int STATE_SUCCESS = 1;
    // 任务类型
    public static final int TYPE_BIND = 1; //绑定
    public static final int TYPE_CLOCK = 2; //校准
    public static final int TYPE_FAMILY = 3; //迷你家庭
    public static final int TYPE_LOCATION = 4; //定位

    /**
     * Cursor positions of each column; they follow the column order of the CREATE TABLE in
     * onCreate, which a query with null columns returns, so the two must change together.
     */
    public static final int ID_INDEX = 0;
    public static final int TASK_INDEX = 1;
    public static final int TIME_INDEX = 2;
    public static final int STATE_INDEX = 3;
    public static final int TYPE_INDEX = 4;

    public static final String DATABASE_NAME = "device.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "task";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), the age limit selectType applies to a
     * row's time.
     */
    private static final long TASK_TIMEOUT = 5 * 60 * 1000L;//超时时间 5*60秒

    public DeviceTaskDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // TIME is stored as the TEXT that DateUtil.getCurrentTime returns, and _id is assigned by
        // SQLite on each insert.
        String sql = "CREATE TABLE " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TASK + " TEXT," + TIME + " TEXT," + STATE + " INTEGER," + TYPE + " INTEGER)";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and every recorded task with it, then rebuilds the
        // schema through onCreate.
        String sql = "drop table if exists " + TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    public Cursor selectAll() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        // A failed query is swallowed and null is returned, so callers must check for null before
        // reading.
        try
        {
            c = db.query(TABLE_NAME, null, null, null, null, null, null);
        } catch (Exception e)
        {
        }
        return c;
    }

    /**
     * 查询; the database stays open for the returned cursor, so the caller closes it after reading.
     */
    public Cursor select(String column, String value) {

        String selection;
        String[] selectionArgs;

        // Only the value is bound as a parameter; column is pasted into the SQL text, so it must
        // be one of the column constants above.
        selection = column + "=?";
        selectionArgs = new String[]{value};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try
        {
            //查询并获得游标
            cursor = db.query(TABLE_NAME,
                    null,  //查询所有字段
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
        } catch (Exception e)
        {
        }
        return cursor;
    }


    /**
     * 查询
     */
    public Boolean selectType(int type) {

        // The type is bound as text, so 2 becomes "2"; the INTEGER affinity of the type column
        // still lets it match stored integers.
        Cursor cursor = select(TYPE, type + "");
        // moveToNext on a fresh cursor lands on the first row. The loop returns true at the first
        // row whose DateUtil.getTimeDif from its time to now is at most 300000, and false if no
        // row qualifies.
        if (cursor != null && cursor.moveToNext())
        {
            while (!cursor.isAfterLast())
            {
                String time = cursor.getString(TIME_INDEX);
                String timeNow = DateUtil.getCurrentTime();
                long timeDif = DateUtil.getTimeDif(time, timeNow);
                if (timeDif <= TASK_TIMEOUT)
                {
                    cursor.close();
                    // close() shuts the helper's database, so the next call on this helper reopens
                    // it.
                    close();
                    return true;
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        close();
        return false;
    }

    /**
     * 查询
     */
    public int getState(String value) {

        String selection = TASK + "=?";
        String[] selectionArgs = new String[]{value};

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        // 0 is returned when no row has this task name or the query throws, and that reads the
        // same as STATE_BEGIN.
        int s = 0;

        try
        {
            cursor = db.query(TABLE_NAME,
                    null,  //查询所有字段
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            // If several rows share the task name, only the first one returned is read.
            if (cursor.moveToFirst()) s = cursor.getInt(STATE_INDEX);
            db.close();
        } catch (Exception e)
        {
        }

        return s;

    }


    /**
     * 插入
     */
    public long insert(String task, int state, int type) {
        ContentValues cv = new ContentValues();
        cv.put(TASK, task);
        // The row's time is set only here; update leaves it unchanged, so selectType measures age
        // from insertion.
        cv.put(TIME, DateUtil.getCurrentTime());
        cv.put(STATE, state);
        cv.put(TYPE, type);

        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        long iResult = db.insert(TABLE_NAME, null, cv);

        if (db != null)
        {
            db.close();
        }

        return iResult;
    }

    /**
     * 更新 数据
     */
    public long update(String task, int state, int type) {
        ContentValues cv = new ContentValues();
        cv.put(TASK, task);
        cv.put(STATE, state);
        cv.put(TYPE, type);
        SQLiteDatabase db = this.getWritableDatabase();

        int iResult = 0;
        // A null task skips the update and returns 0. Otherwise every row with that task name gets
        // the new state and type, and the number of changed rows is returned.
        if (task != null)
        {
            iResult = db.update(TABLE_NAME, cv, TASK + "=?", new String[]{task});
        }

        if (db != null)
        {
            db.close();
        }
        return iResult;
    }

    /**
     * 删除
     */
    public void delete(int id) {

        SQLiteDatabase db = this.getWritableDatabase();

        // The id is bound as its decimal string, so only the row with that _id is removed.
        String where = ID + " = ?";

        String[] wherevalues = {Integer.toString(id)};

        db.delete(TABLE_NAME, where, wherevalues);

        if (db != null)
        {
            db.close();
        }

    }

}
