/*
 * Lets the user pick apps to protect and then hands off to passcode setup. onCreate binds views,
 * starts an AsyncTask that fetches the AppLock list off the main thread, and shows a
 * non-cancelable dialog for each missing usage-access or overlay permission. The adapter reports
 * each toggle through onUpdate, which recounts locked apps for the header and button labels. The
 * button opens SetLockPassActivity for a result, and only the matching request and result codes
 * move on to the success screen and close this activity.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rendanix.unlps.adapters.AppProtectAdapter;
import com.rendanix.unlps.dialogs.DialogEnableDrawOverOtherApps;
import com.rendanix.unlps.dialogs.DialogEnableUsageStats;
import com.rendanix.unlps.instances.AppLock;
import com.rendanix.unlps.instances.Instances;

import java.util.List;

public class SetProtectActivity extends AppCompatActivity implements View.OnClickListener, AppProtectAdapter.OnDataChangeListener {

    /**
     * Request code sent with startActivityForResult; onActivityResult advances only when it comes
     * back together with RESULT_CODE_SET_LOCK.
     */
    public static final int REQUEST_CODE_SET_LOCK = 112;
    /**
     * Result value the lock-setting screen has to return for this activity to open the success
     * screen; any other result, including a cancel, leaves the user here.
     */
    public static final int RESULT_CODE_SET_LOCK = 113;

    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolBar, mLayoutCenterToolBar, mLayoutRightToolBar,mLayoutLoading;
    private TextView  mTextViewTitleLeft,  mTextViewTitleRight,  mTextViewAppsProtect;
    private TextView mTextViewTitleCenter;
    private ListView mListViewApps;
    private Button mButtonProtect;

    private AppProtectAdapter adapter;

    private DialogEnableDrawOverOtherApps dialogEnableDrawOverOtherApps;
    private DialogEnableUsageStats dialogEnableUsageStats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_protect);
        initView();
        // The two checks are independent, so on API 23 and above with both permissions missing,
        // both dialogs are shown at once; setCancelable(false) stops either being dismissed with
        // back or an outside tap.
        checkEnableUsageStats();
        checkEnableDrawOverOtherApps();
    }

    private void checkEnableUsageStats() {
        boolean hasEnableUsageStats = Instances.checkEnabledUsageStats(this);
        if(!hasEnableUsageStats){
            dialogEnableUsageStats = new DialogEnableUsageStats(this);
            dialogEnableUsageStats.setCancelable(false);
            dialogEnableUsageStats.show();
        }
    }

    private void checkEnableDrawOverOtherApps() {
        // Settings.canDrawOverlays exists only from API 23, so on older versions the check and its
        // dialog are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasEnableDrawOverOtherApps = Settings.canDrawOverlays(this);
            if (!hasEnableDrawOverOtherApps) {
                dialogEnableDrawOverOtherApps = new DialogEnableDrawOverOtherApps(this);
                dialogEnableDrawOverOtherApps.setCancelable(false);
                dialogEnableDrawOverOtherApps.show();
            }
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        mLayoutLeftToolBar = findViewById(R.id.layout_left_toolbar);
        mLayoutCenterToolBar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolBar = findViewById(R.id.layout_right_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleRight = findViewById(R.id.tv_right_toolbar);

        mTextViewAppsProtect = findViewById(R.id.tv_apps_protect);
        mListViewApps = findViewById(R.id.lv_apps);
        mButtonProtect = findViewById(R.id.btn_protect);
        mButtonProtect.setOnClickListener(this);
        mLayoutLoading = findViewById(R.id.layout_loading);

        // initData reads the bound views, so it must run after every findViewById above.
        initData();
    }

    private void initData() {

        mLayoutCenterToolBar.setVisibility(View.VISIBLE);
        mLayoutRightToolBar.setVisibility(View.GONE);
        mLayoutLeftToolBar.setVisibility(View.GONE);
        mTextViewTitleCenter.setText(getString(R.string.app_name));
        // Both labels start with a count of 0 so they have a value while the list is still
        // loading.
        mTextViewAppsProtect.setText(String.format(getString(R.string.txt_apps_protect),0));
        mButtonProtect.setText(String.format(getString(R.string.txt_protect),0));

        AsyncTask<Void, Void, List<AppLock>> asyncTask = new AsyncTask<Void, Void, List<AppLock>>() {
            @Override
            protected List<AppLock> doInBackground(Void... voids) {
                // Runs on a worker thread and touches no views; the view changes live in
                // onPreExecute and onPostExecute, which run on the main thread.
                return Instances.getListAppLockSetProtect(SetProtectActivity.this);
            }

            @Override
            protected void onPostExecute(List<AppLock> appLocks) {
                super.onPostExecute(appLocks);
                mLayoutLoading.setVisibility(View.GONE);
                mListViewApps.setVisibility(View.VISIBLE);

                // The adapter field is assigned before its listener is registered, so an onUpdate
                // coming from this adapter finds the field non-null.
                adapter = new AppProtectAdapter(SetProtectActivity.this, appLocks);
                adapter.setOnDataChangeListener(SetProtectActivity.this);
                mListViewApps.setAdapter(adapter);

                // Seeds both labels with how many loaded apps are already marked locked; a count
                // of 3 puts 3 into the format slot of each string.
                int appsLocked = adapter.countAppLocked();
                mTextViewAppsProtect.setText(String.format(getString(R.string.txt_apps_protect),appsLocked));
                mButtonProtect.setText(String.format(getString(R.string.txt_protect),appsLocked));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Swaps the list for the loading layout before doInBackground starts;
                // onPostExecute swaps them back.
                mLayoutLoading.setVisibility(View.VISIBLE);
                mListViewApps.setVisibility(View.GONE);
            }
        };

        asyncTask.execute();
    }

    @Override
    public void onClick(View view) {
        if (view == mButtonProtect) {
            Intent intent = new Intent(this, SetLockPassActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SET_LOCK);
        }
    }

    @Override
    public void onUpdate() {
        // Recounts from the adapter instead of tracking increments, so the labels match the
        // adapter's current lock states after every change.
        int appsLocked = adapter.countAppLocked();
        mTextViewAppsProtect.setText(String.format(getString(R.string.txt_apps_protect),appsLocked));
        mButtonProtect.setText(String.format(getString(R.string.txt_protect),appsLocked));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SET_LOCK && resultCode == RESULT_CODE_SET_LOCK) {
            Intent intent = new Intent(this, SetPasscodeSuccessActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from the success screen
            // does not return to app selection.
            finish();
        }
    }
}
