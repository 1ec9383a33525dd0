/*
 * Drives the map tab of a logged-in session end to end. Tests seed or edit the server's device
 * record for CAR, open the tab, and act through views, popups, dialogs, sensors, location fixes
 * and a Bluetooth GATT link. They then check the map's overlays, view texts and toasts. Positions
 * are compared with zero tolerance after the same GPS-to-BD09 conversion. Changes to the server's
 * position lists are made under the server's monitor, because requests are answered on other
 * threads. The GATT fields are set only in the health-check test, which must connect before
 * vehicleSends or runWithVehicle is called.
 */
package com.galsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.galsazo.activity.MainActivity;
import com.galsazo.fragment.LocationFragment;
import com.galsazo.time.WheelView;
import com.galsazo.util.BleUuids;
import com.galsazo.util.OrientationSensor;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Map tab jobs: live tracking, my position and route, history track, navigation, find, health check, map type. */
public class MapJobsTest extends AppHarness {
    /**
     * Device number of the seeded vehicle. It is the key for server.device and the name given to
     * the Bluetooth device the scan finds.
     */
    private static final String CAR = "860000000000001";

    private MainActivity main;
    private LocationFragment map;
    private MapView mapView;
    private BaiduMap baidu;

    /** Logs in with the vehicle and opens the map tab; it polls the vehicle's position 1 s after it shows. */
    private void openMap(int vehicle) throws Exception {
        main = loginWithVehicle(vehicle);
        main.getBottomBar().selectTab(1);
        // Two seconds cover the 1 s delay, so the first position request is already sent when a
        // test starts waiting.
        runFor(2);
        // Tab 1 adds the fragment under the tag "location"; the later lookups fail if it was not
        // added.
        map = (LocationFragment) main.getSupportFragmentManager().findFragmentByTag("location");
        mapView = (MapView) map.getView().findViewById(R.id.bmapView);
        baidu = mapView.getMap();
    }

    private List<Overlay> overlays() {
        // Reads the map's private "overlays" list by reflection. It returns the live list, so
        // callers see overlays added or removed later.
        return ReflectionHelpers.getField(baidu, "overlays");
    }

