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
import java.util.List;

/**
 * Message list: title (with a dot on the right while unread), plain-text preview and time. Each
 * setData call appends one page; setData(null) empties the list before a refresh.
 */
public class MessageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Only ever cleared or appended to, never replaced, so the adapter always draws the same list
     * object.
     */
    private List<Location> messages = new ArrayList<>();

    public MessageAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Location> page) {
        if (page == null) {
            messages.clear();
            // Told at once, so the list does not lay out stale rows while the new page loads.
            notifyDataSetChanged();
        } else {
            // Appending does not notify, so the caller must. Loading the same page twice shows its
            // rows twice.
            messages.addAll(page);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Location getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView title, preview, time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title_mess);
            holder.preview = (TextView) convertView.findViewById(R.id.context_mess);
            holder.time = (TextView) convertView.findViewById(R.id.time_mess);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Location message = messages.get(position);
        holder.title.setText(message.getTitle());
        // The dot is set or removed on every bind, because a recycled row may come from an unread
        // message. isRead 0 means unread, and any other value hides the dot.
        holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null,
                message.getIsRead() == 0 ? context.getResources().getDrawable(R.drawable.unread_dot) : null, null);
        holder.preview.setText(message.getContext());
        holder.time.setText(message.getCreateTimeStr());
        return convertView;
    }
}
