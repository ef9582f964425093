/*
 * Adapter that shows a fixed array of question strings in a spinner. It uses one layout for the
 * closed spinner and another for the dropdown list. Both views reuse a recycled view when one is
 * given and set only the question text.
 */
package com.rendanix.unlps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rendanix.unlps.R;

public class AdapterQuestion extends BaseAdapter {

    private Context mContext;
    private String[] mArrQuestion;

    public AdapterQuestion(Context context, String[] arr) {
        this.mContext = context;
        this.mArrQuestion = arr;
    }

    @Override
    public int getCount() {
        // The array is used as given, so a null array fails here.
        return mArrQuestion.length;
    }

    @Override
    public String getItem(int position) {
        return mArrQuestion[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled view; otherwise the recycled view is reused and
        // only its text is replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_view_spinner, null);
        }
        TextView textView = convertView.findViewById(R.id.tv_question);
        textView.setText(getItem(position));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_dropdown_spinner, null);
        }
        TextView textView = convertView.findViewById(R.id.tv_question_dropdown);
        textView.setText(getItem(position));
        return convertView;
    }

}
