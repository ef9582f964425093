/*
 * Shows a grid of lock-screen themes, loads them off the UI thread, and lets the user download or
 * apply one. initView binds the toolbar, buttons and grid, then calls initData. initData runs a
 * background task whose result either fills the grid through ThemeAdapter or shows the empty state
 * with a retry button. The adapter calls back into onClickButtonFunction. A theme not yet on disk
 * opens DownloadDialog, which fetches a zip, renames and unzips it, and on close calls refreshData
 * to recheck the download flags. A downloaded theme is applied by loading its config.xml.
 */
package com.rendanix.unlps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.rendanix.unlps.adapters.ThemeAdapter;
import com.rendanix.unlps.downloads.ThinDownloadManager;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.instances.Theme;
import com.rendanix.unlps.logs.AppsLockLog;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.UtilDialog;
import com.rendanix.unlps.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own buttons and toolbar and as the adapter's theme-action
 * listener, so every user action routes through this class.
 */
public class ThemeActivity extends AppCompatActivity implements View.OnClickListener, ThemeAdapter.OnActionThemeListener {
    private ProgressBar     loading;
    private Button          mButtonTryAgain;
    private Button          mButtonDefault;
    private Button          mButtonDesign;
    private GridView        mGridViewTheme;

    private ThemeAdapter    adapter;

    private TextView        mTextViewEmpty;
    private LinearLayout    mLayoutLeftToolbar;
    private LinearLayout    mLayoutCenterToolbar;
    private LinearLayout    mLayoutRightToolbar;
    private TextView        mTextViewLeftToolbar;
    private TextView        mTextViewRightToolbar;
    private TextView        mTextViewCenterToolbar;
    private Toolbar         toolbar;
    private ShareUtils      shareUtils;

    /**
     * Replaced with the loaded list on a successful load, and the same reference is handed to the
     * adapter, so flag changes made by refreshData show in the grid after notifyDataSetChanged.
     */
    private List<Theme> listTheme = new ArrayList<>();

    /**
     * Set in onPreExecute and cleared in onPostExecute, so it is true only while a load task is
     * running.
     */
    private boolean isLoading = false;

