/*
 * Lets the user crop a picture into a background shaped like the screen, saves the result and
 * records its path in preferences; the picture's file path arrives in the intent. onCreate reads
 * the display size before initView, because initView uses it to fix the crop frame's aspect ratio.
 * initData then loads the bitmap and closes the screen if none is returned. Done crops, saves,
 * stores the path and finishes; the toolbar's back area finishes without saving.
 */
package com.rendanix.unlps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

public class CropBackgroundActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String ARG_PATH_BACKGROUND = "arg_path_background";

    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar;
    private LinearLayout mLayoutRightToolbar;
    private LinearLayout mLayoutCenterToolbar;
    private TextView mTextViewTitleLeft;
    private TextView mTextViewTitleRight;
    private TextView mTextViewTitleToolbar;

    private CropImageView cropImageView;

    private Button buttonDone;

    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    private String currentPathImage = "";

    Bitmap croppedImage;

    private ShareUtils shareUtils;

    /**
     * Fallback sizes used only until onCreate overwrites both with the display metrics.
     */
    private int screenWidth = 480;
    private int screenHeight = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_background);

        shareUtils = new ShareUtils(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        mLayoutLeftToolbar.setOnClickListener(this);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleLeft.setText(getString(R.string.back));
        mTextViewTitleRight = findViewById(R.id.tv_right_toolbar);
        mTextViewTitleToolbar = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleToolbar.setText(getString(R.string.crop_background));

        cropImageView = findViewById(R.id.crop_img);
        cropImageView.setFixedAspectRatio(true);

        // Crop frame follows the screen's aspect ratio, with the shorter side scaled to 5
        if (screenHeight > screenWidth) {
            int heightAfter = 5 * screenHeight;
            int height = heightAfter / screenWidth;
            cropImageView.setAspectRatio(5, height);
        } else {
            int widthAfter = 5 * screenWidth;
            int width = widthAfter / screenHeight;
            cropImageView.setAspectRatio(width, 5);
        }

        buttonDone = findViewById(R.id.btn_done);
        buttonDone.setOnClickListener(this);

        initData();
    }

    private void initData() {
        currentPathImage = getIntent().getStringExtra(ARG_PATH_BACKGROUND);
        Bitmap bmp = Tools.getBitmapFromPath(currentPathImage);
        // When no bitmap comes back for the path, the screen closes at once and nothing is shown.
        if(bmp == null) {
            finish();
        } else {
            cropImageView.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == buttonDone) {
            processImage();
        } else if (view == mLayoutLeftToolbar) {
            finish();
        }
    }

    private void processImage() {
        croppedImage = cropImageView.getCroppedImage();
        // Tools.saveImage returns the saved file's path or null. Only a non-null path is stored
        // and shown with the success toast; a null path closes the screen silently.
        String pathImage = Tools.saveImage(croppedImage);
        if (pathImage != null) {
            shareUtils.setPathBackground(pathImage);
            Toast.makeText(this, getString(R.string.change_background_success), Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Any pause of this screen, including the one caused by finish, sets the force-hide flag
        // in preferences back to false.
        shareUtils.setForceHideView(false);
        super.onPause();
    }
}
