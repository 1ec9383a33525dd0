/*
 * Drives a map screen that shows a tracked device's position, replays a stored track, plans a
 * route from the phone, runs a staged health check and sends remote requests. One Handler
 * sequences three self-reposting runnables: pollRunnable fetches the last position every 5 s into
 * lastPositionCallback, playRunnable steps through track points every playDelay ms, and
 * checkRunnable scores five status characters 2.5 s apart. The mode string read from "isBlur"
 * (trackMode) picks between server polling (any mode but "2") and the phone's own location client
 * (mode "2"), and the lifecycle and visibility callbacks start or stop whichever one applies.
 * Track points are paged through 15 radio-button slots whose ids equal their child index. The
 * click handler and both onCheckedChanged overrides first pass checkSimStatus.
 */
package com.galsazo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.galsazo.R;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.MyData;
import com.galsazo.http.HttpRequests;
import com.galsazo.model.Json;
import com.galsazo.model.Location;
import com.galsazo.myView.ImageRotate;
import com.galsazo.myView.Loading;
import com.galsazo.myView.ToastUtil;
import com.galsazo.overlay.DrivingRouteOverlay;
import com.galsazo.overlay.WalkingRouteOverlay;
import com.galsazo.time.DateTimePicker;
import com.galsazo.util.AlertDialogs;
import com.galsazo.util.CodeUtil;
import com.galsazo.util.CoordinateTransform;
import com.galsazo.util.CoordinateUtils;
import com.galsazo.util.DateRanges;
import com.galsazo.util.DensityUtil;
import com.galsazo.util.DialogHolder;
import com.galsazo.util.LocaleUtil;
import com.galsazo.util.LocationHelper;
import com.galsazo.util.MessageCallback;
import com.galsazo.util.OrientationSensor;
import com.galsazo.util.ResultCallback;
import com.galsazo.util.TimePickerPopup;
import com.galsazo.util.TimeToken;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 定位 Fragment，负责：
 *  - 百度地图展示实时定位、历史轨迹回放
 *  - 一键寻车、一键体检、声光报警、导航启动
 *  - 与服务端轮询上次位置、发送远程指令等功能
 */
public class LocationFragment extends BaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, OnGetGeoCoderResultListener {
    /**
     * Assigned in onCreateView before initViews runs; initViews, the callbacks and the
     * health-check code read mainActivity and myData, so both must be set first.
     */
    private MainActivity mainActivity;
    private MyData myData;

    // ====== 地图相关 ======
    private MapView mapView;
    /**
     * Taken from mapView.getMap() in initViews. clearMap, showLocationMarker and showTrack all
     * call baiduMap.clear(), which removes every overlay at once, including a route or track drawn
     * by another feature.
     */
    private BaiduMap baiduMap;
    private CheckBox myLocationBox;
    private RadioGroup locationGroup;
    private RadioButton otherButton;
    private RadioButton checkButton;
    private TextView menuButton;
    private TextView navigateButton;
    private TextView alarmButton;
    private View rootView;
    /**
     * Mirrors sideMenu's visibility for the menu button in mode "1"; onHiddenChanged hides the
     * menu and resets this flag to false so the two stay in step.
     */
    private boolean menuOpen;
    private LinearLayout sideMenu;
    /**
     * Position of the marker last drawn by showLocationMarker; the marker click handler
     * reverse-geocodes this value rather than the tapped marker's own position.
     */
    private LatLng currentLatLng;
    private RelativeLayout bottomLayout;

    // ====== 历史轨迹查询相关控件 ======
    private LinearLayout timeMenu;
    /**
     * Holds the today/yesterday choices; its listener is this fragment's RadioGroup
     * onCheckedChanged, which queries the matching day range.
     */
    private RadioGroup trackGroup;
    /**
     * Pattern comes from a string resource; the tOk branch parses the picker's text with it, so
     * the picker output must match the pattern or parse throws and the millis field keeps its old
     * value.
     */
    private SimpleDateFormat timeFormat;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Replaced on every showTimePicker call; the tOk branch reads whichever picker was shown last.
     */
    private DateTimePicker timePicker;
    private long startMillis;   // 起始时间毫秒
    private long endMillis;     // 结束时间毫秒

    // ====== 定位与方向 ======
    private LocationClient locationClient;
    /**
     * Created in initLocation and started only by setTracking(true); its callback is the one place
     * in this class that pushes MyLocationData to the map.
     */
    private OrientationSensor orientationSensor;
    private LinearLayout mapTypesLayout;
    private boolean firstLocate = true;
    /**
     * Read once from myData.isBluetoothSupported in initViews; when false, updateNaviButtons uses
     * the same layout as modes "0" and "3" whatever trackMode is.
     */
    private boolean naviEnabled;
    boolean showCustomIcon = true;          // 规划路线时显示自定义起/终点图标

    // ====== 路线规划 / 导航 / 弹窗 ======
    private RoutePlanSearch routeSearch;
    /**
     * Built lazily on the first showMapTypePopup call and reused afterwards; the map_out click
     * dismisses it.
     */
    private PopupWindow mapTypePopup;
    private PopupWindow timePickerPopup;
    /**
     * Latest dialog returned by showDialog; l_ok and l_close dismiss it, and dialogType decides
     * what l_ok does before the dismiss.
     */
    private AlertDialog dialog;

    // ====== 逆地理编码（点击 Marker 查地址） ======
    private GeoCoder geoCoder;
    /**
     * Last address from onGetReverseGeoCodeResult; it is shown in an InfoWindow above the geocoded
     * point.
     */
    private String address;
    private View infoView;

    // ====== 体检/设备信息 ======
    private TextView controlText, brakeText, motorText, engineText, powerText;
    /**
     * Labels the score as from the previous check or from this one; checkRunnable hides it while a
     * stage is running and shows it again on completion.
     */
    private TextView testStatusText;
    private TextView timeView;
    private ImageRotate controlIcon, brakeIcon, motorIcon, engineIcon, powerIcon;
    private TextView scoreText;
    private Typeface fontFace;
    /**
     * Spins while a check or repair runs; started by the tijian_btn branch and stopped on
     * completion, cancel or exitHealth.
     */
    private Loading healthLoading;
    private TextView healthBtn;     // 一键体检按钮
    private LinearLayout healthView;// 体检浮层

    // ====== 轨迹回放相关 ======
    private TextView startText;
    private TextView endText;
    /**
     * Holds the 15 disabled slot buttons built in initViews; a track is shown 15 points per page,
     * and point i sits in slot i % 15, so point 17 uses slot 2 on page 2.
     */
    private RadioGroup playbackGroup;
    private TextView playbackDateText;
    private TextView pageIndexText;
    private TextView pageCountText;
    /**
     * Page arrows; updatePlaybackPage, updatePlayButtons and the left_page/rigth_page clicks set
     * their enabled state.
     */
    private ImageView leftPage;
    private ImageView rightPage;
    private CheckBox playCheck;
    private LinearLayout trackView;

    // ====== 回放定点 / 时间 ======
    private Marker currentMarker;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment;
     * checkRunnable, pollRunnable and playRunnable all post through it, so their runs never
     * overlap.
     */
    private Handler handler = new Handler();
    private TextView healthText;

    // ====== 体检相关状态 ======
    private int score;
    private String statusCode;  // 解码后的状态串
    /**
     * latitude, longitude and accuracy hold the phone's last fix from onLocationReceived and stay
     * 0 until one arrives; the orientation listener and navigateWithBaidu reuse them.
     */
    double latitude;
    double longitude;
    private float accuracy;
    /**
     * Latest compass heading from orientationSensor, passed as the direction of the phone's
     * location arrow.
     */
    private float bearing;

    /**
     * Clicking it calls toggleMapTypes to slide the map-type panel in or out.
     */
    private RadioButton mapTypeRadio;

    // ====== 网络请求持有者 ======
    private HashMap<String, String> requestParams;

    // ====== 回调/状态 ======
    private int pickType;       // 0: 起始时间 1: 结束时间
    private int dialogType;     // 0: 声光寻车 1: 退出体检
    private DialogHolder dialogBuilder;
    private String trackMode;   // 模式（isBlur）
    protected SimpleDateFormat dateFormat;
    /**
     * Snapshot of the device number; onResume compares it with the stored value and clears the map
     * when the selected device has changed.
     */
    private String deviceNo;

    // ====== 位置查询回调 ======
    private MessageCallback lastPositionCallback = new MessageCallback() {

        // Failure text from the request layer is shown as a toast.
        @Override
        public void onMessage(String msg) {
            ToastUtil.show(msg);
        }

        @Override
        public void onMessage(Object obj) {
            // A null reply is ignored. Code 0 draws the first location, 102 opens the re-login
            // dialog, and any other code shows the server message.
            Json json = (Json) obj;
            if (json != null) {
                if (json.getCode() == 0) {
                    List<Location> locations = json.getReturnData();
                    // Stored before the empty check, so an empty reply still replaces an earlier
                    // list; navigateWithAmap then finds it empty and reports no data.
                    fetchedLocations = locations;
                    if (locations.size() == 0) {
                        ToastUtil.show(getString(R.string.nodata));
                        return;
                    }
                    // The converted list replaces locations; its first entry is drawn here and is
                    // also the target of planRoute and navigateWithBaidu.
                    locations = CoordinateUtils.convertLocations(locations);
                    LocationFragment.this.locations = locations;
                    showLocationMarker(locations.get(0).getLatitude(), locations.get(0)
                            .getLongitude(), locations.get(0).getAddress());
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                } else {
                    ToastUtil.show(json.getMessage());
                }
            }
        }
    };
    // 最近一次位置查询返回的原始数据
    public List<Location> fetchedLocations;

