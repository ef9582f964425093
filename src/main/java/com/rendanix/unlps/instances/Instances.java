/*
 * Gathers static helpers for a lock screen app: checking whether a lock code is set, building
 * lists of apps to lock from the package manager, finding the app in the foreground, applying a
 * theme's XML config by copying its images into the image folder and saving their paths, and
 * loading theme and game catalogues. The catalogue loaders POST to a remote URL and, when the
 * reply parses as JSON, cache it in a private file; otherwise they fall back to that cached file.
 * Many failures are printed and turned into null, -1 or false instead of being thrown.
 */
package com.rendanix.unlps.instances;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.rendanix.unlps.R;
import com.rendanix.unlps.downloads.FileUtils;
import com.rendanix.unlps.logs.AppsLockLog;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Instances {
	/**
	 * Size in chars of each read from the cached catalogue files; the text is built up one block
	 * at a time.
	 */
	static final int READ_BLOCK_SIZE = 100;

	/**
	 * Returns true only when a lock type is chosen and its matching secret is saved: the pattern
	 * for a pattern lock, otherwise the PIN, so any type other than the two named constants is
	 * checked as a PIN.
	 */
	public static boolean isSetupPassLock(Context context) {
		ShareUtils share = new ShareUtils(context);

		if (share.getTypeLock() == Config.NO_TYPE_LOCK) {
			return false;
		} else if (share.getTypeLock() == Config.TYPE_PATTERN_LOCK) {
			if (isStringNull(share.getPasscodePattern())) {
				return false;
			} else {
				return true;
			}
		} else {
			if (isStringNull(share.getPasscodePin())) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Builds a flat list with no group headings: first system UI, package installer, store,
	 * settings and dialer if installed, then one entry per launcher activity of every other app
	 * except this one. The trailing number in each AppLock matches the group it falls under in
	 * getListAppsMain: 4 for system, 6 for important, 1 for ordinary apps.
	 */
	public static List<AppLock> getListAppLockSetProtect(Context context) {
		PackageManager pm = context.getPackageManager();
		List<AppLock> list = new ArrayList<AppLock>();
		String[] fixPkgs = { "com.android.vending", "com.android.settings" };
		String[] pkgDialers = { "com.android.dialer" };

		List<String> fixPkg = Arrays.asList(fixPkgs);

		List<String> dialerPkg = Arrays.asList(pkgDialers);
		List<ApplicationInfo> listApps = pm.getInstalledApplications(0);

		for (ApplicationInfo info : listApps) {

			// System UI and the package installer get titles from string resources instead of
			// their own labels.
			if ("com.android.systemui".equals(info.packageName)) {
				list.add(new AppLock(context
						.getString(R.string.applist_app_sysui),
						info.packageName, info.loadIcon(pm), info,
						4));
			} else if ("com.android.packageinstaller"
					.equals(info.packageName)) {
				list.add(new AppLock(context
						.getString(R.string.applist_app_pkginstaller),
						info.packageName, info.loadIcon(pm), info,
						6));
			}
			if (fixPkg.contains(info.packageName)) {
				list.add(new AppLock(info.loadLabel(pm).toString(),
						info.packageName, info.loadIcon(pm), info,
						6));
			}
			if (dialerPkg.contains(info.packageName)) {
				list.add(new AppLock(info.loadLabel(pm).toString(),
						info.packageName, info.loadIcon(pm), info,
						4));
			}
		}

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

		// Packages already added above are skipped here so they are not listed twice; a package
		// with several launcher activities gets one entry per activity.
		for (ResolveInfo info : pkgAppsList) {
			if (!context.getPackageName().equals(
					info.activityInfo.packageName)) {
				if (!(fixPkg.contains(info.activityInfo.packageName)
						|| dialerPkg.contains(info.activityInfo.packageName)
						|| "com.android.packageinstaller"
								.equals(info.activityInfo.packageName) || "com.android.systemui"
							.equals(info.activityInfo.packageName))) {
					list.add(new AppLock(info.loadLabel(pm).toString(),
							info.activityInfo.packageName,
							info.activityInfo.loadIcon(pm), info.activityInfo,
							1));
				}
			}
		}
		return list;
	}

	/**
	 * Same entries as getListAppLockSetProtect, but grouped: the important and system groups, each
	 * with a heading only when non-empty, then an apps heading (number 3) that is added even if no
	 * launcher app follows.
	 */
	public static List<AppLock> getListAppsMain(Context context) {
		List<AppLock> list = new ArrayList<AppLock>();
		addImportantAndSystemApps(list, context);

		list.add(new AppLock(
				context.getString(R.string.applist_tit_apps),
				3));

		PackageManager pm = context.getPackageManager();
		String[] fixPkgs = { "com.android.vending", "com.android.settings" };
		String[] pkgDialers = { "com.android.dialer" };

		List<String> fixPkg = Arrays.asList(fixPkgs);

		List<String> dialerPkg = Arrays.asList(pkgDialers);

		// Only apps with a launcher activity are listed here, so packages without one never reach
		// the apps group.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

		for (ResolveInfo info : pkgAppsList) {
			if (!context.getPackageName().equals(
					info.activityInfo.packageName)) {
				if (!(fixPkg.contains(info.activityInfo.packageName)
						|| dialerPkg.contains(info.activityInfo.packageName)
						|| "com.android.packageinstaller"
								.equals(info.activityInfo.packageName) || "com.android.systemui"
							.equals(info.activityInfo.packageName))) {
					list.add(new AppLock(info.loadLabel(pm).toString(),
							info.activityInfo.packageName,
							info.activityInfo.loadIcon(pm), info.activityInfo,
							1));
				}
			}
		}
		return list;
	}

	/*
	 * Add to list of AppManage apps important & system apps
	 */
	private static void addImportantAndSystemApps(Collection<AppLock> appList,
			Context context) {
		// initialize important apps

		String[] pkgDialers = { "com.android.dialer" };
		String[] fixPkgs = { "com.android.vending", "com.android.settings" };

		// initialize apps[]
		List<AppLock> importantList = new ArrayList<AppLock>();
		// Entries are sorted into two buffers first so each group's heading can be written before
		// its members and left out when the group is empty.
		List<AppLock> systemList = new ArrayList<AppLock>();

		List<String> fixPkg = Arrays.asList(fixPkgs);
		List<String> dialerPkg = Arrays.asList(pkgDialers);

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> listApps = pm.getInstalledApplications(0);
		for (ApplicationInfo info : listApps) {
			if ("com.android.systemui".equals(info.packageName)) {
				systemList.add(new AppLock(context
						.getString(R.string.applist_app_sysui),
						info.packageName, info.loadIcon(pm), info,
						4));
			} else if ("com.android.packageinstaller"
					.equals(info.packageName)) {
				importantList.add(new AppLock(context
						.getString(R.string.applist_app_pkginstaller),
						info.packageName, info.loadIcon(pm), info,
						6));
			}
			if (fixPkg.contains(info.packageName)) {
				importantList.add(new AppLock(info.loadLabel(pm).toString(),
						info.packageName, info.loadIcon(pm), info,
						6));
			}
			if (dialerPkg.contains(info.packageName)) {
				systemList.add(new AppLock(info.loadLabel(pm).toString(),
						info.packageName, info.loadIcon(pm), info,
						4));
			}
		}

		// add to list if not empty
		if (importantList.size() > 0) {
			// The important heading uses 7 and its members 6; the system heading uses 5 and its
			// members 4, matching the numbers getListAppLockSetProtect gives the same apps.
			appList.add(new AppLock(
					context.getString(R.string.applist_tit_important),
					7));
			appList.addAll(importantList);
		}
		if (systemList.size() > 0) {
			appList.add(new AppLock(
					context.getString(R.string.applist_tit_system),
					5));
			appList.addAll(systemList);
		}
	}

	/**
	 * Treats null and the empty string alike; a string of spaces counts as non-empty.
	 */
	public static boolean isStringNull(String str) {
		if (str == null) {
			return true;
		} else if (str.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A theme counts as downloaded only if its folder under the lock screen folder exists and
	 * holds config.xml; the name is appended to the folder path as is.
	 */
	public static boolean checkDownloaded(String fileName) {
		File fileFolder = new File(Config.FOLDER_LOCK_SCREEN_APP + fileName);
		if (fileFolder.exists()) {
			File fileXml = new File(Config.FOLDER_LOCK_SCREEN_APP + fileName
					+ "/config.xml");
			if (fileXml.exists())
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Both ends are inclusive: random(3, 5) yields 3, 4 or 5. Needs max >= min, otherwise nextInt
	 * gets a bound of zero or less and throws IllegalArgumentException.
	 */
	public static int random(int min, int max) {
		return new Random().nextInt((max - min) + 1) + min;
	}

	/**
	 * Builds a new Typeface from the asset font on every call; nothing is cached here.
	 */
	public static Typeface getTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(),
				Config.PATH_FONT);
	}

	public static Typeface getTypefaceTime(Context context) {
		return Typeface.createFromAsset(context.getAssets(),
				Config.PATH_FONT_TIME);
	}

	/**
	 * On API 20 and up, picks the package whose UsageStats has the latest last-used time among
	 * daily stats from the past 1,000,000 ms (1000 * 1000, about 16.7 minutes), and returns an
	 * empty string when no stats come back. Older versions read the top activity of the first
	 * running task.
	 */
	public static String getRunningPackageName(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		String runningActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);

			long time = System.currentTimeMillis();
			List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
					UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000,
					time);
			if (stats != null && stats.size() > 0) {
				// A TreeMap keyed on last-used time keeps entries ordered, so lastKey gives the
				// most recent; two entries with the same time keep only the one put last.
				SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : stats) {
					runningTask.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (runningTask == null || runningTask.isEmpty()) {
					return "";
				}
				runningActivity = runningTask.get(runningTask.lastKey())
						.getPackageName();
				return runningActivity;
			} else {
				return "";
			}
		} else {
			// getRunningTasks(1) asks for just the topmost task, which is then read at index 0.
			runningActivity = (mActivityManager.getRunningTasks(1).get(0)).topActivity
					.getPackageName();
			return runningActivity;
		}
	}

	/**
	 * Asks AppOpsManager whether this app's uid may read usage stats; only MODE_ALLOWED counts, so
	 * default or ignored modes give false. API 20 and below always report true.
	 */
	public static boolean checkEnabledUsageStats(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			AppOpsManager appOps = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
					context.getPackageName());

			if (mode != AppOpsManager.MODE_ALLOWED) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reads a theme's XML config and applies it: the text of the background element and of each
	 * icon element is a file name inside pathFileConf. When a background is named, the stored
	 * background and key image paths are passed to Tools.deleteFile and replaced by copies in the
	 * image folder, whose absolute paths are saved. Returns 1 once that is done, and -1 when no
	 * background is named or any step throws; by then some copies may already exist.
	 */
	public static int loadData(Context context, String uriPathXml,
			String pathFileConf) {

		int type = -1;
		ShareUtils share = new ShareUtils(context);
		String background = null;
		List<String> listLink = new ArrayList<String>();
		try (FileInputStream in = new FileInputStream(uriPathXml)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = -1;
			// parser.next runs before the check, so the loop stops right after END_DOCUMENT;
			// nextText moves the parser past the element's end tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// "keypad-lock","background","icon"
					if (name.equals("keypad-lock")) {
						// keypad type is not used here
					} else if (name.equals("background")) {
						background = parser.nextText();
					} else if (name.equals("icon")) {
						String link = parser.nextText();
						listLink.add(link);
					}
					break;
				}
			}

			// Icons are applied only when a background is named; a config with icons but no
			// background changes nothing.
			if (!Instances.isStringNull(background)) {
				File source = getFileInFolder(pathFileConf, background);
				Tools.deleteFile(share.getPathBackground());
				// The stored background path is cleared before copying, so if the copy throws the
				// setting stays null instead of pointing at the old file.
				share.setPathBackground(null);
				String nameFileTmp = FileUtils.getFileName(pathFileConf
						+ background);
				File file = new File(Config.PATH_FOLDER_IMAGE + nameFileTmp);
				FileUtils.copyFile(
						source, file);
				share.setPathBackground(file.getAbsolutePath());

				// Up to ten icons fill key image slots 0 to 9 in document order; with 12 icons the
				// second loop runs for slots 0 to 9 and icons 11 and 12 are ignored. With no icons
				// neither loop runs and the old key images stay.
				if (listLink.size() > 0 && listLink.size() < 10) {
					for (int i = 0; i < listLink.size(); i++) {
						File source1 = getFileInFolder(pathFileConf,
								listLink.get(i));
						Tools.deleteFile(share.getPathKeyImage(i));
						share.resetKeyImage(i);
						String nameFileTmpKey = FileUtils
								.getFileName(pathFileConf + listLink.get(i));
						File file1 = new File(Config.PATH_FOLDER_IMAGE
								+ nameFileTmpKey);
						FileUtils.copyFile(source1, file1);
						share.setPathKeyImage(file1.getAbsolutePath(), i);
					}
				} else {
					if (listLink.size() >= 10) {
						for (int i = 0; i < 10; i++) {
							File source1 = getFileInFolder(pathFileConf,
									listLink.get(i));
							Tools.deleteFile(share.getPathKeyImage(i));
							share.resetKeyImage(i);
							String nameFileTmpKey = FileUtils
									.getFileName(pathFileConf + listLink.get(i));
							File file1 = new File(Config.PATH_FOLDER_IMAGE
									+ nameFileTmpKey);
							FileUtils.copyFile(source1, file1);
							share.setPathKeyImage(file1.getAbsolutePath(), i);
						}
					}
				}
				type = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * Joins folder and name as plain strings, so folder needs a trailing separator; then compares
	 * canonical paths, so names such as ../x.png or links that resolve outside the folder throw
	 * IOException instead of being copied. An empty folder stands for the working directory.
	 */
	private static File getFileInFolder(String folder, String name)
			throws IOException {
		File file = new File(folder + name);
		String base = new File(folder.length() == 0 ? "." : folder)
				.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/themes2 from passing the prefix
		// test for /data/themes.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("File outside folder: " + name);
		}
		return file;
	}

	public static String[] getDataConfig(Context context, String uriPathXml,
			String pathFileConf) {
		List<String> listLink = new ArrayList<String>();
		try (FileInputStream in = new FileInputStream(uriPathXml)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, "UTF-8");
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// "keypad-lock","background","icon"
					if (name.equals("keypad-lock")) {
						Integer.parseInt(parser.nextText().trim());
					} else if (name.equals("background")) {
						parser.nextText();
					} else if (name.equals("icon")) {
						String link = parser.nextText();
						listLink.add(link);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the theme catalogue: the URL comes from the unlps.link_theme system property when
	 * set, else from Tools.decode on two Config values, and the POST carries an empty form. A
	 * reply that parses as JSON is cached; a null or unparsable reply falls back to the cached
	 * copy. Returns null when both are unusable or any theme entry lacks one of the keys read
	 * below.
	 */
	public static List<Theme> getListTheme(Context context) {
		List<Theme> list = new ArrayList<Theme>();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String sUrl = System.getProperty("unlps.link_theme");
			if (sUrl == null) sUrl = Tools.decode(Config.KEY_LINK_THEME, Config.LINK_THEME);
			AppsLockLog.d(sUrl);
			String result = Instances.executeHttpPost(sUrl, nameValuePairs);
			JSONObject jsonObject = null;
			boolean onLine = false;
			try {
				// This parse only tests the reply; the object is parsed again below from whichever
				// text was chosen.
				jsonObject = new JSONObject(result);
				onLine = true;
			} catch (Exception e) {
				result = Instances.getContentThemeOffline(context);
			}

			// Saved only after a successful parse, so a non-JSON reply never overwrites the cache.
			if (onLine)
				Instances.saveContentTheme(context, result);

			jsonObject = new JSONObject(result);

			JSONArray dataJsonArr = jsonObject.getJSONArray("themes_lockscreen");
			for (int i = 0; i < dataJsonArr.length(); i++) {
				JSONObject obj = dataJsonArr.getJSONObject(i);
				String title = obj.getString("title");
				String link_thumb = obj.getString("link_thumb");
				String file_name = obj.getString("file_name");
				String folder_name = obj.getString("folder_name");
				String link_data = obj.getString("link-data");
				int shapeIndex = obj.getInt("shape-index");
				// Each theme is flagged downloaded when its folder_name folder already holds
				// config.xml.
				if (Instances.checkDownloaded(folder_name)) {
					list.add(new Theme(title, link_thumb, file_name,
							folder_name, link_data, shapeIndex, true));
				} else {
					list.add(new Theme(title, link_thumb, file_name,
							folder_name, link_data, shapeIndex, false));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Same parsing as getListTheme but only from the cached file, with no network; returns null
	 * when nothing is cached yet or the cache is not the expected JSON.
	 */
	public static List<Theme> getListThemeOffline(Context context) {
		List<Theme> list = new ArrayList<Theme>();
		try {
			String result = Instances.getContentThemeOffline(context);
			JSONObject jsonObject = new JSONObject(result);
			JSONArray dataJsonArr = jsonObject.getJSONArray("themes_lockscreen");
			for (int i = 0; i < dataJsonArr.length(); i++) {
				JSONObject obj = dataJsonArr.getJSONObject(i);
				String title = obj.getString("title");
				String link_thumb = obj.getString("link_thumb");
				String file_name = obj.getString("file_name");
				String folder_name = obj.getString("folder_name");
				String link_data = obj.getString("link-data");
				int shapeIndex = obj.getInt("shape-index");
				if (Instances.checkDownloaded(folder_name)) {
					list.add(new Theme(title, link_thumb, file_name,
							folder_name, link_data, shapeIndex, true));
				} else {
					list.add(new Theme(title, link_thumb, file_name,
							folder_name, link_data, shapeIndex, false));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Reads the whole cached theme file in READ_BLOCK_SIZE chunks using the default charset;
	 * returns null when the file is missing or unreadable, and an empty string for an empty file.
	 */
	public static String getContentThemeOffline(Context context) {
		try {

			FileInputStream fis = context.openFileInput(Config.FILE_THEME);
			InputStreamReader isr = new InputStreamReader(fis);

			char[] inputBuffer = new char[READ_BLOCK_SIZE];
			String data = "";

			int charRead;

			// read returns -1 at end of stream, which ends the loop.
			while ((charRead = isr.read(inputBuffer)) > 0) {
				data += String.copyValueOf(inputBuffer, 0, charRead);
			}
			isr.close();

			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces the cached theme file with data, since MODE_PRIVATE truncates it; returns false on
	 * any write failure.
	 */
	public static boolean saveContentTheme(Context context, String data) {
		try {

			FileOutputStream fos = context.openFileOutput(Config.FILE_THEME,
					Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);

			osw.write(data);
			osw.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fetches the game catalogue the same way getListTheme does, from the unlps.link_game property
	 * or the decoded Config value, caching a JSON reply and falling back to the cache otherwise.
	 * Keeps only entries whose is_show is 1 and whose package_name is not installed, so the list
	 * shrinks as games get installed.
	 */
	public static List<Game> getListGame(Context context) {
		List<Game> list = new ArrayList<Game>();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String sUrl = System.getProperty("unlps.link_game");
			if (sUrl == null) sUrl = Tools.decode(Config.KEY_LINK_GAME, Config.LINK_GAME);
			String result = Instances.executeHttpPost(sUrl, nameValuePairs);
			JSONObject jsonObject = null;
			boolean onLine = false;
			try {
				jsonObject = new JSONObject(result);
				onLine = true;
			} catch (Exception e) {
				result = Instances.getContentGameOffline(context);
			}

			if (onLine)
				Instances.saveContentGame(context, result);

			jsonObject = new JSONObject(result);

			JSONArray dataJsonArr = jsonObject.getJSONArray("games");
			for (int i = 0; i < dataJsonArr.length(); i++) {
				JSONObject obj = dataJsonArr.getJSONObject(i);
				String title = obj.getString("title");
				String link_icon = obj.getString("icon");
				int star = obj.getInt("number_star");
				String numberDownload = obj.getString("number_download");
				String package_name = obj.getString("package_name");
				String link_game = obj.getString("link_game");
				boolean isShow = false;
				// Any is_show value other than 1 hides the entry; a non-numeric value throws and
				// the whole list becomes null.
				if (obj.getInt("is_show") == 1) {
					isShow = true;
				} else {
					isShow = false;
				}
				if (!Instances.checkAppIsInstall(context, package_name) && isShow) {
					list.add(new Game(title, link_icon, star, numberDownload,
							package_name, link_game));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Cache-only variant of getListGame with the same filters; returns null when nothing is cached
	 * or parsing fails.
	 */
	public static List<Game> getListGameOffline(Context context) {
		List<Game> list = new ArrayList<Game>();
		try {
			String result = Instances.getContentGameOffline(context);
			JSONObject jsonObject = new JSONObject(result);
			JSONArray dataJsonArr = jsonObject.getJSONArray("games");
			for (int i = 0; i < dataJsonArr.length(); i++) {
				JSONObject obj = dataJsonArr.getJSONObject(i);
				String title = obj.getString("title");
				String link_icon = obj.getString("icon");
				int star = obj.getInt("number_star");
				String numberDownload = obj.getString("number_download");
				String package_name = obj.getString("package_name");
				String link_game = obj.getString("link_game");
				boolean isShow = false;
				if (obj.getInt("is_show") == 1) {
					isShow = true;
				} else {
					isShow = false;
				}
				if (!Instances.checkAppIsInstall(context, package_name) && isShow) {
					list.add(new Game(title, link_icon, star, numberDownload,
							package_name, link_game));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * Same block-wise read as getContentThemeOffline, but of the cached game file.
	 */
	public static String getContentGameOffline(Context context) {
		try {

			FileInputStream fis = context.openFileInput(Config.FILE_GAME);
			InputStreamReader isr = new InputStreamReader(fis);

			char[] inputBuffer = new char[READ_BLOCK_SIZE];
			String data = "";

			int charRead;

			while ((charRead = isr.read(inputBuffer)) > 0) {
				data += String.copyValueOf(inputBuffer, 0, charRead);
			}
			isr.close();

			return data;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites the cached game file in private mode; returns false on any write failure.
	 */
	public static boolean saveContentGame(Context context, String data) {
		try {

			FileOutputStream fos = context.openFileOutput(Config.FILE_GAME,
					Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos);

			osw.write(data);
			osw.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * POSTs nameValuePairs as a UTF-8 form with a 5 s connect timeout and a 10 s read timeout, and
	 * returns the response body as text whatever the status code. Any failure, including a timeout
	 * or a reply without a body, is printed and yields null, which the catalogue loaders treat as
	 * offline.
	 */
	public static final String executeHttpPost(String url,
			List<NameValuePair> nameValuePairs) {
		int timeoutConnection = 5000;
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		HttpResponse response = null;
		String result = null;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			response = httpclient.execute(httppost);
			result = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Uses getPackageInfo as an existence test: it returns normally for an installed package and
	 * throws NameNotFoundException otherwise.
	 */
	public static boolean checkAppIsInstall(Context context, String package_name) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(package_name,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True only when there is an active network and it reports connected; no server is contacted.
	 */
	public static boolean checkOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * The intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when context is not an
	 * activity.
	 */
	public static void goGame(Context context, String package_name) {
		Intent intent = getIntent(package_name);
		context.startActivity(intent);
	}

	public static Intent getIntent(String package_name) {
		if (package_name.contains("play.google.com")) {
			// already a full store link
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse(package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (package_name.contains("https")
				|| package_name.contains("http")) {
			return new Intent(Intent.ACTION_VIEW,
					Uri.parse(package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			try {
				return new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + package_name))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
				e.printStackTrace();
				return new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ package_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

	}
}
