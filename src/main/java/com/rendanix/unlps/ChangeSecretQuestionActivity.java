/*
 * Walks the user through picking three secret questions, each from its own string-array resource,
 * and typing an answer to each, then stores all three in preferences. One spinner and one answer
 * field are reused for every step. currentQuestion counts from 1 to 3. Each Next click records the
 * spinner position and trimmed answer for the current step, swaps in the next question list and
 * clears the field. On the third click the three positions and answers are written through
 * ShareUtils, the success screen is started and this screen finishes. The toolbar's back area
 * finishes without saving anything.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendanix.unlps.adapters.AdapterQuestion;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.ShareUtils;

public class ChangeSecretQuestionActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar;
    private LinearLayout mLayoutRightToolbar;
    private LinearLayout mLayoutCenterToolbar;
    private TextView mTextViewTitleLeft;
    private TextView mTextViewTitleRight;
    private TextView mTextViewTitleCenter;

    private Spinner mSpinnerQuestion;
    private EditText mEditTextAnswer;
    private Button mButtonNext;

    private AdapterQuestion adapter;

    private ShareUtils shareUtils;
    /**
     * Question lists for steps 1, 2 and 3, loaded once in onCreate; the spinner adapter is rebuilt
     * from the next list on each Next click.
     */
    private String[] arrQuestion_1;
    private String[] arrQuestion_2;
    private String[] arrQuestion_3;

    /**
     * Step counter that starts at 1 and is raised after steps 1 and 2; onClick branches on it, so
     * a value outside 1 to 3 makes Next do nothing.
     */
    private int currentQuestion;
    /**
     * Spinner positions and answers gathered step by step; they stay only in memory until the
     * third step writes them all at once.
     */
    private int indexQuestion_1;
    private int indexQuestion_2;
    private int indexQuestion_3;

    private String answer_1;
    private String answer_2;
    private String answer_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_secret_question);

        shareUtils = new ShareUtils(this);
        arrQuestion_1 = this.getResources().getStringArray(R.array.question_1);
        arrQuestion_2 = this.getResources().getStringArray(R.array.question_2);
        arrQuestion_3 = this.getResources().getStringArray(R.array.question_3);
        currentQuestion = 1;

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleRight = findViewById(R.id.tv_right_toolbar);
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);

        mSpinnerQuestion = findViewById(R.id.spin_question);
        mEditTextAnswer = findViewById(R.id.edt_answer);
        mButtonNext = findViewById(R.id.btn_next_secret_question);
        mButtonNext.setOnClickListener(this);

        initData();
    }

    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mTextViewTitleCenter.setText(getString(R.string.change_secret_question));
        mTextViewTitleLeft.setText(getString(R.string.back));

        adapter = new AdapterQuestion(this, arrQuestion_1);
        mButtonNext.setText(getString(R.string.next));
        mEditTextAnswer.setText("");

        mSpinnerQuestion.setAdapter(adapter);
        mSpinnerQuestion.setOnItemSelectedListener(this);

        // The watcher is attached after the field is cleared above, so that clear does not
        // change the button, and Next starts in whatever enabled state the layout gives it.
        mEditTextAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is trimmed before the check, so an answer made only of spaces is tested
                // as if it were empty.
                if (Instances.isStringNull(mEditTextAnswer.getText().toString().trim())) {
                    mButtonNext.setEnabled(false);
                } else {
                    mButtonNext.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == mButtonNext) {
            if (currentQuestion == 1) {
                // The selection is read from the spinner at click time; onItemSelected stores
                // nothing, so this is the only place the chosen question is taken.
                indexQuestion_1 = mSpinnerQuestion.getSelectedItemPosition();
                answer_1 = mEditTextAnswer.getText().toString().trim();
                adapter = new AdapterQuestion(this, arrQuestion_2);
                mSpinnerQuestion.setAdapter(adapter);
                // Clearing the field fires the watcher with empty text, so Next's enabled state is
                // reset from an empty answer before the user answers the new question.
                mEditTextAnswer.setText("");
                mButtonNext.setText(getString(R.string.next));

                currentQuestion++;
            } else if (currentQuestion == 2) {
                indexQuestion_2 = mSpinnerQuestion.getSelectedItemPosition();
                answer_2 = mEditTextAnswer.getText().toString().trim();
                adapter = new AdapterQuestion(this, arrQuestion_3);
                mSpinnerQuestion.setAdapter(adapter);
                mEditTextAnswer.setText("");
                // The label switches to done here because the next click is the final step, which
                // saves and leaves.
                mButtonNext.setText(getString(R.string.done));

                currentQuestion++;
            } else if (currentQuestion == 3) {
                indexQuestion_3 = mSpinnerQuestion.getSelectedItemPosition();
                answer_3 = mEditTextAnswer.getText().toString().trim();

                // Positions and answers are persisted only at this point, so leaving at step 2 or
                // 3 keeps the previously stored questions and answers.
                shareUtils.setIndexQuestion1(indexQuestion_1);
                shareUtils.setIndexQuestion2(indexQuestion_2);
                shareUtils.setIndexQuestion3(indexQuestion_3);

                shareUtils.setAnswer1(answer_1);
                shareUtils.setAnswer2(answer_2);
                shareUtils.setAnswer3(answer_3);

                startActivity(new Intent(this, ChangeSecretQuestionSuccessActivity.class));
                // Finishing removes this screen from the back stack, so leaving the success screen
                // does not return to the question steps.
                finish();
            }
        } else if (view == mLayoutLeftToolbar) {
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With no item selected there is no question to answer, so Next is disabled;
        // onItemSelected does nothing and never enables it again.
        mButtonNext.setEnabled(false);
    }
}
