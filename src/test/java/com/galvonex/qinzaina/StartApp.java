package com.galvonex.qinzaina;


import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.galvonex.qinzaina.act.AppStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Path;

/**
 * README's start: the backend stand-in, then the app from its launcher as the host runs it. A first
 * start reaches the guide; swiping past its last page opens home; the next start goes straight home.
 * Each screen is printed with its texts and drawn to target/start-N.png. -Dstate=FILE gives the
 * stand-in another state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Backend.start(Path.of(System.getProperty("state", Backend.EXAMPLE.toString())));
		Activity guide = Host.next(Host.launch(AppStartActivity.class, launcher()));
		show(guide, 1);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpage);
		for (int i = 0; i < 4; i++) {
			swipe(pager);
		}
		show(Host.next(guide), 2);
		show(Host.next(Host.launch(AppStartActivity.class, launcher())), 3);
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** A finger drags the pager from right to left. */
	static void swipe(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
		for (int x = 380; x >= 40; x -= 40) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 40, y, 0));
		Host.pass(java.time.Duration.ofMillis(500));
	}

	static void show(Activity a, int n) throws Exception {
		File png = new File("target/start-" + n + ".png");
		Host.screenshot(a, png);
		System.out.println("== screen " + n + ": " + a.getClass().getSimpleName() + " (" + png + ")\n" + Host.texts(a));
	}
}
