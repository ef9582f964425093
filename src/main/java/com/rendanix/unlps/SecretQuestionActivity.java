/*
 * Walks the user through three secret questions in turn, each with a spinner of questions from its
 * own string array and an answer field. currentQuestion, from 1 to 3, picks which branch onClick
 * runs: Next keeps the selected position and the trimmed answer in fields, loads the next array
 * and clears the field. Only on the third Next are all three indexes and answers written through
 * ShareUtils, after which the screen finishes with a result. Leaving by the toolbar's Back stores
 * nothing, so answers from earlier steps are lost.
 */
package com.rendanix.unlps;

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

public class SecretQuestionActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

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
     * One array per step; the saved index is a position within that step's own array.
     */
    private String[] arrQuestion_1;
    private String[] arrQuestion_2;
    private String[] arrQuestion_3;

    /**
     * Step 1 to 3; only onClick advances it, and the screen finishes after step 3.
     */
    private int currentQuestion;

    private int indexQuestion_1;
    private int indexQuestion_2;
    private int indexQuestion_3;

    /**
     * Held in memory only until the third step writes them out.
     */
    private String answer_1;
    private String answer_2;
    private String answer_3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_question);

        shareUtils = new ShareUtils(this);
        arrQuestion_1 = getResources().getStringArray(R.array.question_1);
        arrQuestion_2 = getResources().getStringArray(R.array.question_2);
        arrQuestion_3 = getResources().getStringArray(R.array.question_3);

        // Starts at step 1 to match the arrQuestion_1 adapter that initData sets.
        currentQuestion = 1;
        initView();
    }

    private void initView(){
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


    private void initData(){
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);

        mTextViewTitleCenter.setText(getString(R.string.set_secret_question));
        mTextViewTitleLeft.setText(getString(R.string.back));

        adapter = new AdapterQuestion(this, arrQuestion_1);
        mButtonNext.setText(getString(R.string.next));
        // This runs before the watcher is added, so it does not change Next's state; later clears
        // in onClick do trigger the watcher.
        mEditTextAnswer.setText("");
        mSpinnerQuestion.setAdapter(adapter);

        mSpinnerQuestion.setOnItemSelectedListener(this);

        mEditTextAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Next's state follows Instances.isStringNull on the trimmed text and is
                // re-checked on every edit.
                if(Instances.isStringNull(mEditTextAnswer.getText().toString().trim())){
                    mButtonNext.setEnabled(false);
                }else{
                    mButtonNext.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Keeps Next disabled while the spinner has no selection.
        mButtonNext.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        if(view == mButtonNext){
            if(currentQuestion == 1){
                // The position is read before setAdapter swaps in the next array, which replaces
                // the selection.
                indexQuestion_1 = mSpinnerQuestion.getSelectedItemPosition();
                answer_1 = mEditTextAnswer.getText().toString().trim();
                adapter = new AdapterQuestion(this, arrQuestion_2);
                mSpinnerQuestion.setAdapter(adapter);
                // Clearing the field fires the watcher, which disables Next until a new answer is
                // typed.
                mEditTextAnswer.setText("");
                mButtonNext.setText(getString(R.string.next));
                currentQuestion++;
            }else if(currentQuestion == 2){
                indexQuestion_2 = mSpinnerQuestion.getSelectedItemPosition();
                answer_2 = mEditTextAnswer.getText().toString().trim();
                adapter = new AdapterQuestion(this, arrQuestion_3);
                mSpinnerQuestion.setAdapter(adapter);
                mEditTextAnswer.setText("");
                // The label turns to Done because the next press saves everything.
                mButtonNext.setText(getString(R.string.done));
                currentQuestion++;
            }else if(currentQuestion == 3){
                indexQuestion_3 = mSpinnerQuestion.getSelectedItemPosition();
                answer_3 = mEditTextAnswer.getText().toString().trim();

                // Each index and answer is written only here, on the final step.
                shareUtils.setIndexQuestion1(indexQuestion_1);
                shareUtils.setIndexQuestion2(indexQuestion_2);
                shareUtils.setIndexQuestion3(indexQuestion_3);

                shareUtils.setAnswer1(answer_1);
                shareUtils.setAnswer2(answer_2);
                shareUtils.setAnswer3(answer_3);

                // RESULT_SECRET_QUESTION tells the caller the questions were saved; Back finishes
                // without a result, which the caller gets as RESULT_CANCELED.
                setResult(SetLockPassActivity.RESULT_SECRET_QUESTION);
                finish();
            }
        }else if(view == mLayoutLeftToolbar){
            // Leaves without saving anything and without setting a result.
            finish();
        }
    }
}