    /**
     * LOLLIPOP_MR1 is API 22, so this is true from API 23 onward, where storage permissions must
     * be requested at runtime.
     */
    protected boolean shouldAskPermissions(){
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions(){
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The request is asynchronous; callers continue immediately without waiting for the user's
        // answer.
        requestPermissions(permissions, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        shareUtils = new ShareUtils(this);

        initView();

        // Creates the image folder, including any missing parent folders, when it is absent.
        File file = new File(Config.PATH_FOLDER_IMAGE);
        if (!file.exists()){
            file.mkdirs();
        }

        // Runs after initView, so the theme load has already been started when the permission
        // prompt appears.
        if(shouldAskPermissions()){
            askPermissions();
        }
    }

    public void initView(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mTextViewLeftToolbar = findViewById(R.id.tv_left_toolbar);
        mTextViewLeftToolbar.setText(getString(R.string.back));
        mTextViewRightToolbar = findViewById(R.id.tv_right_toolbar);
        mTextViewCenterToolbar = findViewById(R.id.tv_title_toolbar);
        mTextViewCenterToolbar.setText(getString(R.string.themes));
        mButtonDesign = findViewById(R.id.btn_design);
        mButtonDesign.setOnClickListener(this);
        mButtonDefault = findViewById(R.id.btn_restore_default);
        mButtonDefault.setOnClickListener(this);
        mGridViewTheme = findViewById(R.id.grv_theme);
        mButtonTryAgain = findViewById(R.id.btn_try_again);
        mButtonTryAgain.setOnClickListener(this);
        mTextViewEmpty = findViewById(R.id.tv_empty);
        loading = findViewById(R.id.loading);

        // Starts the first theme load as soon as the views exist; initData touches these view
        // fields, so it must not run before they are bound.
        initData();
    }

    public void initData(){
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        // Guards against starting a second load while one runs. For example, a quick retry tap
        // during loading is ignored until onPostExecute resets the flag.
        if (!isLoading){
            new AsyncTask<Void, Void, List<Theme>>() {
                @Override
                protected List<Theme> doInBackground(Void... voids) {
                    // Runs on a background thread; the result goes to onPostExecute on the UI
                    // thread.
                    return Instances.getListTheme(ThemeActivity.this);
                }

                @Override
                protected void onPostExecute(List<Theme> listTheme) {
                    isLoading = false;
                    // A null list and an empty list are treated the same and both lead to the
                    // empty-state branch.
                    if (listTheme != null && listTheme.size() > 0){
                        ThemeActivity.this.listTheme = listTheme;
                        loading.setVisibility(View.GONE);
                        mTextViewEmpty.setVisibility(View.GONE);
                        mButtonTryAgain.setVisibility(View.GONE);
                        mGridViewTheme.setVisibility(View.VISIBLE);
                        // A new adapter is built on each successful load, and the listener is
                        // attached to that new instance so theme actions reach this activity.
                        adapter = new ThemeAdapter(ThemeActivity.this, ThemeActivity.this.listTheme);
                        mGridViewTheme.setAdapter(adapter);
                        adapter.setOnActionThemeListener(ThemeActivity.this);
                    } else {
                        loading.setVisibility(View.GONE);
                        mTextViewEmpty.setVisibility(View.VISIBLE);
                        mButtonTryAgain.setVisibility(View.VISIBLE);
                        mGridViewTheme.setVisibility(View.GONE);
                    }
                    super.onPostExecute(listTheme);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the calling thread before doInBackground, so the flag
                    // is set before another click could call initData again.
                    isLoading = true;
                    loading.setVisibility(View.VISIBLE);
                    mTextViewEmpty.setVisibility(View.GONE);
                    mButtonTryAgain.setVisibility(View.GONE);
                    mGridViewTheme.setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonTryAgain){
            initData();
        } else if (v == mButtonDefault){
            // Clears the saved background index and path, then resets key images for indices 0
            // through 9, ten slots in all.
            shareUtils.resetIndexBackground();
            shareUtils.resetPathBackground();
            for (int i = 0; i < 10; i++) {
                shareUtils.resetKeyImage(i);
            }
            Toast.makeText(this, getString(R.string.reset_theme_to_default_success), Toast.LENGTH_SHORT).show();
        } else if (v == mButtonDesign){
            startActivity(new Intent(this, DesignThemeActivity.class));
        } else if (v == mLayoutLeftToolbar){
            finish();
        }
    }

    @Override
    public void onClickImage(Context context, Theme theme) {
    }

    @Override
    public void onClickButtonFunction(Context context, final Theme theme) {
        // Re-requests storage permission on API 23+ before a download or apply, but does not wait
        // for the result.
        if(shouldAskPermissions()){
            askPermissions();
        }

        if(!theme.isDownloaded()){
            // The dialog starts the download in its constructor; making it non-cancelable means
            // only its close button dismisses it.
            DownloadDialog downloadDialog = new DownloadDialog(ThemeActivity.this, theme);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
        } else {
            // The theme's folder sits under FOLDER_LOCK_SCREEN_APP, and config.xml is read from
            // inside it. The folder path is also passed on, ending in a slash.
            String pathXMLConfig = Config.FOLDER_LOCK_SCREEN_APP + theme.getFolderName() + "/";
            int r = Instances.loadData(context, pathXMLConfig + "config.xml", pathXMLConfig);
            // loadData returning -1 is treated as failure; any other value counts as success.
            if (r != -1){
                AppsLockLog.d("set theme success");
                Toast.makeText(context, getString(R.string.apply_theme_success), Toast.LENGTH_SHORT).show();
            } else {
                AppsLockLog.d("set theme fail");
                Toast.makeText(context, getString(R.string.apply_theme_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rechecks each theme on disk by its folder name and overwrites its downloaded flag, so
     * deletions are reflected as well as new downloads. The adapter is notified only if a load has
     * already created one.
     */
    public void refreshData(){
        for (int i = 0; i < listTheme.size(); i++) {
            if (Instances.checkDownloaded(listTheme.get(i).getFolderName())){
                listTheme.get(i).setIsDownloaded(true);
            } else {
                listTheme.get(i).setIsDownloaded(false);
            }
        }
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloading starts from the constructor, so each instance handles one download of one theme.
     * The close button is hidden until the download finishes or fails.
     */
    private class DownloadDialog extends Dialog implements View.OnClickListener {
        private Theme           mTheme;
        private ProgressBar     mProgressBar;
        private TextView        mTextViewPercentDownload;
        private TextView        mTextViewMessage;
        private Button          mButtonClose;

        private String fileDownload;
        private String fileFinalResult;

        private static final int DOWNLOAD_THREAD_POOL_SIZE = 1;
        private ThinDownloadManager downloadManager;
        private int downloadID;

        public DownloadDialog(Context context, Theme theme) {
            super(context);
            UtilDialog.init(this);

            mTheme = theme;
            setContentView(R.layout.dialog_download_theme);

            downloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);

            mProgressBar = findViewById(R.id.progress_download);
            mProgressBar.setMax(100);
            mTextViewPercentDownload = findViewById(R.id.tv_percent_download);
            mTextViewMessage = findViewById(R.id.tv_message);
            mButtonClose = findViewById(R.id.btn_ok);
            mButtonClose.setOnClickListener(this);

            // The download is written under a .PART name and renamed to the final name only on
            // completion, so the final name appears only after a full download.
            fileDownload = Config.FOLDER_LOCK_SCREEN_APP + mTheme.getFileName() + ".PART";
            fileFinalResult = Config.FOLDER_LOCK_SCREEN_APP + mTheme.getFileName();

            // Saves the file into FOLDER_LOCK_SCREEN_APP under the .PART name that fileDownload
            // points to.
            PRDownloader.download(mTheme.getLinkData(), Config.FOLDER_LOCK_SCREEN_APP, mTheme.getFileName() + ".PART")
            .build()
            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                @Override
                public void onStartOrResume() {
                }
            })
            .setOnPauseListener(new OnPauseListener() {
                @Override
                public void onPause() {

                }
            })
            .setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(com.downloader.Progress progress) {
                    // Multiplies by 100 before dividing so integer division keeps precision. For
                    // example, 512 of 2048 bytes gives 51200 / 2048 = 25, and a total size of 0 or
                    // less shows 0 instead of dividing by zero.
                    int percent = progress.totalBytes > 0 ? (int) (progress.currentBytes * 100L / progress.totalBytes) : 0;

                    mTextViewMessage.setText("Downloading... ");
                    mProgressBar.setProgress(percent);
                    mTextViewPercentDownload.setText(percent+ "%");
                }
            })
            .start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // Renames the part file, then unzips the final file into the same folder. Any
                    // exception in either step shows the failure text.
                    try {
                        File oldFile = new File(fileDownload);
                        File newFile = new File(fileFinalResult);
                        oldFile.renameTo(newFile);

                        ZipUtils.unzip(fileFinalResult, Config.FOLDER_LOCK_SCREEN_APP);
                        // The close button is revealed in every end state (done, fail, error),
                        // giving the user the only way out of the non-cancelable dialog.
                        mButtonClose.setVisibility(View.VISIBLE);
                        mTextViewMessage.setText(getString(R.string.done));
                    } catch (Exception ex){
                        ex.printStackTrace();
                        mTextViewMessage.setText(getString(R.string.fail));
                        mButtonClose.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(com.downloader.Error error) {
                    mTextViewMessage.setText("download fail");
                    mButtonClose.setVisibility(View.VISIBLE);
                }
            });

            // Hides the close button after the download has been started; it stays hidden until a
            // completion or error callback shows it.
            mButtonClose.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Closing also calls refreshData so the grid's download state changes once the theme
            // is on disk.
            if (v == mButtonClose){
                dismiss();
                refreshData();
                downloadManager.release();
            }
        }
    }
}
