/*
 * Lets the user choose between pattern and six-digit PIN lock, enter the new secret twice and
 * store it. One layout holds three panels (type choice, PIN keypad, pattern grid), and the
 * initData* methods show one and hide the others. onClick routes every tap: keypad digits go
 * through addKeyPinCode, and finished strokes arrive through onPatternDetected into checkPattern.
 * The first complete entry is kept in oldPinCode or oldPassPattern, the second must equal it, and
 * the second Done press writes type and secret through ShareUtils, then opens
 * ChangePassLockSuccessActivity and finishes.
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

/**
 * Registered as the click listener for the toolbar back area, type tiles, Next, keypad digits and
 * both Done buttons, and as the PatternView listener, so every input on this screen lands in one
 * of this class's callbacks.
 */
public class ChangePassLockActivity extends AppCompatActivity implements View.OnClickListener, PatternView.OnPatternListener{
    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar;
    private LinearLayout mLayoutCenterToolbar;
    private LinearLayout mLayoutRightToolbar;

    private TextView mTextViewTitleLeft;
    private TextView mTextViewTitleCenter;
    private TextView mTextViewTitleRight;

    // content activity state choose type lock
    private LinearLayout mLayoutChooseTypeLock;
    private LinearLayout mLayoutSetPassPatternLock;
    private LinearLayout mLayoutSetPassPinLock;

    private TextView mTextViewChooseTypeLock;

    private LinearLayout mLayoutPatternLock;
    private LinearLayout mLayoutPinLock;

    private Button mButtonNextSetPass;

    private TextView mTextViewTypePinLock;
    private LinearLayout mLayoutDisplayKeycode;

    private ImageView mImageViewKeyPad_1;
    private ImageView mImageViewKeyPad_2;
    private ImageView mImageViewKeyPad_3;
    private ImageView mImageViewKeyPad_4;
    private ImageView mImageViewKeyPad_5;
    private ImageView mImageViewKeyPad_6;
    private ImageView mImageViewKeyPad_7;
    private ImageView mImageViewKeyPad_8;
    private ImageView mImageViewKeyPad_9;
    private ImageView mImageViewKeyPad_0;
    private ImageView mImageViewDisplayKeypad_1;
    private ImageView mImageViewDisplayKeypad_2;
    private ImageView mImageViewDisplayKeypad_3;
    private ImageView mImageViewDisplayKeypad_4;
    private ImageView mImageViewDisplayKeypad_5;
    private ImageView mImageViewDisplayKeypad_6;

    private Button mButtonDonePinLock;

    private TextView mTextViewDrawPattern;
    private TextView mTextViewDraw4Line;
    private PatternView mPatternView;

    private Button mButtonDonePatternLock;


    private ShareUtils shareUtils;
    /**
     * Read only by initData; the only value ever assigned is STATE_CHOOSE_TYPE_LOCK, and moving to
     * a keypad or pattern panel goes through initDataSetPassPinLock or initDataSetPassPatternLock
     * directly.
     */
    private int currentState = STATE_CHOOSE_TYPE_LOCK;
    /**
     * Decides which entry panel Next opens and which type is written on save; seeded from the
     * stored type and replaced when a type tile is tapped.
     */
    private int currentTypeLock;

    private static final int STATE_CHOOSE_TYPE_LOCK = 0;
    private static final int STATE_CHOOSE_PIN_LOCK = 1;
    private static final int STATE_CHOOSE_PATTERN_LOCK = 2;

    /**
     * Holds the first full six-digit entry while the user retypes it; when Instances.isStringNull
     * accepts it the screen is still in the first-entry step.
     */
    private String oldPinCode = "";
    private String currentPinCode = "";

