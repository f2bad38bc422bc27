/*
 * Stores a gesture unlock password in the private "gesture" SharedPreferences, encoded through
 * MD5.getSign, next to an enable flag. SavePW encodes and writes the password and turns the flag
 * on, and checkPW encodes a candidate the same way and compares the two strings. isLocked reports
 * a lock only when the user is logged in, the flag is on and a non-empty value is stored. clear
 * empties the stored value but leaves the flag as it is, which is still enough to make isLocked
 * false.
 */
package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvonex.qinzaina.security.MD5;

public class GestureLockUtil {

    private static final String GESTURE = "gesture";
    private static final String GESTURE_PASSWORD_FLAG = "pw";
    private static final String GESTURE_PASSWORD_ENABLE_FLAG = "pw_enable";
    private static final String GESTURE_PASSWORD_KEY = "gesture_password_key";

    public static void SavePW(Context context, String pw) {
        setEnable(context, true);
        SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GESTURE_PASSWORD_FLAG, EncodePW(pw));
        editor.commit();
        setEnable(context, true);
    }

    public static String getPW(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
        // Returns the stored encoding, or an empty string when nothing has been saved.
        return settings.getString(GESTURE_PASSWORD_FLAG, "");
    }




    public static boolean checkPW(Context context, String pw) {
        String data =  getPW(context);
        String checkData = EncodePW(pw);
        // Both sides are encodings, so only SavePW's encoded value or clear's empty string is ever
        // stored. data is never null because getPW defaults to an empty string.
        return data.equals(checkData);
    }

    public static boolean isLocked(Context context) {
        boolean bLocked = false;
        if(LoginUtils.isLogin(context))
        {
            SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
            boolean bEnable = settings.getBoolean(GESTURE_PASSWORD_ENABLE_FLAG, false);
            if (bEnable)
            {
                String gesturePW = settings.getString(GESTURE_PASSWORD_FLAG, "");
                if (!gesturePW.equals("")) {
                    bLocked = true;
                }
            }
        }

        return bLocked;
    }

    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GESTURE_PASSWORD_FLAG, "");
        editor.commit();
    }

    private static String EncodePW(String pw) {
        MD5 md5 = new MD5();
        // Saving and checking use the same key constant, so changing it makes every stored
        // password fail checkPW.
        return md5.getSign(GESTURE_PASSWORD_KEY, pw);
    }

    public static void setEnable(Context context, boolean enable)
    {
        SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(GESTURE_PASSWORD_ENABLE_FLAG, enable);
        editor.commit();
    }

    public static boolean isEnable(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(GESTURE, Context.MODE_PRIVATE);
        return settings.getBoolean(GESTURE_PASSWORD_ENABLE_FLAG, false);
    }
}
