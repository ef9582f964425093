/*
 * Lists installed apps under category headers and lets the user toggle locking for each app. Each
 * AppLock item's priority decides whether its row shows an app or a header. The lock state is read
 * from and written to ShareUtils by package name, not stored in AppLock. Turning a lock on first
 * requires usage-stats access, and on API 23+ also overlay permission; if either is missing, the
 * matching dialog is shown instead. Turning a lock off needs neither.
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
import com.rendanix.unlps.logs.AppsLockToast;
import com.rendanix.unlps.utils.ShareUtils;

import java.util.List;

public class AppMainAdapter extends BaseAdapter {

    private Context     context;
    private ShareUtils  shareUtils;
    private List<AppLock> listAppLock;

    /**
     * Caches the row's child views in the convertView tag so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView   mImageViewIcon;
        TextView    mTextViewAppName;
        CheckBox    mCheckBoxIsLock;
        TextView    mTextViewCategory;
        LinearLayout mLayoutApps;
        LinearLayout mLayoutCategory;
    }

    public AppMainAdapter(Context context, List<AppLock> listAppLock) {
        this.shareUtils = new ShareUtils(context);
        this.context = context;
        // Keeps the given list itself, so later changes to it show after notifyDataSetChanged.
        this.listAppLock = listAppLock;
    }

    @Override
    public int getCount() {
        return listAppLock.size();
    }

    @Override
    public AppLock getItem(int i) {
        return listAppLock.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_apps_main, null);

            holder = new ViewHolder();

            holder.mLayoutApps      = convertView.findViewById(R.id.layout_apps);
            holder.mImageViewIcon   = convertView.findViewById(R.id.img_icon_app);
            holder.mTextViewAppName = convertView.findViewById(R.id.tv_app_name);
            holder.mCheckBoxIsLock  = convertView.findViewById(R.id.chk_lock);
            holder.mLayoutCategory  = convertView.findViewById(R.id.layout_category);
            holder.mTextViewCategory    = convertView.findViewById(R.id.tv_title_category);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Looked up on every bind because recycled views can hold any position; the click listener
        // below captures this item.
        final AppLock currentItem = getItem(i);

        // Priorities 6, 4 and 1 are app rows; any other priority is a category header
        if(currentItem.getPriority() == 6 ||
                currentItem.getPriority() == 4 ||
                currentItem.getPriority() == 1){

            holder.mLayoutApps.setVisibility(View.VISIBLE);
            holder.mLayoutCategory.setVisibility(View.GONE);

            // The listener is reattached on each bind so a recycled row toggles the app now at
            // this position, not the one it showed before.
            holder.mLayoutApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This branch runs only when the app is not yet locked, so the toggle in it
                    // always turns locking on once the permission checks pass.
                    if (!shareUtils.isAppLocked(currentItem.getPackageName())){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            // Without usage-stats access, only the enable dialog is shown and
                            // nothing is toggled; the user must tap again after granting access.
                            if(!Instances.checkEnabledUsageStats(context)){
                                DialogEnableUsageStats dial = new DialogEnableUsageStats(context);
                                dial.setCancelable(false);
                                dial.show();
                                return;
                            }

                            // Overlay permission is checked only on API 23+ and only after
                            // usage-stats access is confirmed.
                            if(!Settings.canDrawOverlays(context)){
                                DialogEnableDrawOverOtherApps dial = new DialogEnableDrawOverOtherApps(context);
                                dial.setCancelable(false);
                                dial.show();
                                return;
                            }

                            // Inverts the stored state, then reads it back to pick the toast, so
                            // the message matches what was saved.
                            shareUtils.setAppLocked(currentItem.getPackageName(), !shareUtils.isAppLocked(currentItem.getPackageName()));

                            if(shareUtils.isAppLocked(currentItem.getPackageName())){
                                AppsLockToast.shortToast(context, context.getString(R.string.turn_on_lock) + " " + currentItem.getTitle());
                            } else {
                                AppsLockToast.shortToast(context, context.getString(R.string.turn_off_lock) + " " + currentItem.getTitle());
                            }

                            // Rebinds all rows so the checkbox, which is read from ShareUtils,
                            // shows the new state.
                            notifyDataSetChanged();
                        } else {
                            // Below API 23, only usage-stats access is checked before locking.
                            if(!Instances.checkEnabledUsageStats(context)){
                                DialogEnableUsageStats dial = new DialogEnableUsageStats(context);
                                dial.setCancelable(false);
                                dial.show();
                                return;
                            }

                            shareUtils.setAppLocked(currentItem.getPackageName(), !shareUtils.isAppLocked(currentItem.getPackageName()));

                            if(shareUtils.isAppLocked(currentItem.getPackageName())){
                                AppsLockToast.shortToast(context, context.getString(R.string.turn_on_lock) + " " + currentItem.getTitle());
                            } else {
                                AppsLockToast.shortToast(context, context.getString(R.string.turn_off_lock) + " " + currentItem.getTitle());
                            }

                            notifyDataSetChanged();
                        }
                    } else {
                        // Unlocking skips every permission check.
                        shareUtils.setAppLocked(currentItem.getPackageName(), !shareUtils.isAppLocked(currentItem.getPackageName()));

                        if(shareUtils.isAppLocked(currentItem.getPackageName())){
                            AppsLockToast.shortToast(context, context.getString(R.string.turn_on_lock) + " " + currentItem.getTitle());
                        } else {
                            AppsLockToast.shortToast(context, context.getString(R.string.turn_off_lock) + " " + currentItem.getTitle());
                        }

                        notifyDataSetChanged();
                    }
                }
            });

            holder.mImageViewIcon.setImageDrawable(currentItem.getIcon());
            holder.mTextViewAppName.setText(currentItem.getTitle());
            // The checkbox state comes from ShareUtils for this package, so it stays correct even
            // when a row is recycled.
            holder.mCheckBoxIsLock.setChecked(shareUtils.isAppLocked(currentItem.getPackageName()));
        } else {
            holder.mLayoutApps.setVisibility(View.GONE);
            holder.mLayoutCategory.setVisibility(View.VISIBLE);

            // Header rows show only the title and leave the app views hidden.
            holder.mTextViewCategory.setText(currentItem.getTitle());
        }

        return convertView;
    }
}