    /**
     * Same two-step role as the PIN fields, but holding the string produced by
     * PatternUtils.patternToSha1String rather than the raw cells.
     */
    private String oldPassPattern = "";
    private String currentPassPattern = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass_lock);
        shareUtils = new ShareUtils(this);
        currentState = STATE_CHOOSE_TYPE_LOCK;
        // Starting from the stored type lets Next open the matching entry panel without a tile
        // tap; with NO_TYPE_LOCK stored, Next stays disabled until a tile is chosen.
        currentTypeLock = shareUtils.getTypeLock();
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleRight = findViewById(R.id.tv_right_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);

        mLayoutChooseTypeLock = findViewById(R.id.layout_choose_type_lock);
        mLayoutSetPassPinLock = findViewById(R.id.layout_set_pass_pin_lock);
        mLayoutSetPassPatternLock = findViewById(R.id.layout_set_pass_pattern_lock);

        mTextViewChooseTypeLock = findViewById(R.id.tv_choose_lock_type);
        mLayoutPatternLock = findViewById(R.id.layout_pattern_lock);
        mLayoutPatternLock.setOnClickListener(this);
        mLayoutPinLock = findViewById(R.id.layout_pin_lock);
        mLayoutPinLock.setOnClickListener(this);
        mButtonNextSetPass = findViewById(R.id.btn_next_set_pass);
        mButtonNextSetPass.setOnClickListener(this);

        // View set pass Pin lock
        mTextViewTypePinLock = findViewById(R.id.tv_type_pin_code);
        mLayoutDisplayKeycode = findViewById(R.id.layout_display_keycode);
        mImageViewDisplayKeypad_1 = findViewById(R.id.img_keypad_display_1);
        mImageViewDisplayKeypad_2 = findViewById(R.id.img_keypad_display_2);
        mImageViewDisplayKeypad_3 = findViewById(R.id.img_keypad_display_3);
        mImageViewDisplayKeypad_4 = findViewById(R.id.img_keypad_display_4);
        mImageViewDisplayKeypad_5 = findViewById(R.id.img_keypad_display_5);
        mImageViewDisplayKeypad_6 = findViewById(R.id.img_keypad_display_6);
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
        mButtonDonePinLock = findViewById(R.id.btn_next_done_pin_lock);
        mButtonDonePinLock.setOnClickListener(this);

        // View set pass pattern
        mTextViewDrawPattern = findViewById(R.id.tv_draw_pattern);
        mTextViewDraw4Line = findViewById(R.id.tv_draw_4_line);
        mPatternView = findViewById(R.id.pattern_view);
        mPatternView.setOnPatternListener(this);
        mButtonDonePatternLock = findViewById(R.id.btn_next_done_pattern_lock);
        mButtonDonePatternLock.setOnClickListener(this);

        // Runs last because it sets text and visibility on views that must already be bound above.
        initData();
    }

    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mTextViewTitleLeft.setText(getString(R.string.back));
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mTextViewTitleCenter.setText(getString(R.string.change_pass_lock));

        // onCreate sets the choose-type state just before this runs, so the type panel is what
        // appears on opening.
        if(currentState == STATE_CHOOSE_TYPE_LOCK) {
            initDataChooseTypeLock();
        } else if(currentState == STATE_CHOOSE_PIN_LOCK) {
            initDataSetPassPinLock();
        } else if(currentState == STATE_CHOOSE_PATTERN_LOCK) {
            initDataSetPassPatternLock();
        }
    }

    private void initDataChooseTypeLock() {
        mLayoutChooseTypeLock.setVisibility(View.VISIBLE);
        mLayoutSetPassPatternLock.setVisibility(View.GONE);
        mLayoutSetPassPinLock.setVisibility(View.GONE);
        mTextViewChooseTypeLock.setText(getString(R.string.choose_type_lock));

        // Preselects the tile of the stored type; the final else covers every other stored value,
        // PIN included, and enables Next.
        if(shareUtils.getTypeLock() == Config.NO_TYPE_LOCK) {
            mButtonNextSetPass.setEnabled(false);
            mLayoutPatternLock.setSelected(false);
            mLayoutPinLock.setSelected(false);
        } else if(shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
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
     * Clears both PIN and pattern buffers so a previous attempt with either type cannot leak into
     * this one, then empties the six dots.
     */
    private void initDataSetPassPinLock() {
        mLayoutChooseTypeLock.setVisibility(View.GONE);
        mLayoutSetPassPatternLock.setVisibility(View.GONE);
        mLayoutSetPassPinLock.setVisibility(View.VISIBLE);
        mTextViewTypePinLock.setText(getString(R.string.type_pin_code));
        // Done stays off until six digits are entered, which addKeyPinCode enforces.
        mButtonDonePinLock.setEnabled(false);
        oldPinCode = "";
        currentPinCode = "";
        oldPassPattern = "";
        currentPassPattern = "";
        showDisplayPinCode();
    }

    private void initDataSetPassPatternLock() {
        mLayoutChooseTypeLock.setVisibility(View.GONE);
        mLayoutSetPassPatternLock.setVisibility(View.VISIBLE);
        mLayoutSetPassPinLock.setVisibility(View.GONE);
        mTextViewDrawPattern.setText(getString(R.string.draw_pattern));
        mButtonDonePatternLock.setEnabled(false);
        // Wipes any stroke left from an earlier visit to this panel; onPatternCleared then cancels
        // a pending delayed clear.
        mPatternView.clearPattern();
        oldPinCode = "";
        currentPinCode = "";
        oldPassPattern = "";
        currentPassPattern = "";
    }

    /**
     * Appends one digit while fewer than six are held and re-enables Done only at exactly six.
     * Example: first entry 1,2,3,4,5,6 enables Done; after Done, retyping 1,2,3,4,5,7 reaches six,
     * fails equals and shakes, while retyping 123456 enables Done again.
     */
    private void addKeyPinCode(int number) {
        // A seventh tap adds nothing, but the display and button are still refreshed below.
        if(currentPinCode.length() < 6) {
            currentPinCode = currentPinCode + String.valueOf(number);
        }
        showDisplayPinCode();
        if(currentPinCode.length() == 6) {
            if(Instances.isStringNull(oldPinCode)) { // create to new pin lock
                mButtonDonePinLock.setEnabled(true);
            } else { // confirm against the pin entered first
                if(currentPinCode.equals(oldPinCode)) {
                    mButtonDonePinLock.setEnabled(true);
                } else {
                    // The digits are not cleared here; animationReset empties currentPinCode only
                    // when the shake ends, so the dots stay filled while it plays.
                    animationReset();
                    mButtonDonePinLock.setEnabled(false);
                }
            }
        } else {
            mButtonDonePinLock.setEnabled(false);
        }
    }

    /**
     * Lights the first N of the six indicator dots, where N is the typed length; addKeyPinCode
     * caps the length at six, so these seven cases cover every reachable value.
     */
    private void showDisplayPinCode() {
        switch (currentPinCode.length()) {
            case 0: {
                mImageViewDisplayKeypad_1.setSelected(false);
                mImageViewDisplayKeypad_2.setSelected(false);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 1: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(false);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 2: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(false);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 3: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(false);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 4: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(false);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 5: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(true);
                mImageViewDisplayKeypad_6.setSelected(false);
                break;
            }

            case 6: {
                mImageViewDisplayKeypad_1.setSelected(true);
                mImageViewDisplayKeypad_2.setSelected(true);
                mImageViewDisplayKeypad_3.setSelected(true);
                mImageViewDisplayKeypad_4.setSelected(true);
                mImageViewDisplayKeypad_5.setSelected(true);
                mImageViewDisplayKeypad_6.setSelected(true);
                break;
            }
        }
    }

    /**
     * Views are matched by identity against the fields bound in initView, so each branch belongs
     * to exactly one widget.
     */
    @Override
    public void onClick(View v) {
        // If currentTypeLock is neither pattern nor PIN this does nothing, but in that case Next
        // is disabled until a tile sets a type.
        if(v == mButtonNextSetPass) {
            if(currentTypeLock == Config.TYPE_PATTERN_LOCK) { // pattern lock
                initDataSetPassPatternLock();
            } else if(currentTypeLock == Config.TYPE_PIN_LOCK) { // pin lock
                initDataSetPassPinLock();
            }
        } else if(v == mLayoutPatternLock) {
            // Tapping a tile only records the choice and enables Next; nothing is saved until the
            // second Done press.
            currentTypeLock = Config.TYPE_PATTERN_LOCK;
            mLayoutPatternLock.setSelected(true);
            mLayoutPinLock.setSelected(false);
            mButtonNextSetPass.setEnabled(true);
        } else if(v == mLayoutPinLock) {
            currentTypeLock = Config.TYPE_PIN_LOCK;
            mLayoutPatternLock.setSelected(false);
            mLayoutPinLock.setSelected(true);
            mButtonNextSetPass.setEnabled(true);
        } else if(v == mImageViewKeyPad_0) {
            addKeyPinCode(0);
        } else if(v == mImageViewKeyPad_1) {
            addKeyPinCode(1);
        } else if(v == mImageViewKeyPad_2) {
            addKeyPinCode(2);
        } else if(v == mImageViewKeyPad_3) {
            addKeyPinCode(3);
        } else if(v == mImageViewKeyPad_4) {
            addKeyPinCode(4);
        } else if(v == mImageViewKeyPad_5) {
            addKeyPinCode(5);
        } else if(v == mImageViewKeyPad_6) {
            addKeyPinCode(6);
        } else if(v == mImageViewKeyPad_7) {
            addKeyPinCode(7);
        } else if(v == mImageViewKeyPad_8) {
            addKeyPinCode(8);
        } else if(v == mImageViewKeyPad_9) {
            addKeyPinCode(9);
        } else if(v == mButtonDonePinLock) {
            // The first press moves the entry into oldPinCode, empties the dots and asks for a
            // retype; the second press is reachable only after addKeyPinCode saw a matching entry.
            if(Instances.isStringNull(oldPinCode)) { // create to new pin lock
                mTextViewTypePinLock.setText(getString(R.string.retype_pin_code));
                oldPinCode = currentPinCode;
                currentPinCode = "";
                showDisplayPinCode();
                mButtonDonePinLock.setEnabled(false);
            } else { // save the confirmed pin
                // Type and secret are written together so the stored type always matches the
                // passcode just set.
                shareUtils.setTypeLock(currentTypeLock);
                shareUtils.setPasscodePin(oldPinCode);
                startActivity(new Intent(this, ChangePassLockSuccessActivity.class));
                finish();
            }
        } else if(v == mButtonDonePatternLock) {
            // Mirrors the PIN flow: the first press stores the hashed stroke and clears the grid
            // for a redraw, the second saves it.
            if(Instances.isStringNull(oldPassPattern)) { // create
                mTextViewDrawPattern.setText(getString(R.string.redraw_pattern));
                // Returns the four-dot hint from the red that checkPattern uses for short strokes
                // to its normal color.
                mTextViewDraw4Line.setTextColor(getResources().getColor(R.color.text_color_key_pad));
                oldPassPattern = currentPassPattern;
                currentPassPattern = "";
                mButtonDonePatternLock.setEnabled(false);
                mPatternView.clearPattern();
            } else { // change
                shareUtils.setTypeLock(currentTypeLock);
                shareUtils.setPasscodePattern(oldPassPattern);
                startActivity(new Intent(this, ChangePassLockSuccessActivity.class));
                finish();
            }
        } else if(v == mLayoutLeftToolbar) {
            // Leaves without writing anything, so the stored lock is unchanged.
            finish();
        }
    }

    @Override
    public void onPatternStart() {
        // Disables Done as soon as a new stroke begins, so a stale currentPassPattern from a
        // previous stroke cannot be confirmed while drawing.
        mButtonDonePatternLock.setEnabled(false);
    }

    @Override
    public void onPatternCleared() {
        // Cancels a pending delayed clear so it cannot wipe a pattern the user has just started
        // drawing.
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        checkPattern(pattern);
    }

    /**
     * Hashes a finished stroke and enables Done when it is long enough and, on the confirm step,
     * equal to the first one. Example: a three-cell stroke turns the hint red, leaves
     * currentPassPattern unchanged and clears the grid after one second; Done stays off because
     * onPatternStart disabled it.
     */
    public void checkPattern(List<PatternView.Cell> pattern) {
        if(pattern.size() < 4) {
            mTextViewDraw4Line.setTextColor(Color.RED);
            postClearPatternRunnable();
        } else {
            currentPassPattern = PatternUtils.patternToSha1String(pattern);
            if(Instances.isStringNull(oldPassPattern)) { // create
                mButtonDonePatternLock.setEnabled(true);
            } else {
                if (currentPassPattern.equals(oldPassPattern)) {
                    mButtonDonePatternLock.setEnabled(true);
                } else {
                    // A mismatch on the confirm step keeps oldPassPattern, so the user redraws
                    // against the same first pattern once the grid clears.
                    postClearPatternRunnable();
                    mButtonDonePatternLock.setEnabled(false);
                }
            }
        }
    }

    /**
     * Posted on mPatternView, so it runs on the UI thread after the delay.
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
     * Removing first keeps at most one clear pending, and each new failure restarts the full 1000
     * ms wait.
     */
    private void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(mRunnableCleanPattern, 1000);
    }

    /**
     * Shakes the dot row for 500 ms and empties the PIN when it ends or is cancelled, so a wrong
     * confirm always restarts the retype from zero digits.
     */
    private void animationReset() {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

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
                })
                .playOn(mLayoutDisplayKeycode);
    }
}
