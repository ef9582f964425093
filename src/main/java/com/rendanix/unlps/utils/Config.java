/*
 * Shared constants: asset font paths, encoded theme and game entries with their keys and file
 * names, external-storage folders, the custom boot action, timing in milliseconds, lock-type
 * codes, background drawables and relock modes.
 */
package com.rendanix.unlps.utils;

import android.os.Environment;

import com.rendanix.unlps.R;

public class Config {

	public static final String PATH_FONT = "font/font_main.ttf";
	public static final String PATH_FONT_TIME = "font/font_time.otf";
	public static final String KEY_LINK_THEME = "DjAMkOiH4shj";
	public static final String LINK_THEME = "roRlslGcSx4CBwaOQ7i7yLUcF7mXe7eVKLxxSljmfxTEJ2LvFWuAw3A8UutZGVLP/IdAKy9APrA=";
	public static final String FILE_THEME = "themes.txt";
	public static final String KEY_LINK_GAME = "KIkjsyqoq2$%";
	public static final String LINK_GAME = "vBWn6EQFJu74wKIJb4cLDMOG5caPPnOURGifG+S1WLVLvv2u1nd9clIA3IPU0+gqdARKXcOCPRs=";
	public static final String FILE_GAME = "games.txt";

	/**
	 * Built once at class load from the external storage root; the leading dot makes it a hidden
	 * folder.
	 */
	public static final String FOLDER_LOCK_SCREEN_APP = Environment.getExternalStorageDirectory() + "/.vapplocks/";
	public static final String PATH_FOLDER_IMAGE = FOLDER_LOCK_SCREEN_APP + "image/";
	
	public static final String ACTION_BOOT_COMPLETED = "com.rendanix.unlps.BOOT_COMPLETED";
	/**
	 * Initial delay and repeat period, in milliseconds, for AppLockService's polling timer.
	 */
	public static final int TIME_UPDATE = 2000;
	public static final int TIME_RUN_UPDATE = 1000;
	/**
	 * 180000 ms is three minutes, the delay after screen-off before the unlock list is cleared in
	 * the three-minute relock mode.
	 */
	public static final int TIME_RELOCK = 180000;
	public static final int TYPE_PIN_LOCK = 1;
	public static final int TYPE_PATTERN_LOCK = 0;
	public static final int NO_TYPE_LOCK = -1;

	/**
	 * Parallel arrays: index i in arrBackground pairs with its thumbnail at index i in
	 * arrBackgroundThumb. Index 0 holds the same drawable in both arrays.
	 */
	public static final int[] arrBackground = new int[] { R.drawable.main_bg_none_thumb, R.drawable.main_bg_01, R.drawable.main_bg_02, R.drawable.main_bg_03, R.drawable.main_bg_04,
			R.drawable.main_bg_05 };
	public static final int[] arrBackgroundThumb = new int[] { R.drawable.main_bg_none_thumb, R.drawable.main_bg_01_thumb, R.drawable.main_bg_02_thumb, R.drawable.main_bg_03_thumb,
			R.drawable.main_bg_04_thumb, R.drawable.main_bg_05_thumb };

	/**
	 * Values the stored relock type is compared against. AppLockService tests only the first two;
	 * any other value falls into its lock-every-switch path.
	 */
	public static final int RELOCK_AFTER_SCREEN_LOCKED = -1;
	public static final int RELOCK_AFTER_3_MINUTE_UNLOCK = 0;
	public static final int RELOCK_EVERY_TIME = 1;

	public static final int NUMBER_FAIL_SHOW_ADS = 3;
	public static final int NUMBER_HIDE_SHOW_ADS = 10;

}
