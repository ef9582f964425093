/*
 * Shows a list of games loaded off the main thread through Instances.getListGame, with a banner
 * ad. onCreate binds the toolbar and views, starts the ad, then initData runs an AsyncTask. Its
 * onPreExecute shows the spinner, and its onPostExecute shows either the list or an empty message
 * with a retry button. The isLoading flag stops a second load from starting while one runs.
 * Tapping a row passes the game's link to Instances.goGame, and each resume drops games whose
 * package is already installed.
 */
package com.rendanix.unlps;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.rendanix.unlps.adapters.GameAdapter;
import com.rendanix.unlps.instances.Game;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.ShareUtils;

import java.util.List;

public class GameActivity extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout mLayoutLeftToolbar, mLayoutCenterToolbar, mLayoutRightToolbar;
    private TextView mTextViewTitleLeft, mTextViewTitleCenter, mTextViewTitleRight;
    private ListView mListViewGame;
    private Button mButtonTryAgain;
    private Toolbar toolbar;
    private List<Game> listGame;
    private GameAdapter mGameAdapter;
    private TextView mTextViewEmpty;
    private ProgressBar loading;
    /**
     * True from onPreExecute until onPostExecute; both callbacks run on the main thread, the only
     * place this flag is read or written.
     */
    private boolean isLoading = false;
    private ShareUtils shareUtils;
    private AdView adView;
    private LinearLayout mLayoutAds;

    /**
     * The listener shows the ad container when an ad loads, opens or leaves the app, and hides it
     * when loading fails or the ad closes, so a failed request leaves no empty banner space.
     */
    private void initAds() {
        MobileAds.initialize(GameActivity.this, "ca-app-pub-0000000000000000~0000000000");
        mLayoutAds = findViewById(R.id.layout_ads);
        adView = new AdView(GameActivity.this);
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
        // The ad view is attached to the container before loadAd, so the listener's visibility
        // changes act on a container that already holds it.
        mLayoutAds.addView(adView);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        // adView stays null until initAds creates it; these checks cover lifecycle calls made
        // without it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the activity itself is destroyed.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        shareUtils = new ShareUtils(this);
        // initView calls initAds and then initData, so the ad request and the first game load both
        // start from onCreate.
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
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleCenter.setText(getString(R.string.game));
        mListViewGame = findViewById(R.id.listview);
        mButtonTryAgain = findViewById(R.id.btn_try_again);
        mButtonTryAgain.setOnClickListener(this);
        mTextViewEmpty = findViewById(R.id.tv_empty);
        loading = findViewById(R.id.loading);
        initAds();
        initData();
    }

    private void initData() {
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the right part keeps its space in the toolbar layout.
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        // A retry tap during a load is ignored here; two quick taps start only one task.
        if (!isLoading) {
            new AsyncTask<Void, Void, List<Game>>() {
                @Override
                protected List<Game> doInBackground(Void... voids) {
                    return Instances.getListGame(GameActivity.this);
                }

                @Override
                protected void onPostExecute(List<Game> games) {
                    // Cleared first so that the retry button shown in the empty state can start a
                    // new load.
                    isLoading = false;
                    super.onPostExecute(games);
                    // A null result and an empty result are handled alike: spinner off, empty text
                    // and retry button on, list hidden.
                    if (games == null || games.size() <= 0) {
                        loading.setVisibility(View.GONE);
                        mTextViewEmpty.setVisibility(View.VISIBLE);
                        mButtonTryAgain.setVisibility(View.VISIBLE);
                        mListViewGame.setVisibility(View.GONE);
                    } else {
                        // Kept in the field so refreshData can later remove installed games from
                        // it and then notify mGameAdapter.
                        listGame = games;
                        loading.setVisibility(View.GONE);
                        mTextViewEmpty.setVisibility(View.GONE);
                        mButtonTryAgain.setVisibility(View.GONE);
                        mListViewGame.setVisibility(View.VISIBLE);
                        mGameAdapter = new GameAdapter(GameActivity.this, listGame);
                        mListViewGame.setAdapter(mGameAdapter);
                        // The item listener is set only once data exists, so onItemClick always
                        // finds mGameAdapter non-null.
                        mListViewGame.setOnItemClickListener(GameActivity.this);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the calling thread before execute returns, so the flag
                    // is already true when a second initData call checks it.
                    isLoading = true;
                    loading.setVisibility(View.VISIBLE);
                    mTextViewEmpty.setVisibility(View.GONE);
                    mButtonTryAgain.setVisibility(View.GONE);
                    mListViewGame.setVisibility(View.GONE);
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonTryAgain) {
            // Retry reruns the whole load; initData itself skips this while a load is still
            // running.
            initData();
        } else if (v == mLayoutLeftToolbar) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the tapped row through the adapter and hands that game's link to
        // Instances.goGame.
        Instances.goGame(GameActivity.this, mGameAdapter.getItem(position).getLinkGame());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs before the first load finishes; then listGame is still null and nothing
        // changes. After returning from goGame, a game that is now installed drops out.
        refreshData();
        if (adView != null) {
            adView.resume();
        }
    }

    public void refreshData() {
        // mGameAdapter is assigned together with listGame in onPostExecute, so a non-empty
        // listGame means the adapter exists.
        if (listGame != null && listGame.size() > 0) {
            // Walks backward so that removing index i does not shift the indexes still to be
            // visited; for example, with 3 games and index 1 removed, index 0 is next and
            // unchanged.
            for (int i = listGame.size() - 1; i >= 0; i--) {
                if (Instances.checkAppIsInstall(this, listGame.get(i).getPackageName())) {
                    listGame.remove(i);
                }
            }
            mGameAdapter.notifyDataSetChanged();
        }
    }
}
