/*
 * Confirms that a new lock was saved and closes itself after one second or when Done is tapped,
 * whichever comes first. The back key is ignored, and the pending close is cancelled on Done and
 * in onDestroy.
 */
package com.rendanix.unlps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ChangePassLockSuccessActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the screen closes on its own.
     */
    private static final int TIME_RUN = 1000;
    private Button mButtonDone;
    private boolean isResetPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass_lock_success);
        mButtonDone = findViewById(R.id.btn_done);

        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                removeDoneRunnable();
            }
        });
        postDone();
    }

    /**
     * Left empty so back does nothing; the screen leaves only through Done or the timer.
     */
    @Override
    public void onBackPressed() {

    }

    private Runnable mRunnableDone = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private void removeDoneRunnable() {
        mButtonDone.removeCallbacks(mRunnableDone);
    }

    /**
     * Removing first ensures only one delayed finish is queued.
     */
    private void postDone() {
        removeDoneRunnable();
        mButtonDone.postDelayed(mRunnableDone, TIME_RUN);
    }

    @Override
    protected void onDestroy() {
        // Drops the queued finish so it cannot fire after the activity is destroyed.
        removeDoneRunnable();
        super.onDestroy();
    }
}
