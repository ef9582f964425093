/*
 * Settings screen for when locked apps lock again, plus two toggles stored through ShareUtils.
 * Each option row writes its value to ShareUtils and then calls initData, which rereads every
 * setting and redraws the marks. The stored values are therefore the only source of what the
 * screen shows. The three relock rows act as a single choice: each branch of initData selects
 * exactly one image. A banner ad is set up once in onCreate and is paused, resumed and destroyed
 * along with the activity.
 */
package com.rendanix.unlps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;

public class LockOptionsActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout mLayoutLeftToolbar, mLayoutCenterToolbar, mLayoutRightToolbar;
    private TextView mTextViewTitleLeft, mTextViewTitleToolbar, mTextViewRightToolbar;
    private Toolbar toolbar;
    /**
     * mLayoutAdvance gets no click listener; initData only shows or hides it.
     */
    private LinearLayout mLayoutAfterScreenLocked, mLayoutAfter3Minute, mLayoutEveryTime, mLayoutAdvance;
    private ImageView mImageViewCheckAfterScreenLocked, mImageViewCheckAfter3Minute, mImageViewCheckEveryTime;
    /**
     * The whole row takes the click; its checkbox only mirrors the stored value after initData
     * redraws it.
     */
    private LinearLayout mLayoutUnlockAllApps, mLayoutShowHint;
    private CheckBox mCheckBoxUnlockAllApps, mCheckBoxShowHint;
    private ShareUtils shareUtils;
    private AdView adView;

    @Override
    protected void onPause() {
        // The null checks cover the case where initAds never created the ad view.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Container for the ad view; the listener hides it when loading fails or the ad closes, and
     * shows it when an ad loads, opens or leaves the app.
     */
    private LinearLayout mLayoutAds;

    private void initAds() {
        // The ads library is initialized before the AdView below is created and loaded.
        MobileAds.initialize(LockOptionsActivity.this, "ca-app-pub-0000000000000000~0000000000");
        mLayoutAds = findViewById(R.id.layout_ads);
        adView = new AdView(LockOptionsActivity.this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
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
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("123").build();
        // Attached before loadAd, so the listener's visibility changes act on a container that
        // already holds the view.
        mLayoutAds.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_options);
        shareUtils = new ShareUtils(this);
        // initView binds every view before initData touches them; calling initData earlier would
        // hit null fields.
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleLeft.setText(getString(R.string.back));
        mTextViewTitleToolbar = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleToolbar.setText(getString(R.string.lock_options));
        mTextViewRightToolbar = findViewById(R.id.tv_right_toolbar);
        mLayoutAfterScreenLocked = findViewById(R.id.layout_after_screen_is_locked);
        mLayoutAfterScreenLocked.setOnClickListener(this);
        mImageViewCheckAfterScreenLocked = findViewById(R.id.img_check_after_screen_is_locked);
        mLayoutAfter3Minute = findViewById(R.id.layout_after_3_minute_unlocked);
        mLayoutAfter3Minute.setOnClickListener(this);
        mImageViewCheckAfter3Minute = findViewById(R.id.img_after_3_minute_unlocked);
        mLayoutEveryTime = findViewById(R.id.layout_every_time);
        mLayoutEveryTime.setOnClickListener(this);
        mImageViewCheckEveryTime = findViewById(R.id.img_every_time);
        mLayoutAdvance = findViewById(R.id.layout_advance);
        mLayoutUnlockAllApps = findViewById(R.id.layout_unlock_all_apps);
        mLayoutUnlockAllApps.setOnClickListener(this);
        mCheckBoxUnlockAllApps = findViewById(R.id.chk_unlock_all_apps);
        mLayoutShowHint = findViewById(R.id.layout_display_relock_apps_hint);
        mLayoutShowHint.setOnClickListener(this);
        mCheckBoxShowHint = findViewById(R.id.chk_display_relock_hint);
        initAds();
        initData();
    }

    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        // GONE, so the right toolbar part takes no space on this screen.
        mLayoutRightToolbar.setVisibility(View.GONE);
        // Relock type: -1 after screen is locked, 0 after 3 minutes, 1 every time
        if (shareUtils.getTypeRelock() == Config.RELOCK_AFTER_SCREEN_LOCKED) {
            // Branch for RELOCK_AFTER_SCREEN_LOCKED; the selected state marks this row as the
            // current choice and clears the other two.
            mImageViewCheckAfterScreenLocked.setSelected(true);
            mImageViewCheckAfter3Minute.setSelected(false);
            mImageViewCheckEveryTime.setSelected(false);
            // The advanced toggles are offered for this type and for the 3-minute type.
            mLayoutAdvance.setVisibility(View.VISIBLE);
        } else if (shareUtils.getTypeRelock() == Config.RELOCK_AFTER_3_MINUTE_UNLOCK) {
            mImageViewCheckAfterScreenLocked.setSelected(false);
            mImageViewCheckAfter3Minute.setSelected(true);
            mImageViewCheckEveryTime.setSelected(false);
            mLayoutAdvance.setVisibility(View.VISIBLE);
        } else {
            // Any stored value other than the two checked above lands here, not only
            // RELOCK_EVERY_TIME, and the advanced section is hidden.
            mImageViewCheckAfterScreenLocked.setSelected(false);
            mImageViewCheckAfter3Minute.setSelected(false);
            mImageViewCheckEveryTime.setSelected(true);
            mLayoutAdvance.setVisibility(View.GONE);
        }
        // The checkboxes are set from storage on every call, so after a row tap they show the new
        // value.
        mCheckBoxUnlockAllApps.setChecked(shareUtils.isUnlockAllApps());
        mCheckBoxShowHint.setChecked(shareUtils.isShowHint());
    }

    @Override
    public void onClick(View v) {
        if (v == mLayoutLeftToolbar) {
            // Each tap is saved as it happens, so nothing needs to be written before closing.
            finish();
        } else if (v == mLayoutAfterScreenLocked) {
            // Saving and then calling initData redraws all three marks; for example, moving from
            // every time to after screen locked deselects every time and shows the advanced
            // section.
            shareUtils.setTypeRelock(Config.RELOCK_AFTER_SCREEN_LOCKED);
            initData();
        } else if (v == mLayoutAfter3Minute) {
            shareUtils.setTypeRelock(Config.RELOCK_AFTER_3_MINUTE_UNLOCK);
            initData();
        } else if (v == mLayoutEveryTime) {
            shareUtils.setTypeRelock(Config.RELOCK_EVERY_TIME);
            initData();
        } else if (v == mLayoutUnlockAllApps) {
            // Read, negate, write: a stored false becomes true, and initData then checks the box.
            shareUtils.setUnlockAllApps(!shareUtils.isUnlockAllApps());
            initData();
        } else if (v == mLayoutShowHint) {
            // Same toggle pattern as the unlock-all row, applied to the hint setting.
            shareUtils.setShowHint(!shareUtils.isShowHint());
            initData();
        }
    }
}
