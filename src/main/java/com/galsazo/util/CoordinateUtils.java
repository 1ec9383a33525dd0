/*
 * Converts GPS coordinates with the Baidu map SDK's CoordinateConverter, either one point or a
 * list of locations. correctCoordinate runs the forward conversion and then shifts the point the
 * same distance the other way. convertLocations fills one shared static list, which each call
 * clears and returns.
 */
package com.galsazo.util;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.galsazo.model.Location;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CoordinateUtils {
	/**
	 * Shared by every call to convertLocations: it is cleared at the start of each call and then
	 * returned, so a list from an earlier call changes with the next call.
	 */
	static List<Location> locations = new ArrayList<Location>();
	
	public static LatLng correctCoordinate(LatLng gpsCoordinate) {
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(gpsCoordinate);
		LatLng convertValue = converter.convert();
		// Reflects the conversion offset: with a GPS latitude of 30.000000 and a converted
		// latitude of 30.003000, the result is 60.000000 - 30.003000 = 29.997000.
		double latitude_pict = gpsCoordinate.latitude * 2 - convertValue.latitude;
		double longitude_pict = gpsCoordinate.longitude * 2 - convertValue.longitude;
		// HALF_UP rounding to six decimal places, so 29.9970004 becomes 29.997000.
		BigDecimal bigLat = new BigDecimal(latitude_pict).setScale(6, BigDecimal.ROUND_HALF_UP);
		BigDecimal bigLong = new BigDecimal(longitude_pict).setScale(6, BigDecimal.ROUND_HALF_UP);
		return new LatLng(bigLat.doubleValue(), bigLong.doubleValue());
	}
	
	public static List<Location> convertLocations(List<Location> sourceLocations) {
		locations.clear();// 清空locations
		CoordinateConverter converter = new CoordinateConverter(); 
		converter.from(CoordinateConverter.CoordType.GPS);
		// Each result takes the converted coordinates but keeps the source's GPS time and address.
		for (int i = 0; i < sourceLocations.size(); i++) {
			converter.coord(new LatLng(sourceLocations.get(i).getLatitude(), sourceLocations.get(i).getLongitude()));
			LatLng targetLatLng = converter.convert();
			Log.e("latitude:", "" + targetLatLng.latitude);
			Log.e("longitude:", "" + targetLatLng.longitude);
			Location location = new Location();
			location.setLatitude(targetLatLng.latitude);
			location.setLongitude(targetLatLng.longitude);
			location.setGpsDateTime(sourceLocations.get(i).getGpsDateTime());
			location.setAddress(sourceLocations.get(i).getAddress());
			locations.add(location);
		}
		return locations;
	}
}
