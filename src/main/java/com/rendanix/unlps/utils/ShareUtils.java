/*
 * Stores the app-lock settings in one private SharedPreferences file and exposes them as typed
 * getters and setters. Each getter reads one key and falls back to a fixed default when the key is
 * absent. Each setter writes through a single editor that is shared across the instance and
 * commits straight away, so the value is on disk before the call returns. Per-app lock flags use
 * the package name itself as the key. Key-image paths use a tag with an index appended. The unlock
 * list and the correct-answer count are read, changed and written back.
 */
package com.rendanix.unlps.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtils {

    /**
     * Public prefix for key-image entries. The index is appended directly, so index 2 is stored
     * under "tag_key_image2".
     */
    public static final String TAG_KEY_IMAGE = "tag_key_image";

    /**
     * These three public keys hold the index of each chosen question. A getter returns 0 until a
     * setter has run.
     */
    public static final String TAG_QUESTION_1 = "tag_question_1";
    public static final String TAG_QUESTION_2 = "tag_question_2";
    public static final String TAG_QUESTION_3 = "tag_question_3";
    /**
     * Preferences file name. Every instance opens the same file, so values written through one
     * instance are visible to all the others.
     */
    private static final String SHARE_NAME = "apps_lock";
    private static final String TAG_APPS_LOCK_ENABLE = "tag_apps_lock_enable";
    private static final String TAG_TYPE_LOCK = "tag_type_lock";
    private static final String TAG_PASSCODE_PIN = "tag_passcode_pin";
    private static final String TAG_PASSCODE_PATTERN = "tag_passcode_pattern";


    private static final String TAG_ANSWER_1 = "tag_answer_1";
    private static final String TAG_ANSWER_2 = "tag_answer_2";
    private static final String TAG_ANSWER_3 = "tag_answer_3";
    private static final String TAG_VISIBLE_PATTERN = "tag_visible_pattern";
    private static final String TAG_TYPE_RELOCK = "tag_type_relock";
    private static final String TAG_UNLOCK_ALL_APPS = "tag_unlock_all_apps";

    private static final String TAG_SHOW_HINT = "tag_show_hint";

    private static final String KEY_INDEX_BACKGROUND = "key_index_background";
    private static final String KEY_PATH_BACKGROUND = "key_path_background";

    private static final String TAG_FORCE_HIDE_VIEW = "tag_force_hide_view";

    private static final String TAG_LIST_PACKAGE_UNLOCK = "tag_list_package_unlock";
    private static final String TAG_COUNT_CORRECT = "tag_count_correct";

    private static final String TAG_SHOW_DIALOG_ACTIVE = "tag_show_dialog_active";

    private SharedPreferences mShare;
    /**
     * Created once in the constructor and reused by every setter. Each setter calls commit, so
     * edits never sit pending across calls.
     */
    private SharedPreferences.Editor mEditor;

    public ShareUtils(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        mShare = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        mEditor = mShare.edit();
    }

    public boolean isAppsLockEnable() {
        // Defaults to true, so locking is on until it is explicitly turned off.
        return mShare.getBoolean(TAG_APPS_LOCK_ENABLE, true);
    }

    public void setAppsLockEnable(boolean enable) {
        mEditor.putBoolean(TAG_APPS_LOCK_ENABLE, enable);
        mEditor.commit();
    }

    public int getTypeLock() {
        // Returns Config.NO_TYPE_LOCK until a lock type has been chosen.
        return mShare.getInt(TAG_TYPE_LOCK, Config.NO_TYPE_LOCK);
    }

    public void setTypeLock(int type) {
        mEditor.putInt(TAG_TYPE_LOCK, type);
        mEditor.commit();
    }

    public String getPasscodePin() {
        // Returns null until a PIN has been stored, which lets callers tell "not set" apart from
        // any stored value.
        return mShare.getString(TAG_PASSCODE_PIN, null);
    }

    public void setPasscodePin(String pin) {
        mEditor.putString(TAG_PASSCODE_PIN, pin);
        mEditor.commit();
    }

    public String getPasscodePattern() {
        return mShare.getString(TAG_PASSCODE_PATTERN, null);
    }

    public void setPasscodePattern(String pattern) {
        mEditor.putString(TAG_PASSCODE_PATTERN, pattern);
        mEditor.commit();
    }

    public boolean isAppLocked(String packageName) {
        // The package name is the key itself, so these flags share one key space with the fixed
        // tags above. A package with no entry counts as not locked.
        return mShare.getBoolean(packageName, false);
    }

    public void setAppLocked(String packageName, boolean locked) {
        mEditor.putBoolean(packageName, locked);
        mEditor.commit();
    }

    public void removeApp(String packageName) {
        // Deletes the entry entirely, after which isAppLocked returns false just as it does for a
        // package that was never added.
        mEditor.remove(packageName);
        mEditor.commit();
    }


    public int getIndexQuestion1() {
        return mShare.getInt(TAG_QUESTION_1, 0);
    }

    public void setIndexQuestion1(int index) {
        mEditor.putInt(TAG_QUESTION_1, index);
        mEditor.commit();
    }

    public int getIndexQuestion2() {
        return mShare.getInt(TAG_QUESTION_2, 0);
    }

    public void setIndexQuestion2(int index) {
        mEditor.putInt(TAG_QUESTION_2, index);
        mEditor.commit();
    }

    public int getIndexQuestion3() {
        return mShare.getInt(TAG_QUESTION_3, 0);
    }

    public void setIndexQuestion3(int index) {
        mEditor.putInt(TAG_QUESTION_3, index);
        mEditor.commit();
    }

    public String getAnswer1() {
        return mShare.getString(TAG_ANSWER_1, null);
    }

    public void setAnswer1(String answer) {
        mEditor.putString(TAG_ANSWER_1, answer);
        mEditor.commit();
    }

    public String getAnswer2() {
        return mShare.getString(TAG_ANSWER_2, null);
    }

    public void setAnswer2(String answer) {
        mEditor.putString(TAG_ANSWER_2, answer);
        mEditor.commit();
    }

    public String getAnswer3() {
        return mShare.getString(TAG_ANSWER_3, null);
    }

    public void setAnswer3(String answer) {
        mEditor.putString(TAG_ANSWER_3, answer);
        mEditor.commit();
    }

    public boolean isVisiblePattern() {
        return mShare.getBoolean(TAG_VISIBLE_PATTERN, true);
    }

    public void setVisiblePattern(boolean visible) {
        mEditor.putBoolean(TAG_VISIBLE_PATTERN, visible);
        mEditor.commit();
    }

    public int getTypeRelock() {
        // Returns Config.RELOCK_AFTER_SCREEN_LOCKED until another relock type is stored.
        return mShare.getInt(TAG_TYPE_RELOCK, Config.RELOCK_AFTER_SCREEN_LOCKED);
    }

    public void setTypeRelock(int type) {
        mEditor.putInt(TAG_TYPE_RELOCK, type);
        mEditor.commit();
    }

    public boolean isUnlockAllApps() {
        return mShare.getBoolean(TAG_UNLOCK_ALL_APPS, false);
    }

    public void setUnlockAllApps(boolean unlockAll) {
        mEditor.putBoolean(TAG_UNLOCK_ALL_APPS, unlockAll);
        mEditor.commit();
    }

    public boolean isShowHint() {
        return mShare.getBoolean(TAG_SHOW_HINT, true);
    }

    public void setShowHint(boolean show) {
        mEditor.putBoolean(TAG_SHOW_HINT, show);
        mEditor.commit();
    }

    public String getPathKeyImage(int index) {
        // Returns null for any index that has no stored path, or whose entry was cleared by
        // resetKeyImage.
        return mShare.getString(TAG_KEY_IMAGE + index, null);
    }

    public void setPathKeyImage(String url, int index) {
        mEditor.putString(TAG_KEY_IMAGE + index, url);
        mEditor.commit();
    }

    public void resetKeyImage(int index) {
        // Removing the key, rather than storing an empty value, makes getPathKeyImage return null
        // again.
        mEditor.remove(TAG_KEY_IMAGE + index);
        mEditor.commit();
    }

    public int getIndexBackground() {
        // Defaults to 1, not 0. After resetIndexBackground removes the key, this returns 1 again.
        return mShare.getInt(KEY_INDEX_BACKGROUND, 1);
    }

    public void setIndexBackground(int index) {
        mEditor.putInt(KEY_INDEX_BACKGROUND, index);
        mEditor.commit();
    }

    public void resetIndexBackground() {
        mEditor.remove(KEY_INDEX_BACKGROUND);
        mEditor.commit();
    }

    public String getPathBackground() {
        // Returns null when no custom background path is stored or after resetPathBackground.
        return mShare.getString(KEY_PATH_BACKGROUND, null);
    }

    public void setPathBackground(String pathBackground) {
        mEditor.putString(KEY_PATH_BACKGROUND, pathBackground);
        mEditor.commit();
    }

    public void resetPathBackground() {
        mEditor.remove(KEY_PATH_BACKGROUND);
        mEditor.commit();
    }

    public boolean isForceHideView() {
        return mShare.getBoolean(TAG_FORCE_HIDE_VIEW, false);
    }

    public void setForceHideView(boolean isForceHide) {
        mEditor.putBoolean(TAG_FORCE_HIDE_VIEW, isForceHide);
        mEditor.commit();
    }

    public String getListPackageUnlock() {
        // Defaults to an empty string rather than null, so addPackageUnlock can append without a
        // null check.
        return mShare.getString(TAG_LIST_PACKAGE_UNLOCK, "");
    }

    public void resetListPackageUnlock() {
        mEditor.remove(TAG_LIST_PACKAGE_UNLOCK);
        mEditor.commit();
    }

    public void addPackageUnlock(String packageName) {
        // Each name is appended with a trailing comma, and duplicates are not checked. For
        // example, an empty list becomes "com.a," and then "com.a,com.b,".
        mEditor.putString(TAG_LIST_PACKAGE_UNLOCK, getListPackageUnlock() + packageName + ",");
        mEditor.commit();
    }

    public int getCountCorrect() {
        // Returns 0 when absent, including after resetCountCorrect.
        return mShare.getInt(TAG_COUNT_CORRECT, 0);
    }

    public void resetCountCorrect() {
        mEditor.remove(TAG_COUNT_CORRECT);
        mEditor.commit();
    }

    public void addCountCorrect() {
        // Reads the current value and writes it back plus one. The first call after a reset stores
        // 1.
        mEditor.putInt(TAG_COUNT_CORRECT, getCountCorrect() + 1);
        mEditor.commit();
    }

    public boolean isShowDialogActiveAdmin() {
        // Defaults to true, so the dialog is shown until setShowDialogActiveAdmin(false) is
        // stored.
        return mShare.getBoolean(TAG_SHOW_DIALOG_ACTIVE, true);
    }

    public void setShowDialogActiveAdmin(boolean show) {
        mEditor.putBoolean(TAG_SHOW_DIALOG_ACTIVE, show);
        mEditor.commit();
    }
}
