/*
 * Lets the user change the background in one of two ways. Tapping a built-in grid item deletes the
 * file at the saved custom path, stores the item's index, clears the path and closes the screen.
 * The add button opens the gallery with request code 111; a picked image's file path is looked up
 * in MediaStore and passed to CropBackgroundActivity, and this screen closes.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendanix.unlps.adapters.BackgroundAdapter;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

public class SetBackgroundActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    private Toolbar toolbar;

    private LinearLayout mLayoutLeftToolbar;
    private LinearLayout mLayoutRightToolbar;
    private LinearLayout mLayoutCenterToolbar;
    private TextView mTextViewTitleLeft;
    private TextView mTextViewTitleRight;
    private TextView mTextViewTitleToolbar;

    private GridView mGridViewBackground;

    private ImageView mButtonAddBackground;

    private BackgroundAdapter adapter;

    private ShareUtils shareUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_background);

        shareUtils = new ShareUtils(this);
        initView();
    }

    public void initView(){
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
        mTextViewTitleToolbar.setText(getString(R.string.set_background));

        mGridViewBackground = findViewById(R.id.grv_background);
        mGridViewBackground.setOnItemClickListener(this);
        mButtonAddBackground = findViewById(R.id.btn_add);
        mButtonAddBackground.setOnClickListener(this);

        // The adapter supplies the built-in backgrounds, and a tapped grid position is the index
        // that onItemClick stores.
        adapter = new BackgroundAdapter(this);
        mGridViewBackground.setAdapter(adapter);
        mGridViewBackground.setOnItemClickListener(this);

        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if(view == mButtonAddBackground){
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // 111 is the request code that onActivityResult matches.
            startActivityForResult(pickPhoto, 111);
        }else if(view == mLayoutLeftToolbar){
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The saved path has to be read and its file deleted before setPathBackground(null) clears
        // it, or the old custom image could no longer be found.
        Tools.deleteFile(shareUtils.getPathBackground());
        shareUtils.setIndexBackground(i);
        shareUtils.setPathBackground(null);
        Toast.makeText(this, getString(R.string.change_background_success), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 111:
                // Only a completed pick goes on; a cancelled pick leaves this screen open with
                // nothing changed.
                if(resultCode == RESULT_OK && requestCode == 111){
                    Uri selectedImage = data.getData();
                    // The DATA column holds the image's file path on disk, not a content URI.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // With no cursor, row or path column the path stays null and the crop screen
                    // closes at once.
                    String picturePath = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // getColumnIndex returns -1 when the column is missing, and that case
                        // yields a null path.
                        picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // The picked file is the user's own photo, so it is not stored: only the crop
                    // screen's copy is, on Done. The crop screen gets it through
                    // "arg_path_background".
                    Intent intent = new Intent(this, CropBackgroundActivity.class);
                    intent.putExtra(CropBackgroundActivity.ARG_PATH_BACKGROUND, picturePath);
                    startActivity(intent);
                    // This screen closes so that leaving the crop screen returns past it.
                    finish();

                    // The force-hide flag in ShareUtils is set only after the crop screen has been
                    // started.
                    shareUtils.setForceHideView(true);
                }
                break;
        }
    }
}
