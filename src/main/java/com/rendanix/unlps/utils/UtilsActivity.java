package com.rendanix.unlps.utils;

import android.app.Activity;
import android.view.WindowManager;

public class UtilsActivity {

    /**
     * @param activity
     *            activity whose window allows locking while the screen is on
     */
    public static void init(Activity activity) {
        // Lets the lock screen still activate while this window keeps the screen on.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }
}
