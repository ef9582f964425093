/*
 * Entry router that starts AppLockService, then opens ConfirmPasscodeActivity if a pass lock is
 * already set up, or SetProtectActivity otherwise.
 */
package com.rendanix.unlps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.services.AppLockService;

public class SwitchFirstActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, AppLockService.class));

        boolean isSetupPassLock = Instances.isSetupPassLock(this);
        if (isSetupPassLock) {
            Intent intent = new Intent(this, ConfirmPasscodeActivity.class);
            startActivity(intent);
            // Each branch finishes this activity so it leaves no entry on the back stack behind
            // the next screen.
            finish();
        } else {
            Intent intent = new Intent(this, SetProtectActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
