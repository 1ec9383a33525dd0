/*
 * Feeds an expandable list from a map of alarm type to records. setData flattens the map into two
 * parallel lists, types and records, at matching indexes, and every group and child lookup reads
 * them by position. Group rows show the type and its record count; child rows read "time" and
 * "content" from each record, which must be a Map. setData does not notify the list, so the caller
 * must call notifyDataSetChanged afterwards.
 */
package com.galsazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galsazo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Alarm statistics of faultAlarmList: one group per alarm type (the returnMap key) with its count,
 * and one child per record of that type, showing its "time" and "content".
 */
public class AlarmAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * types.get(i) and records.get(i) always describe the same group; only setData writes either
     * list.
     */
    private List<String> types = new ArrayList<>();
    private List<List<?>> records = new ArrayList<>();

    public AlarmAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the list with the given statistics; a value that is not a list counts as no
     * records.
     */
    public void setData(Map<String, Object> data) {
        types.clear();
        records.clear();
        // Groups follow the map's iteration order; for example {"A": [r1, r2], "B": "x"} gives
        // group A with 2 children and group B with 0.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            types.add(entry.getKey());
            records.add(entry.getValue() instanceof List ? (List<?>) entry.getValue() : new ArrayList<>());
        }
    }

    @Override
    public int getGroupCount() {
        return types.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the records at the same index as the type, so a non-list value from setData gives
        // 0 children.
        return records.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return types.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return records.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change when setData reorders the groups, so they are not
        // stable.
        return false;
    }

    class GroupHolder {
        TextView type, count;
    }

    class ChildHolder {
        TextView time, content;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_group, parent, false);
            holder = new GroupHolder();
            holder.type = (TextView) convertView.findViewById(R.id.alarm_type);
            holder.count = (TextView) convertView.findViewById(R.id.alarm_count);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        holder.type.setText(types.get(groupPosition));
        // The count comes from getChildrenCount, so the header always matches the number of child
        // rows.
        holder.count.setText(context.getString(R.string.alarm_count, getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_child, parent, false);
            holder = new ChildHolder();
            holder.time = (TextView) convertView.findViewById(R.id.alarm_time);
            holder.content = (TextView) convertView.findViewById(R.id.alarm_content);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        // A record that is not a Map fails this cast; a missing "time" or "content" key shows as
        // the text "null" through String.valueOf.
        Map<?, ?> record = (Map<?, ?>) getChild(groupPosition, childPosition);
        holder.time.setText(String.valueOf(record.get("time")));
        holder.content.setText(String.valueOf(record.get("content")));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so taps on a record row do nothing here.
        return false;
    }
}
