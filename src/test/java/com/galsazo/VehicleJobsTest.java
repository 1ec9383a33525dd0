/*
 * Exercises the app's home dashboard, remote vehicle commands, vehicle settings and Bluetooth
 * tracker link under Robolectric, with the harness's server holding the vehicle's record. Each
 * test logs in through openHome. It then either edits the server record for CAR and runs on until
 * the dashboard's next poll shows the change, or clicks a control and reads back the server field
 * or the bytes written over GATT. connectBle plays the tracker's side of a link: scan results,
 * services, connection, authentication and a first frame. It leaves gatt and tracker set, so frame
 * and written work only after connectBle has run in the same test.
 */
package com.galsazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsazo.activity.BlueSettActivity;
import com.galsazo.activity.MainActivity;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.myView.SwitchView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** Home screen, vehicle control and Bluetooth jobs. */
public class VehicleJobsTest extends AppHarness {
    /**
     * Vehicle number used in three places: the key of the server's device record, the advertised
     * name the scan must match, and the MD5 input for the authentication write.
     */
    private static final String CAR = "860000000000001";
    /**
     * Toast expected once a remote command has been handed to the server.
     */
    private static final String COMMAND_SENT = "指令已发出，请等待！";

    /**
     * Set by openHome; every view lookup in the helpers reads this activity.
     */
    private MainActivity main;
    /**
     * Set by connectBle to the first GATT client the app opened to the tracker; frame and written
     * both go through it.
     */
    private BluetoothGatt gatt;
    /**
     * Notify characteristic built in connectBle; frame sets its value before raising the change
     * callback.
     */
    private BluetoothGattCharacteristic tracker;

    /**
     * The first poll shows the record's starting values, then edits to speed, mileage, direction
     * and lockStatus appear after the next poll. Going offline blanks the controls and swaps the
     * GPRS icon, and a lost network both toasts and blanks the lock label.
     */
    @Test
    public void dashboardFollowsVehicleState() throws Exception {
        openHome(0);
        assertEquals("42", text(R.id.xuhang));
        assertEquals("东北", text(R.id.compass));
        assertEquals(main.getString(R.string.haslocked), text(R.id.fandao));
        assertEquals(main.getString(R.string.haslocked), text(R.id.suoState));
        assertEquals(main.getString(R.string.onekey_close), text(R.id.qidong));
        assertEquals(R.mipmap.shape_1, icon(R.id.carStateGprs));

        // The needle drawable is kept so that a speed change can be seen as a new drawable object,
        // not as a value.
        Object needle = ((ImageView) main.findViewById(R.id.seedimg)).getDrawable();
        Map<String, Object> car = server.device(CAR);
        car.put("speed", 30L);
        car.put("driveMileage", 1300.0);
        car.put("direction", "南");
        car.put("lockStatus", 1L);
        runFor(3);
        waitUntil(() -> text(R.id.licheng).equals("1300"));
        assertEquals("南", text(R.id.compass));
        assertNotSame(needle, ((ImageView) main.findViewById(R.id.seedimg)).getDrawable());
        assertEquals(main.getString(R.string.onkey_open), text(R.id.qidong));

        car.put("onLineStates", 0L);
        runFor(3);
        waitUntil(() -> text(R.id.fandao).equals("--"));
        assertEquals("--", text(R.id.qidong));
        assertEquals(R.mipmap.shape, icon(R.id.carStateGprs));
        click(main, R.id.carStateGprs);
        waitUntil(() -> main.getString(R.string.reconnect).equals(toast()));

        car.put("onLineStates", 1L);
        runFor(3);
        waitUntil(() -> text(R.id.fandao).equals(main.getString(R.string.haslocked)));
        // With no active network, the broadcast alone toasts. Resetting the toast shows that the
        // next poll toasts again rather than reusing the first one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        networkChanged();
        assertEquals(main.getString(R.string.networkbad), toast());
        ShadowToast.reset();
        runFor(3);
        assertEquals("--", text(R.id.fandao));
        assertEquals(main.getString(R.string.networkbad), toast());
    }

