package com.rendanix.unlps.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.utils.UtilDialog;

/**
 * Asks for usage access, which the lock service needs to see the app in front; the button opens
 * the usage-access settings.
 */
public class DialogEnableUsageStats extends Dialog implements View.OnClickListener {

	public DialogEnableUsageStats(Context context) {
		super(context);
		UtilDialog.init(this);
		setContentView(R.layout.dialog_enable_permission);
		((TextView) findViewById(R.id.tv_message)).setText(R.string.msg_enable_usage_stats);
		Button button = findViewById(R.id.btn_enable);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		dismiss();
	}
}
