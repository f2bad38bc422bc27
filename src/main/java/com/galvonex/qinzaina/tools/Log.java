/*
 * Wraps android.util.Log so messages are written only when the ApplicationInfo given to init has
 * FLAG_DEBUGGABLE set; before init, every call is silent and null messages are dropped. timeBegin
 * stores the current time in the shared mTime field, and timeLog prints the milliseconds elapsed
 * since then. d splits long text into chunks of logSize characters.
 */
package com.galvonex.qinzaina.tools;

import android.content.pm.ApplicationInfo;

public class Log {
    private static int logSize = 1000;  //打印大小

    public static void timeBegin(String tag,String log)
    {
        if(isDebug())
        {
            if(log != null)
            {
                // mTime is a single static value, so timing runs started from different places
                // overwrite each other.
                mTime = System.currentTimeMillis();
                android.util.Log.v(tag, log + ": "+ mTime);
            }
        }
    }
    public static void timeLog(String tag,String log)
    {
        if(isDebug())
        {
            if(log != null)
            {
                Long time = System.currentTimeMillis() - mTime;
                android.util.Log.v(tag, log + ": "+ time);
            }
        }
    }
    public static void v(String tag, String log) {
        if(isDebug())
        {
            if(log != null)
            {
                android.util.Log.v(tag, log);
            }
        }
    }

    public static void e(String tag, String log)
    {
        if(isDebug())
        {
            if(log != null)
            {
                android.util.Log.e(tag, log);
            }
        }
    }
    private static long mTime;

    public static void i(String tag, String log)
    {
        if(isDebug())
        {
            if(log != null)
            {
                android.util.Log.i(tag, log);
            }
        }
    }
    public static void w(String tag, String log)
    {
        if(isDebug())
        {
            if(log != null)
            {
                android.util.Log.w(tag, log);
            }
        }
    }

    public static void w(String tag, String log,Throwable tr)
    {
        if(isDebug())
        {
            if(log != null)
            {
                android.util.Log.w(tag, log,tr);
            }
        }
    }


    /**
     * 按 logSize 分段打印长日志
     */
    public static void d(String tag, String log) {
        if(isDebug())
        {
            if(log != null)
            {
                int size = log.length();
                // For a 2500-character log, size / logSize is 2, so i runs from 0 to 2 and prints
                // characters 0-1000, 1000-2000 and 2000-2500.
                for (int i = 0; i <= size / logSize; i++) {
                    int end = (i + 1) * logSize;
                    String logOut = log.substring(logSize * i, Math.min(end, size));
                    android.util.Log.d(tag, logOut);
                }
            }
        }
    }


    private static ApplicationInfo appInfo;

    /**
     * 判断是否打包时是测试
     */
    private static boolean isDebug() {
        boolean flag = false;
        // Without init, appInfo is null and logging stays off.
        if (appInfo != null) {
            int debuggable = appInfo.flags;
            if ((debuggable & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                flag = true;
            }
        }
        return flag;
    }

    public static void init(ApplicationInfo mInfo) {
        appInfo = mInfo;
    }

    public static String getCurrentTime() {
        long time = System.currentTimeMillis();
        // Gives the seconds within the current 100-second span and the milliseconds within the
        // second. For a time ending in 123456 ms, ss = 23456 / 1000 = 23 and mm = 456, giving
        // "23秒456毫秒".
        long ss = time % (100 * 1000) / 1000;
        long mm = time % (1000);
        return ss + "秒" + mm + "毫秒";
    }
}
