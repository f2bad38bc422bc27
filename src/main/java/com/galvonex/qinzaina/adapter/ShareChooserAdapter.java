/*
 * Shows share targets as rows of icon and label, each taken from a map in the list under the keys
 * "AppIcon" and "AppLabel". A fresh row is inflated for every position, and convertView is never
 * reused.
 */
package com.galvonex.qinzaina.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;

import java.util.HashMap;
import java.util.List;

public class ShareChooserAdapter extends ArrayAdapter<HashMap<String, Object>> {

    private int mResource = R.layout.layout_share_chooser_item;
    private List<HashMap<String, Object>> mChooserList;
    private Context mContext;

    public ShareChooserAdapter(Context context, List<HashMap<String, Object>> objects) {
        super(context, 0, objects);
        // Kept alongside the copy given to super, so getView reads the same list directly.
        this.mChooserList = objects;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(mResource, null);

        ImageView imgAppIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView tvAppLabel = (TextView) view.findViewById(R.id.tvLabel);

        // An out-of-range position or a null map leaves the row with no icon or label instead of
        // failing.
        if (mChooserList.size() > position) {
            HashMap<String, Object> share = mChooserList.get(position);
            if (share != null) {
                // The casts need "AppIcon" to hold a Drawable and "AppLabel" a CharSequence; any
                // other type throws ClassCastException.
                imgAppIcon.setImageDrawable((Drawable) share.get("AppIcon"));
                tvAppLabel.setText((CharSequence) share.get("AppLabel"));
            }
        }

        return view;
    }
}
