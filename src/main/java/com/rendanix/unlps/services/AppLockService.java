/*
 * Background service that watches which package is in the foreground and shows or hides a lock
 * view over it. A daemon timer polls the running package and posts message 1 (show) or 0 (hide) to
 * mHandler, which calls AppsLockFunction on the handler's thread. Unlocked packages live in a
 * comma-separated list kept by ShareUtils; checkIsLock reads it, and a screen broadcast receiver
 * clears it, either at once or after TIME_RELOCK, depending on the stored relock type. When it is
 * destroyed, the service sets an alarm that starts it again one second later.
 */
package com.rendanix.unlps.services;

import static com.rendanix.unlps.instances.Instances.isSetupPassLock;
import static com.rendanix.unlps.utils.Config.RELOCK_AFTER_3_MINUTE_UNLOCK;
import static com.rendanix.unlps.utils.Config.RELOCK_AFTER_SCREEN_LOCKED;
import static com.rendanix.unlps.utils.Config.TIME_RELOCK;
import static com.rendanix.unlps.utils.Config.TIME_RUN_UPDATE;
import static com.rendanix.unlps.utils.Config.TIME_UPDATE;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.rendanix.unlps.IAppsLockService;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.logs.AppsLockException;
import com.rendanix.unlps.logs.AppsLockLog;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;
import com.rendanix.unlps.widgets.appslock.AppsLockFunction;

import java.util.Timer;
import java.util.TimerTask;

public class AppLockService extends Service {
	private String oldPackage = "";
	private IntentFilter filterAppLock;
	private AppLockReceiver appLockReceiver;
	/**
	 * Last foreground package seen by the timer task, read by mHandler to pick the app to lock;
	 * empty means none has been seen yet.
	 */
	private String oldPackageName = "";

	private Timer timer;
	private CheckTimerTask timerTask;
	private ShareUtils shareUtils;
	private String packageRunning;

	private AppsLockFunction appsLockFunction;

	private ResetUnlockTask resetUnlockTask;

	private Timer timerUnlockTask;

	public void addPackageUnlock(String packageName) {
		shareUtils.addPackageUnlock(packageName);
	}