    private List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay o : overlays()) {
            if (o instanceof Marker) {
                markers.add((Marker) o);
            }
        }
        return markers;
    }

    /**
     * Converts a GPS point to BD09. The expected positions go through this same conversion, so
     * tests can compare doubles exactly.
     */
    private static LatLng bd09(double lat, double lng) {
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(new LatLng(lat, lng)).convert();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> positions(String deviceNo) {
        // The live list held in the server's device map, not a copy; callers change it under the
        // server's monitor.
        return (List<Map<String, Object>>) server.device(deviceNo).get("positions");
    }

    private void addPosition(String deviceNo, long time, double lat, double lng) {
        Map<String, Object> p = new HashMap<>();
        p.put("time", time);
        p.put("latitude", lat);
        p.put("longitude", lng);
        // The empty address is what makes the tapped marker fall back to showing its coordinates
        // in liveTracking.
        p.put("address", "");
        // The server reads this list from its own threads, so the add happens under the same lock
        // that every other change here uses.
        synchronized (server) {
            positions(deviceNo).add(p);
        }
    }

    private void view(int id) {
        map.getView().findViewById(id).performClick();
    }

    /**
     * Local midnight daysBack days ago, for example 0 gives today 00:00:00.000. Calendar.add rolls
     * over month and year ends.
     */
    private static long startOfDay(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private String text(int id) {
        return ((TextView) map.getView().findViewById(id)).getText().toString();
    }

    /**
     * The first polyline or null; tests waiting for a track check for null before reading it.
     */
    private Polyline line() {
        for (Overlay o : overlays()) {
            if (o instanceof Polyline) {
                return (Polyline) o;
            }
        }
        return null;
    }

    /** Opens the start (or end) time picker, turns its hour and minute wheels (the date stays today) and confirms. */
    private void pick(int field, int hour, int minute) {
        view(field);
        // The picker shows as a popup window, so its wheels are found in the latest popup's
        // content.
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.min)).setCurrentItem(minute);
        picker.findViewById(R.id.tOk).performClick();
    }

    /** The vehicle's GATT link, once the home tab has found and connected it. */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic link;

    /** The vehicle notifies a frame over its characteristic. */
    private void vehicleSends(byte[] frame) {
        link.setValue(frame);
        // Calls the registered callback directly, as a notification from the device would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, link);
        // Runs at once whatever the callback posted to the main looper.
        runFor(0);
    }

    /** Lets the given seconds pass while the vehicle sends its status frame every second. */
    private void runWithVehicle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // The same eight-byte frame each time, one frame per second of app time.
            vehicleSends(new byte[]{(byte) 0xA1, 0, 80, 0, 100, 1, 0, 1});
            runFor(1);
        }
    }

    private static byte[] reply(String text, int faults) {
        // The text's bytes plus one trailing byte of fault bits. For example, reply("ASCTCK",
        // 0x05) gives seven bytes, and the last is 0x05.
        byte[] frame = Arrays.copyOf(text.getBytes(), text.length() + 1);
        frame[text.length()] = (byte) faults;
        return frame;
    }

    @Test
    public void liveTrackingFollowsTheVehicleAndShowsItsAddress() throws Exception {
        openMap(0);
        LatLng first = bd09(30.286500, 120.168200);
        // The first poll draws a single marker at the seeded position and centres the camera on
        // it.
        waitUntil(() -> markers().size() == 1 && markers().get(0).getPosition().latitude == first.latitude);
        assertEquals(first.longitude, markers().get(0).getPosition().longitude, 0);
        assertEquals(first.latitude, baidu.getMapStatus().target.latitude, 0);

        // Stamped a second ahead of now so it is the newest position. The next poll within five
        // seconds moves the marker and the camera.
        addPosition(CAR, System.currentTimeMillis() + 1000, 30.290000, 120.170000);
        runFor(5);
        LatLng moved = bd09(30.290000, 120.170000);
        waitUntil(() -> markers().size() == 1 && markers().get(0).getPosition().latitude == moved.latitude);
        assertEquals(moved.longitude, baidu.getMapStatus().target.longitude, 0);

        mapView.performClick();
        runFor(0);
        TextView address = (TextView) mapView.findViewById(R.id.iconText);
        // With an empty address, the label shows the coordinates with five decimals, latitude
        // first.
        assertEquals(String.format(Locale.US, "%.5f,%.5f", moved.latitude, moved.longitude), address.getText().toString());

        synchronized (server) {
            positions(CAR).clear();
        }
        // With no positions left, the next poll ends in the nodata toast.
        runFor(5);
        waitUntil(() -> app.getString(R.string.nodata).equals(toast()));
    }

    @Test
    public void myPositionAndTheRouteToTheVehicle() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registered before the tab opens, so the app has an orientation sensor to listen to.
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        openMap(0);
        LatLng car = bd09(30.286500, 120.168200);
        waitUntil(() -> markers().size() == 1);

        ((CheckBox) map.getView().findViewById(R.id.myLocation)).setChecked(true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.270000);
        fix.setLongitude(120.150000);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        runFor(0);
        LatLng phone = bd09(30.270000, 120.150000);
        // The route runs from the phone's fix to the vehicle, and a second marker appears for the
        // phone.
        Polyline route = line();
        assertEquals(phone.latitude, route.getPoints().get(0).latitude, 0);
        assertEquals(car.longitude, route.getPoints().get(route.getPoints().size() - 1).longitude, 0);
        assertEquals(2, markers().size());

        // An azimuth of 90 arrives as the location data's direction.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{90f, 0f, 0f}).build());
        assertEquals(phone.longitude, baidu.getLocationData().longitude, 0);
        assertEquals(90f, baidu.getLocationData().direction, 0);

        ((CheckBox) map.getView().findViewById(R.id.myLocation)).setChecked(false);
        // Unchecking clears every overlay, including the vehicle marker, which the next poll draws
        // again.
        assertTrue(overlays().isEmpty());
        // the compass is let go with the phone's position
        assertFalse(shadowOf(sensors).getListeners().stream().anyMatch(l -> l instanceof OrientationSensor));
        runFor(1);
        waitUntil(() -> markers().size() == 1 && markers().get(0).getPosition().latitude == car.latitude);

        // back from the background, the phone's own position is drawn again
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        assertFalse(baidu.isMyLocationEnabled());
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        runFor(0);
        assertTrue(baidu.isMyLocationEnabled());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void historyTrackTodayYesterdayAndCustomRangeWithPlayback() throws Exception {
        // 10:00 today. The 20 points are two minutes apart, 10:00 to 10:38, each 0.001 degrees
        // further in both axes. Yesterday gets two points, at 08:00 and 09:00.
        long today = startOfDay(0) + 10 * 3600000L;
        synchronized (server) {
            positions(CAR).clear();
        }
        for (int k = 0; k < 20; k++) {
            addPosition(CAR, today + k * 120000L, 30.270000 + k * 0.001, 120.150000 + k * 0.001);
        }
        addPosition(CAR, startOfDay(1) + 8 * 3600000L, 30.250000, 120.140000);
        addPosition(CAR, startOfDay(1) + 9 * 3600000L, 30.260000, 120.145000);
        openMap(0);
        view(R.id.lishiguiji);
        view(R.id.today);
        // The page label shows two pages, while the polyline holds all 20 points. The start and
        // end markers are the first two markers.
        waitUntil(() -> text(R.id.page).equals("共2页"));
        assertEquals("第1页", text(R.id.index));
        assertEquals(20, line().getPoints().size());
        assertEquals(Color.MAGENTA, line().getColor());
        LatLng start = bd09(30.270000, 120.150000);
        LatLng end = bd09(30.270000 + 19 * 0.001, 120.150000 + 19 * 0.001);
        assertEquals(start.latitude, markers().get(0).getPosition().latitude, 0);
        assertEquals(end.latitude, markers().get(1).getPosition().latitude, 0);

        view(R.id.rigth_page);
        assertEquals("第2页", text(R.id.index));
        view(R.id.left_page);
        assertEquals("第1页", text(R.id.index));

        // The pattern's "\n10:3" is literal, so the check accepts any time from 10:30 to 10:39.
        // The 16th point, k = 15, falls at 10:30.
        view(R.id.rigth_play);
        view(R.id.playBtn);
        runFor(5);
        assertEquals("第2页", text(R.id.index));
        // about four points a second: the 16th to 19th point, from 10:30 on
        assertTrue(text(R.id.qi_time), text(R.id.qi_time).startsWith(new SimpleDateFormat("yyyy-MM-dd\n10:3").format(new Date(today))));
        runFor(1);
        // One more second reaches the last point: play unchecks itself and the last marker sits at
        // the track's end.
        assertFalse(((CheckBox) map.getView().findViewById(R.id.playBtn)).isChecked());
        assertEquals(end.longitude, markers().get(markers().size() - 1).getPosition().longitude, 0);

        view(R.id.yesterday);
        waitUntil(() -> line() != null && line().getPoints().size() == 2);
        assertEquals("共1页", text(R.id.page));

        view(R.id.other);
        // The custom range is checked in order: no start, then no end, then an end equal to the
        // start, then an end before the start. Each case gives its own toast.
        view(R.id.his_btn);
        assertEquals(app.getString(R.string.starttime), toast());
        pick(R.id.starTime, 10, 0);
        assertTrue(text(R.id.starTime).endsWith("日 10时00分"));
        view(R.id.his_btn);
        assertEquals(app.getString(R.string.endtime), toast());
        pick(R.id.endTime, 10, 0);
        view(R.id.his_btn);
        assertEquals(app.getString(R.string.timeinfo), toast());
        pick(R.id.endTime, 9, 0);
        view(R.id.his_btn);
        assertEquals(app.getString(R.string.errortimeinfo), toast());
        pick(R.id.endTime, 10, 10);
        view(R.id.his_btn);
        // 10:00 to 10:10 includes both ends: the points at k = 0 to 5, which is 6 points.
        waitUntil(() -> line() != null && line().getPoints().size() == 6);
    }

    @Test
    public void navigateWithBaiduMapsOrAmap() throws Exception {
        // before any position of the vehicle is known, navigation says so
        List<Map<String, Object>> known;
        // Kept and cleared before the tab opens, so the first poll finds nothing and the restore
        // below brings the track back.
        synchronized (server) {
            known = new ArrayList<>(positions(CAR));
            positions(CAR).clear();
        }
        openMap(0);
        waitUntil(() -> app.getString(R.string.nodata).equals(toast()));
        // Cleared so the next assertion can only see the toast from this click.
        ShadowToast.reset();
        view(R.id.menubtn);
        view(R.id.dhang);
        View choice = shadowOf(app).getLatestPopupWindow().getContentView();
        choice.findViewById(R.id.baiduMap).performClick();
        assertEquals(app.getString(R.string.nodata), toast());
        ShadowToast.reset();
        choice.findViewById(R.id.gdMap).performClick();
        assertEquals(app.getString(R.string.nodata), toast());
        synchronized (server) {
            positions(CAR).addAll(known);
        }
        runFor(5);
        waitUntil(() -> markers().size() == 1);
        view(R.id.menubtn);
        view(R.id.dhang);
        // Neither app is installed yet, so both choices end in a toast instead of starting an
        // activity.
        choice.findViewById(R.id.baiduMap).performClick();
        assertEquals(app.getString(R.string.navifail), toast());
        choice.findViewById(R.id.gdMap).performClick();
        assertEquals("您尚未安装高德地图或地图版本过低", toast());

        for (String name : new String[]{"com.baidu.BaiduMap", "com.autonavi.minimap"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            // Registering the package names is enough for both choices to start a navigation
            // intent.
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        choice.findViewById(R.id.baiduMap).performClick();
        LatLng car = bd09(30.286500, 120.168200);
        // Baidu Maps gets the BD09 position and coord_type=bd09ll.
        assertEquals("baidumap://map/navi?location=" + car.latitude + "," + car.longitude + "&coord_type=bd09ll",
                shadowOf(app).getNextStartedActivity().getDataString());
        choice.findViewById(R.id.gdMap).performClick();
        // Amap takes GCJ-02: the vehicle's GPS position 30.2865, 120.1682 is 30.284148, 120.172856 there
        String amap = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(amap, amap.startsWith("androidamap://navi?") && amap.contains("&lat=30.284148") && amap.contains("&lon=120.172856"));
    }

    @Test
    public void findTheVehicleBySoundAndLight() throws Exception {
        openMap(0);
        view(R.id.menubtn);
        view(R.id.xche);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("你确定要启用报警提示吗", ((TextView) confirm.findViewById(R.id.cus_title)).getText().toString());
        // OK closes the confirm dialog; the request's answer arrives later as the xczlok toast.
        confirm.findViewById(R.id.l_ok).performClick();
        assertFalse(confirm.isShowing());
        waitUntil(() -> app.getString(R.string.xczlok).equals(toast()));

        // With onLineStates set to 0, the same request ends in the offline toast.
        server.device(CAR).put("onLineStates", 0L);
        view(R.id.xche);
        ShadowDialog.getLatestDialog().findViewById(R.id.l_ok).performClick();
        waitUntil(() -> "设备不在线，指令无法下发".equals(toast()));
    }

    @Test
    public void mapTypeNormalSatelliteAnd3d() throws Exception {
        openMap(0);
        View types = map.getView().findViewById(R.id.mapTypes);
        view(R.id.mapType);
        // The mapType button shows the type panel; picking a type hides it again.
        assertEquals(View.VISIBLE, types.getVisibility());
        view(R.id.wx);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, baidu.getMapType());
        assertEquals(View.INVISIBLE, types.getVisibility());
        view(R.id.mapType);
        view(R.id.d3);
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, baidu.getMapType());
        // 3D keeps the normal map but tilts it to -45 and zooms to 10. The plain map choice sets
        // the tilt back to 0.
        assertEquals(-45f, baidu.getMapStatus().overlook, 0);
        assertEquals(10f, baidu.getMapStatus().zoom, 0);
        view(R.id.mapType);
        view(R.id.map);
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, baidu.getMapType());
        assertEquals(0f, baidu.getMapStatus().overlook, 0);
    }

    @Test
    public void healthCheckAndRepairOverBluetooth() throws Exception {
        server.device(CAR).put("isBlur", "2");
        openMap(0);
        view(R.id.tijian);
        assertEquals("0", text(R.id.fenshu));
        view(R.id.tijian_btn);
        // With no Bluetooth link yet, the check stops at this toast and sends nothing.
        assertEquals("蓝牙未连接", toast());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The home tab's button starts the LE scan. The scan result carries the name CAR, and
        // after it the app has opened a GATT connection to that device.
        main.getHomeFragment().getView().findViewById(R.id.dh_ble).performClick();
        BluetoothDevice vehicle = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(vehicle).setName(CAR);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(vehicle, -50, new byte[0]);
        runFor(0);
        gatt = shadowOf(vehicle).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleUuids.serviceAaUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic is both notified and written without response, matching how
        // vehicleSends and the commands below use it.
        link = new BluetoothGattCharacteristic(BleUuids.serviceAbUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(link);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        // One status frame after discovery, before the check is started.
        runWithVehicle(1);

        view(R.id.tijian_btn);
        // The check command goes out over the link and the panel shows it as running.
        assertEquals("ASCTCK1", new String(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals("体检中...", text(R.id.tying));
        vehicleSends(reply("ASCTCK", 0x05));
        // Sixteen seconds of status frames let the check finish: score 60 with faults 0x05.
        runWithVehicle(16);
        assertEquals("60", text(R.id.fenshu));
        assertEquals("亚健康", text(R.id.tying));
        assertEquals("体检完成", toast());
        // fault bits 0 (power supply) and 2 (controller) are set: those two show as faulty
        int faulty = app.getResources().getColor(R.color.text_or);
        assertEquals(faulty, ((TextView) map.getView().findViewById(R.id.gtian)).getCurrentTextColor());
        assertEquals(faulty, ((TextView) map.getView().findViewById(R.id.kzhiqi)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.bdw), ((TextView) map.getView().findViewById(R.id.zba)).getCurrentTextColor());

        view(R.id.tijian_btn);
        // Pressed again after a result with faults, the same button sends the repair command.
        assertEquals("ASCTXF1", new String(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals("修复中...", text(R.id.tying));
        vehicleSends(reply("ASCTXF", 0x00));
        runWithVehicle(16);
        // With a reply carrying no fault bits, the score is 100 and the button reads its first
        // label again.
        assertEquals("100", text(R.id.fenshu));
        assertEquals("健康", text(R.id.tying));
        assertEquals("一键体检", text(R.id.tijian_btn));

        // reopened, the panel shows the last score and the (wall-clock) time since that check
        view(R.id.tijian_exit);
        view(R.id.tijian);
        assertEquals("100", text(R.id.fenshu));
        // The elapsed time is in seconds of wall clock.
        assertTrue(text(R.id.ti_time), text(R.id.ti_time).matches("距离上次体检 \\d+ 秒"));
    }

    @Test
    public void anExpiredSimStopsPollingAndTheMapJobs() throws Exception {
        // Set before the tab opens, so the first answers already carry simPromptStatus 2.
        server.device(CAR).put("simPromptStatus", 2L);
        openMap(0);
        runFor(6);
        // A real second lets the server threads answer; runFor(0) then delivers what they posted.
        Thread.sleep(1000);
        runFor(0);
        // No positions were ever stored, and the SIM alert is shown instead.
        assertNull(map.fetchedLocations);
        assertEquals("车辆SIM卡已到期，无法进行车辆远程操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        view(R.id.lishiguiji);
        // The track panel stays hidden when the history button is pressed.
        assertEquals(View.GONE, map.getView().findViewById(R.id.guiji_arr).getVisibility());
    }
}