    private MessageCallback seekCallback = new MessageCallback() {
        @Override
        public void onMessage(String msg) {
            ToastUtil.show(msg);
        }

        @Override
        public void onMessage(Object response) {
            // Code 0 shows the success string, 102 opens the re-login dialog without a toast, and
            // other codes show the server message.
            Json json = (Json) response;
            if (json != null) {
                String msg;
                if (json.getCode() == 0) {
                    msg = myData.getString(R.string.xczlok);
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                    return;
                } else {
                    msg = json.getMessage();
                }
                ToastUtil.show(msg);
            }
        }
    };
    private MessageCallback trackCallback = new MessageCallback() {
        @Override
        public void onMessage(String msg) {
            ToastUtil.show(msg);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(Object response) {
            // A null reply shows the timeout string; code 102 opens the re-login dialog; code 1
            // shows the server message; other non-zero codes return silently.
            Json json = (Json) response;
            if (json != null) {
                if (json.getCode() == 0) {
                    List<Location> locations = (List<Location>) json.getReturnData();
                    if (locations.size() == 0) {
                        ToastUtil.show(myData.getString(R.string.nodata));
                        return;
                    }
                    if (locations != null) {
                        // The converted points go to myData.locations rather than this fragment;
                        // showTrack reads them from there, which also lets onActivityResult redraw
                        // the same track.
                        myData.locations = CoordinateUtils.convertLocations(locations);
                        showTrack();
                    }
                } else if (json.getCode() == 102) {
                    showReloginDialog();
                } else {
                    if (json.getCode() == 1) {
                        ToastUtil.show(json.getMessage());
                        return;
                    }
                    return;
                }
            } else {
                ToastUtil.show(myData.getString(R.string.timeout));
                return;
            }
        }
    };
    // 当前位置/轨迹点列表
    private List<Location> locations = new ArrayList<Location>();

    OnGetRoutePlanResultListener routeListener = new OnGetRoutePlanResultListener() {

        @Override
        public void onGetBikingRouteResult(BikingRouteResult result) {
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // A null result or any error toasts "not found". Null or an ambiguous address then
            // returns; other errors fall through the last check and draw nothing.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(getActivity(), "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
            }
            if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                // Registering the overlay as marker click listener replaces the reverse-geocode
                // handler set by showLocationMarker until that method runs again.
                DrivingRouteOverlay overlay = new DrivingOverlay(baiduMap);
                baiduMap.setOnMarkerClickListener(overlay);
                // Only the first route line is drawn, and zoomToFit frames it.
                overlay.setData(result.getRouteLines().get(0));
                overlay.redraw();
                overlay.zoomToFit();
            }
        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult result) {
        }

        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult result) {
            Log.e("", "获取公交换乘路径规划结果");
        }

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            Log.e("获取步行线路规划结果",  "获取步行线路规划结果");
            WalkingRouteOverlay overlay = new WalkingOverlay(baiduMap);
            baiduMap.setOnMarkerClickListener(overlay);
            overlay.setData(result.getRouteLines().get(0));
            overlay.redraw();
            overlay.zoomToFit();
        }
    };
    /**
     * Limits planRoute to one call per tracking session in modes other than "2": setTracking(true)
     * sets it, the first fix plans the route and clears it. It starts true, so the first fix after
     * creation also plans a route.
     */
    private boolean locateOn = true;
    /**
     * Mirrors the last onHiddenChanged value; onPause and onResume leave polling and the location
     * client alone while hidden, since onHiddenChanged already stopped them.
     */
    private boolean hidden;
    /**
     * Error results from the location helper are dropped.
     */
    private ResultCallback locationCallback = new ResultCallback() {
        @Override
        public void onResult(String error, int code) {
        }

        @Override
        public void onResult(Object result, int code) {
            // Only code 1 carries a BDLocation; any other code is ignored.
            if (code != 1) {
                return;
            } else {
                BDLocation location = (BDLocation) result;
                onLocationReceived(location);
                return;
            }
        }
    };
    /**
     * Stage machine for the health check: steps 1 to 5 each test one status character and add 20
     * points on a "0", then the run after step 5 finishes. Each run reposts itself 2500 ms later,
     * so a full check takes about 12.5 s.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (++checkStep > 5) {
                // 体检完成
                testStatusText.setText("本次体检");
                // Completion branch, reached on the sixth run when checkStep becomes 6.
                testStatusText.setVisibility(View.VISIBLE);
                // A score of 100 means all five stages passed, since each pass adds exactly 20;
                // anything lower offers the repair action.
                if (score == 100) {
                    healthBtn.setText("一键体检");
                    healthText.setText("健康");
                    healthText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                } else if (score < 100) {
                    healthText.setText("亚健康");
                    healthBtn.setText("一键修复");
                    healthText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));

                }
                healthLoading.stop();
                checkStep = 0;
                // Removes any pending copy so the machine stops here; checkStep was reset above so
                // a new check restarts at step 1.
                handler.removeCallbacks(checkRunnable);
                resetHealthIcons();

                ToastUtil.show("体检完成");
                // The score was already saved under "tfen" in step 5, so clearing it here only
                // prepares the next run.
                score = 0;

                // The previous check time is read before being overwritten, so the elapsed text
                // measures from the last check up to this one.
                long lastCheck = myData.getLong("time");
                long now = System.currentTimeMillis();
                myData.saveLong("time", now);

                // 刷新“距离上次体检”时间
                String timeStr = DateRanges.formatElapsed(lastCheck, now);
                timeView.setText(formatTimeSpan(timeStr));
                return;
            }

            // Hidden while stages run; the completion branch shows it again labeled as this check.
            testStatusText.setVisibility(View.INVISIBLE);
            switch (checkStep) {
                case 1:
                    resetHealthIcons();
                    powerIcon.setSpinning(true);
                    // Step 1 tests the last character of statusCode. For "01000" the stages read,
                    // from the end, 0, 0, 0, 1, 0: four passes give 80 and the result is the lower
                    // state.
                    boolean ok = statusCode.substring(statusCode.length() - 1,
                            statusCode.length()).equals("0");
                    if (ok) {
                        score += 20;
                        scoreText.setText(score + "");
                        powerIcon.setImage(R.mipmap.xt_gongdianover);
                        powerText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                    } else {
                        powerIcon.setImage(R.mipmap.xt_gongdianpro);
                        powerText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));

                    }
                    break;
                case 2:
                    resetHealthIcons();
                    // 动力系统
                    engineIcon.setSpinning(true);
                    // Step 2 tests the second-to-last character.
                    boolean engineOk = statusCode.substring(statusCode.length() - 2,
                            statusCode.length() - 1).equals("0");
                    if (engineOk) {
                        score += 20;
                        scoreText.setText(score + "");
                        engineIcon.setImage(R.mipmap.xt_dongliover);
                        engineText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                    } else {
                        engineIcon.setImage(R.mipmap.xt_donglipro);
                        engineText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));

                    }
                    break;
                case 3:
                    resetHealthIcons();
                    controlIcon.setSpinning(true);
                    // Step 3 tests the third character from the end.
                    boolean controlOk = statusCode.substring(statusCode.length() - 3,
                            statusCode.length() - 2).equals("0");
                    if (controlOk) {
                        score += 20;
                        scoreText.setText(score + "");
                        controlIcon.setImage(R.mipmap.xt_zhongkongover);

                        controlText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                    } else {
                        controlIcon.setImage(R.mipmap.xt_zhongkongpro);

                        controlText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
                    }
                    break;
                case 4:
                    resetHealthIcons();
                    motorIcon.setSpinning(true);
                    // Step 4 tests the fourth character from the end.
                    boolean motorOk = statusCode.substring(statusCode.length() - 4,
                            statusCode.length() - 3).equals("0");
                    if (motorOk) {
                        score += 20;
                        scoreText.setText(score + "");
                        motorIcon.setImage(R.mipmap.xt_dianjiover);
                        motorText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                    } else {
                        motorIcon.setImage(R.mipmap.xt_dianjipro);
                        motorText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
                    }
                    break;
                case 5:
                    resetHealthIcons();
                    brakeIcon.setSpinning(true);
                    // Step 5 tests the fifth character from the end, so statusCode must hold at
                    // least five characters or substring throws.
                    boolean brakeOk = statusCode.substring(statusCode.length() - 5,
                            statusCode.length() - 4).equals("0");
                    if (brakeOk) {
                        score += 20;
                        scoreText.setText(score + "");
                        brakeIcon.setImage(R.mipmap.xt_shacheover);
                        brakeText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));

                    } else {
                        brakeIcon.setImage(R.mipmap.xt_shachepro);
                        brakeText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
                    }
                    // Stored here so the tijian click can show the last score even if the screen
                    // is left before the completion run.
                    myData.saveInt("tfen", score);
                    break;
            }
            // 体检阶段切换间隔
            handler.postDelayed(checkRunnable, 2500);
        }
    };

    // ====== 体检/导航/轮询 ======
    private Runnable pollRunnable = new Runnable() {
        // Polling fetches the last position and schedules itself 5000 ms later; the request is
        // asynchronous and answers in lastPositionCallback.
        @Override
        public void run() {
            // A failed SIM check returns without reposting, which ends the polling chain until
            // something posts it again.
            if (!checkSimStatus()) {
                return;
            }
            requestLastPosition();
            handler.postDelayed(pollRunnable, 5000);
        }
    };

    // ====== 回放相关计数 ======
    private long playDelay = 500;
    /**
     * totalPages = ceil(totalPoints / 15); playIndex is the next point to play and currentPage the
     * page shown. With 31 points there are 3 pages and the last point sits in slot 0 of page 3.
     */
    private int totalPoints = 0;
    private int playIndex = 0;
    int currentPage = 1;
    private int totalPages;
    /**
     * Plays one point per run: moves the marker, shows its time, checks its slot, then reschedules
     * after playDelay, so a delay change applies from the next point.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Past the last point the run stops, restores the arrows and unchecks the play box.
            if (playIndex < totalPoints) {
                // 绘制当前点
                showPlaybackPoint(locations.get(playIndex));
                // 用新的日期
                String dateParts[] = locations.get(playIndex).getGpsDateTime().split(" ");
                // getGpsDateTime must contain a space; date and time are shown on two lines.
                playbackDateText.setText((dateParts[0] + "\n" + dateParts[1]));
                // 分组高亮当前小点位
                playbackGroup.check(playIndex++ % 15);

                // 计划下一次
                handler.postDelayed(playRunnable, playDelay);
                // playIndex has already been incremented, so reaching a multiple of 15 means the
                // next point starts a new page. From index 14, check(14) runs, playIndex becomes
                // 15 and the page moves from 1 to 2.
                if (currentPage < totalPages && playIndex % 15 == 0) {
                    // 需要新的一页高亮
                    pageIndexText.setText("第" + (++currentPage) + "页");
                }
                // 更新两端按钮可用性 & 起止标签
                updatePlaybackPage(totalPoints, currentPage);
                // Returns after scheduling; the next step runs from the handler.
                return;
            } else {
                // 播放结束
                handler.removeCallbacks(playRunnable);
                // Unchecking playCheck fires onCheckedChanged for playBtn, which removes callbacks
                // again; that is harmless here.
                updatePlayButtons();
                playCheck.setChecked(false);
                return;
            }
        }
    };

    // ====== 体检步骤 ======
    private int checkStep = 0;

    /**
     * 地图缩放到给定级别
     */
    private void showZoom(float zoom) {
        // Used by the 3D map type to zoom to level 10 after tilting.
        MapStatusUpdate zoomUpdate = MapStatusUpdateFactory.zoomTo(zoom);       //设置缩放等级
        baiduMap.setMapStatus(zoomUpdate);
    }

    /**
     * A linear interpolator keeps the slide speed even from start to end.
     */
    private void animateView(int animRes, View v) {
        Animation anim = AnimationUtils.loadAnimation(mainActivity, animRes);
        anim.setInterpolator(new LinearInterpolator());
        v.startAnimation(anim);
    }

    /**
     * Finds views, builds the 15 playback slots, sets up routing, the map and reverse geocoding,
     * then starts the location client. trackView is found before clearMap runs and trackMode
     * before updateNaviButtons, since both read them.
     */
    private void initViews(View view) {
        checkButton = (RadioButton) view.findViewById(R.id.tijian);
        healthText = (TextView) view.findViewById(R.id.tying);
        brakeText = (TextView) view.findViewById(R.id.sche);
        motorText = (TextView) view.findViewById(R.id.dji);
        controlText = (TextView) view.findViewById(R.id.kzhiqi);
        engineText = (TextView) view.findViewById(R.id.zba);
        powerText = (TextView) view.findViewById(R.id.gtian);
        testStatusText = (TextView) view.findViewById(R.id.titext);
        timeView = (TextView) view.findViewById(R.id.ti_time);
        powerIcon = (ImageRotate) view.findViewById(R.id.gongdian);
        engineIcon = (ImageRotate) view.findViewById(R.id.dongli);
        controlIcon = (ImageRotate) view
                .findViewById(R.id.zhongkong);
        motorIcon = (ImageRotate) view.findViewById(R.id.dianji);
        brakeIcon = (ImageRotate) view.findViewById(R.id.shache);
        scoreText = (TextView) view.findViewById(R.id.fenshu);
        // The font comes from the app's assets; createFromAsset throws if the file is not
        // packaged.
        fontFace = Typeface.createFromAsset(getActivity().getAssets(), "www/fonts/DISPLAY FREE TFB.ttf");
        scoreText.setTypeface(fontFace);
        healthLoading = (Loading) view.findViewById(R.id.tyanicon);
        healthBtn = (TextView) view.findViewById(R.id.tijian_btn);
        healthBtn.setOnClickListener(this);
        healthView = (LinearLayout) view.findViewById(R.id.tijianView);
        view.findViewById(R.id.tijian_exit).setOnClickListener(this);
        endText = (TextView) view.findViewById(R.id.endText);
        trackView = (LinearLayout) view.findViewById(R.id.guijiView);
        pageIndexText = (TextView) view.findViewById(R.id.index);
        pageCountText = (TextView) view.findViewById(R.id.page);
        leftPage = (ImageView) view.findViewById(R.id.left_page);
        leftPage.setOnClickListener(this);
        rightPage = (ImageView) view.findViewById(R.id.rigth_page);
        rightPage.setOnClickListener(this);
        view.findViewById(R.id.left_play).setOnClickListener(this);
        view.findViewById(R.id.rigth_play).setOnClickListener(this);
        playCheck = (CheckBox) view.findViewById(R.id.playBtn);
        playCheck.setOnCheckedChangeListener(this);
        startText = (TextView) view.findViewById(R.id.startText);
        playbackDateText = (TextView) view.findViewById(R.id.qi_time);
        playbackGroup = (RadioGroup) view.findViewById(R.id.locusPlayBack);
        // 初始化回放分段点（15个状态点位）
        for (int i = 0; i < 15; i++) {
            // Each slot is 20 dp square with a 25 px left margin and weight 1.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(DensityUtil.dpToPx(getActivity(), 20.0F), DensityUtil.dpToPx(getActivity(), 20.0F), 17.0F);
            lp.weight = 1f;
            lp.setMargins(25, 0, 0, 0);
            RadioButton rb = new RadioButton(getActivity());
            rb.setEnabled(false);
            // Ids 0 to 14 equal the child index, so check(i) and getChildAt(i) refer to the same
            // slot.
            rb.setId(i);
            rb.setButtonDrawable(R.drawable.location_radio_selector);
            rb.setLayoutParams(lp);
            playbackGroup.addView(rb);
        }
        // Moves the date label under the checked slot; this listener does not pass through
        // checkSimStatus.
        playbackGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checked) {
                RadioButton child = (RadioButton) group.getChildAt(checked);
                playbackDateText.setTranslationX(child.getX());
            }
        });
        // A child's x is only known after layout, so slot 0 is checked once the first layout pass
        // finishes and the listener removes itself so it runs only once.
        playbackGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                playbackGroup.check(0);
                playbackGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        // trackMode is read here for setup and reread in onHiddenChanged.
        trackMode = myData.getString("isBlur");
        naviEnabled = myData.isBluetoothSupported();
        // 路线搜索
        routeSearch = RoutePlanSearch.newInstance();
        // Driving results come back through routeListener.
        routeSearch.setOnGetRoutePlanResultListener(routeListener);

        deviceNo = myData.getString("deviceNo");
        mapView = (MapView) view.findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        // Starts at zoom 18 with the phone's location layer on; onStop turns the layer off and
        // onResume turns it back on.
        MapStatusUpdate zoomUpdate = MapStatusUpdateFactory.zoomTo(18f);       //设置缩放等级
        baiduMap.setMapStatus(zoomUpdate);
        baiduMap.setMyLocationEnabled(true);

        bottomLayout = (RelativeLayout) view.findViewById(R.id.xcBtm);
        locationGroup = (RadioGroup) view.findViewById(R.id.location_arr);
        otherButton = (RadioButton) view.findViewById(R.id.other);
        otherButton.setOnClickListener(this);
        view.findViewById(R.id.zhuizhong).setOnClickListener(this);
        view.findViewById(R.id.lishiguiji).setOnClickListener(this);
        view.findViewById(R.id.lishiguiji).setOnClickListener(this);
        view.findViewById(R.id.tijian).setOnClickListener(this);
        timeMenu = (LinearLayout) view.findViewById(R.id.guiji_menu);
        timeFormat = new SimpleDateFormat(getString(R.string.time_hour));

        startTimeView = (TextView) view.findViewById(R.id.starTime);
        endTimeView = (TextView) view.findViewById(R.id.endTime);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        view.findViewById(R.id.his_btn).setOnClickListener(this);
        mapTypeRadio = (RadioButton) view.findViewById(R.id.mapType);
        mapTypeRadio.setOnClickListener(this);
        myLocationBox = (CheckBox) view.findViewById(R.id.myLocation);
        trackGroup = (RadioGroup) view.findViewById(R.id.guiji_arr);
        trackGroup.setOnCheckedChangeListener(this);
        myLocationBox.setOnCheckedChangeListener(this);

        menuButton = (TextView) view.findViewById(R.id.menubtn);
        navigateButton = (TextView) view.findViewById(R.id.dhang);
        alarmButton = (TextView) view.findViewById(R.id.xche);
        sideMenu = (LinearLayout) view.findViewById(R.id.ss_menu);
        menuButton.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);
        mapTypesLayout = (LinearLayout) view.findViewById(R.id.mapTypes);
        // Every child of mapTypes shares this click handler; the map, wx and d3 ids pick the map
        // type.
        for (int i = 0; i < mapTypesLayout.getChildCount(); i++) {
            mapTypesLayout.getChildAt(i).setOnClickListener(this);
        }
        hideZoomControls();
        clearMap();
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        // The client starts at once with locationCallback, so fixes reach onLocationReceived from
        // the first one.
        locationClient = new LocationHelper().startLocation(mainActivity, locationCallback, 1);
        updateNaviButtons();
    }

    /**
     * Collects the package names of every installed package and checks membership; a null list
     * yields false.
     */
    public static boolean isAppInstalled(Activity context, String uri) {
        PackageManager manager = context.getPackageManager();
        List<PackageInfo> packages = manager.getInstalledPackages(0);

        List<String> pNames = new ArrayList<String>();
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String p = packages.get(i).packageName;
                pNames.add(p);
            }
        }
        return pNames.contains(uri);
    }

    /**
     * Keeps the current map status and changes only the overlook angle: 0 gives a flat view, -45 a
     * tilted one.
     */
    private void tiltMap(float tilt) {
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(baiduMap.getMapStatus()).overlook(tilt).build());
        baiduMap.animateMapStatus(update);
    }



    /**
     * Each compass change rebuilds MyLocationData from the newest bearing and the last fix, so the
     * arrow turns with the phone even between fixes.
     */
    private void initLocation() {
        orientationSensor = new OrientationSensor(getActivity().getApplication());
        orientationSensor.setListener(new OrientationSensor.OrientationListener() {
            @Override
            public void onOrientationChanged(float degree) {
                bearing = degree;
                MyLocationData data = new MyLocationData.Builder().accuracy(accuracy).direction(bearing)
                        .latitude(latitude).longitude(longitude).build();
                baiduMap.setMyLocationData(data);
                baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                        MyLocationConfiguration.LocationMode.NORMAL, true, null));
            }
        });
    }

    /**
     * Clears every overlay first, so a route or track vanishes. The icon depends on whether
     * trackMode is "2", the camera animates to the point, and tapping the marker starts a reverse
     * geocode answered in onGetReverseGeoCodeResult.
     */
    public void showLocationMarker(double lat, double lng, String addr) {
        baiduMap.clear();
        currentLatLng = new LatLng(lat, lng);
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(trackMode.equals("2") ? R.mipmap.dingwei_ren
                        : R.mipmap.dingwei_che);
        MarkerOptions options = new MarkerOptions().position(currentLatLng).icon(icon);
        baiduMap.addOverlay(options);

        MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(currentLatLng);
        baiduMap.animateMapStatus(update);
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLatLng));
                return true;
            }
        });
        icon.recycle();
    }



    /**
     * pickType records which field the tOk click fills, 0 for start and 1 for end; both popup
     * buttons route to this fragment's onClick.
     */
    public void showTimePicker(int type) {
        pickType = type;
        View pickerView = getActivity().getLayoutInflater().inflate(R.layout.timepicker, null);
        pickerView.findViewById(R.id.tOk).setOnClickListener(this);
        pickerView.findViewById(R.id.tNo).setOnClickListener(this);
        TimePickerPopup popup = new TimePickerPopup();
        timePickerPopup = popup.show(getActivity(), pickerView, false);
        timePicker = popup.getTimePicker();
    }

    /**
     * Sets the arrows from the page number, then marks the start and end slots with the red
     * drawable and places the start/end labels for the page shown.
     */
    public void updatePlaybackPage(int points, int page) {
        // 两端按钮可用性根据页变动
        if (page == 1) {
            // On page 1 the left arrow is off; on the last page the right arrow is off.
            leftPage.setEnabled(false);
            rightPage.setEnabled(true);
        } else {
            rightPage.setEnabled(true);
            leftPage.setEnabled(true);
        }
        if (page == totalPages) {
            rightPage.setEnabled(false);
            leftPage.setEnabled(true);
        }
        // updatePlayButtons then sets both arrows again from totalPoints alone: both off under 15
        // points, otherwise right off and left on.
        updatePlayButtons();
        // 起/终标识
        if (points < 15) {
            // Under 15 points the whole track fits one page, so both ends get the red drawable and
            // labels. With 9 points the end is slot 8.
            RadioButton start = (RadioButton) playbackGroup.getChildAt(0);
            start.setButtonDrawable(R.drawable.location_radio_red_selector);

            RadioButton end = (RadioButton) playbackGroup.getChildAt((points - 1) % 15);
            end.setButtonDrawable(R.drawable.location_radio_red_selector);

            startText.setTranslationX(start.getX());
            endText.setTranslationX(end.getX());
            endText.setText("终点");
            startText.setText("起点");
            startText.setVisibility(View.VISIBLE);
        } else {
            if (page != totalPages) {
                // A page that is not the last: the current slot (playIndex % 15) returns to the
                // normal drawable and both labels hide, except page 1 shows the start marker
                // again.
                RadioButton cur = (RadioButton) playbackGroup.getChildAt(playIndex % 15);
                cur.setButtonDrawable(R.drawable.location_radio_selector);
                startText.setVisibility(View.INVISIBLE);
                endText.setVisibility(View.INVISIBLE);
                if (page == 1) {
                    RadioButton start = (RadioButton) playbackGroup.getChildAt(0);
                    start.setButtonDrawable(R.drawable.location_radio_red_selector);

                    RadioButton end = (RadioButton) playbackGroup.getChildAt((points - 1) % 15);
                    end.setButtonDrawable(R.drawable.location_radio_selector);

                    startText.setVisibility(View.VISIBLE);
                    startText.setTranslationX(start.getX());
                }
                return;
            }
            // On the last page the final point's slot gets the red drawable and the end label; the
            // start label is hidden.
            RadioButton end = (RadioButton) playbackGroup.getChildAt((points - 1) % 15);
            end.setButtonDrawable(R.drawable.location_radio_red_selector);
            endText.setText("终点");
            endText.setTranslationX(end.getX());
            startText.setVisibility(View.INVISIBLE);
        }
        endText.setVisibility(View.VISIBLE);
    }

    /**
     * Returns early if the SIM check fails. The shared params map is cleared and refilled, times
     * are sent as millisecond strings, and the reply goes to trackCallback.
     */
    public void queryTrack(long startMillis, long endMillis) {
        if (!checkSimStatus()) {
            return;
        }
        if (requestParams == null) {
            requestParams = new HashMap<String, String>();
        }
        requestParams.clear();
        requestParams.put("deviceNo", myData.getString("deviceNo"));
        requestParams.put("startDate", String.valueOf(startMillis));
        requestParams.put("endDate", String.valueOf(endMillis));
        HttpRequests.sendRequest(true, getActivity(), "post", requestParams, myData,
                "api/vehicleTrack", trackCallback);
    }

    /**
     * Stores the fix used by the compass listener and navigateWithBaidu. Mode "2" redraws the
     * marker at the phone's position on each fix; other modes plan one route while locateOn is
     * set.
     */
    public void onLocationReceived(BDLocation location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getRadius();
            Log.e("手机位置：", latitude + "----" + longitude);
            if (location != null && mapView != null) {
                if (firstLocate) firstLocate = false;
                if (trackMode.equals("2")) {
                    showLocationMarker(latitude, longitude, null);
                    return;
                } else {
                    if (locateOn) {
                        planRoute(new LatLng(latitude, longitude));
                        locateOn = false;
                    }
                }
            } else {
                // Reached when mapView is null, which onDestroy sets, so fixes arriving after
                // destruction stop the client.
                locationClient.stop();
                return;
            }
        }
    }

    /**
     * Plans a driving route from the given point to the first entry of locations; an empty list
     * skips the search. The result arrives in routeListener.
     */
    public void planRoute(LatLng start) {
        // 从当前位置到“终点/末端位置（locations.get(0)）”
        if (locations.size() > 0) {
            // Index 0 is the point drawn by lastPositionCallback.
            LatLng end = new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude());
            PlanNode from = PlanNode.withLocation(start);
            PlanNode to = PlanNode.withLocation(end);
            routeSearch.drivingSearch(new DrivingRoutePlanOption().from(from).to(to));
        }
    }

    /**
     * Removes the previous playback marker so one marker moves along the track; the polyline and
     * start/end icons stay.
     */
    public void showPlaybackPoint(Location location) {
        if (currentMarker != null) {
            currentMarker.remove();
        }
        LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(trackMode.equals("2") ? R.mipmap.dingwei_ren
                        : R.mipmap.dingwei_che);
        MarkerOptions options = new MarkerOptions().position(pos).icon(icon);
        currentMarker = (Marker) baiduMap.addOverlay(options);
    }

    /**
     * Takes the two characters just before the last one. For "12345" the tag is "34", which
     * CodeUtil.decodeCode turns into the string checkRunnable tests. The input needs at least
     * three characters.
     */
    public void startHealthCheck(String bizStatus) {
        if (bizStatus != null) {
            // 取倒数第3、第2位字符并解码为状态码
            String tag = bizStatus.substring(bizStatus.length() - 3, bizStatus.length() - 1);
            statusCode = CodeUtil.decodeCode(tag);
            // Removing a pending run before posting keeps one stage chain; the 10 ms delay starts
            // stage 1 almost at once.
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, 10);
        }
    }

    /**
     * dialogType is saved for the l_ok branch: 0 sends the seek request, 1 exits the health view.
     */
    @SuppressWarnings("static-access")
    public void showDialog(String leftTitle, String rightTitle, int dt) {
        dialogType = dt;
        View root = mainActivity.getLayoutInflater().inflate(R.layout.customdialog, null);
        TextView title = (TextView) root.findViewById(R.id.title_text);
        title.setVisibility(View.VISIBLE);
        title.setText(leftTitle);        // 左上
        TextView des = (TextView) root.findViewById(R.id.cus_title);
        des.setText(rightTitle);        // 描述
        root.findViewById(R.id.l_ok).setOnClickListener(this);
        root.findViewById(R.id.l_close).setOnClickListener(this);
        if (dialogBuilder == null) dialogBuilder = new DialogHolder();
        dialog = dialogBuilder.showDialog(getActivity(), root);
    }

    /**
     * on=true tracks the phone and stops vehicle polling. on=false stops the phone location and
     * compass and restarts vehicle polling in modes other than "2".
     */
    public void setTracking(boolean on) {
        // Phone tracking clears the map first, resets locateOn so the next fix plans a route, and
        // closes the map-type panel if open.
        if (on) {
            if (!trackMode.equals("2")) handler.removeCallbacks(pollRunnable);
            clearMap();
            locateOn = true;
            locationClient.start();
            orientationSensor.start();
            if (mapTypesLayout.getVisibility() == View.VISIBLE) {
                animateView(R.anim.toright_anim, mapTypesLayout);
                mapTypesLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // Rechecking zhuizhong returns locationGroup to the position view when tracking is
            // turned off.
            firstLocate = true;
            locateOn = false;
            if (!trackMode.equals("2")) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 500);      // 恢复轮询车辆位置
            }
            locationClient.stop();
            orientationSensor.stop();
            clearMap();
            locationGroup.check(R.id.zhuizhong);
        }
    }

    /**
     * Same tag as startHealthCheck, but when CodeUtil.parseCode(tag) is "0" the status becomes
     * "00000", so all five stages pass and the score reaches 100.
     */
    public void parseHealthCode(String code) {
        if (code != null) {
            String tag = code.substring(code.length() - 3, code.length() - 1);
            if (CodeUtil.parseCode(tag).equals("0")) {
                code = "00000";
            } else {
                code = CodeUtil.decodeCode(tag);
            }
            statusCode = code;
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, 10);
        }
    }

    /**
     * Expects "value,unit" with at least one comma; the first part is shown in orange before the
     * rest. An empty string produces empty text.
     */
    public Spanned formatTimeSpan(String timeStr) {
        String html = "";
        if (timeStr != "") {
            String[] parts = timeStr.split(",");
            html = "距离上次体检 <font color='#ff9500'>" + parts[0] + "</font> " + parts[1];
        }

        return Html.fromHtml(html);
    }

    /**
     * Sends only the device number; the answer goes to lastPositionCallback.
     */
    public void requestLastPosition() {
        if (requestParams == null) {
        requestParams = new HashMap<String, String>();
    }
        requestParams.clear();
        requestParams.put("deviceNo", myData.getString("deviceNo"));
        HttpRequests.sendRequest(false, mainActivity, "post", requestParams, myData,
                "api/lastPosition", lastPositionCallback);
    }

    /**
     * Both arrows off when the track fits one page; otherwise right off and left on.
     */
    public void updatePlayButtons() {
        if (totalPoints < 15) {
            rightPage.setEnabled(false);
            leftPage.setEnabled(false);
        } else {
            rightPage.setEnabled(false);
            leftPage.setEnabled(true);
        }
    }

    /**
     * Hides the track panel only when it is VISIBLE, turning it INVISIBLE; onResume resumes
     * polling only in that INVISIBLE state.
     */
    public void clearMap() {
        // 清除地图覆盖物
        baiduMap.clear();
        if (trackView.getVisibility() == View.VISIBLE) {
            trackView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the points from myData.locations, resets page 1, labels the endpoints, draws the
     * polyline with start and end icons, and picks a zoom from the start-to-end distance.
     */
    public void showTrack() {
        timeMenu.setVisibility(View.GONE);
        clearMap();
        locations = myData.locations;
        trackView.setVisibility(View.VISIBLE);
        // totalPoints still holds the previous track's count here, so this resets the old end
        // slot's drawable before the new count is stored.
        if (totalPoints > 1) {
            RadioButton tail = (RadioButton) playbackGroup.getChildAt((totalPoints - 1) % 15);
            tail.setButtonDrawable(R.drawable.location_radio_selector);
            playbackGroup.check(0);
        }
        totalPoints = locations.size();
        // Ceiling division: 20 points give (20 + 14) / 15 = 2 pages.
        totalPages = (totalPoints + 15 - 1) / 15;
        if (totalPoints < 15) {
            rightPage.setEnabled(false);
            leftPage.setEnabled(false);

            RadioButton start = (RadioButton) playbackGroup.getChildAt(0);
            start.setButtonDrawable(R.drawable.location_radio_red_selector);
            RadioButton end = (RadioButton) playbackGroup.getChildAt((totalPoints - 1) % 15);
            end.setButtonDrawable(R.drawable.location_radio_red_selector);

            startText.setTranslationX(start.getX());
            endText.setTranslationX(end.getX());
            endText.setText("终点");
            startText.setText("起点");
            startText.setVisibility(View.VISIBLE);

            endText.setVisibility(View.VISIBLE);
        } else {
            RadioButton start = (RadioButton) playbackGroup.getChildAt(0);
            start.setButtonDrawable(R.drawable.location_radio_red_selector);
            startText.setTranslationX(start.getX());
            startText.setVisibility(View.VISIBLE);

            endText.setVisibility(View.INVISIBLE);
        }
        currentPage = 1;
        playIndex = 0;
        // Assumes at least one point; trackCallback returns before calling here when the list is
        // empty.
        String[] parts = locations.get(0).getGpsDateTime().split(" ");
        playbackDateText.setText(parts[0] + "\n" + parts[1]);
        pageCountText.setText("共" + totalPages + "页");
        pageIndexText.setText("第" + currentPage + "页");

        // With fewer than two points no polyline, zoom or endpoint icons are drawn, though the
        // slots and date are already set.
        if (locations != null && locations.size() >= 2) {
            List<LatLng> points = new ArrayList<LatLng>();
            for (int i = 0; i < locations.size(); i++) {
                points.add(new LatLng(locations.get(i).getLatitude(),
                        locations.get(i).getLongitude()));
            }
            // 轨迹折线
            PolylineOptions options = new PolylineOptions().width(5).color(Color.MAGENTA).points(points);
            baiduMap.addOverlay(options);
            // Distance thresholds in metres, from widest to narrowest; the index of the first
            // threshold below the distance sets the zoom.
            int[] scales = {2000000, 1000000, 500000, 200000, 100000, 50000, 25000,
                    20000, 10000, 5000, 2000, 1000, 500, 100, 50, 20, 0};
            double startLatD = locations.get(0).getLatitude();
            double startLngD = locations.get(0).getLongitude();
            double endLatD = locations.get(locations.size() - 1).getLatitude();
            double endLngD = locations.get(locations.size() - 1).getLongitude();
            LatLng large = new LatLng(startLatD, startLngD);
            LatLng small = new LatLng(endLatD, endLngD);
            LatLng mid = new LatLng((startLatD + endLatD) / 2.0, (startLngD + endLngD) / 2.0);
            // 按起终点距离选择缩放级别
            int dist = (int) DistanceUtil.getDistance(large, small);
            // The loop skips every threshold at least equal to the distance. For 3000 m it passes
            // 2000000 through 5000, stops at 2000 with idx 10, and zooms to 12. A zero distance
            // runs to idx 17 and zoom 19.
            int idx = 0;
            while (idx < 17 && scales[idx] >= dist) idx++;
            // The camera centres on the midpoint of the first and last points, not on the track's
            // bounding box.
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(mid, idx + 2);
            baiduMap.animateMapStatus(update);
            // 起点/终点图标
            BitmapDescriptor sIcon = BitmapDescriptorFactory.fromResource(R.mipmap.s);
            // Endpoint icons mark the first and last points of the track.
            BitmapDescriptor zIcon = BitmapDescriptorFactory.fromResource(R.mipmap.z);
            MarkerOptions sMarker = new MarkerOptions().position(large).icon(sIcon);
            MarkerOptions zMarker = new MarkerOptions().position(small).icon(zIcon);
            baiduMap.addOverlay(sMarker);
            baiduMap.addOverlay(zMarker);
        }

    }

    /**
     * Sends the device number; the reply goes to seekCallback.
     */
    public void requestSeek() {
        if (requestParams == null) {
        requestParams = new HashMap<String, String>();
    }
        requestParams.clear();
        requestParams.put("deviceNo", myData.getString("deviceNo"));
        HttpRequests.sendRequest(true, mainActivity, "post", requestParams, myData,
                "api/remoteSeekingVehicle", seekCallback);
    }

    /**
     * Returns to the position tab, slides the health view out, stops the stage chain and restores
     * the waiting state.
     */
    public void exitHealth() {
        locationGroup.check(R.id.zhuizhong);
        healthView.setVisibility(View.INVISIBLE);
        animateView(R.anim.toright_anim, healthView);
        healthLoading.stop();
        resetHealthIcons();
        resetHealthColors();
        handler.removeCallbacks(checkRunnable);
        healthText.setText("待体检");
        healthText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
        healthBtn.setText("一键体检");
    }

    /**
     * Stops the spin on all five stage icons; each stage calls it before starting its own spin.
     */
    public void resetHealthIcons() {
        powerIcon.setSpinning(false);
        engineIcon.setSpinning(false);
        controlIcon.setSpinning(false);
        motorIcon.setSpinning(false);
        brakeIcon.setSpinning(false);
    }

    /**
     * Restores the neutral images and text colours for all five stages.
     */
    public void resetHealthColors() {
        powerIcon.setImage(R.mipmap.xt_gongdian);
        engineIcon.setImage(R.mipmap.xt_dongli);
        controlIcon.setImage(R.mipmap.xt_zhongkong);
        motorIcon.setImage(R.mipmap.xt_dianji);
        brakeIcon.setImage(R.mipmap.xt_shache);
        brakeText.setTextColor(mainActivity.getResources().getColor(R.color.text95));
        motorText.setTextColor(mainActivity.getResources().getColor(R.color.text95));
        controlText.setTextColor(mainActivity.getResources().getColor(R.color.text95));
        engineText.setTextColor(mainActivity.getResources().getColor(R.color.text95));
        powerText.setTextColor(mainActivity.getResources().getColor(R.color.text95));
    }

    /**
     * Marks slot 0 red only on page 1 and the last point's slot red only on the last page, with
     * labels to match.
     */
    public void updatePageButtons() {
        if (currentPage == 1) {
            RadioButton first = (RadioButton) playbackGroup.getChildAt(0);
            first.setButtonDrawable(R.drawable.location_radio_red_selector);
            startText.setVisibility(View.VISIBLE);
        } else {
            RadioButton first = (RadioButton) playbackGroup.getChildAt(0);
            first.setButtonDrawable(R.drawable.location_radio_selector);
            startText.setVisibility(View.INVISIBLE);
        }
        if (currentPage == totalPages) {
            RadioButton tail = (RadioButton) playbackGroup.getChildAt((totalPoints - 1) % 15);
            tail.setButtonDrawable(R.drawable.location_radio_red_selector);
            endText.setVisibility(View.VISIBLE);
        } else {
            RadioButton tail = (RadioButton) playbackGroup.getChildAt((totalPoints - 1) % 15);
            tail.setButtonDrawable(R.drawable.location_radio_selector);
            endText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A zero time means unset, since the "other" click resets both. Rejects a missing start, a
     * missing end, equal times and an end before the start, each with its own toast.
     */
    public boolean checkTimeRange() {
        if (startMillis == 0L) {
            ToastUtil.show(this.getString(R.string.starttime));
            return false;
        } else if (endMillis == 0L) {
            ToastUtil.show(this.getString(R.string.endtime));
            return false;
        } else if (endMillis == startMillis) {
            ToastUtil.show(this.getString(R.string.timeinfo));
            return false;
        } else {
            if (endMillis < startMillis) {
                ToastUtil.show(this.getString(R.string.errortimeinfo));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The popup appears at the bottom, raised by the bottom bar's height so it sits above it. A
     * background drawable is set so outside touches can dismiss it.
     */
    public void showMapTypePopup() {
        View root = mainActivity.getLayoutInflater().inflate(R.layout.map_type, null);
        root.findViewById(R.id.gdMap).setOnClickListener(this);
        root.findViewById(R.id.baiduMap).setOnClickListener(this);
        root.findViewById(R.id.map_out).setOnClickListener(this);
        if (mapTypePopup == null) {
            mapTypePopup = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mapTypePopup.setFocusable(true);
            mapTypePopup.setOutsideTouchable(true);
            mapTypePopup.setAnimationStyle(R.style.popwinAnim);
            mapTypePopup.setBackgroundDrawable(new BitmapDrawable());
            mapTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        mapTypePopup.showAtLocation(rootView, Gravity.BOTTOM, 0, mainActivity
                .getBottomBar().getHeight());
    }

    /**
     * Request 18 with type 1 in the result redraws the track kept in myData.locations.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 18 && data != null) {
            int type = data.getIntExtra("type", 0);
            if (type == 1) {
                showTrack();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * myLocation toggles phone tracking and hides the track panel. playBtn starts or stops
     * playback.
     */
    @Override
    public void onCheckedChanged(CompoundButton cb, boolean check) {
        if (!checkSimStatus()) {
            return;
        }
        switch (cb.getId()) {
            case R.id.myLocation:
                setTracking(check);
                trackView.setVisibility(View.GONE);
                return;
            case R.id.playBtn:
                if (check) {
                    // After a finished playback the play box restarts from point 0 on page 1.
                    if (playIndex == totalPoints) {
                        currentPage = 1;
                        playIndex = 0;
                        rightPage.setEnabled(true);
                        pageIndexText.setText("第" + currentPage + "页");
                    }
                    // The first point waits a fixed 500 ms; later points use playDelay.
                    handler.postDelayed(playRunnable, 500);
                } else {
                    handler.removeCallbacks(playRunnable);
                }
                return;
        }
    }

    /**
     * today and yesterday close the custom time menu, clear the map and query that day's range.
     * Any checked change also stops playback and hides the track panel.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checked) {
        if (!checkSimStatus()) {
            return;
        }
        long start;
        long end;
        switch (checked) {
            case R.id.today:
                if (timeMenu.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, timeMenu);
                    timeMenu.setVisibility(View.GONE);
                }
                clearMap();
                start = DateRanges.startOfToday().getTime();
                end = DateRanges.endOfToday().getTime();
                queryTrack(start, end);
                break;
            case R.id.yesterday:
                if (timeMenu.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, timeMenu);
                    timeMenu.setVisibility(View.GONE);
                }
                clearMap();
                start = DateRanges.startOfYesterday().getTime();
                end = DateRanges.endOfYesterday().getTime();
                queryTrack(start, end);
                break;
        }
        // Unchecking playCheck fires onCheckedChanged for playBtn, which removes the callbacks
        // too.
        handler.removeCallbacks(playRunnable);
        playCheck.setChecked(false);
        trackView.setVisibility(View.GONE);
    }

    /**
     * A failed SIM check blocks every click handled here.
     */
    @Override
    public void onClick(View v) {
        if (!checkSimStatus()) {
            return;
        }
        switch (v.getId()) {
            // Each map-type choice closes the panel; map and wx flatten the view, d3 tilts by -45
            // and zooms to 10.
            case R.id.map:
                animateView(R.anim.toright_anim, mapTypesLayout);
                mapTypesLayout.setVisibility(View.INVISIBLE);
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                tiltMap(0f);
                return;
            case R.id.wx:
                animateView(R.anim.toright_anim, mapTypesLayout);
                mapTypesLayout.setVisibility(View.INVISIBLE);
                baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                tiltMap(0f);
                return;
            case R.id.d3:
                animateView(R.anim.toright_anim, mapTypesLayout);
                mapTypesLayout.setVisibility(View.INVISIBLE);
                baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                tiltMap(-45f);
                showZoom(10f);
                return;
            // Toggles the custom time menu and resets both times to 0, so checkTimeRange requires
            // fresh picks.
            case R.id.other:
                if (timeMenu.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, timeMenu);
                    timeMenu.setVisibility(View.GONE);
                } else {
                    animateView(R.anim.toleft_anim, timeMenu);
                    timeMenu.setVisibility(View.VISIBLE);
                }
                startMillis = 0L;
                endMillis = 0L;
                startTimeView.setText("");
                endTimeView.setText("");
                break;
            case R.id.starTime:
                showTimePicker(0);
                break;
            case R.id.endTime:
                showTimePicker(1);
                break;
            case R.id.his_btn:
                if (checkTimeRange()) {
                    queryTrack(startMillis, endMillis);
                }
                break;
            case R.id.tNo:
                timePickerPopup.dismiss();
                break;
            // Only "zh" and "en" are handled: zh uses the display text, en the date-time string.
            // Other languages leave the field unchanged, and a parse failure keeps the old millis.
            case R.id.tOk:
                if (pickType == 0) {
                    String lang = LocaleUtil.getLanguage();
                    if (lang.equals("zh")) {
                        startTimeView.setText(timePicker.getDisplayDateTime());
                        try {
                            startMillis = timeFormat.parse(timePicker.getDisplayDateTime()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (lang.equals("en")) {
                        startTimeView.setText(timePicker.getDateTimeString());
                        try {
                            startMillis = timeFormat.parse(timePicker.getDateTimeString()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    String lang = LocaleUtil.getLanguage();
                    if (lang.equals("zh")) {
                        endTimeView.setText(timePicker.getDisplayDateTime());
                        try {
                            endMillis = timeFormat.parse(timePicker.getDisplayDateTime()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (lang.equals("en")) {
                        endTimeView.setText(timePicker.getDateTimeString());
                        try {
                            endMillis = timeFormat.parse(timePicker.getDateTimeString()).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                timePickerPopup.dismiss();
                return;
            // Moving back sets playIndex to the first point of the new page; from page 3 that is
            // (2 - 1) * 15 = 15.
            case R.id.left_page:
                if (currentPage > 1) {
                    pageIndexText.setText("第" + (--currentPage) + "页");
                    playIndex = (currentPage - 1) * 15;
                    rightPage.setEnabled(true);
                    updatePageButtons();
                } else {
                    leftPage.setEnabled(false);
                }
                return;
            // playIndex is set from the page before it is incremented: page 1 to 2 gives 1 * 15 =
            // 15.
            case R.id.rigth_page:
                if (currentPage < totalPages) {
                    playIndex = currentPage * 15;
                    pageIndexText.setText("第" + (++currentPage) + "页");
                    leftPage.setEnabled(true);
                    updatePageButtons();
                } else {
                    rightPage.setEnabled(false);
                }
                return;
            // Slows playback in 250 ms steps up to 1000 ms.
            case R.id.left_play:
                if (playDelay < 1000) {
                    playDelay += 250;
                }
                return;
            // Speeds playback in 250 ms steps down to 250 ms.
            case R.id.rigth_play:
                if (playDelay > 250) {
                    playDelay -= 250;
                }
                return;
            // Opens the map-type popup; its baiduMap and gdMap entries start the two navigation
            // paths.
            case R.id.dhang:
                clearMap();

                showMapTypePopup();
                return;
            case R.id.baiduMap:
                // 百度地图导航
                navigateWithBaidu();
                return;
            case R.id.gdMap:
                // 高德地图导航
                navigateWithAmap();
                return;
            // Shows the time since the last check and the saved score. getIntDefaultOne yields 1
            // when nothing is saved; real scores are multiples of 20, so 1 is shown as 0.
            case R.id.tijian:
                String duration = DateRanges.formatElapsed(myData.getLong("time"), System.currentTimeMillis());
                timeView.setText(formatTimeSpan(duration));
                int saved = myData.getIntDefaultOne("tfen");
                scoreText.setText(saved == 1 ? "0" : (saved + ""));

                testStatusText.setText("上次体检");
                testStatusText.setVisibility(View.VISIBLE);
                healthView.setVisibility(View.VISIBLE);
                animateView(R.anim.toleft_anim, healthView);
                // In mode "2" the phone location client is paused while the health view is open.
                if (trackMode.equals("2")) locationClient.stop();
                return;
            // The button text is the state: "一键体检" starts a check, "取消体检" cancels it, "一键修复"
            // starts a repair, and any other text cancels. Stages begin only when startHealthCheck
            // or parseHealthCode is called.
            case R.id.tijian_btn:
                HomeFragment home = mainActivity.getHomeFragment();
                if (!healthBtn.getText().toString().equals("一键体检")) {
                    if (healthBtn.getText().toString().equals("取消体检")) {
                        healthBtn.setText("一键体检");
                        healthText.setText("待体检");
                        healthText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
                        score = 0;
                        checkStep = 0;
                    } else if (healthBtn.getText().toString().equals("一键修复")) {
                        // A repair needs home.getConnState() == 1; otherwise a toast reports the
                        // link is down and nothing changes.
                        if (home.getConnState() == 1) {
                            healthBtn.setText("取消修复");
                            healthText.setText("修复中...");
                            healthText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));
                            testStatusText.setVisibility(View.INVISIBLE);
                            score = 0;
                            resetHealthColors();
                            home.sendBytes("ASCTXF1");
                            Log.e("ASCTXF1", "指令已发出");
                            powerIcon.setSpinning(true);
                            healthLoading.start();
                        } else {
                            ToastUtil.show("蓝牙未连接");
                        }
                        return;
                    } else {
                        healthBtn.setText("一键体检");
                        healthText.setText("待体检");
                        healthText.setTextColor(mainActivity.getResources().getColor(R.color.text_or));
                        checkStep = 0;
                        score = 0;
                    }
                    handler.removeCallbacks(checkRunnable);
                    healthLoading.stop();
                    resetHealthIcons();
                    resetHealthColors();
                } else if (home != null) {
                    if (home.getConnState() == 1) {
                        healthBtn.setText("取消体检");
                        healthText.setText("体检中...");
                        healthText.setTextColor(mainActivity.getResources().getColor(R.color.bdw));
                        score = 0;
                        scoreText.setText(score + "");
                        resetHealthColors();
                        home.sendBytes("ASCTCK1");
                        Log.e("ASCTCK1", "指令已发出");
                        powerIcon.setSpinning(true);
                        healthLoading.start();
                    } else {
                        ToastUtil.show("蓝牙未连接");
                    }
                }
                return;
            // While a check or repair runs, exit asks first through dialogType 1; otherwise it
            // exits at once.
            case R.id.tijian_exit:
                if (healthBtn.getText().toString().equals("取消体检") || healthBtn.getText().toString().equals("取消修复")) {
                    showDialog("提示", "体检中是否退出？", 1);
                } else {
                    exitHealth();
                }
                return;
            // Confirmation uses dialogType 0, so l_ok sends the seek request.
            case R.id.xche:
                clearMap();
                showDialog("声光寻车", "你确定要启用报警提示吗", 0);
                return;
            // dialogType set by showDialog decides the action before the dialog is dismissed.
            case R.id.l_ok:
                if (dialogType == 0) {
                    requestSeek();
                    dialog.dismiss();
                } else {
                    exitHealth();
                    dialog.dismiss();
                }
                break;
            case R.id.l_close:
                dialog.dismiss();
                return;
            // Unchecking myLocation first may run setTracking(false), which restarts polling;
            // removing pollRunnable right after cancels that restart.
            case R.id.lishiguiji:
                if (mapTypesLayout.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, mapTypesLayout);
                    mapTypesLayout.setVisibility(View.INVISIBLE);
                }
                myLocationBox.setChecked(false);
                if (!trackMode.equals("2")) handler.removeCallbacks(pollRunnable);
                else locationClient.stop();
                // Emptying locations leaves planRoute and navigateWithBaidu with no target until
                // the next position reply.
                locations.clear();
                animateView(R.anim.toleft_anim, trackGroup);
                trackGroup.setVisibility(View.VISIBLE);
                timeMenu.setVisibility(View.GONE);
                return;
            // Closes the side panels, clears the map and restarts position updates: polling after
            // 200 ms, or the location client in mode "2".
            case R.id.zhuizhong:
                if (mapTypesLayout.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, mapTypesLayout);
                    mapTypesLayout.setVisibility(View.INVISIBLE);
                }
                if (trackGroup.getVisibility() == View.VISIBLE) {
                    animateView(R.anim.toright_anim, trackGroup);
                    trackGroup.setVisibility(View.GONE);
                }
                timeMenu.setVisibility(View.GONE);
                clearMap();
                if (!trackMode.equals("2")) {
                    handler.removeCallbacks(pollRunnable);
                    handler.postDelayed(pollRunnable, 200);
                } else {
                    locationClient.start();
                }
                myLocationBox.setChecked(false);
                return;
            // In modes other than "1" the menu button opens the map-type popup; in mode "1" it
            // toggles the side menu.
            case R.id.menubtn:
                if (!trackMode.equals("1")) {
                    showMapTypePopup();
                    return;
                }
                if (!menuOpen) {
                    sideMenu.setVisibility(View.VISIBLE);
                } else {
                    sideMenu.setVisibility(View.GONE);
                }
                menuOpen = !menuOpen;
                return;
            case R.id.mapType:
                toggleMapTypes();
                return;
            // Dismisses the popup only if it is showing.
            case R.id.map_out:
                if (mapTypePopup.isShowing()) {
                    mapTypePopup.dismiss();
                }
        }
    }

    /**
     * mainActivity and myData are set before initViews, and initLocation runs after it, so
     * orientationSensor exists before setTracking is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.location_fragment, null);
        mainActivity = (MainActivity) getActivity();
        myData = (MyData) mainActivity.getApplication();
        // When bluetoothOnly is set and GPS is off, the GPS prompt is shown.
        if (TimeToken.bluetoothOnly) {
            if (!isGpsEnabled(mainActivity)) showGpsDialog();
        }
        initViews(rootView);
        initLocation();
        dateFormat = new SimpleDateFormat("yy-MM-dd-HH-mm-ss");
        return rootView;
    }

    /**
     * Nulling mapView makes later location fixes stop the client in onLocationReceived.
     */
    @Override
    public void onDestroy() {
        mapView.onDestroy();
        mapView = null;
        if (!trackMode.equals("2")) handler.removeCallbacks(pollRunnable);
        orientationSensor.stop();
        super.onDestroy();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // 目前不使用正向地理编码
    }

    /**
     * On error, shows a toast; otherwise shows an InfoWindow 50 px above the geocoded point, and
     * tapping it hides it.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            ToastUtil.show(this.getString(R.string.noresult));
            return;
        }
        address = result.getAddress();
        if (address != null) {
            infoView = mainActivity.getLayoutInflater().inflate(R.layout.icon_bg, null);
            TextView text = (TextView) infoView.findViewById(R.id.iconText);
            text.setText(address);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baiduMap.hideInfoWindow();
                }
            });
            InfoWindow window = new InfoWindow(infoView, result.getLocation(), -50);
            baiduMap.showInfoWindow(window);
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        trackMode = myData.getString("isBlur");
        // The mode is reread whenever visibility changes. TimeToken.bluetoothOnly mirrors mode "2"
        // and gates the GPS prompt.
        TimeToken.bluetoothOnly = trackMode.equals("2");
        // The side menu closes on every visibility change.
        sideMenu.setVisibility(View.GONE);
        menuOpen = false;
        super.onHiddenChanged(isHidden);
        hidden = isHidden;
        if (isHidden) {
            handler.removeCallbacks(playRunnable);
            playCheck.setChecked(false);
            if (!trackMode.equals("2")) {
                handler.removeCallbacks(pollRunnable);
            } else {
                locationClient.stop();
            }
        } else {
            // On show, position updates resume unless the second child of locationGroup is
            // checked: polling after 200 ms, or the client in mode "2".
            if (!((RadioButton) locationGroup.getChildAt(1)).isChecked()) {
                if (!trackMode.equals("2")) handler.postDelayed(pollRunnable, 200);
                else locationClient.start();
            }
            if (TimeToken.bluetoothOnly) {
                if (!isGpsEnabled(mainActivity)) showGpsDialog();
            }
            updateNaviButtons();
        }
    }

    /**
     * Position updates are stopped here only when visible, since hiding already stopped them.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        if (!hidden) {
            if (!trackMode.equals("2")) {
                handler.removeCallbacks(pollRunnable);
            } else {
                locationClient.stop();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // onStop turned the phone's location layer off
        baiduMap.setMyLocationEnabled(true);
        // In modes other than "2", polling resumes after 1000 ms only while trackView is
        // INVISIBLE, the state clearMap leaves; GONE or VISIBLE skip it.
        if (!hidden) {
            if (!trackMode.equals("2")) {
                if (trackView.getVisibility() == View.INVISIBLE) {
                    handler.postDelayed(pollRunnable, 1000);
                }
            } else {
                if (locationClient != null) {
                    locationClient.start();
                }
            }
        }
        // A changed device number clears stale overlays and updates the snapshot.
        if (!deviceNo.equals(myData.getString("deviceNo"))) {
            clearMap();
            deviceNo = myData.getString("deviceNo");
        }
        super.onResume();
    }

    /**
     * The location layer and client both stop; onResume restarts them when visible.
     */
    @Override
    public void onStop() {
        baiduMap.setMyLocationEnabled(false);
        locationClient.stop();
        super.onStop();
    }

    /**
     * Uses fetchedLocations, the list stored before conversion in lastPositionCallback, and
     * converts its first point with CoordinateTransform.transform.
     */
    public void navigateWithAmap() {
        // 调起高德地图导航到车辆位置
        if (fetchedLocations == null || fetchedLocations.isEmpty()) {
            ToastUtil.show(getString(R.string.nodata));
            return;
        }
        LatLng target = CoordinateTransform.transform(new LatLng(fetchedLocations.get(0).getLatitude(),
                fetchedLocations.get(0).getLongitude()));
        Activity act = getActivity();
        // The navigation URI is launched only when the package is installed; otherwise a toast
        // appears.
        if (isAppInstalled(act, "com.autonavi.minimap")) {
            try {
                Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=" + "公司的名称（随意写）"
                        + "&poiname="
                        + "我的目的地"
                        + "&lat="
                        + target.latitude
                        + "&lon="
                        + target.longitude
                        + "&dev=" + "0");
                act.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "您尚未安装高德地图或地图版本过低", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before any fix, the start point is (0, 0), because latitude and longitude default to 0.
     */
    public void navigateWithBaidu() {
        // 构建 导航参数
        LatLng startPoint = new LatLng(latitude, longitude);
        // Navigates from the phone's last fix to the newest converted vehicle position, once one
        // is known.
        if (locations == null || locations.isEmpty()) {
            ToastUtil.show(getString(R.string.nodata));
            return;
        }
        // The end point is the first entry of locations, already converted in
        // lastPositionCallback.
        LatLng endPoint = new LatLng(locations.get(0).getLatitude(), locations.get(0).getLongitude());
        NaviParaOption para = new NaviParaOption()
                .startPoint(startPoint).endPoint(endPoint);
        try {
            // Web route support is enabled before the navigation call; if the installed map app
            // cannot navigate, the exception shows navifail.
            BaiduMapRoutePlan.setSupportWebRoute(true);
            BaiduMapNavigation.openBaiduMapNavi(para, getActivity());
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            ToastUtil.show(getString(R.string.navifail));
        }
    }

    /**
     * Modes "0" and "3", or naviEnabled false, show the navigation label with the bottom bar; mode
     * "1" shows the seek label; mode "2" shows the health tab and hides the bottom bar and
     * my-location box.
     */
    public void updateNaviButtons() {
        if (!naviEnabled || trackMode.equals("0") || trackMode.equals("3")) {
            menuButton.setText("导航");
            checkButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            myLocationBox.setVisibility(View.VISIBLE);
            ((RadioButton) locationGroup.getChildAt(0)).setButtonDrawable(
                    R.drawable.weizhi_selector1);
        } else {
            if (trackMode.equals("1")) {
                menuButton.setText("一键寻车");
                checkButton.setVisibility(View.GONE);
                myLocationBox.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                ((RadioButton) locationGroup.getChildAt(0)).setButtonDrawable(
                        R.drawable.weizhi_selector1);
            } else if (trackMode.equals("2")) {
                menuButton.setText("导航");
                checkButton.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                myLocationBox.setVisibility(View.GONE);
                ((RadioButton) locationGroup.getChildAt(0)).setButtonDrawable(
                        R.drawable.weizhi_selector);
            }
        }
    }

    public void hideZoomControls() {
        // 去除地图缩放控件
        View zoomView = mapView.getChildAt(1);
        // Hides the map view's second child when it is an ImageView or ZoomControls, then turns
        // off the SDK's zoom controls.
        if (zoomView != null
                && (zoomView instanceof ImageView || zoomView instanceof ZoomControls)) {
            zoomView.setVisibility(View.INVISIBLE);
        }
        mapView.showZoomControls(false);
    }

    /**
     * 校验 SIM 状态，状态值大于 1 时弹出提示并返回 false
     */
    public boolean checkSimStatus() {
        // A stored status above 1 shows the expiry warning and returns false; the default 0 and 1
        // pass.
        int status = myData.getIntDefaultZero("simPromptStatus");
        if (status > 1) {
            AlertDialogs.showExpiryWarning(getActivity(), 2, status);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Toggles the map-type panel, restarts position updates as zhuizhong does, unchecks my
     * location and hides the track-range group.
     */
    public void toggleMapTypes() {
        if (mapTypesLayout.getVisibility() == View.VISIBLE) {
            animateView(R.anim.toright_anim, mapTypesLayout);
            mapTypesLayout.setVisibility(View.INVISIBLE);
        } else {
            animateView(R.anim.toleft_anim, mapTypesLayout);
            mapTypesLayout.setVisibility(View.VISIBLE);
        }
        if (!trackMode.equals("2")) {
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 200);
        } else {
            locationClient.start();
        }
        myLocationBox.setChecked(false);
        if (trackGroup.getVisibility() == View.VISIBLE) {
            animateView(R.anim.toright_anim, trackGroup);
            trackGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Start and terminal icons come from this fragment's resources while showCustomIcon is true;
     * otherwise null is returned to the base overlay.
     */
    private class DrivingOverlay extends DrivingRouteOverlay {
        public DrivingOverlay(BaiduMap map) {
            super(map);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return showCustomIcon ? BitmapDescriptorFactory.fromResource(R.mipmap.wdlocat) : null;
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return showCustomIcon ? BitmapDescriptorFactory.fromResource(R.mipmap.dingwei_che) : null;
        }
    }

    /**
     * Same icon rule as DrivingOverlay, used for walking route results.
     */
    private class WalkingOverlay extends WalkingRouteOverlay {
        public WalkingOverlay(BaiduMap map) {
            super(map);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return showCustomIcon ? BitmapDescriptorFactory.fromResource(R.mipmap.wdlocat) : null;
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return showCustomIcon ? BitmapDescriptorFactory.fromResource(R.mipmap.dingwei_che) : null;
        }
    }
}
