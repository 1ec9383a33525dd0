/*
 * Adapts a list of Location items to rows showing station name, address, phone, distance and a
 * logo. The list is supplied through setLocations. Rows are recycled with a ViewHolder kept in the
 * view's tag, and logos load through a shared ImageLoader instance.
 */
package com.galsazo.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsazo.R;
import com.galsazo.model.Location;
import com.galsazo.util.ImageLoader;

import java.util.List;

public class LocationAdapter extends BaseAdapter {
	private List<Location> locations;
	private Activity activity;
	private ImageLoader imageLoader;
	public LocationAdapter(Activity activity){
		this.activity = activity;
		imageLoader = ImageLoader.getInstance(activity);
	}

	/**
	 * Returns null when no list has been set; an index outside the list still throws from
	 * List.get.
	 */
	public Location getLocation(int index){
		if(locations != null){
			return locations.get(index);
		}
		return null;
	}
	
	/**
	 * The list is kept by reference and no observers are notified here, so the caller has to call
	 * notifyDataSetChanged for the rows to refresh.
	 */
	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}

	@Override
	public int getCount() {
		// With no list the count is 0, so getView is not asked for rows and can read locations
		// without a null check.
		if(locations != null){
			return locations.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return getLocation(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    class ViewHolder {
        ImageView logo;
        TextView userName, address, phone, distance, remark;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_maintain, null);
			holder=new ViewHolder();
			holder.userName = (TextView) convertView.findViewById(R.id.m_userName);
			holder.address = (TextView) convertView.findViewById(R.id.m_dizhi);
			holder.phone = (TextView) convertView.findViewById(R.id.m_phone);
			holder.distance = (TextView) convertView.findViewById(R.id.m_jili);
			holder.remark = (TextView) convertView.findViewById(R.id.m_yuyun);
			holder.logo = (ImageView)convertView.findViewById(R.id.m_log);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.userName.setText(locations.get(position).getStationName());
		holder.address.setText(locations.get(position).getStationAddress());
		// Shows the getPhonumber value when it is non-null and otherwise falls back to
		// getTelephone.
		holder.phone.setText(locations.get(position).getPhonumber()!=null?locations.get(position).getPhonumber():locations.get(position).getTelephone());
		// Distances strictly over 1000 are divided by 1000 and shown with km; exactly 1000 stays
		// in metres as 1000m.
		if(locations.get(position).getDistance()>1000){
			holder.distance.setText(locations.get(position).getDistance()/1000+"km");
		}else{
			holder.distance.setText(locations.get(position).getDistance()+"m");
		}
		// Cleared on every bind so a recycled row never keeps an earlier remark.
		holder.remark.setText("");
		// Concatenating with an empty string turns the URL into text, so a null URL reaches the
		// loader as the text null.
		imageLoader.display(""+locations.get(position).getUrl(), holder.logo);
		return convertView;
	}

}
