/*
 * Robolectric scenarios covering start-up, registration, login, password reset and change, device
 * binding, settings and session end, played against a local test server. Each test launches a
 * screen, types and clicks through its views, then expects the activity it starts, toasts,
 * dialogs, stored prefs and server records. The private helpers wrap recurring steps: re-starting
 * the app past the welcome page, checking a validation toast, waiting for a dialog, feeding a
 * generated QR frame to the capture screen, and logging the same account in from outside the app.
 */
package com.galsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.activity.AgreemenActivity;
import com.galsazo.activity.AlterPwdActivity;
import com.galsazo.activity.BangDingActivity;
import com.galsazo.activity.CarActivity;
import com.galsazo.activity.ForgetPassword;
import com.galsazo.activity.LoginActivity;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.RegisterActivity;
import com.galsazo.activity.SettingActivity;
import com.galsazo.activity.WelcomeActivity;
import com.galsazo.model.Location;
import com.galsazo.myView.SwitchView;
import com.galsazo.util.PasswordEncoder;
import com.galsazo.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/** Start, account and session jobs. */
public class AccountJobsTest extends AppHarness {

    /** The startup picture and countdown, then login, CarActivity or MainActivity by the stored session. */
    @Test
    public void startShowsStartupPageThenRoutesBySession() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        TextView skip = (TextView) welcome.findViewById(R.id.come_start);
        ImageView logo = (ImageView) welcome.findViewById(R.id.logo);
        // Waits for the skip label and for the downloaded startup picture, identified by its
        // bitmap height of 160.
        waitUntil(() -> skip.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight() == 160);
        // The startup image address is stored in the prefs under iconUrl.
        assertEquals(server.baseUrl() + "images/startup.png", app.getString("iconUrl"));
        // The skip label counts down 2, 1, 0, one second per runFor(1). No screen starts until the
        // count has run out.
        for (String left : new String[] {"2", "1", "0"}) {
            assertEquals("跳过(" + left + ")", skip.getText().toString());
            assertNull(shadowOf(app).peekNextStartedActivity());
            runFor(1);
        }
        // With no session, the countdown ends on the login screen.
        LoginActivity login = next(LoginActivity.class);

        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "123456");
        click(login, R.id.login_button);
        next(CarActivity.class);
        // Logged in but with no vehicle chosen yet, a new start goes to CarActivity.
        skipStart(CarActivity.class);

        // Once a vehicle is chosen, a new start goes to MainActivity.
        loginWithVehicle(0);
        skipStart(MainActivity.class);
    }

    /** A startup page that cannot be had does not keep the app on the welcome screen. */
    @Test
    public void startGoesOnWithoutStartupPage() throws Exception {
        // The app points at an address with no server, so the startup request fails and the
        // welcome screen still moves on to login.
        pointAt("http://127.0.0.1:1/");
        launch(WelcomeActivity.class);
        next(LoginActivity.class);
    }

    /** A newer release at start: the dialog ("later" only when not forced), the APK downloaded and installed. */
    @Test
    public void newerReleaseIsDownloadedAndHandedToInstaller() throws Exception {
        // The download is written to external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.release().put("lastVersion", "2");
        launch(WelcomeActivity.class);
        Dialog update = shownDialog(R.id.update_ok);
        // A non-mandatory update shows the "later" button; pressing it carries on to login.
        assertEquals(View.VISIBLE, update.findViewById(R.id.update_no).getVisibility());
        update.findViewById(R.id.update_no).performClick();
        next(LoginActivity.class);

        // With mandatory set to "1" the "later" button is gone and only the update can be taken.
        server.release().put("mandatory", "1");
        launch(WelcomeActivity.class);
        update = shownDialog(R.id.update_ok);
        assertEquals(View.GONE, update.findViewById(R.id.update_no).getVisibility());
        update.findViewById(R.id.update_ok).performClick();
        // The "download done" alert appears once the file has been written.
        waitUntil(() -> "下载完毕".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(0);
        // The positive button hands the file to the installer as a VIEW intent with the
        // package-archive type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file goes through the app's FileProvider authority. Its name matches the file
        // checked in external storage below.
        assertEquals("content://com.galsazo.fileProvider/external/2131623984.apk", install.getData().toString());
        // An APK is a zip, so the first entry is read to confirm the whole body was saved.
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(
                new File(Environment.getExternalStorageDirectory(), "2131623984.apk")))) {
            apk.getNextEntry();
            assertEquals("Stand-in APK, versionCode 2", new String(apk.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Each check in turn as the form fills, the SMS code from the server, then the new account. */
    @Test
    public void registerAccountWithSmsCode() throws Exception {
        click(launch(LoginActivity.class), R.id.cheliang_bind_tv);
        RegisterActivity register = next(RegisterActivity.class);
        // Asking for a code with no phone typed is refused with a toast before any request.
        click(register, R.id.r_phonem_btn);
        assertEquals(app.getString(R.string.inputphonenum), toast());
        // Each submit shows the first unmet check. Filling the fields one at a time pins the
        // order: phone, code, password, confirmation, match, agreement.
        submitShows(register, R.id.r_btn, R.string.inputregistphone);
        type(register, R.id.r_phone, "13900000009");
        submitShows(register, R.id.r_btn, R.string.inputverfiycode);
        click(register, R.id.r_phonem_btn);
        // The code is read from what the server recorded for that phone, then typed in.
        waitUntil(() -> server.lastSmsCode("13900000009") != null);
        type(register, R.id.r_phonem, server.lastSmsCode("13900000009"));
        submitShows(register, R.id.r_btn, R.string.inputpass);
        type(register, R.id.r_pwd, "abc123");
        submitShows(register, R.id.r_btn, R.string.inputensurpas);
        type(register, R.id.r_ok_pwd, "abc124");
        submitShows(register, R.id.r_btn, R.string.notsamepas);
        type(register, R.id.r_ok_pwd, "abc123");
        submitShows(register, R.id.r_btn, R.string.readprotocol);
        click(register, R.id.agreemen);
        click(register, R.id.r_btn);
        next(CarActivity.class);
        assertEquals(app.getString(R.string.registSuccess), toast());
        // The server keeps the MD5 of the password, not the password itself.
        assertEquals(PasswordEncoder.encode("abc123"), server.user("13900000009").get("password"));
        assertTrue(app.isLoggedIn());
    }

    /** A wrong password shows the server's message; the right one lists the vehicles to choose from. */
    @Test
    public void logInAndChooseVehicle() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "654321");
        // Enter in the password field logs in once: a press is a key down and a key up
        View password = login.findViewById(R.id.pass_word_et);
        // A down and an up are sent. The single toast asserted below shows the pair triggers only
        // one login.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> toast() != null);
        assertEquals("密码错误", toast());
        // Waiting half a second and running the loop gives a second request time to toast, if one
        // were sent.
        Thread.sleep(500);
        runFor(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).peekNextStartedActivity());

        loginWithVehicle(1);
        // Choosing the vehicle at index 1 stores its number, mode and model in the prefs.
        assertEquals("860000000000002", app.getString("deviceNo"));
        assertEquals("0", app.getString("isBlur"));
        assertEquals("60V", app.getString("model"));
        // A successful login turns auto-login on.
        assertTrue(app.getBoolean("autoLogin"));
    }

    /** Code and new password; the new one then logs in. */
    @Test
    public void resetForgottenPassword() throws Exception {
        click(launch(LoginActivity.class), R.id.forgetPwd);
        ForgetPassword forget = next(ForgetPassword.class);
        type(forget, R.id.pwdNeme, "13800000001");
        click(forget, R.id.pwdBtn);
        waitUntil(() -> server.lastSmsCode("13800000001") != null);
        type(forget, R.id.pwdCodeEdit, server.lastSmsCode("13800000001"));
        type(forget, R.id.pwdNewEdit, "newpass");
        type(forget, R.id.pwdOkEdit, "newpass");
        click(forget, R.id.forPwdOk);
        // The reset screen closes only after the server accepts the new password.
        waitUntil(forget::isFinishing);
        assertEquals("密码重置成功，请重新登录", toast());

        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "newpass");
        click(login, R.id.login_button);
        next(CarActivity.class);
    }

    /** From CarActivity's bind button: the checks, the SMS code, both numbers scanned; the vehicle then listed. */
    @Test
    public void bindScannedDevice() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "123456");
        click(login, R.id.login_button);
        CarActivity cars = next(CarActivity.class);
        ListView list = (ListView) cars.findViewById(R.id.car_list);
        // The test account has two vehicles; the bind screen is opened after they load.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        click(cars, R.id.car_bind);
        BangDingActivity bind = next(BangDingActivity.class);

        click(bind, R.id.phone_btn);
        // The code button checks the device number, not a phone.
        assertEquals(app.getString(R.string.deviceempty), toast());
        submitShows(bind, R.id.car_btn, R.string.carnameempty);
        type(bind, R.id.car_name, "新车");
        submitShows(bind, R.id.car_btn, R.string.deviceempty);
        // the camera is asked for first; the scan starts once it is allowed, for the field it was asked for
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        click(bind, R.id.zxing);
        ShadowActivity.PermissionsRequest asked = shadowOf(bind).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // An empty grant-results array counts as a denial and shows the refusal toast.
        bind.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("您拒绝使用相机,无法使用该功能", toast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bind.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting starts the capture screen for the device-number field, and the scanned text
        // lands in car_ma.
        scanShown(bind, "860000000000003");
        assertEquals("860000000000003", ((TextView) bind.findViewById(R.id.car_ma)).getText().toString());
        submitShows(bind, R.id.car_btn, R.string.inputverfycode);
        click(bind, R.id.phone_btn);
        // The bind code is recorded under the device number.
        waitUntil(() -> server.lastSmsCode("860000000000003") != null);
        type(bind, R.id.car_phone_ma, server.lastSmsCode("860000000000003"));
        submitShows(bind, R.id.car_btn, R.string.inputcarnum);
        scan(bind, R.id.zxingvin, "LBV0NEWVIN0000003");
        click(bind, R.id.car_btn);
        waitUntil(bind::isFinishing);
        assertEquals(app.getString(R.string.bindsuccess), toast());
        // the VIN goes under a blank key, which xUtils drops: the server keeps no VIN
        assertEquals("", server.device("860000000000003").get("vin"));

        // The bind screen's result is handed back to the vehicle list, which reloads and shows the
        // new vehicle last.
        shadowOf(cars).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("新车", ((Location) list.getAdapter().getItem(2)).getName());
    }

    /** The checks; then the request's blank third key makes jsoup refuse it, so the app asks to retry. */
    @Test
    public void changePasswordFromSettings() throws Exception {
        SettingActivity settings = openSettings();
        click(settings, R.id.alter_pwd_btn);
        AlterPwdActivity alter = next(AlterPwdActivity.class);
        submitShows(alter, R.id.alter_pwd, R.string.inputoldpas);
        type(alter, R.id.old_pwd, "123456");
        submitShows(alter, R.id.alter_pwd, R.string.pwd_new_edit);
        type(alter, R.id.new_pwd, "654321");
        submitShows(alter, R.id.alter_pwd, R.string.pwd_new_again);
        type(alter, R.id.ok_new_pwd, "654320");
        submitShows(alter, R.id.alter_pwd, R.string.notsamepas);
        type(alter, R.id.ok_new_pwd, "654321");
        click(alter, R.id.alter_pwd);
        waitUntil(() -> app.getString(R.string.retry).equals(toast()));
        // The stored password is still the old one's MD5, so nothing changed on the server.
        assertEquals(PasswordEncoder.encode("123456"), server.user("13800000001").get("password"));
        // The change screen stays open for a retry.
        assertFalse(alter.isFinishing());
    }

    /** The voice-prompt switch is kept, About opens, the update check answers, log out returns to login. */
    @Test
    public void settingsVoiceAboutUpdateAndLogOut() throws Exception {
        // Before any login, a start goes to the login screen.
        skipStart(LoginActivity.class);
        SettingActivity settings = openSettings();
        MainActivity main = app.mainActivity;
        SwitchView voice = (SwitchView) settings.findViewById(R.id.push_btn);
        assertTrue(voice.isOpened());
        voice.performClick();
        assertFalse(voice.isOpened());
        // A fresh SettingActivity shows the switch off, so the choice was saved rather than just
        // drawn.
        assertFalse(((SwitchView) launch(SettingActivity.class).findViewById(R.id.push_btn)).isOpened());

        click(settings, R.id.About);
        AgreemenActivity about = next(AgreemenActivity.class);
        String page = shadowOf((WebView) about.findViewById(R.id.install)).getLastLoadedUrl();
        // About.html or About1.html, depending on the phone's language.
        assertTrue(page, page.matches("file:///android_asset/About1?\\.html"));

        click(settings, R.id.Update);
        waitUntil(() -> "您的软件是最新版本".equals(toast()));

        click(settings, R.id.zx);
        // Log-out asks for confirmation; l_ok confirms.
        shownDialog(R.id.l_ok).findViewById(R.id.l_ok).performClick();
        next(LoginActivity.class);
        assertFalse(app.isLoggedIn());
        assertFalse(app.getBoolean("autoLogin"));
        // Both the main screen and settings close on log-out.
        assertTrue(main.isFinishing() && settings.isFinishing());
    }

    /** A reply 102 (the account logged in on another phone) and a push of type 1 both lead to login. */
    @Test
    public void endedSessionAndLogoutPushLeadToLogin() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "123456");
        click(login, R.id.login_button);
        next(CarActivity.class);
        // Logging in elsewhere ends this session on the server. The next start gets the 102 reply
        // and shows the re-login dialog.
        logInElsewhere("13800000001", "123456");
        skipStart(CarActivity.class);
        Dialog relogin = shownDialog(R.id.d_ok);
        assertEquals(app.getString(R.string.relogintext), ((TextView) relogin.findViewById(R.id.content)).getText().toString());
        relogin.findViewById(R.id.d_ok).performClick();
        next(LoginActivity.class);

        MainActivity main = loginWithVehicle(0);
        // A push message broadcast; the extra's type "1" is what ends the session.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.MESSAGE", "您的账号已在其他设备登录")
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"1\",\"deviceNo\":\"860000000000001\"}"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已在其他设备登录", shadowOf(alert).getMessage().toString());
        // The session and auto-login are cleared before the user answers the alert.
        assertFalse(app.isLoggedIn());
        assertFalse(app.getBoolean("autoLogin"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    /** A second back press within two seconds ends the app; after two seconds the first one is forgotten. */
    @Test
    public void secondBackPressWithinTwoSecondsEndsApp() throws Exception {
        MainActivity main = loginWithVehicle(0);
        // The first press only shows the exit toast.
        assertFalse(backExits(main));
        assertEquals(app.getString(R.string.exit), toast());
        // 2.5 s passes the two-second window, so the next press counts as a first press again.
        Thread.sleep(2500);
        assertFalse(backExits(main));
        assertFalse(main.isFinishing());
        // A press within two seconds of the last one calls System.exit.
        assertTrue(backExits(main));
        assertTrue(main.isFinishing());
    }

    /** Presses Back; System.exit is stopped (a SecurityManager only around the press) and reported. */
    private boolean backExits(MainActivity main) {
        // The old manager is put back in finally, so the exit trap never outlasts one press.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, including restoring the old manager in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception carrying the status.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Reaching here means the press did not try to exit.
            return false;
        } catch (SecurityException e) {
            // The app exits with status 0.
            assertEquals("exit 0", e.getMessage());
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    /** Starts the app again, waits for the startup page, skips it and expects the given screen. */
    private void skipStart(Class<? extends Activity> expected) throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // Skipping needs the label visible; it appears only once the startup page has loaded.
        waitUntil(() -> welcome.findViewById(R.id.come_start).getVisibility() == View.VISIBLE);
        click(welcome, R.id.come_start);
        next(expected);
    }

    /** Clicks the submit button and expects the check's message. */
    private void submitShows(Activity screen, int button, int message) {
        click(screen, button);
        assertEquals(app.getString(message), toast());
    }

    /** Waits for a dialog holding the given view to show. */
    private Dialog shownDialog(int viewId) throws Exception {
        // A dialog counts only when it is showing and holds the given view, so an earlier dialog
        // is not mistaken for it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Logs in with vehicle 0 and opens Settings from the Mine tab. */
    private SettingActivity openSettings() throws Exception {
        MainActivity main = loginWithVehicle(0);
        // Tab 3 is the Mine tab; its fragment is found by tag "my" once the loop has run.
        main.onTabSelected(3);
        runFor(0);
        main.getSupportFragmentManager().findFragmentByTag("my").getView().findViewById(R.id.user_setting).performClick();
        return next(SettingActivity.class);
    }

    /** Scans text with the camera: a QR code in the luminance plane of an NV21 preview frame. */
    private void scan(Activity screen, int button, String text) throws Exception {
        click(screen, button);
        scanShown(screen, text);
    }

    /** Scans text with the capture screen that the given screen has started. */
    private void scanShown(Activity screen, String text) throws Exception {
        CaptureActivity capture = next(CaptureActivity.class);
        // The capture screen's open camera, taken by reflection so its preview callback can be
        // driven.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code's side is half the smaller preview side. For a 640x480 preview it is 240.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full Y plane plus interleaved chroma at half the size, so 1.5 bytes per
        // pixel: 640·480·3/2 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma. Only the Y plane is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Centres the code. For 640x480 with side 240, it starts at x 200, y 120; pixels
                // outside get qx or qy out of range and stay light.
                int qx = x - (size.width - side) / 2;
                int qy = y - (size.height - side) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
                // Dark modules become luminance 0, everything else 255.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Runs CaptureActivity.onPreviewFrame with this frame, which should decode it and finish.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        // Passes the capture screen's result to the screen that started it.
        shadowOf(screen).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** The same account logs in on another phone: the server starts a new session and ends this one. */
    private void logInElsewhere(String phone, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The account goes in a userId header; the body holds the password's MD5 and a push id for
        // the other phone.
        c.setRequestProperty("userId", phone);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("userPwd=" + PasswordEncoder.encode(password) + "&pnId=other").getBytes(StandardCharsets.UTF_8));
        }
        // The server answers code 0 on a login it accepted.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":0"));
    }
}
