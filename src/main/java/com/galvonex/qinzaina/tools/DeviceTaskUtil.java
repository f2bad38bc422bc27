/*
 * Wraps DeviceTaskDBHelper so callers can record a device operation by name, set its state and
 * read the state back. Each call builds a new helper, and every row written here has type
 * TASK_TYPE.
 */
package com.galvonex.qinzaina.tools;

import android.content.Context;

import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;

public class DeviceTaskUtil {

    /**
     * Type 0 is none of the helper's TYPE_ values, so selectType for types 1 to 4 never counts
     * rows written here.
     */
    private static final int TASK_TYPE = 0;

    public static final int TASK_BEGIN = 0;

    public static final int TASK_SUCCEED = 1;

    public static final int TASK_FAILED = 2;

    public static void recordTask(Context context, String task) {
        // 操作设备时，记录操作信息
        DeviceTaskDBHelper db = new DeviceTaskDBHelper(context);
        db.insert(task, TASK_BEGIN, TASK_TYPE);

    }

    /**
     * Writes the given state back to the task's row, with TASK_TYPE.
     */
    public static void updateTask(Context context, String task, String state) {


        DeviceTaskDBHelper db = new DeviceTaskDBHelper(context);

        db.update(task, StringUtils.parseInt(state), TASK_TYPE);

    }

    public static int getTaskState(Context context, String task) {

        DeviceTaskDBHelper db = new DeviceTaskDBHelper(context);
        return db.getState(task);
    }
}
