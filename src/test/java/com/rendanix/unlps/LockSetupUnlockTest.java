/*
 * Drives the app's screens under Robolectric from start to finish and checks both what they show
 * and what ShareUtils stores afterwards. Each test seeds state (installed apps, app-op and overlay
 * permissions, stored lock type and codes), starts a screen through start and acts on its real
 * views. It follows each screen change by popping the next started Intent with expect and building
 * that screen from it, so the screens are walked in the order the app opens them. Each screen is
 * built on its own, so results of child screens are handed back to the caller by hand with
 * receiveResult.
 */
package com.rendanix.unlps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendanix.unlps.dialogs.DialogEnableDrawOverOtherApps;
import com.rendanix.unlps.dialogs.DialogEnableUsageStats;
import com.rendanix.unlps.services.AppLockService;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.widgets.pattern.PatternUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * First-run setup (apps, PIN or pattern, secret questions), the app's own unlock screen,
 * forgotten codes, the permission dialogs and the service start, driven through the real screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSetupUnlockTest {

    /**
     * Keypad button ids indexed by the digit they enter, so KEYS[7] is the 7 key; typePin depends
     * on this order.
     */
    private static final int[] KEYS = {R.id.img_keypad_0, R.id.img_keypad_1, R.id.img_keypad_2,
            R.id.img_keypad_3, R.id.img_keypad_4, R.id.img_keypad_5, R.id.img_keypad_6,
            R.id.img_keypad_7, R.id.img_keypad_8, R.id.img_keypad_9};
    /**
     * The six PIN display dots in order, which the tests read through isSelected to see how many
     * digits are held.
     */
    private static final int[] DOTS = {R.id.img_keypad_display_1, R.id.img_keypad_display_2,
            R.id.img_keypad_display_3, R.id.img_keypad_display_4, R.id.img_keypad_display_5,
            R.id.img_keypad_display_6};

    /**
     * JUnit makes a new test instance for each test method, so these are built once per test
     * against that test's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the app's stored lock settings; tests seed it before starting a screen and
     * check it afterwards.
     */
    private final ShareUtils share = new ShareUtils(app);

    /**
     * Full first run: protect one app, choose a PIN and enter it twice, answer three questions,
     * then land on the success screen and the main screen.
     */
    @Test
    public void firstRunProtectsAppsSetsPinAndQuestions() throws Exception {
        // With overlays allowed, the protect screen opens with no permission dialog, as the null
        // check below confirms.
        ShadowSettings.setCanDrawOverlays(true);
        installLauncherApp("com.example.notes", "Notes");
        SetProtectActivity protect = start(SetProtectActivity.class, launch());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0 apps protected", text(protect, R.id.tv_apps_protect));

        // Clicking the row's item layout locks the app at once, and both the counter and the
        // Protect button label follow it.
        row(protect, "Notes").findViewById(R.id.layout_main_item).performClick();
        assertTrue(share.isAppLocked("com.example.notes"));
        assertEquals("1 apps protected", text(protect, R.id.tv_apps_protect));
        assertEquals("Protect (1)", text(protect, R.id.btn_protect));

        // Protect starts the lock chooser; lockIntent is kept so that lock's result can be handed
        // back to protect later.
        protect.findViewById(R.id.btn_protect).performClick();
        Intent lockIntent = expect(SetLockPassActivity.class);
        SetLockPassActivity lock = start(SetLockPassActivity.class, lockIntent);
        // Picking the PIN layout first is what makes Next lead to the keypad rather than the
        // pattern grid.
        lock.findViewById(R.id.layout_pin_lock).performClick();
        lock.findViewById(R.id.btn_next_set_pass).performClick();
        typePin(lock, "135790");
        // The first Done only records the PIN and asks for it again; the second, with the same six
        // digits, moves on to the questions.
        lock.findViewById(R.id.btn_next_done_pin_lock).performClick();
        assertEquals(app.getString(R.string.retype_pin_code), text(lock, R.id.tv_type_pin_code));
        typePin(lock, "135790");
        lock.findViewById(R.id.btn_next_done_pin_lock).performClick();

        Intent questionIntent = expect(SecretQuestionActivity.class);
        // lock is passed as caller so the questions' result reaches it, which is what finishes
        // lock.
        answerQuestions(start(SecretQuestionActivity.class, questionIntent), lock, questionIntent);
        assertTrue(lock.isFinishing());
        // Feeding lock's result code to protect is the step that opens the success screen.
        shadowOf(protect).receiveResult(lockIntent, shadowOf(lock).getResultCode(), null);

        SetPasscodeSuccessActivity success = start(SetPasscodeSuccessActivity.class, expect(SetPasscodeSuccessActivity.class));
        // The success screen waits before opening the main screen; one second of main-looper time
        // is enough for that here.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        expect(MainActivity.class);
        assertTrue(success.isFinishing());

        // Type 1 means PIN, while the pattern test expects 0. The spinner picks 2, 1, 4 are stored
        // as question indexes, and " blue " typed in answerQuestions is stored trimmed as "blue".
        assertEquals(1, share.getTypeLock());
        assertEquals("135790", share.getPasscodePin());
        assertEquals(Arrays.asList(2, 1, 4), Arrays.asList(share.getIndexQuestion1(),
                share.getIndexQuestion2(), share.getIndexQuestion3()));
        assertEquals(Arrays.asList("Rex", "Paris", "blue"),
                Arrays.asList(share.getAnswer1(), share.getAnswer2(), share.getAnswer3()));
    }

    /**
     * Starts the chooser with no Intent, so SwitchFirstActivity's routing plays no part.
     */
    @Test
    public void firstRunSetsPattern() throws Exception {
        SetLockPassActivity lock = start(SetLockPassActivity.class, null);
        lock.findViewById(R.id.layout_pattern_lock).performClick();
        lock.findViewById(R.id.btn_next_set_pass).performClick();
        PatternView pattern = lock.findViewById(R.id.pattern_view);
        // Cells are numbered row by row from 0 to 8, so 0, 1, 2, 5 is the whole top row, then down
        // to the middle of the right column.
        draw(pattern, 0, 1, 2, 5);
        lock.findViewById(R.id.btn_next_done_pattern_lock).performClick();
        assertEquals(app.getString(R.string.redraw_pattern), text(lock, R.id.tv_draw_pattern));
        draw(pattern, 0, 1, 2, 5);
        lock.findViewById(R.id.btn_next_done_pattern_lock).performClick();

        Intent questionIntent = expect(SecretQuestionActivity.class);
        answerQuestions(start(SecretQuestionActivity.class, questionIntent), lock, questionIntent);
        // The chooser reports success to its caller with SetProtectActivity's own result code.
        assertEquals(SetProtectActivity.RESULT_CODE_SET_LOCK, shadowOf(lock).getResultCode());
        assertEquals(0, share.getTypeLock());
        // The stored pattern is a hash string rather than the cell list; this is the value
        // expected for cells 0, 1, 2, 5.
        assertEquals("101b2a675e9fb9546336d5b9ef70418b594184f4", share.getPasscodePattern());
    }

    /**
     * With a PIN stored, launching routes to the confirm screen; wrong PINs are shown, then
     * cleared, and the third failure opens the home screen.
     */
    @Test
    public void laterRunUnlocksWithPinAndCountsFailures() throws Exception {
        share.setTypeLock(1);
        share.setPasscodePin("246810");
        ConfirmPasscodeActivity confirm = start(ConfirmPasscodeActivity.class, launch());
        // Each pass enters one wrong six-digit PIN; the sixth dot is lit right after typing, and
        // 600 ms later the dots are cleared for the next try.
        for (int fail = 1; fail <= 3; fail++) {
            typePin(confirm, "111111");
            assertTrue(confirm.findViewById(R.id.img_keypad_display_6).isSelected());
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            assertFalse(confirm.findViewById(R.id.img_keypad_display_1).isSelected());
            Intent started = shadowOf(confirm).getNextStartedActivity();
            // Only the third failure starts an activity: the home Intent, along with a "show ad"
            // line under log_tag.
            if (fail < 3) {
                assertNull(started);
            } else {
                assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
                assertEquals(Intent.ACTION_MAIN, started.getAction());
                assertTrue(ShadowLog.getLogsForTag("log_tag").stream()
                        .anyMatch(l -> l.msg.contains("show ad")));
            }
        }
        // A correct PIN needs no Done press: the sixth digit alone opens the main screen.
        typePin(confirm, "246810");
        expect(MainActivity.class);
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void laterRunUnlocksWithPattern() throws Exception {
        share.setTypeLock(0);
        share.setPasscodePattern(PatternUtils.patternToSha1String(Arrays.asList(
                new PatternView.Cell(0, 0), new PatternView.Cell(1, 1), new PatternView.Cell(2, 2),
                new PatternView.Cell(2, 1))));
        ConfirmPasscodeActivity confirm = start(ConfirmPasscodeActivity.class, launch());
        PatternView pattern = confirm.findViewById(R.id.pattern_view);
        // A wrong four-cell pattern draws its three path segments in red, and one second later the
        // path is cleared with no screen change.
        draw(pattern, 0, 4, 8, 6);
        assertEquals(Arrays.asList(Color.RED, Color.RED, Color.RED), lineColours(pattern));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lineColours(pattern).isEmpty());
        assertNull(shadowOf(confirm).getNextStartedActivity());

        // Three cells are too few to be checked against the stored hash: only the four-line hint
        // turns red.
        draw(pattern, 0, 4, 8);
        assertEquals(Color.RED, ((TextView) confirm.findViewById(R.id.tv_draw_4_line)).getCurrentTextColor());
        assertNull(shadowOf(confirm).getNextStartedActivity());

        // The right pattern opens the main screen and finishes the confirm screen without any
        // button press.
        draw(pattern, 0, 4, 8, 7);
        expect(MainActivity.class);
        assertTrue(confirm.isFinishing());
    }

    /**
     * Answers are compared without regard to case, so "rEX", "PARIS" and "blue" pass against
     * "Rex", "Paris" and "Blue"; one wrong answer shows a toast instead.
     */
    @Test
    public void forgottenCodeIsResetByAnswers() throws Exception {
        share.setTypeLock(1);
        share.setPasscodePin("246810");
        share.setIndexQuestion1(1);
        share.setIndexQuestion2(3);
        share.setIndexQuestion3(4);
        share.setAnswer1("Rex");
        share.setAnswer2("Paris");
        share.setAnswer3("Blue");
        ConfirmPasscodeActivity confirm = start(ConfirmPasscodeActivity.class, launch());
        TestSupport.tapText(confirm.getWindow().getDecorView(), "Forgot password?");
        Intent forgetIntent = expect(ForgetPasscodeActivity.class);

        ForgetPasscodeActivity forget = start(ForgetPasscodeActivity.class, forgetIntent);
        assertEquals(app.getResources().getStringArray(R.array.question_1)[1], text(forget, R.id.tv_question_1));
        assertEquals(app.getResources().getStringArray(R.array.question_2)[3], text(forget, R.id.tv_question_2));
        assertEquals(app.getResources().getStringArray(R.array.question_3)[4], text(forget, R.id.tv_question_3));
        // answer also checks that Reset stays off until all three fields are filled.
        answer(forget, "rEX", "PARIS", "blue");
        forget.findViewById(R.id.btn_reset_password).performClick();
        expect(ChangePassLockActivity.class);
        assertTrue(forget.isFinishing());

        // The same Intent is reused to build a fresh forget screen for the failing case.
        forget = start(ForgetPasscodeActivity.class, forgetIntent);
        answer(forget, "Rex", "Paris", "Red");
        forget.findViewById(R.id.btn_reset_password).performClick();
        // A wrong third answer gives the fail_answer toast and opens nothing, yet the screen still
        // finishes.
        assertEquals(app.getString(R.string.fail_answer), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forget).getNextStartedActivity());
        assertTrue(forget.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so a cut message shows
    public void permissionDialogsOpenTheirSettings() throws Exception {
        // With usage access and overlays both denied, the protect screen shows both permission
        // dialogs at once; each Open settings button opens its own settings page and closes its
        // dialog.
        denyUsageStats();
        ShadowSettings.setCanDrawOverlays(false);
        SetProtectActivity protect = start(SetProtectActivity.class, launch());
        Dialog usage = shown(DialogEnableUsageStats.class);
        Dialog overlay = shown(DialogEnableDrawOverOtherApps.class);

        assertMessageWhole(usage);
        assertMessageWhole(overlay);
        TestSupport.tapText(usage.getWindow().getDecorView(), "Open settings");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(protect).getNextStartedActivity().getAction());
        assertFalse(usage.isShowing());

        TestSupport.tapText(overlay.getWindow().getDecorView(), "Open settings");
        Intent settings = shadowOf(protect).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The overlay settings Intent names this app through a package: data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(overlay.isShowing());
    }

    /**
     * Creating the first activity is enough to start AppLockService, whatever screen it then
     * routes to.
     */
    @Test
    public void openingAppStartsLockService() throws Exception {
        Activity first = Robolectric.buildActivity(SwitchFirstActivity.class).setup().get();
        assertEquals(AppLockService.class.getName(),
                shadowOf(first).getNextStartedService().getComponent().getClassName());
    }

    /** Locking a row asks for a missing permission first and stays off; unlocking never asks. */
    @Test
    public void tickingRowNeedsPermissions() throws Exception {
        installLauncherApp("com.example.notes", "Notes");
        denyUsageStats();
        ShadowSettings.setCanDrawOverlays(false);
        SetProtectActivity protect = start(SetProtectActivity.class, null);
        View row = row(protect, "Notes").findViewById(R.id.layout_main_item);
        // Counting the dialogs already shown lets the check below prove that each refused click
        // opened exactly one new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Usage access is checked before overlays: with both denied, only the usage dialog shows.
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableUsageStats);
        allowUsageStats();
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogEnableDrawOverOtherApps);
        // Two refused clicks gave two dialogs, and the app is still not locked.
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
        assertFalse(share.isAppLocked("com.example.notes"));
        assertEquals("0 apps protected", text(protect, R.id.tv_apps_protect));

        // With both permissions granted, the click locks the app.
        ShadowSettings.setCanDrawOverlays(true);
        row.performClick();
        assertEquals("Protect (1)", text(protect, R.id.btn_protect));
        // Usage access is taken away again, yet the click that unlocks goes through.
        denyUsageStats();
        row.performClick();
        assertFalse(share.isAppLocked("com.example.notes"));
        assertEquals("Protect (0)", text(protect, R.id.btn_protect));
    }

    /** A PIN keeps 6 digits, Done waits for all 6, and a different confirmation is shaken away. */
    @Test
    public void pinNeedsSixMatchingDigits() throws Exception {
        SetLockPassActivity lock = start(SetLockPassActivity.class, null);
        // Next stays disabled until a lock kind is picked.
        assertFalse(lock.findViewById(R.id.btn_next_set_pass).isEnabled());
        lock.findViewById(R.id.layout_pin_lock).performClick();
        lock.findViewById(R.id.btn_next_set_pass).performClick();
        View done = lock.findViewById(R.id.btn_next_done_pin_lock);
        typePin(lock, "12345");
        assertFalse(done.isEnabled());
        // Only six digits are kept: "12345" then "67" fills the PIN as 123456, drops the extra 7
        // and enables Done.
        typePin(lock, "67");
        assertTrue(done.isEnabled());
        done.performClick();
        // The confirmation 123457 differs from 123456, so Done stays off, and 600 ms later every
        // dot is cleared.
        typePin(lock, "123457");
        assertFalse(done.isEnabled());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        for (int dot : DOTS) {
            assertFalse(lock.findViewById(dot).isSelected());
        }
        // Typing 123456 again matches the first entry and enables Done.
        typePin(lock, "123456");
        assertTrue(done.isEnabled());
    }

    /** Under 4 cells is refused with a red hint; the redraw must give the same hash. */
    @Test
    public void patternNeedsFourCellsAndSameRedraw() throws Exception {
        SetLockPassActivity lock = start(SetLockPassActivity.class, null);
        lock.findViewById(R.id.layout_pattern_lock).performClick();
        lock.findViewById(R.id.btn_next_set_pass).performClick();
        PatternView pattern = lock.findViewById(R.id.pattern_view);
        View done = lock.findViewById(R.id.btn_next_done_pattern_lock);
        TextView hint = lock.findViewById(R.id.tv_draw_4_line);
        // Three cells are under the minimum of four, so the hint turns red and Done stays off.
        draw(pattern, 0, 1, 2);
        assertEquals(Color.RED, hint.getCurrentTextColor());
        assertFalse(done.isEnabled());
        draw(pattern, 6, 3, 0, 1);
        assertTrue(done.isEnabled());
        // After Done, the hint colour is reset for the redraw.
        done.performClick();
        assertNotEquals(Color.RED, hint.getCurrentTextColor());
        // The same cells drawn in reverse order do not match, so the order of cells counts.
        draw(pattern, 1, 0, 3, 6);
        assertFalse(done.isEnabled());
        draw(pattern, 6, 3, 0, 1);
        assertTrue(done.isEnabled());

        // Hashes depend on cell values and order, not on object identity: new but equal Cells hash
        // alike, while swapping a and b changes the hash.
        PatternView.Cell a = new PatternView.Cell(0, 0);
        PatternView.Cell b = new PatternView.Cell(1, 2);
        assertEquals(PatternUtils.patternToSha1String(Arrays.asList(a, b)),
                PatternUtils.patternToSha1String(Arrays.asList(new PatternView.Cell(0, 0), new PatternView.Cell(1, 2))));
        assertNotEquals(PatternUtils.patternToSha1String(Arrays.asList(a, b)),
                PatternUtils.patternToSha1String(Arrays.asList(b, a)));
    }

    // ---- helpers ----

    private Intent launch() throws Exception {
        // Builds the launcher-entry activity with the real launch Intent; it must finish at once,
        // and the Intent it started is returned so start can build that screen.
        Activity first = Robolectric.buildActivity(SwitchFirstActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        assertTrue(first.isFinishing());
        return shadowOf(first).getNextStartedActivity();
    }

    /**
     * Checks that the Intent targets the expected class, then builds the activity through create,
     * start, resume and visible, and calls TestSupport.idle before returning it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Pops the next started Intent from the application's shadow rather than from one activity's,
     * so a start from any screen is seen; it fails if nothing was started or the target class
     * differs.
     */
    private Intent expect(Class<?> type) {
        Intent intent = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each character must be a digit: c - '0' is its index in KEYS, so '7' clicks the 7 key.
     */
    private static void typePin(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * Walks the three question steps of SecretQuestionActivity, then hands its result code to
     * caller as the result for intent.
     */
    private static void answerQuestions(SecretQuestionActivity questions, Activity caller, Intent intent) {
        View next = questions.findViewById(R.id.btn_next_secret_question);
        Spinner spinner = questions.findViewById(R.id.spin_question);
        EditText answer = questions.findViewById(R.id.edt_answer);
        int[] picks = {2, 1, 4};
        // The spaces around blue test trimming, since the stored value is checked as "blue".
        String[] answers = {"Rex", "Paris", " blue "};
        for (int step = 0; step < 3; step++) {
            assertFalse(next.isEnabled());
            // A whitespace-only answer must not enable Next, so blank answers count as empty.
            answer.setText("   ");
            assertFalse(next.isEnabled());
            spinner.setSelection(picks[step]);
            answer.setText(answers[step]);
            assertTrue(next.isEnabled());
            next.performClick();
        }
        assertTrue(questions.isFinishing());
        // receiveResult delivers the code to caller's onActivityResult as if the questions screen
        // had returned it.
        shadowOf(caller).receiveResult(intent, shadowOf(questions).getResultCode(), null);
    }

    /**
     * answers must hold at least three strings; they fill the three answer fields in order.
     */
    private static void answer(Activity forget, String... answers) {
        int[] ids = {R.id.edt_answer_1, R.id.edt_answer_2, R.id.edt_answer_3};
        for (int i = 0; i < 3; i++) {
            // Checked before each field is set, so Reset must be off with zero, one or two answers
            // filled.
            assertFalse(forget.findViewById(R.id.btn_reset_password).isEnabled());
            ((EditText) forget.findViewById(ids[i])).setText(answers[i]);
        }
        assertTrue(forget.findViewById(R.id.btn_reset_password).isEnabled());
    }

    /**
     * Searches only the rows the ListView has laid out as children, and fails naming the title and
     * the child count when no row shows it.
     */
    private static View row(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.lv_apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_app_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " among " + list.getChildCount());
    }

    /** Every line of the dialog's message fits in the height it is given. */
    private static void assertMessageWhole(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.tv_message);
        // getLineBottom of the last line gives the height the whole text needs, for example 60 px
        // for three 20 px lines, and this must fit inside the view height less its top and bottom
        // compound padding.
        int lines = message.getLayout().getLineBottom(message.getLineCount() - 1);
        assertTrue(lines + " > " + message.getHeight(),
                lines <= message.getHeight() - message.getCompoundPaddingTop() - message.getCompoundPaddingBottom());
    }

    /**
     * Returns the first dialog of the given type that is still showing, or fails naming the type.
     */
    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Touches the grid as a finger would: down on the first cell centre, moves, up on the last. */
    private static void draw(PatternView view, int... cells) {
        // Runs pending main-looper work first so the view has its size before any coordinates are
        // taken from it.
        shadowOf(Looper.getMainLooper()).idle();
        long down = SystemClock.uptimeMillis();
        // Runs one step past the last cell so the final event lifts on the last cell: cells 0, 1,
        // 2, 5 give DOWN on 0, MOVE on 1, 2 and 5, then UP on 5, each 20 ms after the previous.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x(view, cell), y(view, cell), 0));
        }
    }

    private static float x(View v, int cell) {
        // The column is cell % 3, and x is that column's centre within the padded width: with
        // width 300 and no padding, cell 5 is column 2, so x = 2.5 * 100 = 250.
        return v.getPaddingLeft() + (cell % 3 + 0.5f) * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3;
    }

    private static float y(View v, int cell) {
        // The row is cell / 3, and y is that row's centre: with height 300 and no padding, cell 5
        // is row 1, so y = 1.5 * 100 = 150.
        return v.getPaddingTop() + (cell / 3 + 0.5f) * (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3;
    }

    /** The colours of the path lines the view draws now. */
    private static List<Integer> lineColours(View view) {
        // The bitmap is sized to the view so draw has a full surface; its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The shadow canvas records each drawLine call with its paint, so the list holds one
        // colour per path segment and is empty when no path is drawn.
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            colours.add(shadow.getDrawnLine(i).paint.getColor());
        }
        return colours;
    }

    /**
     * Registers a package and a launcher-query result for it, so a list built from MAIN/LAUNCHER
     * activities gets one row titled label.
     */
    private void installLauncherApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.nonLocalizedLabel = label;
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    private void denyUsageStats() {
        usageStats(AppOpsManager.MODE_IGNORED);
    }

    private void allowUsageStats() {
        usageStats(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Sets the usage-stats app op for this app's uid and package, the value that the permission
     * checks read.
     */
    private void usageStats(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }
}
