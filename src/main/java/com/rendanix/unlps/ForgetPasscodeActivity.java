/*
 * Lets the user regain access by answering the three security questions saved earlier. The
 * question texts come from string-array resources, indexed by positions stored in ShareUtils.
 * onCreate loads the arrays and sets the force-hide-view flag in ShareUtils. initView then binds
 * the views, and initData fills in the questions and adds watchers that enable the reset button
 * only when all three answers are non-empty. On click the typed answers are compared with the
 * stored ones, ignoring case: a full match opens ChangePassLockActivity, otherwise a toast is
 * shown, and either way this screen closes.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.logs.AppsLockToast;
import com.rendanix.unlps.utils.KeyAction;
import com.rendanix.unlps.utils.ShareUtils;

public class ForgetPasscodeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTextViewQuestion1, mTextViewQuestion2, mTextViewQuestion3;
    private EditText mEditTextQuestion1, mEditTextQuestion2, mEditTextQuestion3;
    private Button mButtonDone;
    /**
     * Question texts; the stored index from ShareUtils picks one entry per array, so that index
     * must be within the array's length or initData throws.
     */
    private String arrQuestion1[];
    private String arrQuestion2[];
    private String arrQuestion3[];
    private ShareUtils shareUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passcode);
        shareUtils = new ShareUtils(this);
        // Set here and cleared in onDestroy, so the flag stays true for the whole life of this
        // screen.
        shareUtils.setForceHideView(true);
        // The arrays must be loaded before initView, because initView calls initData, which
        // indexes them.
        arrQuestion1 = getResources().getStringArray(R.array.question_1);
        arrQuestion2 = getResources().getStringArray(R.array.question_2);
        arrQuestion3 = getResources().getStringArray(R.array.question_3);
        initView();
    }

    private void initView() {
        mTextViewQuestion1 = findViewById(R.id.tv_question_1);
        mEditTextQuestion1 = findViewById(R.id.edt_answer_1);
        mTextViewQuestion2 = findViewById(R.id.tv_question_2);
        mEditTextQuestion2 = findViewById(R.id.edt_answer_2);
        mTextViewQuestion3 = findViewById(R.id.tv_question_3);
        mEditTextQuestion3 = findViewById(R.id.edt_answer_3);
        mButtonDone = findViewById(R.id.btn_reset_password);
        mButtonDone.setOnClickListener(this);
        initData();
    }

    private void initData() {
        // For example, a saved index of 2 shows the third string of question_1.
        mTextViewQuestion1.setText(arrQuestion1[shareUtils.getIndexQuestion1()]);
        mTextViewQuestion2.setText(arrQuestion2[shareUtils.getIndexQuestion2()]);
        mTextViewQuestion3.setText(arrQuestion3[shareUtils.getIndexQuestion3()]);
        // Disabled at start because all three fields begin empty; the watchers below are the only
        // code that re-enables it.
        mButtonDone.setEnabled(false);
        // Each of the three watchers checks all three fields, not just its own, so typing in any
        // field re-evaluates the whole form; for example, answers "a", "" and "b" keep the button
        // off until the second field gets text.
        mEditTextQuestion1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Instances.isStringNull(mEditTextQuestion1.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion2.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion3.getText().toString())) {
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditTextQuestion2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Instances.isStringNull(mEditTextQuestion1.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion2.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion3.getText().toString())) {
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditTextQuestion3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Instances.isStringNull(mEditTextQuestion1.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion2.getText().toString()) &&
                        !Instances.isStringNull(mEditTextQuestion3.getText().toString())) {
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonDone) {
            // Both sides are lower-cased before equals, so "Paris" matches a stored "paris";
            // nothing is trimmed, so a trailing space makes the match fail.
            String answer1 = mEditTextQuestion1.getText().toString().toLowerCase();
            String answer2 = mEditTextQuestion2.getText().toString().toLowerCase();
            String answer3 = mEditTextQuestion3.getText().toString().toLowerCase();
            // All three answers must match; one wrong answer sends control to the failure branch.
            if (shareUtils.getAnswer1().toLowerCase().equals(answer1) &&
                    shareUtils.getAnswer2().toLowerCase().equals(answer2) &&
                    shareUtils.getAnswer3().toLowerCase().equals(answer3)) {
                startActivity(new Intent(this, ChangePassLockActivity.class));
                // Finishing after starting the next screen means going back from it does not
                // return here.
                finish();
            } else {
                AppsLockToast.longToast(this, getString(R.string.fail_answer));
                // A failed attempt also closes the screen, so the user has to reopen it to try
                // again.
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the flag set in onCreate before the activity is torn down.
        shareUtils.setForceHideView(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // KeyAction.doHomeAction runs before the default back handling, which then finishes this
        // activity.
        KeyAction.doHomeAction(this);
        super.onBackPressed();
    }
}
