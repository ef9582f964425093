/*
 * Crops a picture into the image for one key; the key's index and the picture's file path both
 * arrive in the intent. The crop is resized with the same size for width and height and then
 * saved. Its path replaces the key's previous image path in preferences, and the previous file is
 * deleted. If no bitmap can be loaded from the path, the screen closes at once. The toolbar's back
 * area closes it without saving.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

public class CropKeyActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String ARG_PATH_PICTURE = "arg_path_picture";

    public static final String ARG_CURRENT_KEY = "arg_current_key";

    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar;
    private LinearLayout mLayoutRightToolbar;
    private LinearLayout mLayoutCenterToolbar;
    private TextView mTextViewTitleLeft;
    private TextView mTextViewTitleRight;
    private TextView mTextViewTitleCenter;

    private CropImageView cropImageView;

    private Button mButtonDone;

    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    /**
     * Key index read from the intent; it stays -1 when the extra is absent, and that value is
     * passed to ShareUtils unchanged.
     */
    private int currentKeyProcessing = -1;

    private String currentPathImage = "";

    Bitmap croppedImage;

    private ShareUtils shareUtils;

    /**
     * Pixel width and height requested for every saved key image, whatever shape the crop frame
     * has.
     */
    private int size = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_key);

        shareUtils = new ShareUtils(this);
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
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleCenter.setText(getString(R.string.crop_key_image));

        cropImageView = findViewById(R.id.crop_img);

        mButtonDone = findViewById(R.id.btn_done);
        mButtonDone.setOnClickListener(this);

        initData();
    }

    private void initData() {

        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.GONE);

        Intent data = getIntent();
        currentKeyProcessing = data.getIntExtra(ARG_CURRENT_KEY, -1);
        currentPathImage = data.getStringExtra(ARG_PATH_PICTURE);
        Bitmap bmp = Tools.getBitmapFromPath(currentPathImage);
        if (bmp == null) {
            finish();
        } else {
            cropImageView.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mButtonDone) {
            processImage();
        } else if (view == mLayoutLeftToolbar) {
            finish();
        }
    }

    private void processImage() {
        // The same size is given for both dimensions, so each saved key image is requested at 300
        // by 300 regardless of the crop's shape.
        croppedImage = Tools.getResizedBitmap(cropImageView.getCroppedImage(), size, size);
        String pathImage = Tools.saveImage(croppedImage);
        // If the save returns null nothing is stored and the screen stays open; the background
        // crop screen closes in that case.
        if (pathImage != null) {
            // The old path is read with the same key index and its file deleted before the new
            // path is stored, so each key keeps only its latest image file.
            Tools.deleteFile(shareUtils.getPathKeyImage(currentKeyProcessing));
            shareUtils.setPathKeyImage(pathImage, currentKeyProcessing);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Any pause of this screen sets the force-hide flag in preferences back to false.
        shareUtils.setForceHideView(false);
        super.onPause();
    }
}
