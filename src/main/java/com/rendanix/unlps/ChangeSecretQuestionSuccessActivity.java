/*
 * Shows a confirmation after the secret questions change, then closes itself one second after
 * opening, or at once when the done button is pressed. The delayed close is a runnable posted on
 * the button's message queue. It is cancelled on the button click and in onDestroy, so it does not
 * run after the activity has gone.
 */
package com.rendanix.unlps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ChangeSecretQuestionSuccessActivity extends AppCompatActivity {

    private static final int TIME_RUN = 1000;

    private Button mButtonDone;

    private Runnable mRunnableDone = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_secret_question_success);

        mButtonDone = findViewById(R.id.btn_done);
        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                removeDoneRunnable();
            }
        });

        postDone();
    }

    private void removeDoneRunnable() {
        mButtonDone.removeCallbacks(mRunnableDone);
    }

    private void postDone() {
        // Removing before posting keeps at most one close pending if postDone runs more than once.
        removeDoneRunnable();
        mButtonDone.postDelayed(mRunnableDone, TIME_RUN);
    }

    @Override
    protected void onDestroy() {
        removeDoneRunnable();
        super.onDestroy();
    }

    // Back is ignored; the screen closes by itself or via the done button
    @Override
    public void onBackPressed() {

    }
}
