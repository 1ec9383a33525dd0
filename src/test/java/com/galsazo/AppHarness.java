package com.galsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galsazo.activity.CarActivity;
import com.galsazo.activity.LoginActivity;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.MyData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Runs the app as it joins itself: the manifest's MyData, screens built by Robolectric and driven by
 * clicks, against the stand-in server in the same JVM through the serverUrl setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected StandInServer server;
    protected MyData app;
    private final Set<String> runningServices = new HashSet<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, so baseUrl() is the only place the real address comes from.
        server = new StandInServer(0);
        server.start();
        app = (MyData) RuntimeEnvironment.getApplication();
        // Written before any screen is built, so the app's first request already goes to this
        // server.
        pointAt(server.baseUrl());
        // the user allows what the app asks for, and the phone plays its sounds
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Every media source reports a 300 ms length with no preparation delay, so sounds can play
        // without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // the phone is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Code reading getTypeName() sees "WIFI" only because this field is set by hand.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Points the app's serverUrl setting at the given address. */
    protected void pointAt(String url) {
        // commit() writes synchronously, so the setting is in place before the next screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverUrl", url).commit();
    }

    @After
    public void stopServer() {
        // Runs after every test, so each test gets a fresh server with fresh data.
        server.stop();
    }

    /** Runs the main looper until the condition holds; requests are answered on other threads. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 15 s deadline is wall-clock time, because the server answers on real threads, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle first, so callbacks posted by answered requests run before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // A short real sleep gives the server threads time between checks.
            Thread.sleep(20);
        }
    }

    /** Lets the app's clock run on, running what falls due. */
    protected void runFor(int seconds) {
        // With 0 seconds this runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        // Services started during setup are only recorded by the shadow, so they are created here.
        runStartedServices();
        return activity;
    }

    /** As the system does: creates each service the app started, once. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // add() is false for a name already running, so a service started again is not created
            // twice.
            if (runningServices.add(name)) {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Waits for the app to start the given screen, then builds and shows it. */
    protected <T extends Activity> T next(Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        // Taking the intent consumes it, so each call to next() sees the following screen.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails at once if the app went to some other screen.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return launch(screen, started[0]);
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void click(Activity screen, int id) {
        assertNotNull(screen.findViewById(id));
        screen.findViewById(id).performClick();
    }

    /** Logs the seed owner in through the login screen and picks a vehicle (0 online, 1 offline) in CarActivity. */
    protected MainActivity loginWithVehicle(int position) throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.user_name_et, "13800000001");
        type(login, R.id.pass_word_et, "123456");
        click(login, R.id.login_button);
        CarActivity cars = next(CarActivity.class);
        final ListView list = (ListView) cars.findViewById(R.id.car_list);
        // The list fills only after the server answers, so wait until the wanted position exists.
        waitUntil(() -> list.getAdapter().getCount() > position);
        // Goes through the adapter's view, as a tap would, so the list's item click listener
        // fires.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(MainActivity.class);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
