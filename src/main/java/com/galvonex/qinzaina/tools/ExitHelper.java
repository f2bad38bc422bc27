/*
 * Implements press-twice-to-exit. The first call shows a toast and opens a two-second window, and
 * a second call inside that window asks MainApplication to exit the app. The window is the static
 * isExit flag, which a TimerTask on the shared Timer resets.
 */
package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.widget.Toast;

import com.galvonex.qinzaina.MainApplication;

import java.util.Timer;
import java.util.TimerTask;

public class ExitHelper
{
    private static boolean isExit = false;
    private static Timer tExit = new Timer();
    private static ExitTimerTask exitTimerTask = new ExitTimerTask();

    public static void exitApp(final Context context)
    {
        if (isExit == false)
        {
            isExit = true;

            Toast.makeText(context, "再按一次退出", Toast.LENGTH_SHORT).show();

            if (tExit != null)
            {
                if (exitTimerTask != null)
                {
                    // A TimerTask cannot be scheduled twice, so the pending reset is cancelled and
                    // a fresh task is created before scheduling.
                    exitTimerTask.cancel();
                }
                exitTimerTask = new ExitTimerTask();
                tExit.schedule(exitTimerTask, 2000);
            }


        } else
        {
            isExit = false;
            ((MainApplication) context.getApplicationContext()).exitApp(context);

        }
    }


    public static class ExitTimerTask extends TimerTask
    {

        @Override
        public void run()
        {
            // Runs on the Timer's thread 2000 ms after the first press, closing the window so the
            // next press starts over.
            isExit = false;
        }

    }
}