    /**
     * The server field changes when the command is sent, but the label follows only after the next
     * poll. Offline, the command is refused and guardStatus keeps its 1.
     */
    @Test
    public void antiTheftOffAndOnAndRefusedOffline() throws Exception {
        openHome(0);
        click(main, R.id.fandao);
        confirm(main.getString(R.string.isopenedcar));
        waitUntil(() -> COMMAND_SENT.equals(toast()));
        // Checked before runFor, so the record is already changed while the label still shows the
        // old state.
        assertEquals(0L, server.device(CAR).get("guardStatus"));
        runFor(3);
        waitUntil(() -> text(R.id.fandao).equals(main.getString(R.string.hasopened)));

        click(main, R.id.fandao);
        confirm(main.getString(R.string.islockedcar));
        waitUntil(() -> Long.valueOf(1).equals(server.device(CAR).get("guardStatus")));
        runFor(3);
        waitUntil(() -> text(R.id.fandao).equals(main.getString(R.string.haslocked)));

        server.device(CAR).put("onLineStates", 0L);
        click(main, R.id.fandao);
        confirm(main.getString(R.string.isopenedcar));
        waitUntil(() -> "设备不在线，指令无法下发".equals(toast()));
        assertEquals(1L, server.device(CAR).get("guardStatus"));
    }

    /**
     * Same pattern as the lock: lockStatus 1 after start and 0 after stop, with the label updated
     * on the following poll.
     */
    @Test
    public void keylessStartAndStop() throws Exception {
        openHome(0);
        click(main, R.id.qidong);
        confirm(main.getString(R.string.isstartcar));
        waitUntil(() -> COMMAND_SENT.equals(toast()));
        assertEquals(1L, server.device(CAR).get("lockStatus"));
        runFor(3);
        waitUntil(() -> text(R.id.qidong).equals(main.getString(R.string.onkey_open)));

        click(main, R.id.qidong);
        confirm(main.getString(R.string.isstopcar));
        waitUntil(() -> Long.valueOf(0).equals(server.device(CAR).get("lockStatus")));
        runFor(3);
        waitUntil(() -> text(R.id.qidong).equals(main.getString(R.string.onekey_close)));
    }

    /**
     * The frame's mileage bytes 0x05 and 0x00 read as 0x0500, which is 1280, the value checked in
     * licheng.
     */
    @Test
    public void connectOverBluetoothAndBackToGprs() throws Exception {
        openHome(0);
        connectBle();
        assertEquals(R.mipmap.ble, icon(R.id.carStateBle));
        assertEquals("ADJBLE8", written());
        runFor(1);
        // Only the shape of this write is checked: ZWQ followed by exactly fourteen digits.
        assertTrue(written(), written().matches("ZWQ\\d{14}"));
        // speed 25, battery 50 %, mileage 0x0500, started and armed, no faults
        frame(0xA1, 25, 50, 0x05, 0x00, 0x03, 0x00, 4);
        assertEquals("1280", text(R.id.licheng));
        assertEquals("30", text(R.id.xuhang));
        assertEquals(main.getString(R.string.haslocked), text(R.id.fandao));
        assertEquals(main.getString(R.string.onkey_open), text(R.id.qidong));
        // over Bluetooth the lock button writes its command (a blank literal)
        click(main, R.id.fandao);
        confirm(main.getString(R.string.isopenedcar));
        assertEquals("", written());

        click(main, R.id.dh_gprs);
        runFor(0);
        assertTrue(shadowOf(gatt).isClosed());
        // connState is 0 once GPRS is chosen again; connectBle shows 2 for connected and 1 after
        // the first frame.
        assertEquals(0, home().getConnState());
        assertEquals(R.mipmap.ble_1, icon(R.id.carStateBle));
        runFor(1);
        // Back on GPRS, the dashboard again shows the server's 1234 mileage, not the 1280 the
        // frame carried.
        waitUntil(() -> text(R.id.licheng).equals("1234"));
        assertEquals("42", text(R.id.xuhang));
    }

