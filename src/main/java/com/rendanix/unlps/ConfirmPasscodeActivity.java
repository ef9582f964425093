/*
 * Gates entry to the app's main screen behind either a six-digit PIN or a drawn pattern, chosen by
 * the lock type that ShareUtils reports. onCreate builds the views, loads a banner ad and calls
 * initData, which paints the background and then the keypad or the pattern cells from stored image
 * paths. Key clicks go through onClick into addKey or backspace, which edit currentPincode and
 * redraw the six dots. Pattern strokes arrive through onPatternDetected into checkPattern. A match
 * starts MainActivity and finishes this screen, while wrong attempts of either kind feed the
 * shared countFail counter that triggers the home action and an ad at a threshold.
 */
package com.rendanix.unlps;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nineoldandroids.animation.Animator;
import com.rendanix.unlps.ads.AdController;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.KeyAction;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;
import com.rendanix.unlps.widgets.pattern.PatternUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the keypad, backspace and forget buttons, and as the pattern
 * listener for mPatternView, so all user input arrives at methods of this class.
 */
public class ConfirmPasscodeActivity extends AppCompatActivity implements View.OnClickListener, PatternView.OnPatternListener {

    private RelativeLayout mLayoutMain;
    private LinearLayout mLayoutPinCode, mLayoutPatternCode;
    private TextView mTextViewConfirmPinCode, mTextViewConfirmPatternCode, mTextViewDraw4Line;
    /**
     * Digit keys and backspace are registered as click targets, and onClick tells them apart by
     * object reference rather than by id.
     */
    private ImageView mImageViewKeypad_1, mImageViewKeypad_2, mImageViewKeypad_3, mImageViewKeypad_4, mImageViewKeypad_5, mImageViewKeypad_6, mImageViewKeypad_7, mImageViewKeypad_8, mImageViewKeypad_9, mImageViewKeypad_0, mImageViewBackspace;
    /**
     * The six entry dots; showDisplayPincode marks the first n as selected when n digits have been
     * typed.
     */
    private ImageView mImageViewDisplayKeypad_1, mImageViewDisplayKeypad_2, mImageViewDisplayKeypad_3, mImageViewDisplayKeypad_4, mImageViewDisplayKeypad_5, mImageViewDisplayKeypad_6;
    /**
     * Image layers behind each digit key that show the custom key pictures in PIN mode. They are
     * set to transparent before any picture is assigned.
     */
    private ImageView mImageView_Bg_Keypad_1, mImageView_Bg_Keypad_2, mImageView_Bg_Keypad_3, mImageView_Bg_Keypad_4, mImageView_Bg_Keypad_5, mImageView_Bg_Keypad_6, mImageView_Bg_Keypad_7, mImageView_Bg_Keypad_8, mImageView_Bg_Keypad_9, mImageView_Bg_Keypad_0;
    private ImageView mImageViewForgetPasscode;
    private LinearLayout mLayoutDisplayKeycode;
    private PatternView mPatternView;
    private ShareUtils shareUtils;
    /**
     * currentPincode holds zero to six typed digits. currentPatternCode keeps the string built
     * from the last pattern of four or more cells.
     */
    private String currentPincode = "", currentPatternCode = "";
    /**
     * Replaced in initData with nine entries for pattern cells or ten for digit keys. A null entry
     * means that key has no usable custom image.
     */
    private Bitmap[] arrBitmapKeypad = new Bitmap[10];
    private LinearLayout mLayoutAds;
    /**
     * Digit label layouts, hidden when custom key images take their place and shown otherwise.
     */
    private LinearLayout mLayoutNumber_0, mLayoutNumber_1, mLayoutNumber_2, mLayoutNumber_3, mLayoutNumber_4, mLayoutNumber_5, mLayoutNumber_6, mLayoutNumber_7, mLayoutNumber_8, mLayoutNumber_9;

    /**
     * Creates the banner at runtime and places it inside layout_ads, whose visibility then follows
     * the listener callbacks below.
     */
    private void initAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mLayoutAds = findViewById(R.id.layout_ads);

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The container is shown on load, open and leaving the app, and hidden on a failed load or
        // a close, so the slot collapses whenever the latest callback was a failure or a close.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mLayoutAds.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mLayoutAds.setVisibility(View.GONE);

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                mLayoutAds.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mLayoutAds.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mLayoutAds.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("123")
                .build();

