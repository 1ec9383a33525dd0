/*
 * Lists Renew packages, each row holding a check box wired to that package's type flag. Ticking a
 * box calls setType on the Renew object itself, so the selection lives in the items list the
 * caller passed in. setData swaps the list and the mode together without notifying, so the caller
 * must refresh the list.
 */
package com.galsazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.model.Renew;

import java.util.ArrayList;

/**
 * Renewal packages with a check box each. While choosing, ticking a box selects the package
 * (Renew.setType); in confirm mode the boxes are shown but locked.
 */
public class RenewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Renew> items;
    /**
     * false until setData passes true; the constructor always starts in choosing mode.
     */
    private boolean confirmMode;

    public RenewAdapter(Context context, ArrayList<Renew> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does not notify the list, so the caller must call notifyDataSetChanged to show the new items
     * or mode.
     */
    public void setData(ArrayList<Renew> items, boolean confirmMode) {
        this.items = items;
        this.confirmMode = confirmMode;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Renew getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        CheckBox check;
        TextView title, title2, money;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_renew, parent, false);
            holder = new ViewHolder();
            holder.check = (CheckBox) convertView.findViewById(R.id.renew_check);
            holder.title = (TextView) convertView.findViewById(R.id.renew_title);
            holder.title2 = (TextView) convertView.findViewById(R.id.renew_title2);
            holder.money = (TextView) convertView.findViewById(R.id.renew_money);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Renew renew = items.get(position);
        holder.title.setText(renew.getTitleName());
        holder.title2.setText(renew.getTitleName2());
        holder.money.setText("￥" + renew.getMoney());
        // The listener is cleared first, so setting a recycled row's state does not write back.
        holder.check.setOnCheckedChangeListener(null);
        // The box shows the stored flag, so a recycled row reflects its own package; nothing here
        // limits how many boxes can be ticked at once.
        holder.check.setChecked(renew.isType());
        holder.check.setEnabled(!confirmMode);
        // In confirm mode the listener stays null and the box is disabled, so no flag can change.
        if (!confirmMode) {
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // renew is captured for this bind, so the write goes to this row's package
                    // until the row is bound again and the listener replaced.
                    renew.setType(isChecked);
                }
            });
        }
        return convertView;
    }
}