    @Test
    public void trackerFoundAtAnotherAddressReplacesTheFirstLink() throws Exception {
        openHome(0);
        connectBle();
        BluetoothGatt first = gatt;
        // what the scan does when it finds the vehicle's tracker: connect to its address
        home().sendRawCommand("AA:BB:CC:DD:EE:01", CAR);
        // Exactly one client is opened to the new address, and the earlier link is closed.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")).getBluetoothGatts().size());
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void storageAllowedAfterStartOpensTheOfflineRecords() throws Exception {
        // Storage is denied before login, so the app must ask for it and leave the database
        // manager unset until the result arrives.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHome(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(app.getDbManager());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting alone is not enough; the result callback is what makes the database manager.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(app.getDbManager());
    }

    @Test
    public void faultAndAlarmNotifications() throws Exception {
        // With isBlur "2", openHome skips waiting for the mileage poll, so this test does not
        // depend on it.
        server.device(CAR).put("isBlur", "2");
        openHome(0);
        connectBle();
        // ACC and lock alarms; undervoltage, brake and cruise faults
        frame(0xA1, 0, 80, 0, 10, 0x0C, 0x91, 4);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Five ids are posted with the app name as title and empty text, while 11, 12 and 13 stay
        // absent for this frame.
        for (int id : new int[]{7, 8, 10, 14, 15}) {
            assertNotNull("notification " + id, shadowOf(nm).getNotification(id));
            assertEquals(main.getString(R.string.app_name), shadowOf(shadowOf(nm).getNotification(id)).getContentTitle());
            assertEquals("", shadowOf(shadowOf(nm).getNotification(id)).getContentText());
        }
        for (int id : new int[]{11, 12, 13}) {
            assertNull("notification " + id, shadowOf(nm).getNotification(id));
        }
        // faults are told at most once in five minutes, alarms on each frame
        nm.cancelAll();
        // The same frame right after cancelAll brings back id 7 but not id 10.
        frame(0xA1, 0, 80, 0, 10, 0x0C, 0x91, 4);
        assertNotNull(shadowOf(nm).getNotification(7));
        assertNull(shadowOf(nm).getNotification(10));
    }

    /**
     * Without Bluetooth, the first two bars go to server fields while the third bar and the switch
     * are refused with toasts. Over Bluetooth, every control writes a command string, and the
     * server value from before stays at 2.
     */
    @Test
    public void vehicleSettingsToServerOrOverBluetooth() throws Exception {
        openHome(0);
        BlueSettActivity settings = openSettings();
        slide(settings, R.id.seekbar, 2);
        waitUntil(() -> main.getString(R.string.zhiling).equals(toast()));
        assertEquals(2L, server.device(CAR).get("vibrationSensitivity"));
        slide(settings, R.id.seekbar1, 5);
        waitUntil(() -> Long.valueOf(5).equals(server.device(CAR).get("bluetoothPower")));
        slide(settings, R.id.seekbar2, 3);
        assertEquals("蓝牙未连接，指令无效", toast());
        click(settings, R.id.ble_on_off);
        assertEquals("蓝牙未连接", toast());
        assertFalse(((SwitchView) settings.findViewById(R.id.ble_on_off)).isOpened());
        click(settings, R.id.title_back);

        // Returns to the home tab first, because connectBle clicks views in the home fragment.
        main.onTabSelected(0);
        runFor(0);
        connectBle();
        settings = openSettings();
        slide(settings, R.id.seekbar, 4);
        assertEquals("ADJVIB4", written());
        assertEquals(2L, server.device(CAR).get("vibrationSensitivity"));
        slide(settings, R.id.seekbar1, 6);
        assertEquals("ADJBLE6", written());
        slide(settings, R.id.seekbar2, 3);
        // Level 3 on the third bar is written as exactly SCSJ0F.
        assertEquals("SCSJ0F", written());
        click(settings, R.id.ble_on_off);
        assertEquals("EZDSC1", written());
        assertTrue(app.getBoolean("blu_tiem_btn"));
        // Turning the switch off asks first; DZDSC1 is written and blu_tiem_btn cleared only after
        // d_ok.
        click(settings, R.id.ble_on_off);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("关闭此功能，导致车辆未设防被盗，不予理赔，请谨慎操作", ((TextView) warning.findViewById(R.id.content)).getText().toString());
        warning.findViewById(R.id.d_ok).performClick();
        assertEquals("DZDSC1", written());
        assertFalse(app.getBoolean("blu_tiem_btn"));
    }

    /**
     * With simPromptStatus 2, the lock button opens the expiry dialog instead of the confirm
     * dialog. Closing it starts no activity, and guardStatus keeps its 1.
     */
    @Test
    public void expiredSimBlocksRemoteCommands() throws Exception {
        server.device(CAR).put("simPromptStatus", 2L);
        openHome(0);
        click(main, R.id.fandao);
        AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(expiry.isShowing());
        assertEquals("车辆SIM卡已到期，无法进行车辆远程操作", shadowOf(expiry).getMessage().toString());
        // the type-2 dialog has only 确认, which closes it (AlertDialogs sets showRenew false for it)
        assertFalse(expiry.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        expiry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(0);
        assertFalse(expiry.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1L, server.device(CAR).get("guardStatus"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in with the vehicle and waits for the home dashboard's first poll. */
    private void openHome(int vehicle) throws Exception {
        // Sends the connectivity broadcast before login so the app starts from the current network
        // state; Bluetooth is enabled so the Bluetooth choice can scan.
        networkChanged();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = loginWithVehicle(vehicle);
        // A record with isBlur "2" does not wait for the 1234 mileage; every other record does.
        if (!"2".equals(server.device(CAR).get("isBlur"))) {
            runFor(1);
            waitUntil(() -> text(R.id.licheng).equals("1234"));
        }
    }

    /** The connectivity broadcast a phone sends (sticky there) when the network changes. */
    private void networkChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(0);
    }

    /** Chooses Bluetooth on the home screen and plays the tracker: found by scan, connected, authenticated. */
    private void connectBle() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric reports no BLE feature, so the radio is hidden; it is clicked as it is
        click(main, R.id.dh_ble);
        assertEquals(main.getString(R.string.scanbluetootn), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dilogContext)).getText().toString());
        // A tracker advertising another vehicle's number is offered first; no GATT client may be
        // opened to it.
        BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("860000000000002");
        // The app registered a single LE scan callback, and the test feeds scan results to it
        // directly.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -60, new byte[0]);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName(CAR);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Write service 0xAA with write-without-response characteristic 0xAB, and notify service
        // 0xFE with characteristic 0xFF carrying descriptor 0x2902.
        shadowOf(gatt).addDiscoverableService(service(0xAA, 0xAB, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        BluetoothGattService notify = service(0xFE, 0xFF, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        tracker = notify.getCharacteristics().get(0);
        tracker.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(notify);
        // Reporting the connection leads the app to discover these services and enable
        // notifications, which is checked by connState 2 and the descriptor's value.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        runFor(0);
        assertEquals(2, home().getConnState());
        // the tracker's configuration descriptor turns its notifications on
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tracker.getDescriptor(uuid(0x2902)).getValue());
        // The authentication write is checked only after 500 ms of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The sixteen hex characters at positions 8 to 23 of the MD5 of CAR.
        assertEquals(md5(CAR).substring(8, 24), written());
        // A first all-zero frame after authentication moves connState from 2 to 1.
        frame(0xA1, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(1, home().getConnState());
    }

    private static BluetoothGattService service(int service, int characteristic, int property) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(uuid(characteristic), property, 0));
        return s;
    }

    private static UUID uuid(int shortId) {
        // Expands a 16-bit Bluetooth short id into the base UUID; for example, 0x2902 becomes
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /** The tracker notifies one frame. */
    private void frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xA1 (161) is stored as the byte -95 and reads
            // back on the wire as 0xA1.
            bytes[i] = (byte) values[i];
        }
        tracker.setValue(bytes);
        // Calls the app's own GATT callback as if the tracker had notified, then lets posted work
        // run.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tracker);
        runFor(0);
    }

    private String written() {
        // Only the latest write is returned, so each check must follow the write it expects,
        // before any other write.
        return new String(shadowOf(gatt).getLatestWrittenBytes());
    }

    private BlueSettActivity openSettings() throws Exception {
        // Tab 3 hosts the fragment tagged "my"; its car-settings row starts BlueSettActivity,
        // which next returns.
        main.onTabSelected(3);
        runFor(0);
        main.getSupportFragmentManager().findFragmentByTag("my").getView().findViewById(R.id.user_carset).performClick();
        return next(BlueSettActivity.class);
    }

    /** Drags a settings bar to the level and lets go. */
    private void slide(Activity screen, int id, int level) {
        SeekBar bar = (SeekBar) screen.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Sends start, progress and stop in the order a drag gives, so a listener acting at either
        // end sees the new level.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(level);
        listener.onStopTrackingTouch(bar);
    }

    /** Checks the confirm dialog's question and presses its OK. */
    private void confirm(String question) {
        // Uses the most recent dialog, so the click that opens it must come right before; the
        // question is matched before OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.cus_title)).getText().toString());
        dialog.findViewById(R.id.l_ok).performClick();
    }

    private HomeFragment home() {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Index 0 of the compound drawables is the left one; its resource id is compared with the
        // expected mipmap.
        return shadowOf(((TextView) main.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // The %032x padding keeps leading zeros, so a digest starting with a zero byte still gives
        // 32 characters and the substring offsets stay fixed.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
