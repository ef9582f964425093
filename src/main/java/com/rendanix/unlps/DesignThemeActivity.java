/*
 * Lets the user give each lock key its own picture and previews the result on either the PIN pad
 * or the pattern grid, depending on the lock type ShareUtils reports. Tapping a key stores its
 * number in currentKeyProcessing and opens the system image picker. onActivityResult resolves the
 * picked image to a file path and hands the key number and path to CropKeyActivity. Long-pressing
 * a key deletes that key's image file and clears its entry through ShareUtils. After a deletion,
 * and on every onResume, initData reloads the saved images into arrBitmapKey and repaints both
 * keypads from that array.
 */
package com.rendanix.unlps;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

/**
 * The PIN views and the pattern views are both created in initView and are fed by the same key
 * slots; only the visibility of their containers differs. As a result, PIN key N and pattern dot N
 * show and edit the same stored image.
 */
public class DesignThemeActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code for the gallery pick started in clickKey; onActivityResult acts only on results
     * that carry this code.
     */
    public static final int REQUEST_CODE_KEY_IMG = 115;
    public static final int REQUEST_CODE_KEY_BACKGROUND = 116;


    private Toolbar toolbar;
    private LinearLayout mLayoutLeftToolbar, mLayoutCenterToolbar, mLayoutRightToolbar, mLayoutDesignPatternLock,
            mLayoutDesignPinLock;
    private TextView mTextViewTitleLeft, mTextViewTitleCenter, mTextViewTitleRight;
    /**
     * Tappable PIN keys 1 to 9. Together with mImageViewActionKey0 they send taps to clickKey and
     * long presses to deleteImageKey, using their digit as the slot number.
     */
    private ImageView mImageViewActionKey1, mImageViewActionKey2, mImageViewActionKey3, mImageViewActionKey4,
            mImageViewActionKey5, mImageViewActionKey6, mImageViewActionKey7, mImageViewActionKey8,
            mImageViewActionKey9;
    /**
     * Tappable pattern dots 1 to 9, mapped to the same slots 1 to 9 as the PIN keys.
     */
    private ImageView mImageViewActionkeyPattern1, mImageViewActionkeyPattern2, mImageViewActionkeyPattern3,
            mImageViewActionkeyPattern4, mImageViewActionkeyPattern5, mImageViewActionkeyPattern6,
            mImageViewActionkeyPattern7, mImageViewActionkeyPattern8, mImageViewActionkeyPattern9;
    /**
     * Image layers behind the pattern dots; initData fills them from arrBitmapKey[1] to
     * arrBitmapKey[9].
     */
    private ImageView mImageViewBgKey1, mImageViewBgKey2, mImageViewBgKey3, mImageViewBgKey4, mImageViewBgKey5,
    mImageViewBgKey6, mImageViewBgKey7, mImageViewBgKey8, mImageViewBgKey9;
    private ImageView mImageViewPatternKey1, mImageViewPatternKey2, mImageViewPatternKey3, mImageViewPatternKey4,
            mImageViewPatternKey5, mImageViewPatternKey6, mImageViewPatternKey7, mImageViewPatternKey8,
            mImageViewPatternKey9;
    private Button mButtonBackground;
    /**
     * Image layers behind PIN keys 0 to 9; initData fills them from arrBitmapKey at the same
     * index.
     */
    private ImageView mImageViewBgKeypad0, mImageViewBgKeypad1, mImageViewBgKeypad2, mImageViewBgKeypad3,
            mImageViewBgKeypad4, mImageViewBgKeypad5, mImageViewBgKeypad6, mImageViewBgKeypad7, mImageViewBgKeypad8,
            mImageViewBgKeypad9;
    private ImageView mImageViewKeypad1, mImageViewKeypad2, mImageViewKeypad3, mImageViewKeypad4, mImageViewKeypad5,
            mImageViewKeypad6, mImageViewKeypad7, mImageViewKeypad8, mImageViewKeypad9, mImageViewKeypad0;
    private ImageView mImageViewActionKey0;

    /**
     * Holds the per-key image paths and the lock type for this screen. It is created in onCreate
     * before initView, because initView ends by calling initData, which reads from it.
     */
    private ShareUtils shareUtils;
    /**
     * Slot chosen by the last tap. It is kept in a field across the picker round trip because the
     * result Intent identifies only the request code, not the key.
     */
    private int currentKeyProcessing;
    /**
     * Masked key images indexed by digit, so index 3 holds key 3. An entry is null when no path is
     * saved or the file could not be decoded. initData rebuilds the array from scratch on each
     * call.
     */
    private Bitmap[] arrBitmapKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design_theme);
        // Must be assigned before initView runs, since initView calls initData, which queries this
        // object.
        shareUtils = new ShareUtils(this);
        // The gallery images are later opened by file path, so read and write access to external
        // storage is requested at runtime on devices that require it.
        if (shouldAskPermissions()) {
            askPermissions();
        }
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        // The left toolbar area acts as the back control; onClick closes the activity when it is
        // tapped.
        mLayoutLeftToolbar.setOnClickListener(this);
        mLayoutCenterToolbar = findViewById(R.id.layout_center_toolbar);
        mLayoutRightToolbar = findViewById(R.id.layout_right_toolbar);
        mTextViewTitleCenter = findViewById(R.id.tv_title_toolbar);
        mTextViewTitleCenter.setText(getString(R.string.design_theme));
        mTextViewTitleLeft = findViewById(R.id.tv_left_toolbar);
        mTextViewTitleLeft.setText(getString(R.string.back));

        mLayoutDesignPinLock = findViewById(R.id.layout_design_pin_lock);
        mImageViewBgKeypad0 = findViewById(R.id.img_bg_keypad_0);
        mImageViewBgKeypad1 = findViewById(R.id.img_bg_keypad_1);
        mImageViewBgKeypad2 = findViewById(R.id.img_bg_keypad_2);
        mImageViewBgKeypad3 = findViewById(R.id.img_bg_keypad_3);
        mImageViewBgKeypad4 = findViewById(R.id.img_bg_keypad_4);
        mImageViewBgKeypad5 = findViewById(R.id.img_bg_keypad_5);
        mImageViewBgKeypad6 = findViewById(R.id.img_bg_keypad_6);
        mImageViewBgKeypad7 = findViewById(R.id.img_bg_keypad_7);
        mImageViewBgKeypad8 = findViewById(R.id.img_bg_keypad_8);
        mImageViewBgKeypad9 = findViewById(R.id.img_bg_keypad_9);

        mImageViewKeypad0 = findViewById(R.id.img_keypad_0);
        mImageViewKeypad1 = findViewById(R.id.img_keypad_1);
        mImageViewKeypad2 = findViewById(R.id.img_keypad_2);
        mImageViewKeypad3 = findViewById(R.id.img_keypad_3);
        mImageViewKeypad4 = findViewById(R.id.img_keypad_4);
        mImageViewKeypad5 = findViewById(R.id.img_keypad_5);
        mImageViewKeypad6 = findViewById(R.id.img_keypad_6);
        mImageViewKeypad7 = findViewById(R.id.img_keypad_7);
        mImageViewKeypad8 = findViewById(R.id.img_keypad_8);
        mImageViewKeypad9 = findViewById(R.id.img_keypad_9);

        // Each action key gets both a click and a long-click listener. onClick and onLongClick
        // tell the keys apart by comparing references against these fields.
        mImageViewActionKey0 = findViewById(R.id.img_action_key_0);
        mImageViewActionKey0.setOnClickListener(this);
        mImageViewActionKey0.setOnLongClickListener(this);
        mImageViewActionKey1 = findViewById(R.id.img_action_key_1);
        mImageViewActionKey1.setOnClickListener(this);
        mImageViewActionKey1.setOnLongClickListener(this);
        mImageViewActionKey2 = findViewById(R.id.img_action_key_2);
        mImageViewActionKey2.setOnClickListener(this);
        mImageViewActionKey2.setOnLongClickListener(this);
        mImageViewActionKey3 = findViewById(R.id.img_action_key_3);
        mImageViewActionKey3.setOnClickListener(this);
        mImageViewActionKey3.setOnLongClickListener(this);
        mImageViewActionKey4 = findViewById(R.id.img_action_key_4);
        mImageViewActionKey4.setOnClickListener(this);
        mImageViewActionKey4.setOnLongClickListener(this);
        mImageViewActionKey5 = findViewById(R.id.img_action_key_5);
        mImageViewActionKey5.setOnClickListener(this);
        mImageViewActionKey5.setOnLongClickListener(this);
        mImageViewActionKey6 = findViewById(R.id.img_action_key_6);
        mImageViewActionKey6.setOnClickListener(this);
        mImageViewActionKey6.setOnLongClickListener(this);
        mImageViewActionKey7 = findViewById(R.id.img_action_key_7);
        mImageViewActionKey7.setOnClickListener(this);
        mImageViewActionKey7.setOnLongClickListener(this);
        mImageViewActionKey8 = findViewById(R.id.img_action_key_8);
        mImageViewActionKey8.setOnClickListener(this);
        mImageViewActionKey8.setOnLongClickListener(this);
        mImageViewActionKey9 = findViewById(R.id.img_action_key_9);
        mImageViewActionKey9.setOnClickListener(this);
        mImageViewActionKey9.setOnLongClickListener(this);

        // Container for the pattern-lock preview. initData shows either this container or the PIN
        // container, never both.
        mLayoutDesignPatternLock = findViewById(R.id.layout_design_pattern_lock);
        mImageViewActionkeyPattern1 = findViewById(R.id.img_action_key_pattern_1);
        mImageViewActionkeyPattern1.setOnClickListener(this);
        mImageViewActionkeyPattern1.setOnLongClickListener(this);
        mImageViewActionkeyPattern2 = findViewById(R.id.img_action_key_pattern_2);
        mImageViewActionkeyPattern2.setOnClickListener(this);
        mImageViewActionkeyPattern2.setOnLongClickListener(this);
        mImageViewActionkeyPattern3 = findViewById(R.id.img_action_key_pattern_3);
        mImageViewActionkeyPattern3.setOnClickListener(this);
        mImageViewActionkeyPattern3.setOnLongClickListener(this);

        mImageViewActionkeyPattern4 = findViewById(R.id.img_action_key_pattern_4);
        mImageViewActionkeyPattern4.setOnClickListener(this);
        mImageViewActionkeyPattern4.setOnLongClickListener(this);
        mImageViewActionkeyPattern5 = findViewById(R.id.img_action_key_pattern_5);
        mImageViewActionkeyPattern5.setOnClickListener(this);
        mImageViewActionkeyPattern5.setOnLongClickListener(this);
        mImageViewActionkeyPattern6 = findViewById(R.id.img_action_key_pattern_6);
        mImageViewActionkeyPattern6.setOnClickListener(this);
        mImageViewActionkeyPattern6.setOnLongClickListener(this);

        mImageViewActionkeyPattern7 = findViewById(R.id.img_action_key_pattern_7);
        mImageViewActionkeyPattern7.setOnClickListener(this);
        mImageViewActionkeyPattern7.setOnLongClickListener(this);
        mImageViewActionkeyPattern8 = findViewById(R.id.img_action_key_pattern_8);
        mImageViewActionkeyPattern8.setOnClickListener(this);
        mImageViewActionkeyPattern8.setOnLongClickListener(this);
        mImageViewActionkeyPattern9 = findViewById(R.id.img_action_key_pattern_9);
        mImageViewActionkeyPattern9.setOnClickListener(this);
        mImageViewActionkeyPattern9.setOnLongClickListener(this);

        mImageViewPatternKey1 = findViewById(R.id.img_pattern_1);
        mImageViewPatternKey2 = findViewById(R.id.img_pattern_2);
        mImageViewPatternKey3 = findViewById(R.id.img_pattern_3);
        mImageViewPatternKey4 = findViewById(R.id.img_pattern_4);
        mImageViewPatternKey5 = findViewById(R.id.img_pattern_5);
        mImageViewPatternKey6 = findViewById(R.id.img_pattern_6);
        mImageViewPatternKey7 = findViewById(R.id.img_pattern_7);
        mImageViewPatternKey8 = findViewById(R.id.img_pattern_8);
        mImageViewPatternKey9 = findViewById(R.id.img_pattern_9);

        // Background layers of the pattern dots, filled by initData from the same bitmaps as the
        // PIN key backgrounds.
        mImageViewBgKey1 = findViewById(R.id.img_bg_pattern_1);
        mImageViewBgKey2 = findViewById(R.id.img_bg_pattern_2);
        mImageViewBgKey3 = findViewById(R.id.img_bg_pattern_3);
        mImageViewBgKey4 = findViewById(R.id.img_bg_pattern_4);
        mImageViewBgKey5 = findViewById(R.id.img_bg_pattern_5);
        mImageViewBgKey6 = findViewById(R.id.img_bg_pattern_6);
        mImageViewBgKey7 = findViewById(R.id.img_bg_pattern_7);
        mImageViewBgKey8 = findViewById(R.id.img_bg_pattern_8);
        mImageViewBgKey9 = findViewById(R.id.img_bg_pattern_9);

        mButtonBackground = findViewById(R.id.btn_set_background);
        // The background button opens SetBackgroundActivity instead of the image picker.
        mButtonBackground.setOnClickListener(this);
        // Called last because it dereferences every view field looked up above.
        initData();
    }

    private void initData() {
        // Only the back area and the title are shown; the right toolbar area stays invisible on
        // this screen.
        mLayoutLeftToolbar.setVisibility(View.VISIBLE);
        mLayoutRightToolbar.setVisibility(View.INVISIBLE);
        mLayoutCenterToolbar.setVisibility(View.VISIBLE);

        //resize image key
        arrBitmapKey = new Bitmap[10];
        String path;
        Bitmap bitmapTemp;
        // Visits slots 0 to 9. For example, if only key 3 has a saved path that decodes, the array
        // ends up as nine nulls with a bitmap at index 3.
        for (int i = 0; i < arrBitmapKey.length; i++) {
            path = shareUtils.getPathKeyImage(i);
            // A null path means no image was ever saved for this slot, so the entry stays null.
            if (path != null) {
                bitmapTemp = Tools.getBitmapFromPath(path);
                // If decoding the file fails, the entry stays null as well, and the key falls back
                // to the transparent drawable below.
                if (bitmapTemp != null) {
                    // The decoded bitmap is wrapped as a drawable and passed through
                    // Tools.createMaskedIcon with R.drawable.circle_mask; the masked result is
                    // what the keys display.
                    arrBitmapKey[i] = Tools.createMaskedIcon(Tools.convertBitmapToDrawable(DesignThemeActivity.this, bitmapTemp),
                            this, R.drawable.circle_mask);
                }
            }
        }

        // One transparent drawable is shared by all nineteen background views: ten on the PIN pad
        // and nine on the pattern grid. Every background is reset first because the blocks below
        // assign images only to non-null slots. Without the reset, a slot whose image was just
        // deleted would keep showing its old bitmap.
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(Color.TRANSPARENT);
        mImageViewBgKeypad0.setImageDrawable(colorDrawable);
        mImageViewBgKeypad1.setImageDrawable(colorDrawable);
        mImageViewBgKeypad2.setImageDrawable(colorDrawable);
        mImageViewBgKeypad3.setImageDrawable(colorDrawable);
        mImageViewBgKeypad4.setImageDrawable(colorDrawable);
        mImageViewBgKeypad5.setImageDrawable(colorDrawable);
        mImageViewBgKeypad6.setImageDrawable(colorDrawable);
        mImageViewBgKeypad7.setImageDrawable(colorDrawable);
        mImageViewBgKeypad8.setImageDrawable(colorDrawable);
        mImageViewBgKeypad9.setImageDrawable(colorDrawable);

        mImageViewBgKey1.setImageDrawable(colorDrawable);
        mImageViewBgKey2.setImageDrawable(colorDrawable);
        mImageViewBgKey3.setImageDrawable(colorDrawable);
        mImageViewBgKey4.setImageDrawable(colorDrawable);
        mImageViewBgKey5.setImageDrawable(colorDrawable);
        mImageViewBgKey6.setImageDrawable(colorDrawable);
        mImageViewBgKey7.setImageDrawable(colorDrawable);
        mImageViewBgKey8.setImageDrawable(colorDrawable);
        mImageViewBgKey9.setImageDrawable(colorDrawable);

        // Slot 0 exists only on the PIN pad, so only one view is updated here.
        if (arrBitmapKey[0] != null) {
            mImageViewBgKeypad0.setImageBitmap(arrBitmapKey[0]);
        }

        // Slots 1 to 9 update both the PIN key background and the pattern dot background. For
        // example, after key 4 is deleted, arrBitmapKey[4] is null, so both mImageViewBgKeypad4
        // and mImageViewBgKey4 keep the transparent drawable.
        if (arrBitmapKey[1] != null) {
            mImageViewBgKeypad1.setImageBitmap(arrBitmapKey[1]);

            mImageViewBgKey1.setImageBitmap(arrBitmapKey[1]);
        }

        if (arrBitmapKey[2] != null) {
            mImageViewBgKeypad2.setImageBitmap(arrBitmapKey[2]);

            mImageViewBgKey2.setImageBitmap(arrBitmapKey[2]);
        }

        if (arrBitmapKey[3] != null) {
            mImageViewBgKeypad3.setImageBitmap(arrBitmapKey[3]);

            mImageViewBgKey3.setImageBitmap(arrBitmapKey[3]);
        }

        if (arrBitmapKey[4] != null) {
            mImageViewBgKeypad4.setImageBitmap(arrBitmapKey[4]);

            mImageViewBgKey4.setImageBitmap(arrBitmapKey[4]);
        }

        if (arrBitmapKey[5] != null) {
            mImageViewBgKeypad5.setImageBitmap(arrBitmapKey[5]);

            mImageViewBgKey5.setImageBitmap(arrBitmapKey[5]);
        }

        if (arrBitmapKey[6] != null) {
            mImageViewBgKeypad6.setImageBitmap(arrBitmapKey[6]);

            mImageViewBgKey6.setImageBitmap(arrBitmapKey[6]);
        }

        if (arrBitmapKey[7] != null) {
            mImageViewBgKeypad7.setImageBitmap(arrBitmapKey[7]);

            mImageViewBgKey7.setImageBitmap(arrBitmapKey[7]);
        }

        if (arrBitmapKey[8] != null) {
            mImageViewBgKeypad8.setImageBitmap(arrBitmapKey[8]);

            mImageViewBgKey8.setImageBitmap(arrBitmapKey[8]);
        }

        if (arrBitmapKey[9] != null) {
            mImageViewBgKeypad9.setImageBitmap(arrBitmapKey[9]);

            mImageViewBgKey9.setImageBitmap(arrBitmapKey[9]);
        }

        // lock type 0 is the pattern lock
        if (shareUtils.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
            // The hidden layout is set to GONE rather than INVISIBLE, so it takes no space in the
            // screen.
            mLayoutDesignPatternLock.setVisibility(View.VISIBLE);
            mLayoutDesignPinLock.setVisibility(View.GONE);
        } else {
            // Any lock type other than the pattern value falls through to the PIN design.
            mLayoutDesignPatternLock.setVisibility(View.GONE);
            mLayoutDesignPinLock.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity. A view that matches none of the branches is ignored.
        if (view == mImageViewActionKey0) {
            clickKey(0);
        } else if (view == mImageViewActionKey1) {
            clickKey(1);
        } else if (view == mImageViewActionKey2) {
            clickKey(2);
        } else if (view == mImageViewActionKey3) {
            clickKey(3);
        } else if (view == mImageViewActionKey4) {
            clickKey(4);
        } else if (view == mImageViewActionKey5) {
            clickKey(5);
        } else if (view == mImageViewActionKey6) {
            clickKey(6);
        } else if (view == mImageViewActionKey7) {
            clickKey(7);
        } else if (view == mImageViewActionKey8) {
            clickKey(8);
        } else if (view == mImageViewActionKey9) {
            clickKey(9);
        } else if (view == mLayoutLeftToolbar) {
            // Back from the toolbar simply closes the activity; key images are already saved by
            // the crop and delete paths.
            finish();
        } else if (view == mImageViewActionkeyPattern1) {
            // Pattern dots call clickKey with the same numbers as the PIN keys, so they pick
            // images for the same shared slots.
            clickKey(1);
        } else if (view == mImageViewActionkeyPattern2) {
            clickKey(2);
        } else if (view == mImageViewActionkeyPattern3) {
            clickKey(3);
        } else if (view == mImageViewActionkeyPattern4) {
            clickKey(4);
        } else if (view == mImageViewActionkeyPattern5) {
            clickKey(5);
        } else if (view == mImageViewActionkeyPattern6) {
            clickKey(6);
        } else if (view == mImageViewActionkeyPattern7) {
            clickKey(7);
        } else if (view == mImageViewActionkeyPattern8) {
            clickKey(8);
        } else if (view == mImageViewActionkeyPattern9) {
            clickKey(9);
        } else if (view == mButtonBackground) {
            // The background screen is started without expecting a result.
            startActivity(new Intent(this, SetBackgroundActivity.class));
        } else if (view == mLayoutLeftToolbar) {
            finish();
        }
    }

    @Override
    public void onResume() {
        // initData runs on every resume. This is how an image saved by CropKeyActivity appears,
        // since that screen is started without a result. On the first launch, initData therefore
        // runs twice: once from onCreate through initView, and again here.
        super.onResume();
        initData();
    }

    @Override
    public boolean onLongClick(View view) {
        // Every key returns true, so the framework treats the long press as consumed and does not
        // also fire onClick.
        if (view == mImageViewActionKey0) {
            // Pattern dots below reuse slots 1 to 9, so a long press on a dot also clears the
            // matching PIN key.
            deleteImageKey(0);
            return true;
        } else if (view == mImageViewActionKey1) {
            deleteImageKey(1);
            return true;
        } else if (view == mImageViewActionKey2) {
            deleteImageKey(2);
            return true;
        } else if (view == mImageViewActionKey3) {
            deleteImageKey(3);
            return true;
        } else if (view == mImageViewActionKey4) {
            deleteImageKey(4);
            return true;
        } else if (view == mImageViewActionKey5) {
            deleteImageKey(5);
            return true;
        } else if (view == mImageViewActionKey6) {
            deleteImageKey(6);
            return true;
        } else if (view == mImageViewActionKey7) {
            deleteImageKey(7);
            return true;
        } else if (view == mImageViewActionKey8) {
            deleteImageKey(8);
            return true;
        } else if (view == mImageViewActionKey9) {
            deleteImageKey(9);
            return true;
        } else if (view == mImageViewActionkeyPattern1) {
            deleteImageKey(1);
            return true;
        } else if (view == mImageViewActionkeyPattern2) {
            deleteImageKey(2);
            return true;
        } else if (view == mImageViewActionkeyPattern3) {
            deleteImageKey(3);
            return true;
        } else if (view == mImageViewActionkeyPattern4) {
            deleteImageKey(4);
            return true;
        } else if (view == mImageViewActionkeyPattern5) {
            deleteImageKey(5);
            return true;
        } else if (view == mImageViewActionkeyPattern6) {
            deleteImageKey(6);
            return true;
        } else if (view == mImageViewActionkeyPattern7) {
            deleteImageKey(7);
            return true;
        } else if (view == mImageViewActionkeyPattern8) {
            deleteImageKey(8);
            return true;
        } else if (view == mImageViewActionkeyPattern9) {
            deleteImageKey(9);
            return true;
        }
        // Returning false for an unmatched view leaves the long press unconsumed.
        return false;
    }

    /**
     * Removes the image for one slot. It deletes the file, clears the saved entry, then repaints
     * through initData so the key shows the transparent drawable again.
     */
    private void deleteImageKey(int keyNumber) {
        // The path is read before resetKeyImage so that the file to delete is found through the
        // entry that is still in place.
        String path = shareUtils.getPathKeyImage(keyNumber);
        Tools.deleteFile(path);
        shareUtils.resetKeyImage(keyNumber);
        initData();
    }

    protected boolean shouldAskPermissions() {
        // LOLLIPOP_MR1 is API level 22, so this is true from API level 23 onward, where storage
        // permissions are granted at runtime rather than at install time.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // requestPermissions returns immediately and shows the system prompt asynchronously.
        // onCreate goes straight on to initView without waiting for the user's answer.
        requestPermissions(permissions, 200);
    }

    /**
     * Starts the image pick for one slot. The slot number must be stored first because the
     * picker's result arrives later, in onActivityResult.
     */
    private void clickKey(int keyNumber) {
        this.currentKeyProcessing = keyNumber;
        // ACTION_PICK on MediaStore.Images.Media.EXTERNAL_CONTENT_URI asks a gallery app to return
        // the content URI of one image from shared storage.
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_CODE_KEY_IMG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick does not return RESULT_OK, so it skips everything and opens no crop
        // screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_KEY_IMG) {
                Uri selectedImage = data.getData();
                // Asks MediaStore for its DATA column, which holds the image's file-system path
                // instead of the content URI.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                // Only the first row is read, since a single picked URI matches one media entry.
                // With no cursor, row or path column the path stays null and the crop screen
                // closes at once.
                String picturePath = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Hands the slot chosen in clickKey and the resolved path to the crop screen. It
                // is started without a result, and onResume later redraws the keys from what
                // ShareUtils holds.
                Intent intent = new Intent(this, CropKeyActivity.class);
                intent.putExtra(CropKeyActivity.ARG_CURRENT_KEY, currentKeyProcessing);
                intent.putExtra(CropKeyActivity.ARG_PATH_PICTURE, picturePath);
                startActivity(intent);
                // The force-hide flag in ShareUtils is set to true only after the crop screen has
                // been launched for a successful pick.
                shareUtils.setForceHideView(true);
            }
        }
        // Forwarded to the superclass for every result, including cancellations and other request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
