package com.rendanix.unlps;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Waits for the app's background work (AsyncTask) and then runs what it posted to the main
 * thread, as a phone would before the user looks again.
 */
public class TestSupport {

    public static void idle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getActiveCount() == 0) {
                    return;
                }
            }
            Thread.sleep(20);
        }
    }
}
