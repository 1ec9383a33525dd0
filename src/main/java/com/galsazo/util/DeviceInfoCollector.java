/*
 * Records device and app details in MyData's string store: the OS release, the model name with
 * spaces turned into hyphens, the app version code and version name, and a mobileStandard value.
 * mobileStandard is first set from the SIM state. When there is an active network, it is then
 * overwritten from that network's type name, so the network result wins.
 */
package com.galsazo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galsazo.R;
import com.galsazo.activity.MyData;
import com.galsazo.myView.ToastUtil;

public class DeviceInfoCollector {

	private static TelephonyManager telephonyManager;

	public static void collectDeviceInfo(MyData data) {
		data.saveString("an_version", android.os.Build.VERSION.RELEASE);
		// For example, a model reported as "A B C" is saved as "A-B-C".
		data.saveString("mobileBrand", android.os.Build.MODEL.replace(" ", "-"));

		PackageInfo pInfo = null;
		try {
			pInfo = data.getPackageManager().getPackageInfo(
					data.getPackageName(), 0);

			String version = pInfo.versionCode + "";
			if (version != null) {
				data.saveString("appVersionNo", version);
				data.saveString("versionName", pInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		telephonyManager = (TelephonyManager) data
				.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) data
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// With a ready SIM, the numeric network type is stored as text. A state that is neither
		// ready nor absent also shows a SIM error toast.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			// Networktype
			data.saveString("mobileStandard", "" + telephonyManager.getNetworkType());
		} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			data.saveString("mobileStandard", "");
		} else {
			data.saveString("mobileStandard", "");
			ToastUtil.show(data
					.getString(R.string.sim_error));
		}

		// The type name is matched in both letter cases. For mobile networks the extra info is
		// stored, which becomes the text "null" when it is null because of the concatenation. For
		// Wi-Fi the type name itself is stored, and any other type clears the value.
		if (ni != null) {
			if (ni.getTypeName().equals("mobile")) {
				data.saveString("mobileStandard",
						ni.getExtraInfo() + "");
			} else if (ni.getTypeName().equals("WIFI")) {
				data.saveString("mobileStandard",
						ni.getTypeName() + "");
			} else if (ni.getTypeName().equals("MOBILE")) {
				data.saveString("mobileStandard",
						ni.getExtraInfo() + "");
			} else if (ni.getTypeName().equals("wifi")) {
				data.saveString("mobileStandard",
						ni.getTypeName() + "");
			} else {
				data.saveString("mobileStandard", "");
			}
		}

	}
}
