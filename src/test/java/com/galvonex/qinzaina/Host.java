package com.galvonex.qinzaina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: starts activities the way Android does, lets time pass, shows a screen. */
public final class Host {

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the main looper run and background tasks finish until the condition holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier done) {
		// Wall clock, not looper time: background work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs everything already due before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			// Moves the looper's clock 100 ms so delayed posts fire, then sleeps 20 ms for other
			// threads to post their results.
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last check at the deadline; false means it timed out, and callers that ignore the
		// result carry on.
		return done.getAsBoolean();
	}

	/** Lets the given time pass on the main looper. */
	public static void pass(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Waits for the screen the activity starts next, and starts it as Android would; null when none. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) {
		final Intent[] it = new Intent[1];
		// The assignment keeps the intent from the check that succeeded, since
		// getNextStartedActivity takes it off the queue.
		waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		if (it[0] == null) {
			return null;
		}
		try {
			return launch((Class<Activity>) Class.forName(it[0].getComponent().getClassName()), it[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts the screen shows, one per visible text view. */
	public static String texts(Activity a) {
		StringBuilder b = new StringBuilder();
		collect(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// A hidden view and everything under it are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				b.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** Draws the screen at 480x800 into a PNG (needs GraphicsMode NATIVE). */
	public static void screenshot(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		// A fixed 480x800 layout, so the picture does not depend on the test's qualifiers.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
