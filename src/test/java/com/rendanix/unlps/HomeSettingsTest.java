package com.rendanix.unlps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendanix.unlps.dialogs.DialogEnableDrawOverOtherApps;
import com.rendanix.unlps.dialogs.DialogEnableUsageStats;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShareUtils share = new ShareUtils(app);

    // ---- helpers ----

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen draw frames for this long, so animations such as the drawer's run. */
    private static void frames(Activity a, int ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) {
            wait(16);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    private static void click(View view) {
        assertTrue(view.performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static Class<?> next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the activity just started, as the system would. */
    private static Activity follow(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup().get();
    }

    private void grant(boolean usage, boolean overlay) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    private void install(String pkg, String label, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = pkg + ".Main";
            activity.applicationInfo = info.applicationInfo;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        }
    }

    private MainActivity startMain() throws Exception {
        install("com.android.settings", "Settings", false);
        install("com.android.dialer", "Phone", false);
        install("org.example.notes", "Notes", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        wait(50);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the storage permission request made on start
        }
        return main;
    }

    /** The visible row of the main list showing this app name or header. */
    private static View row(Activity a, String title) {
        ListView list = a.findViewById(R.id.lv_apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.tv_app_name, R.id.tv_title_category}) {
                TextView tv = row.findViewById(id);
                if (tv.isShown() && title.equals(tv.getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    private static void draw(PatternView view, int... cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = view.getCellWidth() * (cells[i] % 3 + 0.5f);
            float y = view.getCellHeight() * (cells[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static String sha1(int... cells) throws Exception {
        byte[] bytes = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            bytes[i] = (byte) cells[i];
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void pin(Activity a, String digits) {
        int[] keys = {R.id.img_keypad_0, R.id.img_keypad_1, R.id.img_keypad_2, R.id.img_keypad_3, R.id.img_keypad_4,
                R.id.img_keypad_5, R.id.img_keypad_6, R.id.img_keypad_7, R.id.img_keypad_8, R.id.img_keypad_9};
        for (char c : digits.toCharArray()) {
            click(a, keys[c - '0']);
        }
    }

    // ---- job 1: home screen ----

    @Test
    public void mainListShowsGroupsAndTapLocksAndUnlocksApp() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.layout_loading).getVisibility());
        ListView list = main.findViewById(R.id.lv_apps);
        String[] expected = {"Important", "Settings", "System", "Phone", "Apps", "Notes"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (String title : expected) {
            assertTrue(title, row(main, title) != null);
        }

        click(row(main, "Notes").findViewById(R.id.layout_apps));
        assertTrue(share.isAppLocked("org.example.notes"));
        assertEquals("Locked Notes", ShadowToast.getTextOfLatestToast());
        wait(50);
        assertTrue(((CheckBox) row(main, "Notes").findViewById(R.id.chk_lock)).isChecked());

        click(row(main, "Notes").findViewById(R.id.layout_apps));
        assertFalse(share.isAppLocked("org.example.notes"));
        assertEquals("Unlocked Notes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsShowDialogsAndBlockOnlyLocking() throws Exception {
        grant(false, false);
        share.setAppLocked("com.android.dialer", true);
        MainActivity main = startMain();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogEnableUsageStats));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableDrawOverOtherApps);

        click(row(main, "Settings").findViewById(R.id.layout_apps));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableUsageStats);
        assertFalse(share.isAppLocked("com.android.settings"));

        grant(true, false);
        click(row(main, "Settings").findViewById(R.id.layout_apps));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogEnableDrawOverOtherApps && dialog.isShowing());
        assertFalse(share.isAppLocked("com.android.settings"));

        // unlocking a locked app needs no permission
        click(row(main, "Phone").findViewById(R.id.layout_apps));
        assertFalse(share.isAppLocked("com.android.dialer"));
        assertEquals("Unlocked Phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensFromToolbarAndItemsOpenScreens() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        frames(main, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ListView items = main.findViewById(R.id.lv_drawer);
        assertEquals(5, items.getAdapter().getCount());
        Class<?>[] opened = {null, SettingsActivity.class, ThemeActivity.class, GameActivity.class, AboutActivity.class};
        for (int i = 0; i < opened.length; i++) {
            items.performItemClick(items.getChildAt(i), i, i);
            assertEquals("item " + i, opened[i], next(main));
        }
        frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        wait(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        wait(1900);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- job 2: about ----

    @Test
    public void aboutShowsNameAndVersionAndBackCloses() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", text(about, R.id.tv_version));
        ViewGroup content = about.findViewById(android.R.id.content);
        assertTrue(texts(content).contains("App Lock"));
        click(about, R.id.layout_left_toolbar);
        assertTrue(about.isFinishing());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    // ---- job 3: settings ----

    @Test
    public void settingsRowsToggleFlagsAndOpenScreens() {
        share.setTypeLock(0);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Pattern", text(settings, R.id.tv_type_apps_lock));
        assertTrue(checked(settings, R.id.chk_enable_apps_lock) && checked(settings, R.id.chk_visible_pattern));

        click(settings, R.id.layout_active_apps_lock);
        assertFalse(share.isAppsLockEnable() || checked(settings, R.id.chk_enable_apps_lock));
        click(settings, R.id.layout_active_apps_lock);
        assertTrue(share.isAppsLockEnable() && checked(settings, R.id.chk_enable_apps_lock));
        click(settings, R.id.layout_visible_pattern);
        assertFalse(share.isVisiblePattern() || checked(settings, R.id.chk_visible_pattern));

        click(settings, R.id.layout_change_pass_lock);
        assertEquals(ChangePassLockActivity.class, next(settings));
        click(settings, R.id.layout_change_secret_question);
        assertEquals(ChangeSecretQuestionActivity.class, next(settings));
        click(settings, R.id.layout_lock_options);
        assertEquals(LockOptionsActivity.class, next(settings));
    }

    @Test
    public void settingsShowPinWithoutPatternRowAndRereadOnReturn() {
        share.setTypeLock(1);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity settings = controller.get();
        assertEquals("PIN", text(settings, R.id.tv_type_apps_lock));
        assertEquals(View.GONE, settings.findViewById(R.id.layout_visible_pattern).getVisibility());

        share.setTypeLock(0);
        share.setVisiblePattern(false);
        controller.pause().resume();
        assertEquals("Pattern", text(settings, R.id.tv_type_apps_lock));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_visible_pattern).getVisibility());
        assertFalse(checked(settings, R.id.chk_visible_pattern));
    }

    // ---- job 4: change lock ----

    @Test
    public void changeToPinStoresItAndSuccessClosesAfterOneSecond() {
        Activity change = Robolectric.buildActivity(ChangePassLockActivity.class).setup().get();
        assertFalse(change.findViewById(R.id.btn_next_set_pass).isEnabled());
        click(change, R.id.layout_pin_lock);
        click(change, R.id.btn_next_set_pass);
        assertEquals(View.VISIBLE, change.findViewById(R.id.layout_set_pass_pin_lock).getVisibility());
        pin(change, "12345");
        assertFalse(change.findViewById(R.id.btn_next_done_pin_lock).isEnabled());
        pin(change, "6");
        assertTrue(change.findViewById(R.id.img_keypad_display_6).isSelected());
        click(change, R.id.btn_next_done_pin_lock);
        assertEquals("Enter the PIN again", text(change, R.id.tv_type_pin_code));
        assertFalse(change.findViewById(R.id.img_keypad_display_1).isSelected());
        pin(change, "123456");
        click(change, R.id.btn_next_done_pin_lock);
        assertEquals(1, share.getTypeLock());
        assertEquals("123456", share.getPasscodePin());
        assertTrue(change.isFinishing());

        Activity success = follow(change);
        assertTrue(success instanceof ChangePassLockSuccessActivity);
        success.onBackPressed();
        wait(900);
        assertFalse(success.isFinishing());
        wait(100);
        assertTrue(success.isFinishing());
    }

    @Test
    public void mismatchedPinIsClearedAndFirstPinKept() {
        share.setTypeLock(1);
        Activity change = Robolectric.buildActivity(ChangePassLockActivity.class).setup().get();
        click(change, R.id.btn_next_set_pass);
        pin(change, "111111");
        click(change, R.id.btn_next_done_pin_lock);
        pin(change, "222222");
        assertFalse(change.findViewById(R.id.btn_next_done_pin_lock).isEnabled());
        wait(600);
        assertFalse(change.findViewById(R.id.img_keypad_display_1).isSelected());
        pin(change, "111111");
        click(change, R.id.btn_next_done_pin_lock);
        assertEquals("111111", share.getPasscodePin());
    }

    @Test
    public void patternNeedsFourDotsAndMatchingRedraw() throws Exception {
        share.setTypeLock(1);
        Activity change = Robolectric.buildActivity(ChangePassLockActivity.class).setup().get();
        click(change, R.id.layout_pattern_lock);
        click(change, R.id.btn_next_set_pass);
        PatternView pattern = change.findViewById(R.id.pattern_view);
        View done = change.findViewById(R.id.btn_next_done_pattern_lock);
        TextView hint = change.findViewById(R.id.tv_draw_4_line);
        draw(pattern, 0, 1, 2);
        assertEquals(Color.RED, hint.getCurrentTextColor());
        assertFalse(done.isEnabled());
        draw(pattern, 0, 4, 8, 5);
        assertTrue(done.isEnabled());
        click(done);
        assertEquals("Draw the pattern again", text(change, R.id.tv_draw_pattern));
        assertTrue(hint.getCurrentTextColor() != Color.RED);
        draw(pattern, 0, 4, 8, 7);
        assertFalse(done.isEnabled());
        draw(pattern, 0, 4, 8, 5);
        click(done);
        assertEquals(0, share.getTypeLock());
        assertEquals(sha1(0, 4, 8, 5), share.getPasscodePattern());
        assertTrue(follow(change) instanceof ChangePassLockSuccessActivity);
    }

    // ---- job 5: change secret questions ----

    @Test
    public void threeQuestionStepsAreStoredAtTheEnd() {
        Activity change = Robolectric.buildActivity(ChangeSecretQuestionActivity.class).setup().get();
        Spinner spinner = change.findViewById(R.id.spin_question);
        TextView answer = change.findViewById(R.id.edt_answer);
        int[] picks = {2, 1, 4};
        String[] answers = {"  Rex ", "Paris", "Dune"};
        for (int step = 0; step < 3; step++) {
            spinner.setSelection(picks[step]);
            answer.setText(answers[step]);
            if (step == 2) {
                assertEquals("Done", text(change, R.id.btn_next_secret_question));
            }
            click(change, R.id.btn_next_secret_question);
        }
        assertEquals(2, share.getIndexQuestion1());
        assertEquals(1, share.getIndexQuestion2());
        assertEquals(4, share.getIndexQuestion3());
        assertEquals("Rex", share.getAnswer1());
        assertEquals("Paris", share.getAnswer2());
        assertEquals("Dune", share.getAnswer3());

        Activity success = follow(change);
        assertTrue(success instanceof ChangeSecretQuestionSuccessActivity);
        wait(1000);
        assertTrue(success.isFinishing());
    }

    @Test
    public void blankAnswerBlocksNextAndLeavingEarlyStoresNothing() {
        share.setAnswer1("old");
        Activity change = Robolectric.buildActivity(ChangeSecretQuestionActivity.class).setup().get();
        View next = change.findViewById(R.id.btn_next_secret_question);
        TextView answer = change.findViewById(R.id.edt_answer);
        assertFalse(next.isEnabled());
        answer.setText("   ");
        assertFalse(next.isEnabled());
        answer.setText("Rex");
        click(next);
        assertFalse(next.isEnabled());
        Spinner spinner = change.findViewById(R.id.spin_question);
        assertEquals(app.getResources().getStringArray(R.array.question_2)[0], spinner.getAdapter().getItem(0));
        click(change, R.id.layout_left_toolbar);
        assertTrue(change.isFinishing());
        assertEquals("old", share.getAnswer1());
        assertNull(shadowOf(change).getNextStartedActivity());
    }

    // ---- job 6: lock options ----

    @Test
    public void lockOptionsStoreAndShowChoices() {
        Activity options = Robolectric.buildActivity(LockOptionsActivity.class).setup().get();
        int[] rows = {R.id.layout_after_screen_is_locked, R.id.layout_after_3_minute_unlocked, R.id.layout_every_time};
        int[] checks = {R.id.img_check_after_screen_is_locked, R.id.img_after_3_minute_unlocked, R.id.img_every_time};
        assertTrue(options.findViewById(checks[0]).isSelected());
        assertFalse(checked(options, R.id.chk_unlock_all_apps));
        assertTrue(checked(options, R.id.chk_display_relock_hint));
        Drawable plain = ((android.widget.ImageView) options.findViewById(checks[1])).getDrawable().getCurrent();

        for (int choice : new int[] {1, 2, 0}) {
            click(options, rows[choice]);
            assertEquals(choice - 1, share.getTypeRelock());
            for (int i = 0; i < 3; i++) {
                assertEquals(i == choice, options.findViewById(checks[i]).isSelected());
            }
            assertEquals(choice == 2 ? View.GONE : View.VISIBLE, options.findViewById(R.id.layout_advance).getVisibility());
            if (choice == 1) {
                assertNotSame(plain, ((android.widget.ImageView) options.findViewById(checks[1])).getDrawable().getCurrent());
            }
        }

        click(options, R.id.layout_unlock_all_apps);
        click(options, R.id.layout_display_relock_apps_hint);
        assertTrue(share.isUnlockAllApps() && checked(options, R.id.chk_unlock_all_apps));
        assertFalse(share.isShowHint() || checked(options, R.id.chk_display_relock_hint));
    }
}
