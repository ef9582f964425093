/*
 * Supplies the built-in background thumbnails from Config and marks the one currently chosen in
 * ShareUtils as selected. The count comes from Config.arrBackground, but images are read from
 * Config.arrBackgroundThumb at the same position, so the thumbnail array needs at least as many
 * entries.
 */
package com.rendanix.unlps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.utils.Config;
import com.rendanix.unlps.utils.ShareUtils;
import com.rendanix.unlps.utils.Tools;

public class BackgroundAdapter extends BaseAdapter {
    private Context mContext;
    private ShareUtils shareUtils;

    public BackgroundAdapter(Context context) {
        mContext = context;
        shareUtils = new ShareUtils(mContext);
    }

    @Override
    public int getCount() {
        return Config.arrBackground.length;
    }

    @Override
    public Integer getItem(int position) {
        return Config.arrBackgroundThumb[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        ImageView mImageViewBackground;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_background, null);
            viewHolder = new ViewHolder();

            viewHolder.mImageViewBackground = convertView.findViewById(R.id.img_background);

            convertView.setTag(viewHolder);
        } else {
            // A recycled view carries its ViewHolder in its tag, so no lookup is repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mImageViewBackground.setImageResource(Config.arrBackgroundThumb[position]);

        // A thumbnail shows as selected only when Tools.stringIsNull is true for the stored
        // background path and the stored index equals this position; e.g. index 2 highlights the
        // third thumbnail, while a stored path leaves every thumbnail unselected. Both branches
        // set the state, so a recycled view never keeps an old highlight.
        if (Tools.stringIsNull(shareUtils.getPathBackground())) {
            if (shareUtils.getIndexBackground() == position) {
                viewHolder.mImageViewBackground.setSelected(true);
            } else {
                viewHolder.mImageViewBackground.setSelected(false);
            }
        } else {
            viewHolder.mImageViewBackground.setSelected(false);
        }
        return convertView;
    }
}
