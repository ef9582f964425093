package com.rendanix.unlps.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

public class UtilDialog {
    /**
     * @param dialog dialog to show without title and with a transparent background
     */
    public static void init(Dialog dialog) {
        // Window features must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
    }
}
