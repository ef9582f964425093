/*
 * Runs the main screen: a toolbar with a navigation drawer, a banner ad whose container is shown
 * or hidden by ad events, and a list of apps loaded on a background thread. onCreate sets the
 * layout, then initView finds the views and calls initAds and initData, then checkRequired opens a
 * dialog for each missing permission, and from API 23 on storage permissions are requested. Drawer
 * positions 1 to 4 open other screens. Back must be pressed twice within two seconds to leave; a
 * runnable posted on mHandler clears the first press, and onDestroy removes it.
 */
package com.rendanix.unlps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rendanix.unlps.adapters.AppMainAdapter;
import com.rendanix.unlps.ads.AdController;
import com.rendanix.unlps.dialogs.DialogEnableDrawOverOtherApps;
import com.rendanix.unlps.dialogs.DialogEnableUsageStats;
import com.rendanix.unlps.fragments.FragmentDrawer;
import com.rendanix.unlps.instances.AppLock;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.ShareUtils;

import java.util.List;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener{

    private Toolbar toolbar;

    private FragmentDrawer drawerFragment;

    private TextView mTextViewTitleToolbar;

    private ListView mListViewApps;

    private LinearLayout mLayoutLoading;

    private ShareUtils shareUtils;

    private AppMainAdapter adapter;

    private DialogEnableUsageStats dialogEnableUsageStats;

    private DialogEnableDrawOverOtherApps dialogEnableDrawOverOtherApps;

    private LinearLayout mLayoutAds;
    private AdView adView;

    /**
     * True only between a first Back press and the run of mRunnableExit two seconds later; while
     * it is true, the next Back leaves the screen.
     */
    private boolean isPressedOne = false;
    /**
     * Clears the first press, so once the window has passed a single Back only shows the toast
     * again.
     */
    private Runnable mRunnableExit = new Runnable() {
        @Override
        public void run() {
            if(isPressedOne) {
                isPressedOne=false;
            }
        }
    };
    /**
     * Made while the activity is built on the main thread, so the no-argument Handler posts to the
     * main looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Builds the banner in code and adds it to layout_ads; the listener keeps the container hidden
     * after a failed load or a close, and visible after a load, an open or a jump to another app.
     */
    private void initAds(){
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mLayoutAds = findViewById(R.id.layout_ads);
        adView = new AdView(this);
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
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("123").build();

        mLayoutAds.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        // adView stays null until initAds has run, so the lifecycle callbacks check it first.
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
        AdController.showAd();
        // Drops any pending reset so the runnable does not outlive the activity.
        removeExitRunnable();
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
     * True from API 23 on, where permissions are granted at run time; askPermissions relies on
     * this, since requestPermissions exists only from that level.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // 200 is the request code the permission result is reported under.
        requestPermissions(permissions, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        shareUtils = new ShareUtils(this);
        initView();
        // Runs after initView, so the dialogs open over a screen whose list is already loading.
        checkRequired();

        if (shouldAskPermissions()) {
            askPermissions();
        }
    }

    /**
     * Each check is independent, so both dialogs can be open at once; setCancelable(false) stops
     * Back or an outside touch from closing them.
     */
    private void checkRequired(){
        if(!Instances.checkEnabledUsageStats(this)){
            dialogEnableUsageStats = new DialogEnableUsageStats(this);
            dialogEnableUsageStats.setCancelable(false);
            dialogEnableUsageStats.show();
        }

        // Settings.canDrawOverlays exists only from API 23, so older versions skip this check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!Settings.canDrawOverlays(this)){
                dialogEnableDrawOverOtherApps = new DialogEnableDrawOverOtherApps(this);
                dialogEnableDrawOverOtherApps.setCancelable(false);
                dialogEnableDrawOverOtherApps.show();
            }
        }
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        mTextViewTitleToolbar = findViewById(R.id.tv_title_toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        drawerFragment = (FragmentDrawer)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer fragment comes from the layout; setUp binds it to drawer_layout and the
        // toolbar, and the listener routes taps to onDrawerItemSelected.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setDrawerListener(this);

        mListViewApps = findViewById(R.id.lv_apps);
        mLayoutLoading = findViewById(R.id.layout_loading);

        // Both calls need the views found above, so they must come last.
        initAds();
        initData();
    }

    private void initData(){
        mTextViewTitleToolbar.setText(getString(R.string.app_name));

        // onPreExecute shows the loading layout on the UI thread, doInBackground builds the list
        // off it, and onPostExecute swaps the loading layout for the list and sets a new adapter.
        new AsyncTask<Void, Void, List<AppLock>>(){

            @Override
            protected List<AppLock> doInBackground(Void... voids) {
                return Instances.getListAppsMain(MainActivity.this);
            }

            @Override
            protected void onPostExecute(List<AppLock> list) {
                super.onPostExecute(list);
                mLayoutLoading.setVisibility(View.GONE);
                mListViewApps.setVisibility(View.VISIBLE);

                adapter = new AppMainAdapter(MainActivity.this, list);
                mListViewApps.setAdapter(adapter);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mLayoutLoading.setVisibility(View.VISIBLE);
                mListViewApps.setVisibility(View.GONE);
            }
        }.execute();

    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Position 0 and any position above 4 do nothing.
        if(position == 1){
            startActivity(new Intent(this, SettingsActivity.class));
        }else if(position == 2){
            startActivity(new Intent(this, ThemeActivity.class));
        }else if(position == 3){
            startActivity(new Intent(this, GameActivity.class));
        }else if(position == 4){
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s sets the flag and shows the toast; a second press at 1.5 s
        // exits; with no second press the flag is cleared at 2 s.
        if(isPressedOne){
            super.onBackPressed();
        }else{
            isPressedOne = true;
            Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            postExitRunnable();
        }
    }

    private void removeExitRunnable() {
        mHandler.removeCallbacks(mRunnableExit);
    }

    private void postExitRunnable(){
        // Removing first leaves only one pending reset, so the two-second window always counts
        // from the latest first press.
        removeExitRunnable();
        mHandler.postDelayed(mRunnableExit, 2*1000);
    }
}
