package com.rendanix.unlps.instances;

import android.content.pm.PackageItemInfo;
import android.graphics.drawable.Drawable;

/**
 * One row of the app lists. Priority 1 is a launcher app, 4 a system app and 6 an important app;
 * 3, 5 and 7 are the "apps", "system" and "important" header rows, which have only a title.
 */
public class AppLock {
	private String title;
	private String packageName;
	private Drawable icon;
	private int priority;

	public AppLock(String title, String packageName, Drawable icon, PackageItemInfo info, int priority) {
		this.title = title;
		this.packageName = packageName;
		this.icon = icon;
		this.priority = priority;
	}

	public AppLock(String title, int priority) {
		this(title, null, null, null, priority);
	}

	public String getTitle() {
		return title;
	}

	public String getPackageName() {
		return packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getPriority() {
		return priority;
	}
}
