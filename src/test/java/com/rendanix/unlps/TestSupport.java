package com.rendanix.unlps;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Waits for the app's background work (AsyncTask) and then runs what it posted to the main
 * thread, as a phone would before the user looks again.
 */
public class TestSupport {

    public static void idle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Quiet means no task running or queued on three checks in a row, so a task that a
        // worker has just taken up is not missed.
        for (int i = 0, quiet = 0; i < 500 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && pool.getTaskCount() == pool.getCompletedTaskCount();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the middle of the visible text, dispatched from the root of its window. */
    public static void tapText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        press(root, find(root, text), 0);
    }

    /** A finger held on the middle of the view past the long-press time, then lifted. */
    public static void longPress(View view) {
        press(view.getRootView(), view, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void press(View root, View shown, long holdMillis) {
        int[] at = new int[2];
        int[] base = new int[2];
        shown.getLocationInWindow(at);
        root.getLocationInWindow(base);
        float x = at[0] - base[0] + shown.getWidth() / 2f;
        float y = at[1] - base[1] + shown.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        down.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
