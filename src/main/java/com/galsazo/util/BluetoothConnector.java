package com.galsazo.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galsazo.R;
import com.galsazo.activity.MainActivity;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.fragment.LocationFragment;
import com.galsazo.model.Location;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the current vehicle over Bluetooth LE and turns its frames into the home dashboard and
 * the health check.
 *
 * The scan looks for the device whose name is the current deviceNo; when found, the scan stops,
 * the address goes to the scan callback (id 0) and HomeFragment connects to it.
 *
 * Frames arrive from BluetoothLeService as space-separated hex, for example "A1 0F 50 00 7B 03 01 1F ".
 * - Vehicle status, 8 bytes: 0 = A1, 1 = speed (km/h), 2 = battery (%), 3-4 = mileage (km,
 *   high byte first), 5 = state bits (bit 0 anti-theft on, 1 started, 2 ACC alarm, 3 lock alarm,
 *   4 shake alarm), 6 = fault bits (bit 0 undervoltage, 1 turn, 2 controller, 3 motor, 4 brake,
 *   7 cruise), 7 = network state of the tracker.
 * - Health-check reply: the text "ASCTCK" (check) or "ASCTXF" (repair) and one byte of fault bits
 *   (bit 0 power supply, 1 drive, 2 controller, 3 motor, 4 brake).
 */
public class BluetoothConnector {

    /**
     * The match is exact and case-sensitive: "a1" is not taken as a status frame.
     */
    private static final String STATUS_FRAME = "A1";
    private static final String CHECK_REPLY = "ASCTCK";
    private static final String REPAIR_REPLY = "ASCTXF";

    private MainActivity activity;
    private HomeFragment fragment;
    private BluetoothAdapter adapter;
    private ResultCallback callback;
    private String deviceNo;
    private Gson gson = new Gson();

    /** The last vehicle status frame, hex without spaces; uploaded as the original message. */
    public String rawData;

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String name = device.getName();
            // Once a match is handed over the callback is null, so later scan results, including
            // ones already queued when the scan stops, are dropped here. The name must equal
            // deviceNo exactly.
            if (callback == null || name == null || !name.equals(deviceNo)) {
                return;
            }
            adapter.stopLeScan(this);
            // The callback is taken into a local and the field cleared before posting, so the
            // address reaches the caller only once even if onLeScan runs again before the Runnable
            // does.
            final ResultCallback found = callback;
            callback = null;
            // The fragment's views change below, so this runs on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String address = device.getAddress();
                    found.onResult((Object) address, 0);
                    // State 2 holds while sendRawCommand runs; a false return puts the state back
                    // to 0.
                    fragment.setConnState(2);
                    if (!fragment.sendRawCommand(address, name)) {
                        fragment.setConnState(0);
                    }
                }
            });
        }
    };

    public BluetoothConnector(MainActivity activity, HomeFragment fragment, BluetoothAdapter adapter) {
        this.activity = activity;
        this.fragment = fragment;
        this.adapter = adapter;
    }

    /**
     * Starts (enable true) or stops scanning for the current vehicle.
     */
    @SuppressWarnings("deprecation")
    public void startScan(boolean enable, ResultCallback callback) {
        // Any running scan is stopped first, so a second start never leaves two scans with the
        // same callback.
        adapter.stopLeScan(leScanCallback);
        if (enable) {
            this.callback = callback;
            // Read again on every start, so a vehicle switched since the last scan is the one
            // matched.
            deviceNo = fragment.getAppData().getString("deviceNo");
            fragment.counter = 0;
            adapter.startLeScan(leScanCallback);
        } else {
            this.callback = null;
        }
    }

    /**
     * Handles one frame from the vehicle.
     */
    public void onDataReceived(String hexData) {
        // Parts must be hex separated by single spaces. An empty part (a double space or an empty
        // frame) makes parseInt throw NumberFormatException.
        String[] parts = hexData.trim().split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // "FF" parses to 255 and casts to -1.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        // Decoded only to test for the reply text; bytes above 0x7F cannot match it.
        String text = new String(bytes, Charset.forName("US-ASCII"));
        if (text.startsWith(CHECK_REPLY) || text.startsWith(REPAIR_REPLY)) {
            LocationFragment locationFragment = activity.getLocationFragment();
            if (locationFragment != null) {
                if (text.startsWith(CHECK_REPLY)) {
                    // The whole hex frame is passed on, not the decoded text. Replies are dropped
                    // when there is no location fragment.
                    locationFragment.startHealthCheck(hexData);
                } else {
                    locationFragment.parseHealthCode(hexData);
                }
            }
        } else if (parts.length == 8 && parts[0].equals(STATUS_FRAME)) {
            // rawData and the counter advance even when the dashboard is not in Bluetooth mode.
            rawData = hexData.replace(" ", "");
            fragment.counter++;
            if (fragment.getDhType() == R.raw.ble_ms) {
                fragment.updateDashboard(parseStatus(parts));
            }
        }
    }

    /**
     * Stops scanning and drops the scan callback.
     */
    @SuppressWarnings("deprecation")
    public void unregister() {
        callback = null;
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    private List<Location> parseStatus(String[] parts) {
        // The bit string is at least 8 characters long, so bits 0 to 4 always exist.
        String state = CodeUtil.hexToBinary(parts[5]);
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("onLineStates", 1);
        status.put("speed", Integer.parseInt(parts[1], 16));
        status.put("electric", Integer.parseInt(parts[2], 16));
        // The two hex parts are joined before parsing: "00" + "7B" gives 0x007B = 123 km. The low
        // byte must have two digits, or the high byte is shifted.
        status.put("driveMileage", Integer.parseInt(parts[3] + parts[4], 16));
        status.put("guardStatus", bit(state, 0));
        status.put("lockStatus", bit(state, 1));
        status.put("accAlarm", bit(state, 2));
        status.put("lockAlarm", bit(state, 3));
        status.put("shakeAlarm", bit(state, 4));
        // The whole fault byte goes in as one number; it is not split into bits here.
        status.put("malfunction", Integer.parseInt(parts[6], 16));
        status.put("network", String.valueOf(Integer.parseInt(parts[7], 16)));
        List<Location> results = new ArrayList<Location>();
        // Gson reads the map keys as Location's JSON names and skips keys that Location does not
        // have.
        results.add(gson.fromJson(gson.toJsonTree(status), Location.class));
        return results;
    }

    /** Bit n of a bit string, counted from the last character. */
    private static int bit(String bits, int n) {
        // '0' or '1' minus '0' gives 0 or 1. For example, "00010101" with n = 2 reads index 5,
        // which gives 1.
        return bits.charAt(bits.length() - 1 - n) - '0';
    }
}
