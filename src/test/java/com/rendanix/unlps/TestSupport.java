package com.rendanix.unlps;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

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
}
