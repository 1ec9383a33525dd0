/*
 * Shows a fixed top-ten mileage table from two constant arrays; no data is loaded. Row i shows
 * rank i + 1, NAMES[i] and MILEAGES[i] with a "km" suffix.
 */
package com.galsazo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsazo.R;

/**
 * The fixed mileage ranking: place, rider and kilometres, highest first.
 */
public class MileageAdapter extends BaseAdapter {
    private static final String[] NAMES = {"王**", "李**", "张**", "刘**", "陈**", "杨**", "赵**", "黄**", "周**", "吴**"};
    /**
     * Parallel to NAMES and already sorted from highest to lowest; it must have at least as many
     * entries as NAMES, since getCount uses NAMES.length.
     */
    private static final int[] MILEAGES = {2860, 2415, 2132, 1987, 1750, 1523, 1366, 1208, 975, 842};

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the rider name only; the mileage is read from MILEAGES by position.
        return NAMES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView rank, name, mileage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mileage, parent, false);
            holder = new ViewHolder();
            holder.rank = (TextView) convertView.findViewById(R.id.mileage_rank);
            holder.name = (TextView) convertView.findViewById(R.id.mileage_name);
            holder.mileage = (TextView) convertView.findViewById(R.id.mileage_km);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rank is the one-based position, so position 0 shows "1" beside "2860km".
        holder.rank.setText(String.valueOf(position + 1));
        holder.name.setText(NAMES[position]);
        holder.mileage.setText(MILEAGES[position] + "km");
        return convertView;
    }
}
