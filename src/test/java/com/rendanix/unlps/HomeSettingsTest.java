/*
 * Exercises the home screen and the settings screens through Robolectric by tapping only visible,
 * enabled views, then checks both the widgets and the values kept in ShareUtils. Each test grants
 * or denies the usage-stats and overlay permissions before starting a screen. Tests that need the
 * home list install three packages through startMain. Tests let the main looper run with wait or
 * frames so delayed toasts, animations and self-closing screens take effect. Screens a click
 * launches are read from the activity's queue of started intents, by class name with next or as a
 * set-up activity with follow; the ShareUtils store is shared with the screens, so a value set
 * before a start shapes what they show.
 */
package com.rendanix.unlps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    /**
     * The Robolectric application context; it backs the ShareUtils store as well as the fake
     * packages and permission modes set up below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShareUtils share = new ShareUtils(app);

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, which is
     * how delays and timeouts elapse here.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Runs the looper in 16 ms steps and redraws the window after each, so animations that advance
     * on draw actually progress; 600 ms gives 38 steps (t = 0, 16, …, 592), or 608 ms of looper
     * time.
     */
    private static void frames(Activity a, int ms) {
        // A 1×1 bitmap is enough because only the draw passes matter, not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) {
            wait(16);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A user can tap only shown, enabled views. */
    private static void click(View view) {
        // Folding the three checks into one assertion makes a click on a hidden or disabled view
        // fail instead of quietly firing its listener.
        assertTrue(view.isShown() && view.isEnabled() && view.performClick());
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    /**
     * Pops the oldest started intent, so repeated calls walk the queue in order; returns the
     * target's class name, or null once the queue is empty.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Pops the next started intent and builds that activity with it, so the new screen receives
     * the same extras; it throws if nothing was started.
     */
    private static Activity follow(Activity a) throws Exception {
        Intent intent = shadowOf(a).getNextStartedActivity();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Sets the usage-stats app op for this uid and package to allowed or ignored, and the overlay
     * permission to the flag; it can be called mid-test to change what an open screen sees.
     */
    private void grant(boolean usage, boolean overlay) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    /**
     * Registers Settings, Phone and Notes as installed packages, then starts the main screen and
     * lets its loading work finish before returning.
     */
    private MainActivity startMain() throws Exception {
        for (String[] pkg : new String[][] {{"com.android.settings", "Settings"}, {"com.android.dialer", "Phone"},
                {"org.example.notes", "Notes"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg[0];
            info.applicationInfo.nonLocalizedLabel = pkg[1];
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Notes is the only package that also gets an activity with a MAIN/LAUNCHER filter.
        ComponentName launcher = new ComponentName("org.example.notes", "org.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity main = start(MainActivity.class);
        TestSupport.idle();
        // A further 50 ms of looper time after idling lets delayed work posted during loading run
        // before the list is read.
        wait(50);
        // Draining the queue means later next and follow calls see only intents the test itself
        // triggers.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops the storage permission request
        }
        return main;
    }

    /**
     * Searches only rows the list has laid out as children, matching either the app name or the
     * category header while that text is shown; returns null if nothing matches, so tap then fails
     * with a NullPointerException.
     */
    private static View row(Activity a, String title) {
        ListView list = a.findViewById(R.id.lv_apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tv_app_name, R.id.tv_title_category}) {
                TextView tv = list.getChildAt(i).findViewById(id);
                if (tv.isShown() && title.equals(tv.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    private static void tap(Activity a, String app) {
        click(row(a, app).findViewById(R.id.layout_apps));
    }

    /** Drags over cells (row * 3 + column), then lifts. */
    private static void draw(PatternView view, int... cells) {
        // Sends cells.length + 1 events: DOWN on the first cell, MOVE on each later one, then UP
        // on the last cell again because the index is clamped; an empty array fails on cells[-1].
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < cells.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Aims at each cell's centre: for 0, 4, 8, 5 that is (0.5, 0.5), (1.5, 1.5), (2.5,
            // 2.5) and, for cell 5 in row 1 column 2, (2.5, 1.5), in cell widths and heights; the
            // event time is just the step index.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, view.getCellWidth() * (cell % 3 + 0.5f),
                    view.getCellHeight() * (cell / 3 + 0.5f), 0));
        }
    }

    private static void pin(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Each character is clicked through the view id named img_keypad_ plus that character,
            // so only characters with such an id work.
            click(a, a.getResources().getIdentifier("img_keypad_" + c, "id", a.getPackageName()));
        }
    }

    @Test
    public void mainListShowsGroupsAndTapTogglesLock() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.layout_loading).getVisibility());
        // Six entries with both permissions granted: three group titles, each followed by one app.
        String[] shown = {"Important", "Settings", "System", "Phone", "Apps", "Notes"};
        assertEquals(shown.length, ((ListView) main.findViewById(R.id.lv_apps)).getAdapter().getCount());
        for (String title : shown) {
            assertTrue(title, row(main, title) != null);
        }

        // A tap flips the app's lock in the store at once and reports it in a toast; the second
        // tap reverses both.
        tap(main, "Notes");
        assertTrue(share.isAppLocked("org.example.notes"));
        assertEquals("Locked Notes", ShadowToast.getTextOfLatestToast());
        // The checkbox is read after 50 ms of looper time, so a posted list refresh has run.
        wait(50);
        assertTrue(((CheckBox) row(main, "Notes").findViewById(R.id.chk_lock)).isChecked());
        tap(main, "Notes");
        assertFalse(share.isAppLocked("org.example.notes"));
        assertEquals("Unlocked Notes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsShowDialogsAndBlockOnlyLocking() throws Exception {
        // Both permissions are denied, and Phone is locked before the screen starts.
        grant(false, false);
        share.setAppLocked("com.android.dialer", true);
        MainActivity main = startMain();
        // Both permission dialogs appear at start, the overlay one last.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogEnableUsageStats));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableDrawOverOtherApps);

        // Locking a new app checks usage access first and, once that is granted, overlay access,
        // showing the dialog for the first one missing.
        tap(main, "Settings");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableUsageStats);
        grant(true, false);
        tap(main, "Settings");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableDrawOverOtherApps);
        assertFalse(share.isAppLocked("com.android.a"));

        // Unlocking needs neither permission: Phone is unlocked and the toast confirms it.
        tap(main, "Phone");
        assertFalse(share.isAppLocked("com.android.dialer"));
        assertEquals("Unlocked Phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensFromToolbarAndItemsOpenScreens() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes the navigation button that
        // opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        // The drawer slides with an animation, so it only reports open after frames has driven
        // enough draws.
        frames(main, 600);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        ListView items = main.findViewById(R.id.lv_drawer);
        // Five entries: the first starts no screen, each other starts the class at its index in
        // opened.
        assertEquals(5, items.getAdapter().getCount());
        Class<?>[] opened = {null, SettingsActivity.class, ThemeActivity.class, GameActivity.class, AboutActivity.class};
        for (int i = 0; i < opened.length; i++) {
            // The position doubles as the item id; next consumes each started intent, so every
            // item is checked on its own.
            items.performItemClick(items.getChildAt(i), i, i);
            assertEquals("item " + i, opened[i] == null ? null : opened[i].getName(), next(main));
        }
        // Choosing items also closes the drawer, again only after its animation frames.
        frames(main, 600);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        grant(true, true);
        MainActivity main = startMain();
        // The first press only shows the hint toast.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // A press 2000 ms later does not finish the screen, yet it starts a new window, since a
        // press 1900 ms after it does finish.
        wait(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        wait(1900);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndBackCloses() {
        Activity a = start(AboutActivity.class);
        assertEquals("Version 1.0", text(a, R.id.tv_version));
        // The app name has to appear somewhere among the screen's texts.
        assertTrue(texts(a.findViewById(android.R.id.content)).contains("App Lock"));
        // The left toolbar area works as back and finishes the screen.
        click(a, R.id.layout_left_toolbar);
        assertTrue(a.isFinishing());
    }

    /**
     * Joins the text of this view and every TextView below it, depth first, each followed by a
     * newline; other views add nothing.
     */
    private static String texts(View v) {
        String out = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out += texts(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }

    @Test
    public void settingsShowLockTypeToggleFlagsAndOpenScreens() {
        // Type 1 shows as PIN, and the pattern-visibility row stays hidden for it.
        share.setTypeLock(1);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity a = controller.get();
        assertEquals("PIN", text(a, R.id.tv_type_apps_lock));
        assertEquals(View.GONE, a.findViewById(R.id.layout_visible_pattern).getVisibility());
        // Each click on the enable row flips both the stored flag and its checkbox.
        click(a, R.id.layout_active_apps_lock);
        assertFalse(share.isAppsLockEnable() || checked(a, R.id.chk_enable_apps_lock));
        click(a, R.id.layout_active_apps_lock);
        assertTrue(share.isAppsLockEnable() && checked(a, R.id.chk_enable_apps_lock));

        click(a, R.id.layout_change_pass_lock);
        assertEquals(ChangePassLockActivity.class.getName(), next(a));
        share.setTypeLock(0);
        // Pausing and resuming makes the screen re-read the stored type, now 0, which shows
        // Pattern and the visibility row with its checkbox checked although this test never set
        // the flag.
        controller.pause().resume();
        assertEquals("Pattern", text(a, R.id.tv_type_apps_lock));
        assertTrue(checked(a, R.id.chk_visible_pattern));
        click(a, R.id.layout_visible_pattern);
        assertFalse(share.isVisiblePattern() || checked(a, R.id.chk_visible_pattern));

        // Each remaining row starts its own screen.
        click(a, R.id.layout_change_secret_question);
        assertEquals(ChangeSecretQuestionActivity.class.getName(), next(a));
        click(a, R.id.layout_lock_options);
        assertEquals(LockOptionsActivity.class.getName(), next(a));
    }

    @Test
    public void changeToPinNeedsMatchingRetypeAndSuccessClosesAfterOneSecond() throws Exception {
        Activity a = start(ChangePassLockActivity.class);
        View done = a.findViewById(R.id.btn_next_done_pin_lock);
        View dot = a.findViewById(R.id.img_keypad_display_1);
        // Next stays disabled until a lock type is chosen.
        assertFalse(a.findViewById(R.id.btn_next_set_pass).isEnabled());
        click(a, R.id.layout_pin_lock);
        click(a, R.id.btn_next_set_pass);
        // Five digits leave done disabled; the sixth enables it and lights the sixth display dot.
        pin(a, "12345");
        assertFalse(done.isEnabled());
        pin(a, "6");
        assertTrue(a.findViewById(R.id.img_keypad_display_6).isSelected());
        // Done on the first entry only switches to the retype prompt and clears the dots.
        click(done);
        assertEquals("Enter the PIN again", text(a, R.id.tv_type_pin_code));
        assertFalse(dot.isSelected());
        // A retype with the last two digits swapped keeps done disabled, and 600 ms later the dots
        // are cleared for another try.
        pin(a, "123465");
        assertFalse(done.isEnabled());
        wait(600);
        assertFalse(dot.isSelected());
        // A matching retype stores type 1 and the PIN, finishes this screen and starts the success
        // screen.
        pin(a, "123456");
        click(done);
        assertEquals(1, share.getTypeLock());
        assertEquals("123456", share.getPasscodePin());
        assertTrue(a.isFinishing());

        Activity success = follow(a);
        assertTrue(success instanceof ChangePassLockSuccessActivity);
        // Back does not close the success screen early: it is not finishing at 900 ms and is
        // finishing at 1000 ms.
        success.onBackPressed();
        wait(900);
        assertFalse(success.isFinishing());
        wait(100);
        assertTrue(success.isFinishing());
    }

    @Test
    public void patternNeedsFourDotsAndMatchingRedraw() throws Exception {
        // Starting from type 1 makes the switch to pattern, type 0, visible in the store.
        share.setTypeLock(1);
        Activity a = start(ChangePassLockActivity.class);
        click(a, R.id.layout_pattern_lock);
        click(a, R.id.btn_next_set_pass);
        PatternView pattern = a.findViewById(R.id.pattern_view);
        View done = a.findViewById(R.id.btn_next_done_pattern_lock);
        TextView hint = a.findViewById(R.id.tv_draw_4_line);
        // Three cells are fewer than the four needed: the hint turns red and done stays disabled.
        draw(pattern, 0, 1, 2);
        assertEquals(Color.RED, hint.getCurrentTextColor());
        assertFalse(done.isEnabled());
        // A four-cell pattern enables done; clicking it asks for the redraw and resets the hint
        // colour.
        draw(pattern, 0, 4, 8, 5);
        click(done);
        assertEquals("Draw the pattern again", text(a, R.id.tv_draw_pattern));
        assertTrue(hint.getCurrentTextColor() != Color.RED);
        // A redraw ending on cell 7 instead of 5 keeps done disabled.
        draw(pattern, 0, 4, 8, 7);
        assertFalse(done.isEnabled());
        draw(pattern, 0, 4, 8, 5);
        click(done);
        assertEquals(0, share.getTypeLock());
        // The stored pattern is the SHA-1 of the cell indices as bytes, written as 40 hex digits;
        // %040x restores leading zeros that BigInteger drops.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[] {0, 4, 8, 5});
        assertEquals(String.format("%040x", new BigInteger(1, sha1)), share.getPasscodePattern());
        assertTrue(follow(a) instanceof ChangePassLockSuccessActivity);
    }

    @Test
    public void threeQuestionStepsAreStoredAtTheEnd() throws Exception {
        Activity a = start(ChangeSecretQuestionActivity.class);
        Spinner spinner = a.findViewById(R.id.spin_question);
        int[] picks = {2, 1, 4};
        // The answers carry spaces at either end, and the store must keep them trimmed.
        String[] answers = {"  Rex ", " Paris", "Dune "};
        // All three steps run on one screen: each sets the spinner choice and the answer, then
        // presses next.
        for (int step = 0; step < 3; step++) {
            spinner.setSelection(picks[step]);
            ((TextView) a.findViewById(R.id.edt_answer)).setText(answers[step]);
            click(a, R.id.btn_next_secret_question);
        }
        // The indices and answers are read only after the third step.
        assertArrayEquals(picks, new int[] {share.getIndexQuestion1(), share.getIndexQuestion2(), share.getIndexQuestion3()});
        assertArrayEquals(new String[] {"Rex", "Paris", "Dune"}, new String[] {share.getAnswer1(), share.getAnswer2(), share.getAnswer3()});

        Activity success = follow(a);
        assertTrue(success instanceof ChangeSecretQuestionSuccessActivity);
        // The success screen closes itself after 1000 ms.
        wait(1000);
        assertTrue(success.isFinishing());
    }

    @Test
    public void blankAnswerBlocksNextAndLeavingEarlyStoresNothing() {
        // An answer stored beforehand shows that an unfinished run leaves the store alone.
        share.setAnswer1("old");
        Activity a = start(ChangeSecretQuestionActivity.class);
        View next = a.findViewById(R.id.btn_next_secret_question);
        TextView answer = a.findViewById(R.id.edt_answer);
        // Next is disabled while the answer is empty or only spaces.
        assertFalse(next.isEnabled());
        answer.setText("   ");
        assertFalse(next.isEnabled());
        answer.setText("Rex");
        click(next);
        // After a step next is disabled again, and the spinner switches to the second question
        // list at its first entry.
        assertFalse(next.isEnabled());
        String first = app.getResources().getStringArray(R.array.question_2)[0];
        assertEquals(first, ((Spinner) a.findViewById(R.id.spin_question)).getSelectedItem());
        answer.setText("Paris");
        click(next);
        // On the last step the button reads Done.
        assertEquals("Done", text(a, R.id.btn_next_secret_question));
        // Leaving by the toolbar before Done finishes the screen without storing anything or
        // starting the success screen.
        click(a, R.id.layout_left_toolbar);
        assertTrue(a.isFinishing());
        assertEquals("old", share.getAnswer1());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void lockOptionsStoreAndShowChoices() {
        Activity a = start(LockOptionsActivity.class);
        // Rows and their check images are aligned by index.
        int[] rows = {R.id.layout_after_screen_is_locked, R.id.layout_after_3_minute_unlocked, R.id.layout_every_time};
        int[] checks = {R.id.img_check_after_screen_is_locked, R.id.img_after_3_minute_unlocked, R.id.img_every_time};
        assertTrue(a.findViewById(checks[0]).isSelected());
        // The drawable an unselected check currently shows, kept for comparison once it is
        // selected.
        Object plain = ((ImageView) a.findViewById(checks[1])).getDrawable().getCurrent();

        // The row index is stored as index − 1: row 1 gives 0, row 2 gives 1, row 0 gives −1. Each
        // click selects only its own check, and the advanced section hides only for row 2.
        for (int choice : new int[] {1, 2, 0}) {
            click(a, rows[choice]);
            assertEquals(choice - 1, share.getTypeRelock());
            for (int i = 0; i < 3; i++) {
                assertEquals(i == choice, a.findViewById(checks[i]).isSelected());
            }
            assertEquals(choice == 2 ? View.GONE : View.VISIBLE, a.findViewById(R.id.layout_advance).getVisibility());
        }
        // Selecting row 1 again leaves its check showing a drawable other than the unselected one.
        click(a, rows[1]);
        assertNotSame(plain, ((ImageView) a.findViewById(checks[1])).getDrawable().getCurrent());

        // Both toggles flip from their starting state: unlock-all turns on and the relock hint
        // turns off, each matched by its checkbox.
        click(a, R.id.layout_unlock_all_apps);
        click(a, R.id.layout_display_relock_apps_hint);
        assertTrue(share.isUnlockAllApps() && checked(a, R.id.chk_unlock_all_apps));
        assertFalse(share.isShowHint() || checked(a, R.id.chk_display_relock_hint));
    }
}
