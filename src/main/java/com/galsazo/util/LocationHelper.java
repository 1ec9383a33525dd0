/*
 * Wraps a Baidu LocationClient. startLocation reuses one client and one option object per helper
 * and configures high-accuracy GPS fixes every 5 seconds in bd09ll coordinates, with addresses.
 * Each fix is forwarded to the callback together with the tag given at start. The client is
 * started only when TimeToken.bluetoothOnly is set; otherwise the returned client is configured
 * but not started.
 */
package com.galsazo.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {
	private LocationClient client;
	private LocationClientOption option;
	private ResultCallback callback;
	private int tag;
	
	public LocationClient startLocation(Context context, ResultCallback callback, int tag){
		this.tag = tag;
		this.callback = callback;
		if(client==null){
			client = new LocationClient(context.getApplicationContext());
		}
		// A new listener is registered on every call, so after repeated calls each fix arrives
		// once per listener. All of those listeners use the latest callback and tag.
		client.registerLocationListener(new LocationReceiver());
		
		
		if(option == null){
			option = new LocationClientOption();
		}
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		// The scan span is in milliseconds, so 5000 gives a fix about every 5 seconds.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setEnableSimulateGps(false); 
		client.setLocOption(option);
		
		if(TimeToken.bluetoothOnly){
			client.start();
		}
		
		return client;
	}
	
	public class LocationReceiver implements BDLocationListener{
		@Override
		public void onReceiveLocation(BDLocation location) {
			callback.onResult(location, tag);
		}
	}
}
