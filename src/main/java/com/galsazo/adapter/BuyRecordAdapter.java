/*
 * Binds purchase records, each a Location, to item_buy_record rows through a ViewHolder kept in
 * the row's tag. setData only swaps the list reference without notifying, so the caller must
 * refresh the list; a null list counts as empty.
 */
package com.galsazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.model.Location;

import java.util.ArrayList;

/**
 * Purchase records: product (by type, as RenewInfo names it), order number, pay time and amount.
 */
public class BuyRecordAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Location> records;

    public BuyRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear after the next notify.
     */
    public void setData(ArrayList<Location> records) {
        this.records = records;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Location getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Product name of a record type: "0" SIM, "1" insurance, "2" third-party, "3" accident. */
    private String typeName(String type) {
        if ("0".equals(type)) {
            return "SIM卡套餐";
        } else if ("1".equals(type)) {
            return "保险商品";
        } else if ("2".equals(type)) {
            return "非机动车三者险";
        } else if ("3".equals(type)) {
            return "非机动车意外险";
        }
        return "";
    }

    class ViewHolder {
        TextView type, orderNumber, time, cost;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buy_record, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.buy_type);
            holder.orderNumber = (TextView) convertView.findViewById(R.id.buy_order);
            holder.time = (TextView) convertView.findViewById(R.id.buy_time);
            holder.cost = (TextView) convertView.findViewById(R.id.buy_cost);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Location record = records.get(position);
        holder.type.setText(typeName(record.getType()));
        // The order number is formatted into the buy_order_number string resource.
        holder.orderNumber.setText(context.getString(R.string.buy_order_number, record.getOrderNumber()));
        holder.time.setText(record.getTime());
        // The amount string is wrapped as it is, for example cost "30" shows as "￥30元"; no number
        // parsing happens.
        holder.cost.setText("￥" + record.getCost() + "元");
        return convertView;
    }
}