        mLayoutAds.addView(adView);
        adView.loadAd(adRequest);
    }

    /**
     * Assigned only in initAds, which onCreate reaches through initView. The lifecycle methods
     * below still check it for null before use.
     */
    private AdView adView;

    /**
     * The force-hide flag on ShareUtils is set true in onCreate and onResume and false in onPause
     * and onDestroy, so it follows whether this screen is in the foreground.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        shareUtils.setForceHideView(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shareUtils.setForceHideView(true);
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_passcode);

        shareUtils = new ShareUtils(this);
        shareUtils.setForceHideView(true);
        countFail = 0;
        initView();
    }

    @Override
    protected void onDestroy() {
        shareUtils.setForceHideView(false);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Looks up every view and wires the listeners, then runs initAds and initData. initData must
     * come last because it writes into the views found here.
     */
    private void initView() {
        mLayoutMain = findViewById(R.id.layout_main);
        mLayoutPinCode = findViewById(R.id.layout_pin_lock);
        mTextViewConfirmPinCode = findViewById(R.id.tv_confirm_pin_code);

        // Pin Code
        mLayoutDisplayKeycode = findViewById(R.id.layout_display_keycode);
        mImageViewDisplayKeypad_1 = findViewById(R.id.img_keypad_display_1);
        mImageViewDisplayKeypad_2 = findViewById(R.id.img_keypad_display_2);
        mImageViewDisplayKeypad_3 = findViewById(R.id.img_keypad_display_3);
        mImageViewDisplayKeypad_4 = findViewById(R.id.img_keypad_display_4);
        mImageViewDisplayKeypad_5 = findViewById(R.id.img_keypad_display_5);
        mImageViewDisplayKeypad_6 = findViewById(R.id.img_keypad_display_6);

        mImageViewKeypad_0 = findViewById(R.id.img_keypad_0);
        mImageViewKeypad_1 = findViewById(R.id.img_keypad_1);
        mImageViewKeypad_2 = findViewById(R.id.img_keypad_2);
        mImageViewKeypad_3 = findViewById(R.id.img_keypad_3);
        mImageViewKeypad_4 = findViewById(R.id.img_keypad_4);
        mImageViewKeypad_5 = findViewById(R.id.img_keypad_5);
        mImageViewKeypad_6 = findViewById(R.id.img_keypad_6);
        mImageViewKeypad_7 = findViewById(R.id.img_keypad_7);
        mImageViewKeypad_8 = findViewById(R.id.img_keypad_8);
        mImageViewKeypad_9 = findViewById(R.id.img_keypad_9);
        mImageViewKeypad_0.setOnClickListener(this);
        mImageViewKeypad_1.setOnClickListener(this);
        mImageViewKeypad_2.setOnClickListener(this);
        mImageViewKeypad_3.setOnClickListener(this);
        mImageViewKeypad_4.setOnClickListener(this);
        mImageViewKeypad_5.setOnClickListener(this);
        mImageViewKeypad_6.setOnClickListener(this);
        mImageViewKeypad_7.setOnClickListener(this);
        mImageViewKeypad_8.setOnClickListener(this);
        mImageViewKeypad_9.setOnClickListener(this);

        mImageView_Bg_Keypad_0 = findViewById(R.id.img_bg_keypad_0);
        mImageView_Bg_Keypad_1 = findViewById(R.id.img_bg_keypad_1);
        mImageView_Bg_Keypad_2 = findViewById(R.id.img_bg_keypad_2);
        mImageView_Bg_Keypad_3 = findViewById(R.id.img_bg_keypad_3);
        mImageView_Bg_Keypad_4 = findViewById(R.id.img_bg_keypad_4);
        mImageView_Bg_Keypad_5 = findViewById(R.id.img_bg_keypad_5);
        mImageView_Bg_Keypad_6 = findViewById(R.id.img_bg_keypad_6);
        mImageView_Bg_Keypad_7 = findViewById(R.id.img_bg_keypad_7);
        mImageView_Bg_Keypad_8 = findViewById(R.id.img_bg_keypad_8);
        mImageView_Bg_Keypad_9 = findViewById(R.id.img_bg_keypad_9);

        mImageViewBackspace = findViewById(R.id.img_backspace);
        mImageViewBackspace.setOnClickListener(this);

        mLayoutNumber_0 = findViewById(R.id.layout_number0);
        mLayoutNumber_1 = findViewById(R.id.layout_number1);
        mLayoutNumber_2 = findViewById(R.id.layout_number2);
        mLayoutNumber_3 = findViewById(R.id.layout_number3);
        mLayoutNumber_4 = findViewById(R.id.layout_number4);
        mLayoutNumber_5 = findViewById(R.id.layout_number5);
        mLayoutNumber_6 = findViewById(R.id.layout_number6);
        mLayoutNumber_7 = findViewById(R.id.layout_number7);
        mLayoutNumber_8 = findViewById(R.id.layout_number8);
        mLayoutNumber_9 = findViewById(R.id.layout_number9);


        //Pattern Code
        mLayoutPatternCode = findViewById(R.id.layout_pattern_lock);
        mTextViewConfirmPatternCode = findViewById(R.id.tv_confirm_pattern);
        mTextViewDraw4Line = findViewById(R.id.tv_draw_4_line);
        mPatternView = findViewById(R.id.pattern_view);
        // From here on, finished strokes and clears are delivered to onPatternDetected and
        // onPatternCleared.
        mPatternView.setOnPatternListener(this);

        mImageViewForgetPasscode = findViewById(R.id.forget_password);
        mImageViewForgetPasscode.setOnClickListener(this);
        initAds();
        initData();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initData() {
        // With no stored path, index 0 selects the system wallpaper and any other index selects an
        // entry of Config.arrBackground. With a stored path, the image file is used instead.
        if (Tools.stringIsNull(shareUtils.getPathBackground())) {
            if (shareUtils.getIndexBackground() == 0) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                mLayoutMain.setBackground(wallpaperDrawable);
            } else {
                mLayoutMain.setBackgroundResource(Config.arrBackground[shareUtils.getIndexBackground()]);
            }
        } else {
            Bitmap bitmap = Tools.getBitmapFromPath(shareUtils.getPathBackground());
            if (bitmap != null) {
                mLayoutMain.setBackground(new BitmapDrawable(bitmap));
            } else {
                // If the stored file cannot be decoded, the path is cleared and the index reset to
                // 0. Later launches then go straight to the wallpaper branch instead of retrying
                // the file.
                shareUtils.setPathBackground(null);
                shareUtils.setIndexBackground(0);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                mLayoutMain.setBackground(wallpaperDrawable);
            }
        }

        // Lock type 0 is the pattern lock
        if (shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
            // When the setting hides the pattern, stealth mode is switched on so the drawn path is
            // not shown.
            if (shareUtils.isVisiblePattern()) {
                mPatternView.setInStealthMode(false);
            } else {
                mPatternView.setInStealthMode(true);
            }
            mLayoutPatternCode.setVisibility(View.VISIBLE);
            mLayoutPinCode.setVisibility(View.GONE);
            mPatternView.clearPattern();
            // The nine pattern cells take key images 1 to 9, so cell index 0 reads path 1 and
            // index 8 reads path 9. Each image is masked to a circle, scaled to the cell size and
            // combined with the white normal circle drawn at the same size.
            arrBitmapKeypad = new Bitmap[9];
            for (int i = 0; i < arrBitmapKeypad.length; i++) {
                String pathKey = shareUtils.getPathKeyImage(i + 1);
                if (pathKey != null) {
                    Bitmap bitmap = Tools.getBitmapFromPath(pathKey);
                    if (bitmap != null) {
                        // The decoded file is converted to a Drawable first because that is the
                        // form handed to createMaskedIcon here.
                        bitmap = Tools.createMaskedIcon(Tools.convertBitmapToDrawable(this, bitmap), this, R.drawable.circle_mask);
                        bitmap = Tools.getResizedBitmap(bitmap, mPatternView.getCellHeight(), mPatternView.getCellWidth());
                        Bitmap bitmapNormal = Tools.getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.circle_button_keypad_normal_white), mPatternView.getCellHeight(), mPatternView.getCellWidth());
                        arrBitmapKeypad[i] = Tools.combineImagesNormal(bitmap, bitmapNormal);
                    }
                }
            }

            // Cells without an image borrow a randomly chosen loaded one. For example, if only
            // keys 2 and 5 loaded, the list holds those two bitmaps and each of the other seven
            // cells independently gets one of them. The list is built before the gaps are filled,
            // so borrowed copies are never picked as donors.
            List<Bitmap> listBitmap = getListBitmapNotNull();
            if (listBitmap.size() != 0) {
                for (int i = 0; i < arrBitmapKeypad.length; i++) {
                    if (arrBitmapKeypad[i] == null) {
                        arrBitmapKeypad[i] = listBitmap.get(Instances.random(0, listBitmap.size() - 1));
                    }
                }

                // The same array is passed as both the current and the default circle images.
                mPatternView.setBitmapCircle(arrBitmapKeypad);
                mPatternView.setBitmapCircleDefault(arrBitmapKeypad);
            } else {
                // With no custom images at all, every cell gets the plain white keypad circle
                // scaled to the cell size.
                for (int i = 0; i < arrBitmapKeypad.length; i++) {
                    arrBitmapKeypad[i] = Tools.getResizedBitmap(Tools.drawableToBitmap(getResources().getDrawable(R.drawable.circle_button_keypad_white)), mPatternView.getCellHeight(), mPatternView.getCellWidth());
                }
                mPatternView.setBitmapCircle(arrBitmapKeypad);
                mPatternView.setBitmapCircleDefault(arrBitmapKeypad);
            }
        } else {
            mLayoutPatternCode.setVisibility(View.GONE);
            mLayoutPinCode.setVisibility(View.VISIBLE);
            showDisplayPincode();


            // The ten digit keys read key images 0 to 9 directly, without the offset of one used
            // by the pattern branch. These images are masked to a circle but not resized.
            arrBitmapKeypad = new Bitmap[10];
            for (int i = 0; i < arrBitmapKeypad.length; i++) {
                String pathKey = shareUtils.getPathKeyImage(i);
                if (pathKey != null) {
                    Bitmap bitmap = Tools.getBitmapFromPath(pathKey);
                    if (bitmap != null) {
                        arrBitmapKeypad[i] = Tools.createMaskedIcon(Tools.convertBitmapToDrawable(this, bitmap), this, R.drawable.circle_mask);
                    }
                }
            }

            // One transparent drawable blanks every key background. Keys stay empty until a
            // picture is assigned below, and they remain empty in the showNumber case.
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(Color.TRANSPARENT);
            mImageView_Bg_Keypad_0.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_1.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_2.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_3.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_4.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_5.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_6.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_7.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_8.setImageDrawable(colorDrawable);
            mImageView_Bg_Keypad_9.setImageDrawable(colorDrawable);

            // If at least one key image loaded, the digit labels are hidden and each key shows its
            // own image, or a random loaded image when its own is missing. With no images, the
            // labels are shown over the transparent backgrounds. For example, if only key 0
            // loaded, the list has one entry and all ten keys show that same picture.
            List<Bitmap> listBitmap = getListBitmapNotNull();
            if (listBitmap.size() != 0) {
                hideNumber();
                if (arrBitmapKeypad[0] != null) {
                    mImageView_Bg_Keypad_0.setImageBitmap(arrBitmapKeypad[0]);
                } else {
                    mImageView_Bg_Keypad_0.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[1] != null) {
                    mImageView_Bg_Keypad_1.setImageBitmap(arrBitmapKeypad[1]);
                } else {
                    mImageView_Bg_Keypad_1.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[2] != null) {
                    mImageView_Bg_Keypad_2.setImageBitmap(arrBitmapKeypad[2]);
                } else {
                    mImageView_Bg_Keypad_2.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[3] != null) {
                    mImageView_Bg_Keypad_3.setImageBitmap(arrBitmapKeypad[3]);
                } else {
                    mImageView_Bg_Keypad_3.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[4] != null) {
                    mImageView_Bg_Keypad_4.setImageBitmap(arrBitmapKeypad[4]);
                } else {
                    mImageView_Bg_Keypad_4.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[5] != null) {
                    mImageView_Bg_Keypad_5.setImageBitmap(arrBitmapKeypad[5]);
                } else {
                    mImageView_Bg_Keypad_5.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[6] != null) {
                    mImageView_Bg_Keypad_6.setImageBitmap(arrBitmapKeypad[6]);
                } else {
                    mImageView_Bg_Keypad_6.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[7] != null) {
                    mImageView_Bg_Keypad_7.setImageBitmap(arrBitmapKeypad[7]);
                } else {
                    mImageView_Bg_Keypad_7.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[8] != null) {
                    mImageView_Bg_Keypad_8.setImageBitmap(arrBitmapKeypad[8]);
                } else {
                    mImageView_Bg_Keypad_8.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }
                if (arrBitmapKeypad[9] != null) {
                    mImageView_Bg_Keypad_9.setImageBitmap(arrBitmapKeypad[9]);
                } else {
                    mImageView_Bg_Keypad_9.setImageBitmap(listBitmap.get(Instances.random(0, listBitmap.size() - 1)));
                }

            } else {
                showNumber();
            }
        }

        // Redraws the dots from currentPincode. On a fresh instance it is empty, so all six appear
        // unselected.
        showDisplayPincode();
    }

    /**
     * Used when custom key images take the place of the digit labels.
     */
    private void hideNumber() {
        mLayoutNumber_0.setVisibility(View.GONE);
        mLayoutNumber_1.setVisibility(View.GONE);
        mLayoutNumber_2.setVisibility(View.GONE);
        mLayoutNumber_3.setVisibility(View.GONE);
        mLayoutNumber_4.setVisibility(View.GONE);
        mLayoutNumber_5.setVisibility(View.GONE);
        mLayoutNumber_6.setVisibility(View.GONE);
        mLayoutNumber_7.setVisibility(View.GONE);
        mLayoutNumber_8.setVisibility(View.GONE);
        mLayoutNumber_9.setVisibility(View.GONE);
    }

    /**
     * Used when no key image loaded, so the digits stay readable.
     */
    private void showNumber() {
        mLayoutNumber_0.setVisibility(View.VISIBLE);
        mLayoutNumber_1.setVisibility(View.VISIBLE);
        mLayoutNumber_2.setVisibility(View.VISIBLE);
        mLayoutNumber_3.setVisibility(View.VISIBLE);
        mLayoutNumber_4.setVisibility(View.VISIBLE);
        mLayoutNumber_5.setVisibility(View.VISIBLE);
        mLayoutNumber_6.setVisibility(View.VISIBLE);
        mLayoutNumber_7.setVisibility(View.VISIBLE);
        mLayoutNumber_8.setVisibility(View.VISIBLE);
        mLayoutNumber_9.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the non-null entries in index order. An empty result means no custom key image
     * loaded, and initData then picks the plain fallbacks.
     */
    private ArrayList<Bitmap> getListBitmapNotNull() {
        ArrayList<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < arrBitmapKeypad.length; i++) {
            if (arrBitmapKeypad[i] != null) {
                list.add(arrBitmapKeypad[i]);
            }
        }
        return list;
    }

    /**
     * Appends one digit, up to six. For example, "12345" plus 6 becomes "123456": all six dots
     * light up and the string is compared with getPasscodePin.
     */
    private void addKey(int number) {
        if (currentPincode.length() < 6) {
            currentPincode = currentPincode + String.valueOf(number);
        } else {
            return;
        }

        showDisplayPincode();

        // The buffer is cleared only when the shake animation ends or is cancelled. Until then it
        // stays at six digits, and further key presses return above without a new comparison.
        if (currentPincode.length() == 6) {
            // A match opens MainActivity and finishes this activity, so back navigation does not
            // return here.
            if (currentPincode.equals(shareUtils.getPasscodePin())) {
                startActivity(new Intent(ConfirmPasscodeActivity.this, MainActivity.class));
                finish();
            } else {
                // A mismatch starts the shake, whose callbacks empty the buffer, and then counts
                // the failure. When countFail reaches Config.NUMBER_FAIL_SHOW_ADS, it calls
                // KeyAction.doHomeAction and AdController.showAd and restarts at zero. Pattern
                // failures add to the same count.
                animationReset();
                countFail += 1;
                if (countFail >= Config.NUMBER_FAIL_SHOW_ADS) {
                    KeyAction.doHomeAction(this);
                    AdController.showAd();
                    countFail = 0;
                }
            }
        }
    }

    /**
     * Removes the last digit. On an empty buffer nothing changes, but the dots are still redrawn.
     */
    private void backspace() {
        if (currentPincode.length() > 0) {
            currentPincode = currentPincode.substring(0, currentPincode.length() - 1);
        }
        showDisplayPincode();
    }

    /**
     * Selects the first n dots for a buffer of length n from 0 to 6. The cap in addKey keeps the
     * length in that range, so no other case is reached.
     */
    private void showDisplayPincode() {
        switch (currentPincode.length()) {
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
     * Shakes the dot row for 500 ms. Both the end and the cancel callbacks empty the buffer and
     * redraw, so the reset happens even if the animation is interrupted.
     */
    private void animationReset() {
        YoYo.with(Techniques.Shake)
                .duration(500)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        currentPincode = "";
                        showDisplayPincode();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        currentPincode = "";
                        showDisplayPincode();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(mLayoutDisplayKeycode);
    }

    /**
     * Each digit key maps to addKey with its own number. The forget button starts
     * ForgetPasscodeActivity without finishing this one, so returning from it lands back here.
     */
    @Override
    public void onClick(View view) {
        if (view == mImageViewKeypad_0) {
            addKey(0);
        } else if (view == mImageViewKeypad_1) {
            addKey(1);
        } else if (view == mImageViewKeypad_2) {
            addKey(2);
        } else if (view == mImageViewKeypad_3) {
            addKey(3);
        } else if (view == mImageViewKeypad_4) {
            addKey(4);
        } else if (view == mImageViewKeypad_5) {
            addKey(5);
        } else if (view == mImageViewKeypad_6) {
            addKey(6);
        } else if (view == mImageViewKeypad_7) {
            addKey(7);
        } else if (view == mImageViewKeypad_8) {
            addKey(8);
        } else if (view == mImageViewKeypad_9) {
            addKey(9);
        } else if (view == mImageViewForgetPasscode){
            startActivity(new Intent(this, ForgetPasscodeActivity.class));
        } else if (view == mImageViewBackspace) {
            backspace();
        }
    }

    /**
     * Counts wrong attempts since the last reset, shared by PIN and pattern entry, including
     * patterns shorter than four cells. It is set back to zero in onCreate and whenever the
     * threshold in Config is reached.
     */
    int countFail = 0;

    @Override
    public void onPatternStart() {

    }

    /**
     * A cleared pattern cancels any pending delayed clear and puts the view back in Correct mode,
     * so the next stroke does not start in Wrong mode.
     */
    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        checkPattern(pattern);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {

    }

    /**
     * A single shared instance, so removeCallbacks can find and cancel the exact runnable posted
     * earlier.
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
     * Cancels any pending clear before posting a new one, so at most one clear is queued, firing
     * 1000 ms after the latest failure.
     */
    private void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(mRunnableCleanPattern, 1000);
    }

    /**
     * Patterns under four cells are rejected without building a string. The hint text turns red,
     * the pattern is cleared after a second, and the attempt still counts toward the failure
     * threshold.
     */
    public void checkPattern(List<PatternView.Cell> pattern) {
        if (pattern.size() < 4) {
            mTextViewDraw4Line.setTextColor(Color.RED);
            postClearPatternRunnable();

            countFail += 1;
            if (countFail >= Config.NUMBER_FAIL_SHOW_ADS) {
                KeyAction.doHomeAction(this);
                AdController.showAd();
                countFail = 0;
            }
        } else {
            // Longer patterns become a string through PatternUtils.patternToSha1String, which is
            // compared with getPasscodePattern. A match opens MainActivity and finishes this
            // screen.
            currentPatternCode = PatternUtils.patternToSha1String(pattern);
            if (currentPatternCode.equals(shareUtils.getPasscodePattern())) {
                startActivity(new Intent(ConfirmPasscodeActivity.this, MainActivity.class));
                finish();
            } else {
                // A mismatch switches the view to Wrong mode, schedules the delayed clear and
                // counts toward the same threshold as PIN failures.
                mPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                countFail += 1;
                if (countFail >= Config.NUMBER_FAIL_SHOW_ADS) {
                    KeyAction.doHomeAction(this);
                    AdController.showAd();
                    countFail = 0;
                }
            }
        }
    }
}
