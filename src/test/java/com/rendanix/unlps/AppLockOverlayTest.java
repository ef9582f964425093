/*
 * Robolectric tests that drive AppLockService end to end. setUp stores a PIN lock with MAIL
 * protected. front() makes a package the most recent one in the shadow usage stats. pass() waits
 * in real time for the service's timer and then runs the main looper, and overlays() reads the
 * views held by the shadow window manager. Each test checks whether exactly one AppsLockView is
 * shown and what the shared preferences record as unlocked, which is a comma-terminated package
 * list.
 */
package com.rendanix.unlps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rendanix.unlps.services.AppLockService;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.widgets.appslock.AppsLockFunction;
import com.rendanix.unlps.widgets.appslock.AppsLockView;
import com.rendanix.unlps.widgets.pattern.PatternUtils;
import com.rendanix.unlps.widgets.pattern.PatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

/**
 * AppLockService run as on a phone: usage stats say which app is in front, its timer polls in
 * real time and the lock screen is looked for in the window manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockOverlayTest {

    private static final String MAIL = "com.example.mail";
    private static final String NOTES = "com.example.notes";
    private static final String BANK = "com.example.bank";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShareUtils share = new ShareUtils(app);
    private ServiceController<AppLockService> controller;
    /**
     * Increased before each entry, so the latest front() call always has the highest last-used
     * time.
     */
    private long lastUsed = 1000;

    @Before
    public void setUp() {
        share.setTypeLock(Config.TYPE_PIN_LOCK);
        share.setPasscodePin("123456");
        share.setAppLocked(MAIL, true);
    }

    @After
    public void tearDown() {
        // Stays null in tests that start no service, and in the boot test after it destroys its
        // own service.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Usage stats now say pkg was used last, so it is the app in front. */
    private void front(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The entry spans timestamps from 0 to Long.MAX_VALUE; only the last-used time differs
        // between calls.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                .setLastTimeUsed(++lastUsed).build());
    }

    private AppLockService startService() {
        // Runs onCreate, then onStartCommand with no flags and start id 1.
        controller = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Lets the service's timer poll in real time, then runs what it posted to the main thread. */
    private void pass(long millis) throws InterruptedException {
        // Sleeps rather than idling, because the service's timer polls on its own thread outside
        // the looper. The tests wait 2500 ms after a start and 1500 ms after each change.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private AppsLockView lockView() {
        List<View> views = overlays();
        // Fails unless exactly one overlay is up, so a second lock view being added would show up
        // here.
        assertEquals(1, views.size());
        return (AppsLockView) views.get(0);
    }

    private void type(View lock, String code) {
        for (char c : code.toCharArray()) {
            // Each key is found by resource name, img_keypad_ plus the digit, and the keys are
            // clicked in the order of the code.
            lock.findViewById(app.getResources().getIdentifier("img_keypad_" + c, "id", app.getPackageName()))
                    .performClick();
        }
        // Runs work the clicks posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void protectedAppInFrontIsCoveredFullScreen() throws Exception {
        Drawable icon = new ColorDrawable(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon(MAIL, icon);
        front(MAIL);
        startService();
        pass(2500);

        AppsLockView lock = lockView();
        assertTrue(lock.isAttachedToWindow());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) lock.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height);
        // This overlay type means the run is on an SDK at or above O, as AppsLockFunction.showView
        // chooses.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // The icon set in the package manager reaches the lock view as the same instance.
        assertSame(icon, ((ImageView) lock.findViewById(R.id.icon_app)).getDrawable());
        assertTrue(shown(lock, R.id.layout_pin_lock));
        assertFalse(shown(lock, R.id.layout_pattern_lock));
    }

    @Test
    public void rightPatternRemovesLockAndRemembersApp() throws Exception {
        // Cells (0,0), (1,0), (2,0) and (2,1) have indices 0, 3, 6 and 7; the stored passcode is
        // the SHA-1 string of those cells.
        List<PatternView.Cell> cells = Arrays.asList(new PatternView.Cell(0, 0), new PatternView.Cell(1, 0),
                new PatternView.Cell(2, 0), new PatternView.Cell(2, 1));
        share.setTypeLock(Config.TYPE_PATTERN_LOCK);
        share.setPasscodePattern(PatternUtils.patternToSha1String(cells));
        front(MAIL);
        startService();
        pass(2500);

        AppsLockView lock = lockView();
        assertTrue(shown(lock, R.id.layout_pattern_lock));
        assertFalse(shown(lock, R.id.layout_pin_lock));
        PatternView pattern = lock.findViewById(R.id.pattern_view);
        long t = SystemClock.uptimeMillis();
        // Sends six events for four cells. i = 0 is DOWN on (0,0), and i = 1 to 3 MOVE onto the
        // next cells. i = 4 repeats (2,1), which addCell ignores, and i = 5 is UP there. The
        // coordinates are cell centres, which hitCell always accepts.
        for (int i = 0; i <= cells.size() + 1; i++) {
            PatternView.Cell cell = cells.get(Math.min(i, cells.size() - 1));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > cells.size() ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, (cell.column + 0.5f) * pattern.getCellWidth(),
                    (cell.row + 0.5f) * pattern.getCellHeight(), 0);
            pattern.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(overlays().isEmpty());
        // Unlocking with the right pattern records MAIL followed by a comma.
        assertEquals(MAIL + ",", share.getListPackageUnlock());
    }

    @Test
    public void wrongCodeShakesForgotAndBackHideLock() throws Exception {
        front(MAIL);
        AppLockService service = startService();
        pass(2500);
        AppsLockView lock = lockView();

        // Enters a six-digit wrong code. The sixth dot is lit at once; a second later the dots are
        // cleared, the same lock view stays up and nothing is unlocked.
        type(lock, "654321");
        assertTrue(lock.findViewById(R.id.img_keypad_display_6).isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(lock.findViewById(R.id.img_keypad_display_1).isSelected());
        assertSame(lock, lockView());
        assertEquals("", share.getListPackageUnlock());

        // "Forgot password?" removes the overlay and starts ForgetPasscodeActivity in a new task.
        TestSupport.tapText(lock, "Forgot password?");
        assertTrue(overlays().isEmpty());
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(ForgetPasscodeActivity.class.getName(), forgot.getComponent().getClassName());
        assertTrue((forgot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With the same service, getInstance returns the existing object, so the same view is
        // added again.
        AppsLockFunction.getInstance(service, service).showView(MAIL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(lock, lockView());
        // Back goes to the home screen and removes the lock, still without unlocking MAIL.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(overlays().isEmpty());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("", share.getListPackageUnlock());
    }

    @Test
    public void unprotectedAppOrLockTurnedOffShowsNothing() throws Exception {
        front(MAIL);
        startService();
        pass(2500);
        assertEquals(1, overlays().size());

        // NOTES is not protected, so bringing it to the front removes MAIL's lock.
        front(NOTES);
        pass(1500);
        assertTrue(overlays().isEmpty());

        // With the whole feature turned off, even the protected MAIL shows no lock.
        share.setAppsLockEnable(false);
        front(MAIL);
        pass(1500);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void bootStartsServiceWhichResetsUnlockedApps() throws Exception {
        // MAIL starts unlocked so the test can see the boot start clear it.
        share.addPackageUnlock(MAIL);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
        // The boot broadcast reaches the service as the app's own Config action, and a service
        // created with that intent empties the unlock list.
        assertEquals(Config.ACTION_BOOT_COMPLETED, started.getAction());
        controller = Robolectric.buildService(AppLockService.class, started).create().startCommand(0, 1);
        assertEquals("", share.getListPackageUnlock());

        // default relock type -1: the screen going off locks the apps again
        share.addPackageUnlock(MAIL);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", share.getListPackageUnlock());

        // the system ends the service: an alarm starts it again
        controller.destroy();
        controller = null;
        // The restart alarm must carry an immutable PendingIntent, and firing it must start
        // AppLockService.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
        assertTrue(shadowOf(restart.operation).isImmutable());
        alarms.fireAlarm(restart);
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void relockTypeDecidesIfAnUnlockedAppIsLockedAgain() throws Exception {
        share.setAppLocked(NOTES, true);
        share.setAppLocked(BANK, true);
        // Under RELOCK_AFTER_SCREEN_LOCKED, a package already in the unlock list opens with no
        // overlay.
        share.setTypeRelock(Config.RELOCK_AFTER_SCREEN_LOCKED);
        share.addPackageUnlock(MAIL);
        front(MAIL);
        startService();
        pass(2500);
        assertTrue("unlocked app stays open", overlays().isEmpty());

        // With the three-minute type, entering the PIN on NOTES appends it after MAIL.
        share.setTypeRelock(Config.RELOCK_AFTER_3_MINUTE_UNLOCK);
        front(NOTES);
        pass(1500);
        type(lockView(), "123456");
        assertTrue(overlays().isEmpty());
        assertEquals(MAIL + "," + NOTES + ",", share.getListPackageUnlock());

        // RELOCK_EVERY_TIME shows the lock for MAIL even though MAIL is in the unlock list.
        share.setTypeRelock(Config.RELOCK_EVERY_TIME);
        front(MAIL);
        pass(1500);
        assertEquals("every time locks an unlocked app", 1, overlays().size());
        type(lockView(), "123456");

        share.setTypeRelock(Config.RELOCK_AFTER_SCREEN_LOCKED);
        // Unlock-all together with the screen-locked type lets BANK, which was never unlocked
        // itself, open with no lock.
        share.setUnlockAllApps(true);
        front(BANK);
        pass(1500);
        assertTrue("one unlock opens all apps", overlays().isEmpty());
    }

    @Test
    public void unlockingAnAppLeavesAppWhoseNameIsItsPrefixLocked() throws Exception {
        share.setAppLocked(BANK, true);
        share.setAppLocked(BANK + ".business", true);
        share.setTypeRelock(Config.RELOCK_AFTER_SCREEN_LOCKED);
        front(BANK + ".business");
        startService();
        pass(2500);
        type(lockView(), "123456");
        // The list holds only the longer package name.
        assertEquals(BANK + ".business,", share.getListPackageUnlock());

        // BANK is a prefix of that entry yet still gets the lock, so a shorter name contained in
        // an entry must not count as unlocked.
        front(BANK);
        pass(1500);
        assertEquals(1, overlays().size());
    }

    @Test
    public void threeMinuteRelockStartsWhenScreenGoesOff() throws Exception {
        share.setTypeRelock(Config.RELOCK_AFTER_3_MINUTE_UNLOCK);
        share.addPackageUnlock(MAIL);
        AppLockService service = startService();
        // Reads private fields by reflection: the scheduled relock task and the timer that runs
        // it.
        Field taskField = AppLockService.class.getDeclaredField("resetUnlockTask");
        Field timerField = AppLockService.class.getDeclaredField("timerUnlockTask");
        taskField.setAccessible(true);
        timerField.setAccessible(true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off under the three-minute type keeps MAIL unlocked for now.
        assertEquals(MAIL + ",", share.getListPackageUnlock());
        long delay = ((TimerTask) taskField.get(service)).scheduledExecutionTime() - Instant.now().toEpochMilli();
        // The task must fire between TIME_RELOCK minus 10 s and TIME_RELOCK from now. The 10 s
        // slack absorbs the time spent between scheduling and this check.
        assertTrue("relock in " + delay, delay > Config.TIME_RELOCK - 10000 && delay <= Config.TIME_RELOCK);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on drops the timer, which leaves the field null.
        assertNull(timerField.get(service));

        // A second screen off schedules a new task after the screen-on cancel.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ((TimerTask) taskField.get(service)).run();
        // The task, run here directly rather than after TIME_RELOCK, has emptied the unlock list.
        assertEquals("", share.getListPackageUnlock());
    }
}