	public boolean checkIsLock(String packageName) {
		// Prefixing a comma lets the first entry match like the others, so a name matches only
		// when a comma follows it. For example, the list "a.b,c.d," becomes ",a.b,c.d,", which
		// contains ",c.d,", so c.d counts as unlocked and this returns false. A name "c" would not
		// match. An empty list returns true for any name.
		return !("," + shareUtils.getListPackageUnlock()).contains("," + packageName + ",");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		shareUtils = new ShareUtils(this);
		appsLockFunction = AppsLockFunction.getInstance(this, this);
		oldPackageName = "";

		// This is a daemon timer, so it does not keep the process alive. The first check runs
		// after TIME_UPDATE (2000 ms), then again every TIME_RUN_UPDATE (1000 ms).
		timer = new Timer("updatetasklock", true);
		timerTask = new CheckTimerTask();
		timer.schedule(timerTask, TIME_UPDATE, TIME_RUN_UPDATE);

		// screen on or off
		filterAppLock = new IntentFilter();
		filterAppLock.addAction(Intent.ACTION_BOOT_COMPLETED);
		filterAppLock.addAction(Intent.ACTION_SCREEN_OFF);
		filterAppLock.addAction(Intent.ACTION_SCREEN_ON);

		appLockReceiver = new AppLockReceiver();
		// Screen on and off broadcasts must be registered at runtime. Registering on the
		// application context matches the unregister call in onDestroy.
		getApplicationContext().registerReceiver(appLockReceiver, filterAppLock);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppsLockLog.d("start command service");
		// A start that carries an action, such as the boot receiver's, clears the unlock list.
		// START_STICKY lets the system recreate the killed service with a null intent, and in that
		// case the list is kept.
		if (intent != null && intent.getAction() != null)
			shareUtils.resetListPackageUnlock();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			try {
				timer.cancel();
				timer = null;
			} catch (Exception e) {
				AppsLockException.log(e);
			}
		}
		getApplicationContext().unregisterReceiver(appLockReceiver);
		AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AppLockService.class);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Wakes the device one second from now to start this service again, so a destroyed service
		// soon resumes polling.
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);

		super.onDestroy();
	}

	private final IAppsLockService.Stub mBinder = new IAppsLockService.Stub() {

		@Override
		public void onStop() throws RemoteException {
		}

		@Override
		public void onStart() throws RemoteException {
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs on the timer's background thread and only decides between show and hide; all view work
	 * goes through mHandler.
	 */
	private class CheckTimerTask extends TimerTask {

		@Override
		public void run() {
			// get running package name
			String packageName = Instances.getRunningPackageName(AppLockService.this);

			AppsLockLog.d("packageName: " + packageName);

			// While the view is forced hidden, the task still tracks the foreground package but
			// always posts hide.
			if (shareUtils.isForceHideView()) {
				if (!Tools.stringIsNull(packageName)) {
					oldPackageName = packageName;
				}
				mHandler.sendEmptyMessage(0);
			} else {
				// check packagename
				if (!Tools.stringIsNull(packageName)) {
					// check oldPackageName
					if (Tools.stringIsNull(oldPackageName)) {
						oldPackageName = packageName;
						// When this app itself comes to the front it always posts show; the
						// handler treats it as a separate case.
						if (oldPackageName.equals(getPackageName())) {
							mHandler.sendEmptyMessage(1); // hien thi view
						} else {
							if (shareUtils.isAppLocked(packageName)) {
								// If locking is disabled, nothing is posted for a locked app, so
								// any view already showing is left as it is.
								if (shareUtils.isAppsLockEnable()) {
									mHandler.sendEmptyMessage(1); // hien thi view
								}
							} else {
								mHandler.sendEmptyMessage(0); // an view
							}
						}
					} else {
						if (!oldPackageName.equals(packageName)) {
							oldPackageName = packageName;
							if (oldPackageName.equals(getPackageName())) {
								mHandler.sendEmptyMessage(1); // hien thi view
							} else {
								if (shareUtils.isAppLocked(oldPackageName)) {
									if (shareUtils.isAppsLockEnable()) {
										mHandler.sendEmptyMessage(1); // hien thi view
									}
								} else {
									mHandler.sendEmptyMessage(0); // an view
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Created as a service field, so it binds to the looper of the thread that builds the service
	 * and runs the view calls there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // hien thi view

				// For this app the view shows whenever a pass lock is set up, and the unlock list
				// is ignored.
				if (oldPackageName.equals(getPackageName())) {
					if (isSetupPassLock(AppLockService.this)) {
						Drawable icapp = null;
						try {
							// If the icon lookup fails, icapp stays null and the view is still
							// shown without an icon.
							icapp = getPackageManager().getApplicationIcon(oldPackageName);
						} catch (Exception e) {
							AppsLockException.log(e);
						}
						appsLockFunction.showView(oldPackageName, icapp);
					}

				} else {
					// In the two delayed relock modes, apps already in the unlock list are
					// skipped. Any other relock type, such as RELOCK_EVERY_TIME, shows the view on
					// every switch to a locked app.
					if (shareUtils.getTypeRelock() == RELOCK_AFTER_SCREEN_LOCKED || shareUtils.getTypeRelock() == RELOCK_AFTER_3_MINUTE_UNLOCK) {
						/*
						 * check unlock 1 lan
						 */
						if (shareUtils.isUnlockAllApps()) {
							// With unlock-all on, the view shows only while the list is empty, so
							// a single unlock stops locking for every app until the list is
							// cleared.
							if (shareUtils.getListPackageUnlock().length() <= 0) {
								if (checkIsLock(oldPackageName)) {
									if (isSetupPassLock(AppLockService.this)) {
										Drawable icapp = null;
										try {
											icapp = getPackageManager().getApplicationIcon(oldPackageName);
										} catch (Exception e) {
											AppsLockException.log(e);
										}
										appsLockFunction.showView(oldPackageName, icapp);
									}
								}
							}
						} else {
							if (checkIsLock(oldPackageName)) {
								if (isSetupPassLock(AppLockService.this)) {
									Drawable icapp = null;
									try {
										icapp = getPackageManager().getApplicationIcon(oldPackageName);
									} catch (Exception e) {
										AppsLockException.log(e);
									}
									appsLockFunction.showView(oldPackageName, icapp);
								}
							}
						}
					} else {
						if (isSetupPassLock(AppLockService.this)) {
							Drawable icapp = null;
							try {
								icapp = getPackageManager().getApplicationIcon(oldPackageName);
							} catch (Exception e) {
								AppsLockException.log(e);
							}
							appsLockFunction.showView(oldPackageName, icapp);
						}
					}
				}

				break;
			case 0: // an view
				appsLockFunction.hideView();
				break;
			}
		};
	};

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private class AppLockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// BOOT_COMPLETED is in the filter but matches neither branch, so it does nothing here.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {

				// Screen-off relock clears the list immediately; the three-minute mode starts a
				// countdown instead.
				if (shareUtils.getTypeRelock() == RELOCK_AFTER_SCREEN_LOCKED) {
					shareUtils.resetListPackageUnlock();
				} else if (shareUtils.getTypeRelock() == RELOCK_AFTER_3_MINUTE_UNLOCK) {
					startResetLock();
				}

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {

				/*
				 * check unlock 3 minute
				 */
				if (shareUtils.getTypeRelock() == RELOCK_AFTER_3_MINUTE_UNLOCK) {
					// Turning the screen on before TIME_RELOCK passes cancels the countdown, so
					// unlocked apps stay unlocked; the next screen-off starts it again.
					destroyResetLock();
				}
			}
		}
	}

	private void startResetLock() {
		// Cancelling first keeps at most one countdown pending when screen-off arrives twice in a
		// row.
		destroyResetLock();
		timerUnlockTask = new Timer("relocked", true);
		resetUnlockTask = new ResetUnlockTask();
		// One-shot task that fires after TIME_RELOCK, 180000 ms (three minutes).
		timerUnlockTask.schedule(resetUnlockTask, TIME_RELOCK);
	}

	private void destroyResetLock() {
		if (timerUnlockTask != null) {
			try {
				// Cancelling the timer also drops its pending ResetUnlockTask; setting it to null
				// lets a later call skip this step.
				timerUnlockTask.cancel();
				timerUnlockTask = null;
			} catch (Exception e) {
				AppsLockException.log(e);
			}
		}

	}

	private class ResetUnlockTask extends TimerTask {

		@Override
		public void run() {
			shareUtils.resetListPackageUnlock();
		}
	}
}
