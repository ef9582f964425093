/*
 * Builds the about screen: the toolbar's labels are set to back and about, its right item is
 * hidden, and the app's version name is read from the package manager and formatted into the
 * version text. Tapping the left toolbar item finishes the activity.
 */
package com.rendanix.unlps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendanix.unlps.logs.AppsLockException;

/**
 * About screen: the app's name and version under the shared toolbar, whose left item goes back.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout mLayoutLeftToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mLayoutLeftToolbar = findViewById(R.id.layout_left_toolbar);
        // The activity is the listener, and onClick tells taps apart by comparing the view with
        // this field.
        mLayoutLeftToolbar.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_left_toolbar)).setText(getString(R.string.back));
        ((TextView) findViewById(R.id.tv_title_toolbar)).setText(getString(R.string.about));
        // INVISIBLE, unlike GONE, keeps the item's space in the layout.
        findViewById(R.id.layout_right_toolbar).setVisibility(View.INVISIBLE);

        // If the package lookup throws, the exception is logged and the version string is
        // formatted with this empty default.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppsLockException.log(e);
        }
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version, version));
    }

    @Override
    public void onClick(View view) {
        if (view == mLayoutLeftToolbar) {
            finish();
        }
    }
}
