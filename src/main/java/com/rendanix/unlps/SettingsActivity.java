/*
 * Settings screen whose rows flip values stored through ShareUtils or open the passcode,
 * secret-question and lock-option screens. onCreate binds the views and attaches an AdMob banner;
 * onResume then refreshes every displayed value from ShareUtils, so changes made in a child screen
 * show on return. The pattern-visibility row is shown only when the stored lock type is the
 * pattern lock. The banner's pause, resume and destroy follow the activity lifecycle, and its
 * listener shows or hides the ad container as loading succeeds or fails.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private LinearLayout mLayoutChangePasscode, mLayoutLeftToolbar, mLayoutRightToolbar;
    private LinearLayout mLayoutCenterToolbar, mLayoutVisiblePattern,mLayoutActiveAppsLock;
    private LinearLayout mLayoutLockOptions, mLayoutChangeSecretQuestion,mLayoutAds;
    private TextView mTextViewTitleLeft, mTextViewTypeAppsLock, mTextViewTitleRight;
    private TextView mTextViewTitleToolbar;
    private CheckBox mCheckBoxVisiblePattern, mCheckBoxEnableAppsLock;
    private ShareUtils shareUtils;

    //Advertising using admob
    private AdView adView;

    /**
     * Creates the banner in code and places it in layout_ads; it is called from initView, so
     * mLayoutAds is bound before any listener callback uses it.
     */
    private void initAds(){
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        mLayoutAds = findViewById(R.id.layout_ads);
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdListener(new AdListener(){

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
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

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("123").build();
        // The banner is added to the container before loadAd, so the listener's visibility changes
        // apply to a container that already holds it.
        mLayoutAds.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        // The null check guards against initAds not having run; the ad is paused ahead of
        // super.onPause().
        if(adView != null){
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(adView != null){
            // Releases the banner before the activity itself is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        shareUtils = new ShareUtils(this);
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
        mTextViewTitleToolbar = findViewById(R.id.tv_title_toolbar);

        mLayoutActiveAppsLock = findViewById(R.id.layout_active_apps_lock);
        mLayoutActiveAppsLock.setOnClickListener(this);
        mCheckBoxEnableAppsLock = findViewById(R.id.chk_enable_apps_lock);
        mLayoutChangePasscode = findViewById(R.id.layout_change_pass_lock);
        mLayoutChangePasscode.setOnClickListener(this);
        mTextViewTypeAppsLock = findViewById(R.id.tv_type_apps_lock);

        mLayoutVisiblePattern = findViewById(R.id.layout_visible_pattern);
        mLayoutVisiblePattern.setOnClickListener(this);
        mCheckBoxVisiblePattern = findViewById(R.id.chk_visible_pattern);
        mLayoutChangeSecretQuestion = findViewById(R.id.layout_change_secret_question);
        mLayoutChangeSecretQuestion.setOnClickListener(this);

        mLayoutLockOptions = findViewById(R.id.layout_lock_options);
        mLayoutLockOptions.setOnClickListener(this);

        //Init advertising
        initAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume rather than once in onCreate, so values changed in the screens
        // opened from onClick are shown when the user comes back.
        initData();

        //Resume advertising
        if(adView != null){
            adView.resume();
        }
    }

    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        // INVISIBLE, unlike GONE, keeps the right toolbar's space in the layout.
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mTextViewTitleLeft.setText(getString(R.string.back));

        mTextViewTitleToolbar.setText(getString(R.string.settings));

        mCheckBoxEnableAppsLock.setChecked(shareUtils.isAppsLockEnable());

        int typeLock = shareUtils.getTypeLock();
        // Any stored type other than TYPE_PATTERN_LOCK is treated as PIN, and the
        // pattern-visibility row is hidden so it cannot be tapped.
        if (typeLock == Config.TYPE_PATTERN_LOCK) {
            mTextViewTypeAppsLock.setText(getString(R.string.type_pattern_lock));
            mLayoutVisiblePattern.setVisibility(View.VISIBLE);
            // Only set in the pattern branch, because the row holding this checkbox is hidden
            // otherwise.
            mCheckBoxVisiblePattern.setChecked(shareUtils.isVisiblePattern());
        } else {
            mTextViewTypeAppsLock.setText(getString(R.string.type_pin_lock));
            mLayoutVisiblePattern.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mLayoutLeftToolbar) {
            finish();
        } else if(view == mLayoutActiveAppsLock){
            // Toggles by writing the negation of the stored value, then re-reads it, so the
            // checkbox shows what was stored; stored true becomes false and the box is unchecked.
            shareUtils.setAppsLockEnable(!shareUtils.isAppsLockEnable());
            mCheckBoxEnableAppsLock.setChecked(shareUtils.isAppsLockEnable());
        } else if (view == mLayoutChangePasscode) {
            Intent intent = new Intent(this, ChangePassLockActivity.class);
            startActivity(intent);
        } else if (view == mLayoutVisiblePattern) {
            // Same read, negate and re-read toggle as the apps-lock row, applied to the
            // pattern-visibility flag.
            shareUtils.setVisiblePattern(!shareUtils.isVisiblePattern());
            mCheckBoxVisiblePattern.setChecked(shareUtils.isVisiblePattern());
        } else if (view == mLayoutChangeSecretQuestion) {
            Intent intent = new Intent(this, ChangeSecretQuestionActivity.class);
            startActivity(intent);
        } else if (view == mLayoutLockOptions) {
            Intent intent = new Intent(this, LockOptionsActivity.class);
            startActivity(intent);
        }
    }
}
