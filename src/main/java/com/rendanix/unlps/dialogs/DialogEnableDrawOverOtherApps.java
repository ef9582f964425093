/*
 * Prompts for drawing over other apps. The constructor fills the shared permission layout with
 * this message. The button sends the user to the overlay-permission settings page for this
 * package, then closes the dialog.
 */
package com.rendanix.unlps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.utils.UtilDialog;

/**
 * Asks for the draw-over-other-apps permission the lock screen needs; the button opens this
 * app's page of that setting.
 */
public class DialogEnableDrawOverOtherApps extends Dialog implements View.OnClickListener {

	public DialogEnableDrawOverOtherApps(Context context) {
		super(context);
		UtilDialog.init(this);
		setContentView(R.layout.dialog_enable_permission);
		((TextView) findViewById(R.id.tv_message)).setText(R.string.msg_enable_draw_over_other_apps);
		Button button = findViewById(R.id.btn_enable);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The "package:" URI opens this app's entry instead of the full list of apps.
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getContext().getPackageName()));
		// NEW_TASK lets the start succeed when the dialog's context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		dismiss();
	}
}
