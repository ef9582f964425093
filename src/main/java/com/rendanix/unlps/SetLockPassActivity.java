/*
 * Walks the user through choosing a pattern or six-digit PIN lock, entering it twice, and then
 * opening SecretQuestionActivity before anything is saved. Keypad clicks feed addKeyPinCode and
 * PatternView callbacks feed checkPattern. Both compare the second entry with the first, kept in
 * oldPinCode or oldPassPattern, and enable the Done button only on a match. The first Done press
 * stores the entry as the old value and asks for it again; the second opens the secret question
 * screen. The type and code are written through ShareUtils only when that screen returns
 * RESULT_SECRET_QUESTION, and then the activity finishes with
 * SetProtectActivity.RESULT_CODE_SET_LOCK.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.widgets.pattern.PatternUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import java.util.List;

public class SetLockPassActivity extends AppCompatActivity implements View.OnClickListener, PatternView.OnPatternListener {
    /**
     * Request code for SecretQuestionActivity, matched in onActivityResult to tell its reply apart
     * from any other.
     */
    public static final int REQUEST_SECRET_QUESTION = 114;
    /**
     * Result code that onActivityResult treats as a completed secret question; any other code
     * leaves the stored lock untouched and the screen open.
     */
    public static final int RESULT_SECRET_QUESTION = 115;

    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar, mLayoutCenterToolbar, mLayoutRightToolbar;
    private TextView mTextViewTitleLeft, mTextViewTitleCenter, mTextViewTitleRight;

    private LinearLayout mLayoutChooseTypeLock, mLayoutSetPassPinLock, mLayoutSetPassPatternLock;
    private TextView mTextViewChooseTypeLock, mTextViewTypePinLock;
    private LinearLayout mLayoutPatternLock, mLayoutPinLock, mLayoutDisplayKeycode;
    private ImageView mImageViewDisplayKeypad_1, mImageViewDisplayKeypad_2, mImageViewDisplayKeypad_3, mImageViewDisplayKeypad_4, mImageViewDisplayKeypad_5, mImageViewDisplayKeypad_6;
    private ImageView mImageViewKeyPad_1, mImageViewKeyPad_2, mImageViewKeyPad_3;
    private ImageView mImageViewKeyPad_4, mImageViewKeyPad_5, mImageViewKeyPad_6;
    private ImageView mImageViewKeyPad_7, mImageViewKeyPad_8, mImageViewKeyPad_9, mImageViewKeyPad_0;
    private Button mButtonNextSetPass, mButtonDonePinLock, mButtonDonePatternLock;
    private TextView mTextViewDrawPattern, mTextViewDraw4Line;
    private PatternView mPatternView;

    private ShareUtils shareUtils;
    /**
     * Lock type picked on the chooser, seeded from the stored value; onActivityResult saves it and
     * uses it to decide which code to store.
     */
    private int currentTypeLock;
    private static final int STATE_CHOOSE_TYPE_LOCK = 0;
    private static final int STATE_CHOOSE_PIN_LOCK = 1;
    private static final int STATE_CHOOSE_PATTERN_LOCK = 2;
    /**
     * Selects the panel initData shows: the type chooser, PIN entry or pattern entry.
     */
    private int currentState = STATE_CHOOSE_TYPE_LOCK;
    /**
     * The four code fields: old* holds the first entry once Done is pressed, and current* holds
     * the entry in progress. An empty old value means the user is still on the first entry. Both
     * panel setup methods reset all four to empty.
     */
    private String oldPinCode = "";
    private String currentPinCode = "";
    private String oldPassPattern = "";
    private String currentPassPattern = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_lock_pass);
        shareUtils = new ShareUtils(this);
        currentState = STATE_CHOOSE_TYPE_LOCK;
        // Seeds the selection from storage so that Next works straight away when a type was saved
        // before.
        currentTypeLock = shareUtils.getTypeLock();
        initView();
    }

    /**
     * Looks up every view and registers this activity as click and pattern listener before
     * initData shows a panel, because the panel setup reads and changes these views.
     */
    private void initView() {
        // init view toolbar
        toolbar = findViewById(R.id.toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleRight = findViewById(R.id.tv_right_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);

        // init content
        mLayoutChooseTypeLock = findViewById(R.id.layout_choose_type_lock);
        mLayoutSetPassPinLock = findViewById(R.id.layout_set_pass_pin_lock);
        mLayoutSetPassPatternLock = findViewById(R.id.layout_set_pass_pattern_lock);

        // content choose type lock
        mTextViewChooseTypeLock = findViewById(R.id.tv_choose_lock_type);
        mLayoutPatternLock = findViewById(R.id.layout_pattern_lock);
        mLayoutPatternLock.setOnClickListener(this);
        mLayoutPinLock = findViewById(R.id.layout_pin_lock);
        mLayoutPinLock.setOnClickListener(this);
        mButtonNextSetPass = findViewById(R.id.btn_next_set_pass);
        mButtonNextSetPass.setOnClickListener(this);

        // content display pin lock
        mTextViewTypePinLock = findViewById(R.id.tv_type_pin_code);
        mLayoutDisplayKeycode = findViewById(R.id.layout_display_keycode);
        mImageViewDisplayKeypad_1 = findViewById(R.id.img_keypad_display_1);
        mImageViewDisplayKeypad_2 = findViewById(R.id.img_keypad_display_2);
        mImageViewDisplayKeypad_3 = findViewById(R.id.img_keypad_display_3);
        mImageViewDisplayKeypad_4 = findViewById(R.id.img_keypad_display_4);
        mImageViewDisplayKeypad_5 = findViewById(R.id.img_keypad_display_5);
        mImageViewDisplayKeypad_6 = findViewById(R.id.img_keypad_display_6);

        // content keypad
        mImageViewKeyPad_1 = findViewById(R.id.img_keypad_1);
        mImageViewKeyPad_2 = findViewById(R.id.img_keypad_2);
        mImageViewKeyPad_3 = findViewById(R.id.img_keypad_3);
        mImageViewKeyPad_4 = findViewById(R.id.img_keypad_4);
        mImageViewKeyPad_5 = findViewById(R.id.img_keypad_5);
        mImageViewKeyPad_6 = findViewById(R.id.img_keypad_6);
        mImageViewKeyPad_7 = findViewById(R.id.img_keypad_7);
        mImageViewKeyPad_8 = findViewById(R.id.img_keypad_8);
        mImageViewKeyPad_9 = findViewById(R.id.img_keypad_9);
        mImageViewKeyPad_0 = findViewById(R.id.img_keypad_0);
        mImageViewKeyPad_0.setOnClickListener(this);
        mImageViewKeyPad_1.setOnClickListener(this);
        mImageViewKeyPad_2.setOnClickListener(this);
        mImageViewKeyPad_3.setOnClickListener(this);
        mImageViewKeyPad_4.setOnClickListener(this);
        mImageViewKeyPad_5.setOnClickListener(this);
        mImageViewKeyPad_6.setOnClickListener(this);
        mImageViewKeyPad_7.setOnClickListener(this);
        mImageViewKeyPad_8.setOnClickListener(this);
        mImageViewKeyPad_9.setOnClickListener(this);

        // button done set pin lock
        mButtonDonePinLock = findViewById(R.id.btn_next_done_pin_lock);
        mButtonDonePinLock.setOnClickListener(this);

        // content set pattern lock
        mTextViewDrawPattern = findViewById(R.id.tv_draw_pattern);
        mTextViewDraw4Line = findViewById(R.id.tv_draw_4_line);
        mPatternView = findViewById(R.id.pattern_view);
        mPatternView.setOnPatternListener(this);

        // button done set pattern lock
        mButtonDonePatternLock = findViewById(R.id.btn_next_done_pattern_lock);
        mButtonDonePatternLock.setOnClickListener(this);

        initData();
    }

    /**
     * Sets up the shared toolbar, with Back on the left and the right side hidden, and then shows
     * the panel for currentState.
     */
    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mTextViewTitleLeft.setText(getString(R.string.back));
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);

        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mTextViewTitleCenter.setText(getString(R.string.set_pass_apps_lock));
        if (currentState == STATE_CHOOSE_TYPE_LOCK) {
            initDataChooseTypeLock();
        } else if (currentState == STATE_CHOOSE_PIN_LOCK) {
            initDataSetPassPinLock();
        } else if (currentState == STATE_CHOOSE_PATTERN_LOCK) {
            initDataSetPassPatternLock();
        }
    }

    /**
     * Shows only the chooser and marks the stored lock type as selected. With no stored type,
     * neither option is highlighted and Next stays disabled until the user taps one in onClick.
     */
    private void initDataChooseTypeLock() {
        mLayoutChooseTypeLock.setVisibility(View.VISIBLE);
        mLayoutSetPassPatternLock.setVisibility(View.GONE);
        mLayoutSetPassPinLock.setVisibility(View.GONE);

        mTextViewChooseTypeLock.setText(getString(R.string.choose_type_lock));
        if (shareUtils.getTypeLock() == Config.NO_TYPE_LOCK) {
            mButtonNextSetPass.setEnabled(false);
            mLayoutPatternLock.setSelected(false);
            mLayoutPinLock.setSelected(false);
        } else if (shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
            mButtonNextSetPass.setEnabled(true);
            mLayoutPatternLock.setSelected(true);
            mLayoutPinLock.setSelected(false);
        } else {
            mButtonNextSetPass.setEnabled(true);
            mLayoutPatternLock.setSelected(false);
            mLayoutPinLock.setSelected(true);
        }
    }

    /**
     * Shows only the PIN panel and restarts entry from the first attempt. All code fields are
     * emptied, so the next Done press counts as the first entry again, and all six indicator dots
     * are cleared.
     */
    private void initDataSetPassPinLock() {
        mLayoutChooseTypeLock.setVisibility(View.GONE);
        mLayoutSetPassPatternLock.setVisibility(View.GONE);
        mLayoutSetPassPinLock.setVisibility(View.VISIBLE);

        mTextViewTypePinLock.setText(getString(R.string.type_pin_code));
        mButtonDonePinLock.setEnabled(false);

        oldPinCode = "";
        currentPinCode = "";
        oldPassPattern = "";
        currentPassPattern = "";
        showDisplayPinCode();
    }

    /**
     * Shows only the pattern panel and restarts drawing from the first attempt by clearing the
     * grid and all code fields.
     */
    private void initDataSetPassPatternLock() {
        mLayoutChooseTypeLock.setVisibility(View.GONE);
        mLayoutSetPassPatternLock.setVisibility(View.VISIBLE);
        mLayoutSetPassPinLock.setVisibility(View.GONE);

        mTextViewDrawPattern.setText(getString(R.string.draw_pattern));
        mButtonDonePatternLock.setEnabled(false);

        mPatternView.clearPattern();
        oldPinCode = "";
        currentPinCode = "";
        oldPassPattern = "";
        currentPassPattern = "";
    }

    /**
     * Appends one digit, up to six. Once six digits exist, Done is enabled on a first entry, or on
     * a confirming entry only if it equals oldPinCode. Example: with old "123456", typing "123457"
     * starts the shake and leaves Done disabled, and the digits are cleared when the shake ends.
     */
    private void addKeyPinCode(int number) {
        // Once six digits are in, further presses add nothing, but the display and the checks
        // below still run again.
        if (currentPinCode.length() < 6) {
            currentPinCode += String.valueOf(number);
        }
        showDisplayPinCode();
        if (currentPinCode.length() == 6) {
            if (Instances.isStringNull(oldPinCode)) {
                mButtonDonePinLock.setEnabled(true);
            } else {
                if (currentPinCode.equals(oldPinCode)) {
                    mButtonDonePinLock.setEnabled(true);
                } else {
                    animationReset();
                    mButtonDonePinLock.setEnabled(false);
                }
            }
        } else {
            mButtonDonePinLock.setEnabled(false);
        }
    }


    /**
     * Lights the first n of the six dots and unselects the rest, where n is the length of
     * currentPinCode.
     */
    private void showDisplayPinCode() {
        switch (currentPinCode.length()) {
            case 0:
                mImageViewDisplayKeypad_1.setSelected(false);
                mImageViewDisplayKeypad_2.setSelected(false);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 1:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(false);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 2:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 3:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 4:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 5:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(true);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            case 6:
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(true);
                mImageViewDisplayKeypad_6.setSelected(true);
                break;
        }
    }

    /**
     * Dispatches every registered click by comparing the view with the stored fields.
     */
    @Override
    public void onClick(View v) {
        // Next opens the entry panel for the chosen type; when neither pattern nor PIN is chosen,
        // neither branch runs.
        if (v == mButtonNextSetPass) {
            // next set pass lock
            if (currentTypeLock == Config.TYPE_PATTERN_LOCK) {
                initDataSetPassPatternLock();
            } else if (currentTypeLock == Config.TYPE_PIN_LOCK) {
                initDataSetPassPinLock();
            }
        } else if (v == mLayoutPatternLock) {
            currentTypeLock = Config.TYPE_PATTERN_LOCK;
            mLayoutPatternLock.setSelected(true);
            mLayoutPinLock.setSelected(false);
            mButtonNextSetPass.setEnabled(true);
        } else if (v == mLayoutPinLock) {
            currentTypeLock = Config.TYPE_PIN_LOCK;
            mLayoutPatternLock.setSelected(false);
            mLayoutPinLock.setSelected(true);
            mButtonNextSetPass.setEnabled(true);
        } else if (v == mImageViewKeyPad_0) {
            addKeyPinCode(0);
        } else if (v == mImageViewKeyPad_1) {
            addKeyPinCode(1);
        } else if (v == mImageViewKeyPad_2) {
            addKeyPinCode(2);
        } else if (v == mImageViewKeyPad_3) {
            addKeyPinCode(3);
        } else if (v == mImageViewKeyPad_4) {
            addKeyPinCode(4);
        } else if (v == mImageViewKeyPad_5) {
            addKeyPinCode(5);
        } else if (v == mImageViewKeyPad_6) {
            addKeyPinCode(6);
        } else if (v == mImageViewKeyPad_7) {
            addKeyPinCode(7);
        } else if (v == mImageViewKeyPad_8) {
            addKeyPinCode(8);
        } else if (v == mImageViewKeyPad_9) {
            addKeyPinCode(9);
        } else if (v == mButtonDonePinLock) {
            if (Instances.isStringNull(oldPinCode)) {
                mTextViewTypePinLock.setText(getString(R.string.retype_pin_code));
                oldPinCode = currentPinCode;
                currentPinCode = "";
                showDisplayPinCode();
                mButtonDonePinLock.setEnabled(false);
            } else {
                startActivityForResult(new Intent(this, SecretQuestionActivity.class), REQUEST_SECRET_QUESTION);
            }
        } else if (v == mButtonDonePatternLock) {
            if (Instances.isStringNull(oldPassPattern)) {
                mTextViewDrawPattern.setText(getString(R.string.redraw_pattern));
                mTextViewDraw4Line.setTextColor(getResources().getColor(R.color.text_color_key_pad));
                oldPassPattern = currentPassPattern;
                currentPassPattern = "";
                mButtonDonePatternLock.setEnabled(false);
                mPatternView.clearPattern();
            } else {
                startActivityForResult(new Intent(this, SecretQuestionActivity.class), REQUEST_SECRET_QUESTION);
            }
        } else if (v == mLayoutLeftToolbar) {
            finish();
        }
    }

    /**
     * Persists the choice only after the secret question screen returns RESULT_SECRET_QUESTION. It
     * saves oldPinCode or oldPassPattern, because the second Done press is only possible after the
     * confirmation equalled it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SECRET_QUESTION) {
            if (resultCode == RESULT_SECRET_QUESTION) {
                shareUtils.setTypeLock(currentTypeLock);
                if (currentTypeLock == Config.TYPE_PIN_LOCK) {
                    shareUtils.setPasscodePin(oldPinCode);
                } else {
                    shareUtils.setPasscodePattern(oldPassPattern);
                }
                // Reports success to the caller with SetProtectActivity's result code before
                // closing.
                setResult(SetProtectActivity.RESULT_CODE_SET_LOCK);
                finish();
            }
        }
    }

    /**
     * A new drawing disables Done, so it comes back on only after checkPattern accepts the
     * finished pattern.
     */
    @Override
    public void onPatternStart() {
        mButtonDonePatternLock.setEnabled(false);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    /**
     * Cancels any pending delayed clear, so it cannot wipe a pattern the user starts after this
     * clear.
     */
    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    /**
     * Called when the user finishes a drawing; all validation happens in checkPattern.
     */
    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        checkPattern(pattern);
    }

    /**
     * Rejects patterns of fewer than four cells by turning the hint red and clearing the grid
     * after a second. PatternUtils.patternToSha1String turns longer patterns into a string, which
     * enables Done on the first drawing or when it equals oldPassPattern. A mismatched confirming
     * drawing is cleared after a second and Done stays disabled. Example: a 3-cell pattern never
     * reaches the string step, so currentPassPattern keeps its earlier value.
     */
    public void checkPattern(List<PatternView.Cell> pattern) {

        if (pattern.size() < 4) {
            mTextViewDraw4Line.setTextColor(Color.RED);
            postClearPatternRunnable();
        } else {
            currentPassPattern = PatternUtils.patternToSha1String(pattern);
            if (Instances.isStringNull(oldPassPattern)) {
                mButtonDonePatternLock.setEnabled(true);
            } else {
                if (currentPassPattern.equals(oldPassPattern)) {
                    mButtonDonePatternLock.setEnabled(true);
                } else {
                    postClearPatternRunnable();
                    mButtonDonePatternLock.setEnabled(false);
                }
            }
        }
    }

    /**
     * Clears the drawing; it is posted on mPatternView's message queue so the rejected pattern
     * stays visible for a moment first.
     */
    private Runnable mRunnableCleanPattern = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
        }
    };

    private void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(mRunnableCleanPattern);
    }

    /**
     * Removing before posting keeps at most one clear pending, so each failed attempt restarts the
     * one-second delay instead of stacking clears.
     */
    private void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(mRunnableCleanPattern, 1000);
    }

    /**
     * Shakes the dot row for 500 ms after a mismatched confirmation. currentPinCode is emptied
     * only when the shake ends or is cancelled, so the six lit dots stay visible while it plays.
     * oldPinCode is kept, so the next six digits are again checked against it.
     */
    private void animationReset() {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        currentPinCode = "";
                        showDisplayPinCode();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        currentPinCode = "";
                        showDisplayPinCode();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(mLayoutDisplayKeycode);
    }


}
