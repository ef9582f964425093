/*
 * Binds a list of AppLock entries to rows showing an icon, a title and a checkbox for the lock
 * state stored through ShareUtils, and toggles that state when a row is tapped. Lock state lives
 * in ShareUtils, keyed by package name, not in the AppLock objects, so getView, countAppLocked and
 * the click handler all read it from there. Unlocking needs no checks. Locking first needs
 * usage-stats access and, from Android M on, permission to draw over other apps; a non-cancelable
 * dialog is shown for whichever one is missing. After a change the adapter redraws itself and
 * calls the OnDataChangeListener, which must be set before any row is clicked.
 */
package com.rendanix.unlps.adapters;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.dialogs.DialogEnableDrawOverOtherApps;
import com.rendanix.unlps.dialogs.DialogEnableUsageStats;
import com.rendanix.unlps.instances.AppLock;
import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.utils.ShareUtils;

import java.util.List;

public class AppProtectAdapter extends BaseAdapter {
    private Context context;
    private List<AppLock> listApps;
    private ShareUtils shareUtils;

    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }

    private OnDataChangeListener onDataChangeListener;

    public AppProtectAdapter(Context context, List<AppLock> listApps) {
        shareUtils = new ShareUtils(context);
        this.context = context;
        this.listApps = listApps;
    }

    @Override
    public int getCount() {
        return listApps.size();
    }

    @Override
    public AppLock getItem(int position) {
        return listApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Queries ShareUtils for each package, so the count follows stored state rather than anything
     * in the list; e.g. three entries of which two are stored as locked give 2, and an empty list
     * gives 0.
     */
    public int countAppLocked() {
        int i = 0;
        for (int j = 0; j < listApps.size(); j++) {
            if (shareUtils.isAppLocked(listApps.get(j).getPackageName()))
                i++;
        }
        return i;
    }


    class ViewHolder {
        LinearLayout mLayoutMainItem;
        ImageView mImageViewIcon;
        TextView mTextViewAppName;
        CheckBox mCheckBoxIsLock;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates and looks up the row's views only when no recycled view is offered; a recycled
        // view brings back its ViewHolder through its tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_app_set_protect, null);
            viewHolder = new ViewHolder();
            viewHolder.mLayoutMainItem = convertView.findViewById(R.id.layout_main_item);
            viewHolder.mImageViewIcon = convertView.findViewById(R.id.img_icon_app);
            viewHolder.mTextViewAppName = convertView.findViewById(R.id.tv_app_name);
            viewHolder.mCheckBoxIsLock = convertView.findViewById(R.id.chk_lock);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Captured as final so the click listener created below acts on this row's entry; the
        // listener is replaced on each bind, so a recycled row never toggles the app it showed
        // before.
        final AppLock appLock = getItem(position);

        viewHolder.mLayoutMainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already locked: the toggle unlocks it at once, because the negated current state
                // is false here.
                if (shareUtils.isAppLocked(appLock.getPackageName())) {
                    shareUtils.setAppLocked(appLock.getPackageName(), !shareUtils.isAppLocked(appLock.getPackageName()));
                    AppProtectAdapter.this.notifyDataSetChanged();
                    onDataChangeListener.onUpdate();
                } else {
                    // From Android M the overlay check runs only once usage stats are enabled, so
                    // a user missing both permissions sees the usage-stats dialog first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Instances.checkEnabledUsageStats(context)) {
                            DialogEnableUsageStats dialog = new DialogEnableUsageStats(context);
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            if (!Settings.canDrawOverlays(context)) {
                                DialogEnableDrawOverOtherApps dialog = new DialogEnableDrawOverOtherApps(context);
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                shareUtils.setAppLocked(appLock.getPackageName(), !shareUtils.isAppLocked(appLock.getPackageName()));
                                AppProtectAdapter.this.notifyDataSetChanged();
                                onDataChangeListener.onUpdate();
                            }
                        }
                    } else {
                        // Below Android M only usage-stats access is checked before locking.
                        if (Instances.checkEnabledUsageStats(context)) {
                            shareUtils.setAppLocked(appLock.getPackageName(), !shareUtils.isAppLocked(appLock.getPackageName()));
                            AppProtectAdapter.this.notifyDataSetChanged();
                            onDataChangeListener.onUpdate();
                        } else {
                            DialogEnableUsageStats dialog = new DialogEnableUsageStats(context);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                }
                // Runs after whichever branch ran, so the listener also hears about clicks that
                // only showed a permission dialog.
                onDataChangeListener.onUpdate();
            }
        });

        viewHolder.mImageViewIcon.setImageDrawable(appLock.getIcon());
        viewHolder.mTextViewAppName.setText(appLock.getTitle());
        // The checkbox is reset from stored data on each bind, which keeps a recycled row from
        // showing the previous app's state.
        viewHolder.mCheckBoxIsLock.setChecked(shareUtils.isAppLocked(appLock.getPackageName()));
        return convertView;
    }

    public interface OnDataChangeListener {
        void onUpdate();
    }
}
