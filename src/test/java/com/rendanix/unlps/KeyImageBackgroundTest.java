/*
 * Checks how key images and backgrounds travel from a gallery pick through the crop screens into
 * ShareUtils, and how the design screen and the lock screens then display them. A pick is played
 * by answering the activity's ACTION_PICK request with a content URI that FakeMedia serves as a
 * row holding the path set just before; crop then sets up the resulting crop screen, checks it is
 * laid out and presses Done. Pictures are real PNG files in the cache directory, so tests can
 * check which files are written or deleted. What a view shows is read from the description and
 * source path Robolectric records for each bitmap, not from pixels.
 */
package com.rendanix.unlps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.rendanix.unlps.services.AppLockService;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.widgets.appslock.AppsLockFunction;
import com.rendanix.unlps.widgets.pattern.PatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Key images and backgrounds are designed, picked from the gallery, cropped or chosen
 * from the presets, and then shown by the lock screens.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyImageBackgroundTest {

    private Application app;
    private ShareUtils shares;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shares = new ShareUtils(app);
        Robolectric.setupContentProvider(FakeMedia.class, "media");
    }

    @Test
    public void pinKeyImageIsPickedCroppedShownAndDeletedByLongPress() throws Exception {
        shares.setTypeLock(1);
        String old = picture("old.png", 80, 80);
        shares.setPathKeyImage(old, 3);
        ActivityController<DesignThemeActivity> ctl = Robolectric.buildActivity(DesignThemeActivity.class).setup();
        DesignThemeActivity design = ctl.get();
        // With type 1 only the PIN design layout is visible.
        assertEquals(View.VISIBLE, design.findViewById(R.id.layout_design_pin_lock).getVisibility());
        assertEquals(View.GONE, design.findViewById(R.id.layout_design_pattern_lock).getVisibility());

        // Clicking a key's action starts the gallery pick; pausing before the result means the
        // resume below reloads the key images.
        design.findViewById(R.id.img_action_key_3).performClick();
        ctl.pause();
        Intent cropIntent = pick(design, picture("pick.png", 400, 400));
        assertEquals(CropKeyActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The crop intent carries the key slot, here 3.
        assertEquals(3, cropIntent.getIntExtra("arg_current_key", -1));
        assertTrue(crop(CropKeyActivity.class, cropIntent).isFinishing());

        // Saving a crop writes a new file for the slot, deletes the slot's previous file, and
        // gives a 300×300 image from the 400×400 pick.
        String saved = shares.getPathKeyImage(3);
        assertNotEquals(old, saved);
        assertFalse(new File(old).exists());
        Bitmap cropped = BitmapFactory.decodeFile(saved);
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        ctl.resume();
        // After the resume only slot 3 shows the new file; slot 2 shows no bitmap.
        assertTrue(shown(design, "img_bg_keypad_3").contains(saved));
        assertEquals("", shown(design, "img_bg_keypad_2"));

        // A long press clears the slot in the store, deletes its file and empties its keypad image
        // at once.
        assertTrue(design.findViewById(R.id.img_action_key_3).performLongClick());
        assertNull(shares.getPathKeyImage(3));
        assertFalse(new File(saved).exists());
        assertEquals("", shown(design, "img_bg_keypad_3"));
    }

    @Test
    public void patternKeysEditTheSameKeySlots() throws Exception {
        // Type 0 shows the pattern layout, whose cells use the same numbered key slots, as slot 2
        // appearing in pattern cell 2 shows.
        shares.setTypeLock(0);
        String two = picture("two.png", 80, 80);
        shares.setPathKeyImage(two, 2);
        DesignThemeActivity design = Robolectric.buildActivity(DesignThemeActivity.class).setup().get();
        assertEquals(View.VISIBLE, design.findViewById(R.id.layout_design_pattern_lock).getVisibility());
        assertEquals(View.GONE, design.findViewById(R.id.layout_design_pin_lock).getVisibility());
        assertTrue(shown(design, "img_bg_pattern_2").contains(two));

        design.findViewById(R.id.img_action_key_pattern_5).performClick();
        String path = picture("pick.png", 100, 100);
        Intent cropIntent = pick(design, path);
        // Pattern key 5 passes its slot number and the picked path to the crop screen as they are.
        assertEquals(5, cropIntent.getIntExtra("arg_current_key", -1));
        assertEquals(path, cropIntent.getStringExtra("arg_path_picture"));

        // Emptying the started-intent queue makes the final null check about the long press alone.
        shadowOf(design).clearNextStartedActivities();
        // Long-pressing pattern slot 2 clears and deletes it the same way a PIN slot is cleared.
        TestSupport.longPress(design.findViewById(R.id.img_action_key_pattern_2));
        assertNull(shares.getPathKeyImage(2));
        assertFalse(new File(two).exists());
        assertEquals("", shown(design, "img_bg_pattern_2"));
        assertNull("a long press opens no picker", shadowOf(design).getNextStartedActivity());
    }

    @Test
    public void pickedImageWithoutFilePathChangesNothing() throws Exception {
        String four = picture("four.png", 80, 80), custom = picture("custom.png", 40, 60);
        shares.setPathKeyImage(four, 4);
        shares.setPathBackground(custom);
        DesignThemeActivity design = Robolectric.buildActivity(DesignThemeActivity.class).setup().get();
        design.findViewById(R.id.img_action_key_4).performClick();
        // With a null path the media row has no path column; the key crop screen built from
        // whatever pick returned finishes, and the cursor read from FakeMedia is closed.
        assertTrue(Robolectric.buildActivity(CropKeyActivity.class, pick(design, null)).setup().get().isFinishing());
        assertTrue(FakeMedia.last.isClosed());
        SetBackgroundActivity set = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        // The background picker gets the same pathless row, with the same result.
        set.findViewById(R.id.btn_add).performClick();
        Intent cropIntent = pick(set, null);
        assertTrue(FakeMedia.last.isClosed());
        assertTrue(Robolectric.buildActivity(CropBackgroundActivity.class, cropIntent).setup().get().isFinishing());
        // Neither the stored key image nor the stored background changes.
        assertEquals(four, shares.getPathKeyImage(4));
        assertEquals(custom, shares.getPathBackground());
    }

    @Test
    public void cropScreensCloseWhenThePictureIsMissing() throws Exception {
        // A path to a file that was never written.
        String gone = new File(app.getCacheDir(), "gone.png").getAbsolutePath();
        Intent key = new Intent(app, CropKeyActivity.class).putExtra("arg_current_key", 2)
                .putExtra("arg_path_picture", gone);
        assertTrue(Robolectric.buildActivity(CropKeyActivity.class, key).setup().get().isFinishing());
        Intent background = new Intent(app, CropBackgroundActivity.class).putExtra("arg_path_background", gone);
        assertTrue(Robolectric.buildActivity(CropBackgroundActivity.class, background).setup().get().isFinishing());
        // Slot 2 stays empty.
        assertNull(shares.getPathKeyImage(2));
    }

    @Test
    public void addedBackgroundIsPickedCroppedAndStored() throws Exception {
        SetBackgroundActivity set = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        set.findViewById(R.id.btn_add).performClick();
        String picked = picture("pick.png", 300, 500);
        Intent cropIntent = pick(set, picked);
        // The background picker finishes as soon as the pick arrives and hands the path to the
        // crop screen.
        assertTrue(set.isFinishing());
        assertEquals(CropBackgroundActivity.class.getName(), cropIntent.getComponent().getClassName());
        assertEquals(picked, cropIntent.getStringExtra("arg_path_background"));

        // Done stores a new file rather than the picked one, which decodes as an image, and a
        // success toast appears.
        assertTrue(crop(CropBackgroundActivity.class, cropIntent).isFinishing());
        String saved = shares.getPathBackground();
        assertNotEquals(picked, saved);
        assertNotNull(BitmapFactory.decodeFile(saved));
        assertEquals(app.getString(R.string.change_background_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presetReplacesCustomBackgroundAndShowsOnLockScreen() throws Exception {
        // custom is the stored background; photo is only picked from the gallery and never stored.
        String custom = picture("custom.png", 40, 60), photo = picture("photo.png", 300, 500);
        shares.setPathBackground(custom);
        SetBackgroundActivity add = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        add.findViewById(R.id.btn_add).performClick();
        Activity crop = Robolectric.buildActivity(CropBackgroundActivity.class, pick(add, photo)).setup().get();
        // Leaving the crop screen by its toolbar stores nothing.
        crop.findViewById(R.id.layout_left_toolbar).performClick();
        assertEquals("leaving the crop keeps the background", custom, shares.getPathBackground());

        SetBackgroundActivity set = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        // Idling lets the grid fill before its children are read.
        TestSupport.idle();
        GridView grid = set.findViewById(R.id.grv_background);
        // Choosing preset 2 stores its index, clears the custom path and deletes that file, leaves
        // the picked photo, shows a toast and finishes.
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        assertEquals(2, shares.getIndexBackground());
        assertNull(shares.getPathBackground());
        assertFalse(new File(custom).exists());
        assertTrue("the user's own photo stays", new File(photo).exists());
        assertEquals(app.getString(R.string.change_background_success), ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
        // The lock screen then takes its background from the main_bg_02 resource for index 2.
        Activity lock = Robolectric.buildActivity(ConfirmPasscodeActivity.class).setup().get();
        assertEquals(R.drawable.main_bg_02, shadowOf(lock.findViewById(R.id.layout_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void confirmScreenShowsBackgroundAndKeyImageOnEveryKey() throws Exception {
        shares.setTypeLock(1);
        shares.setPasscodePin("123456");
        String bg = picture("bg.png", 40, 60), four = picture("k4.png", 50, 50);
        shares.setPathBackground(bg);
        shares.setPathKeyImage(four, 4);
        Activity lock = Robolectric.buildActivity(ConfirmPasscodeActivity.class).setup().get();
        assertBackground(lock.findViewById(R.id.layout_main), bg);
        // The bitmap shown on key 4, whose slot has the only stored image.
        Bitmap own = ((BitmapDrawable) ((ImageView) view(lock, "img_bg_keypad_4")).getDrawable()).getBitmap();
        assertTrue(shown(lock, "img_bg_keypad_4").contains(four));
        // Every one of the ten keys shows that very Bitmap instance, and every digit label is
        // hidden.
        for (int i = 0; i < 10; i++) {
            assertSame(own, ((BitmapDrawable) ((ImageView) view(lock, "img_bg_keypad_" + i)).getDrawable()).getBitmap());
            assertEquals(View.GONE, view(lock, "layout_number" + i).getVisibility());
        }
    }

    @Test
    public void overlayPatternShowsBackgroundAndKeyImageInEveryCell() throws Exception {
        shares.setTypeLock(0);
        String bg = picture("bg.png", 40, 60), one = picture("k1.png", 50, 50);
        shares.setPathBackground(bg);
        shares.setPathKeyImage(one, 1);
        // Shows the lock overlay through AppsLockFunction with a service instance; the overlay is
        // the last view added to the window manager.
        AppsLockFunction.getInstance(app, Robolectric.buildService(AppLockService.class).get())
                .showView("com.example.game", null);
        TestSupport.idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
                .getViews();
        View overlay = views.get(views.size() - 1);
        assertBackground(overlay.findViewById(R.id.layout_main), bg);
        PatternView pattern = overlay.findViewById(R.id.pattern_view);
        // Draws the pattern into a bitmap of the view's size; in legacy graphics that bitmap's
        // description records each bitmap drawn into it, with the source path of the key image.
        Bitmap drawn = Bitmap.createBitmap(pattern.getWidth(), pattern.getHeight(), Bitmap.Config.ARGB_8888);
        pattern.draw(new Canvas(drawn));
        String description = shadowOf(drawn).getDescription();
        // Splitting on the quoted path with limit −1 keeps trailing empty pieces, so pieces − 1
        // counts occurrences: "a P b P" gives 3 pieces, so 2; here 9, one per cell.
        assertEquals(9, description.split(Pattern.quote(one), -1).length - 1);
    }

    @Test
    @Config(shadows = FakeWallpaper.class)
    public void missingStoredBackgroundFallsBackToWallpaperAndPlainDigits() throws Exception {
        // A preset index plus a stored background path whose file does not exist.
        shares.setTypeLock(1);
        shares.setIndexBackground(3);
        shares.setPathBackground(new File(app.getCacheDir(), "gone.png").getAbsolutePath());
        Activity lock = Robolectric.buildActivity(ConfirmPasscodeActivity.class).setup().get();
        // Opening the lock screen clears the path and resets the index to 0, then shows the
        // wallpaper, magenta from FakeWallpaper, and plain digit labels because no key image is
        // set.
        assertNull(shares.getPathBackground());
        assertEquals(0, shares.getIndexBackground());
        assertEquals(Color.MAGENTA, ((ColorDrawable) lock.findViewById(R.id.layout_main).getBackground()).getColor());
        for (int i = 0; i < 10; i++) {
            assertEquals(View.VISIBLE, view(lock, "layout_number" + i).getVisibility());
        }
    }

    /**
     * Compares the path the background's bitmap was decoded from.
     */
    private static void assertBackground(View layoutMain, String path) {
        assertEquals(path, shadowOf(((BitmapDrawable) layoutMain.getBackground()).getBitmap()).getCreatedFromPath());
    }

    /** Answers the ACTION_PICK the activity started with a media row for the picture. */
    private static Intent pick(Activity activity, String path) throws Exception {
        // Takes the pending request, checks it is ACTION_PICK, then replies RESULT_OK with a media
        // URI; FakeMedia.path is set before the reply because the activity queries it when the
        // result arrives.
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        FakeMedia.path = path;
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Idling lets work posted by the result handler run; the return is the next started
        // intent, or null if none.
        TestSupport.idle();
        return shadow.getNextStartedActivity();
    }

    /** Opens the crop screen, visible and laid out, and presses Done. */
    private static Activity crop(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.idle();
        View cropView = activity.findViewById(R.id.crop_img);
        // The crop view must have a size so Done has a laid-out area to crop.
        assertTrue(cropView.getWidth() > 0 && cropView.getHeight() > 0);
        activity.findViewById(R.id.btn_done).performClick();
        return activity;
    }

    /**
     * Writes a width×height ARGB PNG at quality 100 into the cache directory, replacing any file
     * of that name, and returns its absolute path.
     */
    private String picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static View view(Activity activity, String id) {
        // Resolves the view through an id name built at run time, such as img_bg_keypad_ plus a
        // key number.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /**
     * What an ImageView shows: in Robolectric's default (legacy) graphics a bitmap keeps an account
     * of how it was made (files decoded, bitmaps drawn into it); "" when it shows no bitmap.
     */
    private static String shown(Activity activity, String id) {
        Drawable drawable = ((ImageView) view(activity, id)).getDrawable();
        return drawable instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription() : "";
    }

    /**
     * The system wallpaper. Robolectric 4.18.1's own WallpaperManager shadow names an SDK 36 class
     * and cannot load on SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static class FakeWallpaper {
        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Returns a WallpaperManager built through its no-argument constructor by reflection,
            // so wallpaper reads reach getDrawable below.
            return ReflectionHelpers.callConstructor(WallpaperManager.class);
        }

        @Implementation
        protected Drawable getDrawable() {
            // A fixed magenta makes the wallpaper fallback easy to recognise.
            return new ColorDrawable(Color.MAGENTA);
        }
    }

    /**
     * The system gallery's media store: every picked URI is a row with the picture's file path,
     * or, for a null path, a row with no path column.
     */
    public static class FakeMedia extends ContentProvider {
        /**
         * Set by pick before each reply; being static, it keeps its value across tests until pick
         * sets it again.
         */
        static String path;
        /**
         * The last cursor query returned, kept so tests can check the screen closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and arguments and returns one row: a DATA column holding the path,
            // or, when the path is null, only an _id column holding 7.
            MatrixCursor cursor = new MatrixCursor(new String[] {path == null ? "_id" : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path == null ? 7 : path});
            return last = cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG type.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: nothing is stored and no rows are counted.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
