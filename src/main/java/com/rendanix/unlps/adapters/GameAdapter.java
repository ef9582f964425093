/*
 * Shows a list of Game entries. Each row has an icon that Picasso loads from a URL, the name, a
 * download count and a five-star rating. Views are looked up once per inflated row and kept in a
 * ViewHolder stored as the view's tag, so recycled rows skip findViewById. Each bind sets the
 * selected state of every star, so a recycled row never keeps the previous game's rating.
 */
package com.rendanix.unlps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendanix.unlps.R;
import com.rendanix.unlps.instances.Game;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GameAdapter extends BaseAdapter {
    private List<Game> listGame;
    private Context context;

    public GameAdapter(Context context, List<Game> listGame) {
        this.context = context;
        this.listGame = listGame;
    }

    @Override
    public int getCount() {
        return listGame.size();
    }

    @Override
    public Game getItem(int position) {
        return listGame.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the row's child views so getView can rebind a recycled row without looking them up
     * again; the five star views stand for rating positions one to five.
     */
    class ViewHolder {
        ImageView mImageViewIcon;
        TextView mTextViewName;

        ImageView mImageViewStar1, mImageViewStar2, mImageViewStar3, mImageViewStar4, mImageViewStar5;
        TextView mTextViewNumberDownload;
        ImageView mImageViewDownload;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.row_game, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageViewIcon = convertView.findViewById(R.id.img_icon);
            viewHolder.mTextViewName = convertView.findViewById(R.id.tv_name);
            viewHolder.mImageViewStar1 = convertView.findViewById(R.id.img_star1);
            viewHolder.mImageViewStar2 = convertView.findViewById(R.id.img_star2);
            viewHolder.mImageViewStar3 = convertView.findViewById(R.id.img_star3);
            viewHolder.mImageViewStar4 = convertView.findViewById(R.id.img_star4);
            viewHolder.mImageViewStar5 = convertView.findViewById(R.id.img_star5);
            viewHolder.mTextViewNumberDownload = convertView.findViewById(R.id.tv_number_download);
            viewHolder.mImageViewDownload = convertView.findViewById(R.id.img_download);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Taken from the list through getItem, so the position must be within the list's bounds.
        Game game = getItem(position);

        // Picasso loads the image asynchronously into the icon view of this row, and a load for
        // this game's URL is started on every bind.
        Picasso.with(context).load(game.getUrlImage()).into(viewHolder.mImageViewIcon);
        viewHolder.mTextViewName.setText(game.getName());
        viewHolder.mTextViewNumberDownload.setText(game.getNumberDownload());

        // A rating n from 0 to 4 selects the first n stars and clears the rest; e.g. a rating of 3
        // selects stars one to three and clears stars four and five.
        switch (game.getStar()) {
            case 0:
                viewHolder.mImageViewStar1.setSelected(false);
                viewHolder.mImageViewStar2.setSelected(false);
                viewHolder.mImageViewStar3.setSelected(false);
                viewHolder.mImageViewStar4.setSelected(false);
                viewHolder.mImageViewStar5.setSelected(false);
                break;
            case 1:
                viewHolder.mImageViewStar1.setSelected(true);
                viewHolder.mImageViewStar2.setSelected(false);
                viewHolder.mImageViewStar3.setSelected(false);
                viewHolder.mImageViewStar4.setSelected(false);
                viewHolder.mImageViewStar5.setSelected(false);
                break;
            case 2:
                viewHolder.mImageViewStar1.setSelected(true);
                viewHolder.mImageViewStar2.setSelected(true);
                viewHolder.mImageViewStar3.setSelected(false);
                viewHolder.mImageViewStar4.setSelected(false);
                viewHolder.mImageViewStar5.setSelected(false);
                break;
            case 3:
                viewHolder.mImageViewStar1.setSelected(true);
                viewHolder.mImageViewStar2.setSelected(true);
                viewHolder.mImageViewStar3.setSelected(true);
                viewHolder.mImageViewStar4.setSelected(false);
                viewHolder.mImageViewStar5.setSelected(false);
                break;
            case 4:
                viewHolder.mImageViewStar1.setSelected(true);
                viewHolder.mImageViewStar2.setSelected(true);
                viewHolder.mImageViewStar3.setSelected(true);
                viewHolder.mImageViewStar4.setSelected(true);
                viewHolder.mImageViewStar5.setSelected(false);
                break;
            // Covers 5 and every value the cases above don't, negatives and values above 5
            // included, so all of them show five selected stars.
            default:
                viewHolder.mImageViewStar1.setSelected(true);
                viewHolder.mImageViewStar2.setSelected(true);
                viewHolder.mImageViewStar3.setSelected(true);
                viewHolder.mImageViewStar4.setSelected(true);
                viewHolder.mImageViewStar5.setSelected(true);
                break;
        }
        return convertView;
    }
}
