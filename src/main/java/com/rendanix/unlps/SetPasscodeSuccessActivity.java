/*
 * Shows a success screen and then opens MainActivity and closes itself, either after TIME_RUN
 * milliseconds or when Done is tapped. The delayed runnable is posted on the Done button and
 * removed on that tap and in onDestroy, so it cannot start MainActivity a second time.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SetPasscodeSuccessActivity extends AppCompatActivity {
    private static final int TIME_RUN = 1000;
    private Button mButtonDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_passcode_success);
        mButtonDone = findViewById(R.id.btn_done);
        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetPasscodeSuccessActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                removeDoneRunnable();
            }
        });
        postDone();
    }

    private Runnable mRunnableDone = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SetPasscodeSuccessActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private void removeDoneRunnable() {
        mButtonDone.removeCallbacks(mRunnableDone);
    }

    private void postDone() {
        removeDoneRunnable();
        mButtonDone.postDelayed(mRunnableDone, TIME_RUN);
    }

    @Override
    protected void onDestroy() {
        removeDoneRunnable();
        super.onDestroy();
    }

    /**
     * Left empty so back presses are ignored, and the screen leaves only through Done or the
     * timer.
     */
    @Override
    public void onBackPressed() {

    }
}
