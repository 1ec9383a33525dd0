/*
 * Hosts the four bottom tabs and swaps their fragments in the R.id.show container. onTabSelected
 * hides every fragment created so far, then either adds the chosen one on first use or shows it
 * again, so each fragment is built once and kept across tab changes. Launch intents and new
 * intents that carry a "type" extra select a tab and open AlarmActivity or InsuranceActivity. A
 * first Back press only opens a two-second window, and a second press inside it ends the process.
 * On create the activity registers itself in MyData and ActivityCollector; on destroy it leaves
 * ActivityCollector.
 */
package com.galsazo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.galsazo.R;
import com.galsazo.fragment.HomeFragment;
import com.galsazo.fragment.LiveFragment;
import com.galsazo.fragment.LocationFragment;
import com.galsazo.fragment.UserFragment;
import com.galsazo.myView.ToastUtil;
import com.galsazo.util.ActivityCollector;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements BottomNavigationBar.OnTabSelectedListener {

    private BottomNavigationBar bottomNavigationBar;
    private MyData data;
    private boolean exitPending;
    private HomeFragment homeFragment;
    private LocationFragment locationFragment;
    private UserFragment myFragment;
    private LiveFragment liveFragment;

    /**
     * Tab positions follow the addItem order in onCreate: 0 home, 1 location, 2 live, 3 user.
     * Hiding all fragments and showing the chosen one happen in a single commit, so two fragments
     * are never visible together.
     */
    @Override
    public void onTabSelected(int position) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(fragmentTransaction);// 隐藏所有的
        switch (position) {
            case 0:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    fragmentTransaction.add(R.id.show, homeFragment, "home");
                } else {
                    fragmentTransaction.show(homeFragment);
                }

                break;
            case 1:
                if (locationFragment == null) {
                    locationFragment = new LocationFragment();
                    fragmentTransaction.add(R.id.show, locationFragment, "location");
                } else {
                    fragmentTransaction.show(locationFragment);
                }
                break;

            case 2:
                if (liveFragment == null) {
                    liveFragment = new LiveFragment();
                    fragmentTransaction.add(R.id.show, liveFragment, "live");
                } else {
                    fragmentTransaction.show(liveFragment);
                }
                break;

            case 3:
                if (myFragment == null) {
                    myFragment = new UserFragment();
                    fragmentTransaction.add(R.id.show,myFragment, "my");
                } else {
                    fragmentTransaction.show(myFragment);
                }
                break;
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onTabUnselected(int position) {

    }

    @Override
    public void onTabReselected(int position) {

    }

    /**
     * super is not called, so no fragment state is saved. After recreation this avoids restored
     * fragments overlapping new ones created in onTabSelected(0).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved.
    }

    /**
     * These getters return null until their tab has been selected at least once.
     */
    public HomeFragment getHomeFragment() {
        return homeFragment;
    }
    public LocationFragment getLocationFragment() {
        return locationFragment;
    }

    public BottomNavigationBar getBottomBar() {
        return bottomNavigationBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        data = (MyData) getApplication();
        // Publishes this instance through the application object.
        data.mainActivity = this;
        ActivityCollector.addActivity(this);
        ActivityCollector.setTopActivity(this);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar
                .setTabSelectedListener(this)
                .setBarBackgroundColor(R.color.white)
                .setActiveColor("#233e75")
                .setInActiveColor("#01030F")
                .setMode(1)
                .addItem(new BottomNavigationItem(R.drawable.home_selector, "首页"))
                .addItem(new BottomNavigationItem(R.drawable.dingwei_selector, "车况"))
                .addItem(new BottomNavigationItem(R.drawable.live_selector, "发现"))
                .addItem(new BottomNavigationItem(R.drawable.my_selector, "我的"))
                .initialise();
        bottomNavigationBar.setBackgroundResource(R.color.red);
        // Called directly so that the home fragment is added and shown at start.
        onTabSelected(0);
        Intent intent = getIntent();
        if (null != intent) {
            // At launch only types 2 and 3 are acted on, while onNewIntent passes every type to
            // handleIntent.
            int type = intent.getIntExtra("type", 0);
            if (type == 2 || type == 3)
                handleIntent(intent);
        }
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to handleBackPress, and super.onKeyDown is not called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The first press sets exitPending, toasts, and schedules a Timer task that clears the flag
     * after 2000 ms on the timer's own thread. A second press inside that window finishes the
     * activity and ends the process with System.exit(0).
     */
    private void handleBackPress() {
        if (!exitPending) {
            exitPending = true;
            ToastUtil.show(getString(R.string.exit));
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
            System.gc();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so that later getIntent calls see the new extras.
        setIntent(intent);
        handleIntent(getIntent());
    }

    /**
     * Type 2 selects tab 2 and opens AlarmActivity. Any other non-zero type selects the tab with
     * that index and opens InsuranceActivity; for example, 3 selects the user tab. Type 0, the
     * default when the extra is missing, does nothing.
     */
    public void handleIntent(Intent intent) {
        int open = intent.getIntExtra("type", 0);
        if (open == 2) {
            bottomNavigationBar.selectTab(open);
            startActivity(new Intent(MainActivity.this, AlarmActivity.class));
        } else if(open != 0){
            bottomNavigationBar.selectTab(open);
            startActivity(new Intent(MainActivity.this, InsuranceActivity.class));
        }
    }

    /**
     * Only fragments that already exist are hidden; a null field means that fragment was never
     * added.
     */
    public void hideAllFragments(FragmentTransaction fragmentTransaction) {
        if (homeFragment != null) {
            fragmentTransaction.hide(homeFragment);
        }
        if (myFragment != null) {
            fragmentTransaction.hide(myFragment);
        }
        if (liveFragment != null) {
            fragmentTransaction.hide(liveFragment);
        }
        if (locationFragment != null) {
            fragmentTransaction.hide(locationFragment);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Main", "onResume");
    }
}
