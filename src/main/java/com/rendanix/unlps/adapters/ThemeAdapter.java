/*
 * Shows theme thumbnails, each with a state button whose image is the apply icon for downloaded
 * themes and the download icon for the others. Taps are not handled here: a tap on the button or
 * on the thumbnail is passed, with the context and that row's Theme, to the OnActionThemeListener.
 * The listener is called without a null check, so it must be set before any tap.
 */
package com.rendanix.unlps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.instances.Theme;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ThemeAdapter extends BaseAdapter {
    private Context mContext;
    private List<Theme> listTheme;

    public void setOnActionThemeListener(OnActionThemeListener onActionThemeListener) {
        this.onActionThemeListener = onActionThemeListener;
    }

    private OnActionThemeListener onActionThemeListener;

    public ThemeAdapter(Context context, List<Theme> listTheme) {
        mContext = context;
        this.listTheme = listTheme;
    }

    @Override
    public int getCount() {
        return listTheme.size();
    }

    @Override
    public Theme getItem(int position) {
        return listTheme.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        ImageView mImageViewTheme;
        ImageView mImageViewState;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_theme, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageViewTheme = convertView.findViewById(R.id.img_theme);
            viewHolder.mImageViewState = convertView.findViewById(R.id.img_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Final so the two click listeners set below capture this row's theme; they are reattached
        // on each bind, so a recycled row passes on its current item rather than the one it first
        // showed.
        final Theme currentItem = getItem(position);

        Picasso.with(mContext).load(currentItem.getThumb()).into(viewHolder.mImageViewTheme);

        // Both branches set the state image on each bind, so a recycled row never shows the
        // previous theme's button.
        if (currentItem.isDownloaded()) {
            viewHolder.mImageViewState.setImageResource(R.drawable.apply_theme);
        } else {
            viewHolder.mImageViewState.setImageResource(R.drawable.download_theme);
        }

        viewHolder.mImageViewState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionThemeListener.onClickButtonFunction(mContext, currentItem);
            }
        });
        viewHolder.mImageViewTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionThemeListener.onClickImage(mContext, currentItem);
            }
        });


        return convertView;
    }

    /**
     * onClickButtonFunction receives taps on the state button and onClickImage receives taps on
     * the thumbnail; both get the adapter's context and the tapped Theme.
     */
    public interface OnActionThemeListener {
        void onClickButtonFunction(Context context, Theme theme);

        void onClickImage(Context context, Theme theme);
    }
}
