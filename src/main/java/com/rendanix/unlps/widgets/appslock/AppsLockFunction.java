package com.rendanix.unlps.widgets.appslock;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

import com.rendanix.unlps.ForgetPasscodeActivity;
import com.rendanix.unlps.services.AppLockService;
import com.rendanix.unlps.utils.KeyAction;

/**
 * Shows the one AppsLockView full screen over other apps through the WindowManager and acts on
 * its results for the lock service.
 */
public class AppsLockFunction implements AppsLockView.OnActionAppsLockListener {

	private static AppsLockFunction instance;

	private Context context;
	private AppLockService service;
	private WindowManager windowManager;
	private AppsLockView appsLockView;
	private String packageName;
	private boolean isShowing = false;

	private AppsLockFunction(Context context, AppLockService service) {
		this.context = context;
		this.service = service;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		appsLockView = new AppsLockView(context);
		appsLockView.setOnActionAppsLockListener(this);
		// The view must hold focus to receive the back key.
		appsLockView.setFocusableInTouchMode(true);
	}

	public static AppsLockFunction getInstance(Context context, AppLockService service) {
		if (instance == null || instance.service != service) {
			instance = new AppsLockFunction(context, service);
		}
		return instance;
	}

	/**
	 * Loads the lock for packageName and adds the view over the screen if it is not already up.
	 */
	public void showView(String packageName, Drawable icon) {
		this.packageName = packageName;
		appsLockView.setData(icon);
		if (!isShowing) {
			int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
			windowManager.addView(appsLockView, params);
			appsLockView.requestFocus();
			isShowing = true;
		}
	}

	public void hideView() {
		if (isShowing) {
			windowManager.removeView(appsLockView);
			isShowing = false;
		}
	}

	@Override
	public void onCorrect() {
		service.addPackageUnlock(packageName);
		hideView();
	}

	@Override
	public void onIncorrect() {
		// The view already shakes and clears itself.
	}

	@Override
	public void onForgotPassword() {
		hideView();
		Intent intent = new Intent(context, ForgetPasscodeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		KeyAction.doHomeAction(context);
		hideView();
	}
}
