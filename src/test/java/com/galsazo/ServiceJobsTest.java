/*
 * Drives the app's service screens end to end under Robolectric against a local test server,
 * checking both what each screen shows and what the server stores afterwards. Each test first
 * edits the server's records for one device, logs in with a vehicle, and opens a screen from a tab
 * of the main activity. It then clicks, types, scans or pushes, and waits for asynchronous loads
 * to settle. Helpers open the screens, read view text, feed activity results back, and block
 * System.exit while a screen closes. The tests share only the main-activity field, which each test
 * assigns itself, and the records are edited before the screen that loads them is opened.
 */
package com.galsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.foamtrace.photopicker.PhotoPickerActivity;
import com.galsazo.activity.AgreemenActivity;
import com.galsazo.activity.AlarmActivity;
import com.galsazo.activity.AlterUserActivity;
import com.galsazo.activity.BuyRecord;
import com.galsazo.activity.DeviceChangeActivity;
import com.galsazo.activity.FanKuiActivity;
import com.galsazo.activity.InsuranceActivity;
import com.galsazo.activity.InsuranceBG;
import com.galsazo.activity.IntegralDetailActivity;
import com.galsazo.activity.LoginActivity;
import com.galsazo.activity.MainActivity;
import com.galsazo.activity.Messgae;
import com.galsazo.activity.MileageListActivity;
import com.galsazo.activity.MsgDetails;
import com.galsazo.activity.MyInsurance;
import com.galsazo.activity.RenewActivity;
import com.galsazo.activity.RenewInfo;
import com.galsazo.activity.ServiceActivity;
import com.galsazo.activity.WeiXiuActivity;
import com.galsazo.activity.YUYueActivity;
import com.galsazo.adapter.MessageAdapter;
import com.galsazo.time.WheelView;
import com.galsazo.zxing.CaptureActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/** Alarms, messages, insurance, renewal, service, profile and push jobs. */
public class ServiceJobsTest extends AppHarness {
    /**
     * Device number that every test's vehicle is bound to; the alarm, message and insurance
     * records all hang off this device on the server.
     */
    private static final String DEVICE = "860000000000001";
    /**
     * Account phone number; the server keeps SMS codes and user records under it, and the
     * device-change screen shows its last four digits.
     */
    private static final String OWNER = "13800000001";
    /**
     * Main screen of the logged-in session; each test assigns it before openFromTab or
     * openInsurance, which both use it.
     */
    private MainActivity main;

    @Test
    public void alarmStatisticsByDayWeekMonthAndCustomDay() throws Exception {
        // Four alarm types on today, 3, 8 and 40 days back, so the day, week, month and custom
        // filters each keep a different subset.
        LocalDate today = LocalDate.now();
        Map<String, LocalDate> days = new LinkedHashMap<>();
        days.put("断电报警", today);
        days.put("震动报警", today.minusDays(3));
        days.put("位移报警", today.minusDays(8));
        days.put("欠压故障", today.minusDays(40));
        List<Map<String, Object>> alarms = records("alarms");
        // The server's list is edited in place before login, so the screen's first load sees
        // exactly these four alarms.
        alarms.clear();
        // Each alarm is stamped at noon local time, so a filter boundary at midnight cannot move
        // it to the neighbouring day.
        days.forEach((type, day) -> alarms.add(alarm(type, day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())));

        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_alarm);
        AlarmActivity screen = next(AlarmActivity.class);
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.expandable);
        assertGroups(list, typesOn(days, today::equals));
        click(screen, R.id.b_zhou);
        // Week filter starts on Monday of this week: on a Wednesday (value 3) the start is today
        // minus 2 days. The 3-day-old alarm is kept only from Thursday on, and the 8-day-old one
        // never is.
        assertGroups(list, typesOn(days, d -> !d.isBefore(today.minusDays(today.getDayOfWeek().getValue() - 1))));
        click(screen, R.id.b_yue);
        // Month filter compares the first day of each month, so the 3- and 8-day-old alarms drop
        // out early in a month.
        assertGroups(list, typesOn(days, d -> d.withDayOfMonth(1).equals(today.withDayOfMonth(1))));

        // custom day: refused before a day is picked, then the day 40 days back
        click(screen, R.id.time);
        // Tapping the time control opens a popup window holding the start-time field and the query
        // button.
        View range = shadowOf(app).getLatestPopupWindow().getContentView();
        range.findViewById(R.id.his_btn).performClick();
        // Querying before a start time is picked is refused with this toast and leaves the list as
        // it was.
        assertEquals(app.getString(R.string.start_time_null), toast());
        range.findViewById(R.id.starTime).performClick();
        View picker = shadowOf(app).getLatestPopupWindow().getContentView();
        // The custom day is the 40-day-old alarm, so only that type may remain after the query.
        LocalDate day = days.get("欠压故障");
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(day.getYear() - 2015);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(day.getMonthValue() - 1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(day.getDayOfMonth() - 1);
        // Confirming the wheels writes the picked date back into the range popup's start-time
        // field.
        picker.findViewById(R.id.tOk).performClick();
        // The year wheel's first item is taken as 2015, which is why the year index above
        // subtracts 2015.
        assertTrue(text(range, R.id.starTime).startsWith(day.getYear() + "年"));
        range.findViewById(R.id.his_btn).performClick();
        assertGroups(list, typesOn(days, day::equals));
    }

    @Test
    public void messagesPagesRefreshAndReadWithLink() throws Exception {
        List<Map<String, Object>> messages = records("messages");
        // Record index 12, the thirteenth, is the one the list shows first, so a link path is
        // added to it before the screen loads.
        Map<String, Object> newest = messages.get(12);
        newest.put("linkPath", "notice/13.html");
        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_message);
        Messgae screen = next(Messgae.class);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.bugList)).getRefreshableView();
        // The pull-to-refresh list wraps the message adapter in a header/footer adapter, so the
        // adapter is unwrapped to count only messages.
        MessageAdapter adapter = (MessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        runFor(1);
        // The first page holds 10 of the 13 messages; the remaining 3 arrive with the next page.
        waitUntil(() -> adapter.getCount() == 10);
        assertEquals("您的车辆已行驶1000公里，建议保养。", adapter.getItem(0).getContext());

        // opening the unread newest message clears its dot, here and on the server
        idle();
        View row = list.getChildAt(0);
        TextView title = (TextView) row.findViewById(R.id.title_mess);
        // Index 2 of getCompoundDrawables is the right-hand drawable, the unread dot on the title.
        assertTrue(title.getCompoundDrawables()[2] != null);
        list.performItemClick(row, 0, 0);
        assertNull(title.getCompoundDrawables()[2]);
        MsgDetails details = next(MsgDetails.class);
        // The server marks the record read with the Long 1 once the details screen reports it.
        waitUntil(() -> Long.valueOf(1).equals(newest.get("isRead")));
        assertEquals("消息详情", text(details, R.id.title_context));
        assertEquals("保养提醒", text(details, R.id.msgTitle));
        assertEquals("您的车辆已行驶1000公里，建议保养。", text(details, R.id.msgContent).trim());
        // The link shown is the server's base URL followed by the record's link path.
        assertEquals(server.baseUrl() + "notice/13.html", text(details, R.id.urlText));
        click(details, R.id.urlText);
        // Tapping the link starts a screen that receives the full URL in the "type" extra.
        assertEquals(server.baseUrl() + "notice/13.html", shadowOf(app).getNextStartedActivity().getStringExtra("type"));

        // scrolled to the end: the next page, the last 3
        list.setSelection(9);
        idle();
        // The list's private scroll listener is read by reflection and called with
        // SCROLL_STATE_IDLE, as if scrolling had stopped with row 9 in view; that is what triggers
        // the next page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> adapter.getCount() == 13);
        assertEquals("欢迎使用", adapter.getItem(12).getTitle());

        // pulled down at the top: page 1 again, with a new message first
        Map<String, Object> fresh = new HashMap<>(messages.get(0));
        fresh.put("id", "14");
        fresh.put("title", "新消息");
        fresh.put("time", System.currentTimeMillis());
        messages.add(fresh);
        list.setSelection(0);
        idle();
        // Move distance for the pull: starting at y=20 and moving 100 dp further. At density 1.0
        // the finger goes to y=120, at 2.0 to y=220.
        float pulled = 20 + 100 * app.getResources().getDisplayMetrics().density;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, pulled, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, pulled, 0));
        waitUntil(() -> adapter.getCount() == 10 && "新消息".equals(adapter.getItem(0).getTitle()));
        // The message read above is now second and keeps its read flag after page 1 is reloaded.
        assertEquals(1, adapter.getItem(1).getIsRead());
    }

    @Test
    public void insurancePolicyAsTheServerHoldsIt() throws Exception {
        main = loginWithVehicle(0);
        // Status 2 shows the insured person's details; statuses 1, 3 and 4 are checked below.
        MyInsurance insured = openInsurance(2);
        waitUntil(() -> "投保信息".equals(text(insured, R.id.in_insurtext_title)));
        assertEquals(View.VISIBLE, insured.findViewById(R.id.text_linear).getVisibility());
        assertEquals("张三", text(insured, R.id.insuredUserName));
        assertEquals("330102199001011234", text(insured, R.id.cardNumber));
        assertEquals("LBV1A2B3C4D5E6F70", text(insured, R.id.vin));
        assertEquals(DEVICE, text(insured, R.id.terNumber));

        MyInsurance review = openInsurance(1);
        assertEquals(app.getString(R.string.policyreview), text(review, R.id.in_text));

        // The rejection reason is set before the status-3 screen loads it, and it is shown after
        // the backreason label.
        insurance().put("backResult", "身份证照片不清晰");
        MyInsurance rejected = openInsurance(3);
        assertEquals(app.getString(R.string.policyback), text(rejected, R.id.in_texts));
        assertEquals(app.getString(R.string.backreason) + "身份证照片不清晰", text(rejected, R.id.in_text));

        // Status 4 shows the content block and hides the details block.
        MyInsurance stopped = openInsurance(4);
        assertEquals(View.VISIBLE, stopped.findViewById(R.id.in_content).getVisibility());
        assertEquals(View.GONE, stopped.findViewById(R.id.text_linear).getVisibility());
    }

    @Test
    public void resubmitInsuranceAfterRejection() throws Exception {
        main = loginWithVehicle(0);
        MyInsurance policy = openInsurance(3);
        click(policy, R.id.in_btn);
        // The start intent is only peeked, so next() can still take it; it is needed later to hand
        // the form's result back.
        Intent opened = shadowOf(app).peekNextStartedActivity();
        InsuranceActivity form = next(InsuranceActivity.class);
        // The form checks its fields in a fixed order: name present, name in Chinese characters,
        // ID present, ID valid, clause read. Each step fixes exactly one failing check.
        assertRefused(form, R.id.insuranceBtn, app.getString(R.string.realname));
        type(form, R.id.realName, "Li Si");
        assertRefused(form, R.id.insuranceBtn, app.getString(R.string.realcn_name));
        type(form, R.id.realName, "李四");
        assertRefused(form, R.id.insuranceBtn, app.getString(R.string.idnum));
        // 17 characters, one short of a full ID number, so the legalid check refuses it.
        type(form, R.id.IDnumber, "33010219900101123");
        assertRefused(form, R.id.insuranceBtn, app.getString(R.string.legalid));
        type(form, R.id.IDnumber, "33010219850505432X");
        assertRefused(form, R.id.insuranceBtn, "请阅读保险条款");
        click(form, R.id.clausebtn);
        click(form, R.id.insuranceBtn);
        waitUntil(form::isFinishing);
        assertEquals("投保信息已提交，请等待审核", toast());
        // After submission the server holds status 1, the same status the review screen above
        // shows.
        assertEquals(1L, insurance().get("insuranceStatus"));
        assertEquals("李四", insurance().get("insuredUserName"));
        assertEquals("33010219850505432X", insurance().get("cardNumber"));
        // Feeding the form's result to the policy screen makes that screen finish as well.
        shadowOf(policy).receiveResult(opened, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(policy.isFinishing());
    }

    @Test
    public void changeInsuredPersonWithSmsCode() throws Exception {
        main = loginWithVehicle(0);
        MyInsurance policy = openInsurance(2);
        // the policy screen keeps this button hidden; its click handler still opens the form
        assertEquals(View.GONE, policy.findViewById(R.id.insur_btn).getVisibility());
        click(policy, R.id.insur_btn);
        InsuranceBG form = next(InsuranceBG.class);
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.bbrnotnull));
        type(form, R.id.bbr_edit, "Wang");
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.realcn_name));
        type(form, R.id.bbr_edit, "王五");
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.idnum));
        type(form, R.id.number_edit, "1234");
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.legalid));
        type(form, R.id.number_edit, "110101199203031234");
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.inputphonenum));
        assertRefused(form, R.id.code_btn, app.getString(R.string.inputphonenum));
        type(form, R.id.phone_edit, "13900000009");
        assertRefused(form, R.id.insurance_btn, app.getString(R.string.inputverfiycode));
        // a refused or failed code request leaves the code button usable
        String mainPhone = app.getString("mainPhone");
        app.saveString("mainPhone", "");
        click(form, R.id.code_btn);
        waitUntil(() -> "手机号不能为空".equals(toast()));
        assertTrue(form.findViewById(R.id.code_btn).isEnabled());
        app.saveString("mainPhone", mainPhone);
        // Port 1 on the loopback address fails the request; the button must be enabled again
        // afterwards.
        pointAt("http://127.0.0.1:1/");
        click(form, R.id.code_btn);
        waitUntil(() -> form.findViewById(R.id.code_btn).isEnabled());
        pointAt(server.baseUrl());
        click(form, R.id.code_btn);
        // The SMS code is kept under the account phone, not the number typed into the form.
        waitUntil(() -> server.lastSmsCode(OWNER) != null);
        type(form, R.id.code_edit, server.lastSmsCode(OWNER));
        click(form, R.id.insurance_btn);
        waitUntil(form::isFinishing);
        assertEquals(app.getString(R.string.insur_ok), toast());
        assertEquals("王五", insurance().get("insuredUserName"));
        assertEquals("13900000009", insurance().get("phoneNumber"));
        assertEquals("110101199203031234", insurance().get("cardNumber"));
    }

    @Test
    public void renewAndPayThenPurchaseRecord() throws Exception {
        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_renew);
        RenewActivity renew = next(RenewActivity.class);
        ListView packages = (ListView) renew.findViewById(R.id.renList);
        // getView with a null convertView builds a fresh row for package 0 without relying on
        // layout.
        View row = packages.getAdapter().getView(0, null, packages);
        assertEquals("电动车盗抢保障服务费", text(row, R.id.renew_title));
        assertEquals("￥50", text(row, R.id.renew_money));
        // The package is ticked; the confirmation total below includes its ￥50.
        row.findViewById(R.id.renew_check).performClick();

        // confirm SIM 30 + package 50; both billing stand-ins (WeChat, Alipay) answer unpaid
        click(renew, R.id.buyBtn);
        // The confirmation is a second RenewActivity started on top of the package list.
        RenewActivity confirm = next(RenewActivity.class);
        assertEquals("确认信息", text(confirm, R.id.title_context));
        assertEquals("总计：￥80", text(confirm, R.id.zMoeny));
        assertEquals("张三", text(confirm, R.id.bx_name));
        click(confirm, R.id.wx);
        click(confirm, R.id.moenyBtn);
        waitUntil(() -> "支付失败".equals(toast()));
        // Clearing toasts keeps the earlier failure toast from satisfying the next check.
        ShadowToast.reset();
        click(confirm, R.id.zfb);
        click(confirm, R.id.moenyBtn);
        // A failed payment on the second method still opens the purchase records.
        next(BuyRecord.class);
        assertEquals("支付失败", toast());

        // paid this time: the result is reported and the purchase (only it) shows in the records
        click(renew, R.id.buyBtn);
        confirm = next(RenewActivity.class);
        // With PayTask's next result set to "9000", the pay screen reports success.
        PayTask.setNextResultForTest("9000");
        click(confirm, R.id.moenyBtn);
        BuyRecord records = next(BuyRecord.class);
        assertEquals("支付成功", toast());
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.bugList)).getRefreshableView();
        runFor(1);
        // The adapter's count includes footer views, so it is waited on until at least one record
        // appears past them.
        waitUntil(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        // Exactly one record: the two unpaid attempts above leave none.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        View record = list.getAdapter().getView(0, null, list);
        assertEquals("SIM卡套餐", text(record, R.id.buy_type));
        assertEquals("￥80元", text(record, R.id.buy_cost));
        list.performItemClick(record, 0, 0);
        RenewInfo info = next(RenewInfo.class);
        assertEquals("SIM卡商品", text(info, R.id.title_type));
        assertEquals("80元", text(info, R.id.ok_moneth));
        assertEquals("张三", text(info, R.id.bx_name));
    }

    @Test
    public void nearbyRepairStationsAndBooking() throws Exception {
        main = loginWithVehicle(0);
        openFromTab(2, "live", R.id.live_weixiu);
        ListView list = (ListView) next(WeiXiuActivity.class).findViewById(R.id.wx_list);
        // Two stations are loaded; the rows below show the nearer one, 1 km away, first and the
        // other at 9 km.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View nearest = list.getAdapter().getView(0, null, list);
        assertEquals("西湖电动车维修站", text(nearest, R.id.m_userName));
        assertEquals("1km", text(nearest, R.id.m_jili));
        assertEquals("9km", text(list.getAdapter().getView(1, null, list), R.id.m_jili));
        list.performItemClick(nearest, 0, 0);

        YUYueActivity booking = next(YUYueActivity.class);
        assertRefused(booking, R.id.y_btn, app.getString(R.string.picktime));
        click(booking, R.id.yTimeBtn);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Confirming the picker unchanged leaves a time that is not in the future, which the
        // booking refuses with wrongtime.
        picker.findViewById(R.id.tOk).performClick();
        assertRefused(booking, R.id.y_btn, app.getString(R.string.wrongtime));
        // The same dialog instance is reopened, so its year wheel is read from the picker fetched
        // above.
        click(booking, R.id.yTimeBtn);
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        // One year ahead puts the booking time after now, which the subscribeDate check below
        // relies on.
        year.setCurrentItem(year.getCurrentItem() + 1);
        picker.findViewById(R.id.tOk).performClick();
        click(booking, R.id.y_btn);
        waitUntil(booking::isFinishing);
        assertEquals(app.getString(R.string.yuyuesuccess), toast());
        Map<String, Object> appointment = server.appointments().get(0);
        // The station id sent is that of the row tapped above.
        assertEquals("1", appointment.get("repairStationId"));
        assertEquals("维修", appointment.get("subscribeType"));
        assertEquals("无法启动", appointment.get("problemDiscription"));
        // subscribeDate is sent as a string of epoch milliseconds.
        assertTrue(Long.parseLong((String) appointment.get("subscribeDate")) > System.currentTimeMillis());
    }

    @Test
    public void helpPagesHotlineWebPageAndFeedback() throws Exception {
        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_service);
        ServiceActivity service = next(ServiceActivity.class);
        click(service, R.id.s_fangdao);
        // The help entry starts the page viewer with the asset URL in "type" and the heading in
        // "title".
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AgreemenActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/fangdao.html", page.getStringExtra("type"));
        assertEquals("防盗说明", page.getStringExtra("title"));
        click(service, R.id.phone);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        // the web page viewer: title, page and the page's dial bridge
        AgreemenActivity viewer = launch(AgreemenActivity.class, page);
        assertEquals("防盗说明", text(viewer, R.id.title_context));
        WebView web = (WebView) viewer.findViewById(R.id.install);
        assertEquals("file:///android_asset/fangdao.html", shadowOf(web).getLastLoadedUrl());
        ((AgreemenActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).tel("4000000000");
        assertEquals("tel:4000000000", shadowOf(app).getNextStartedActivity().getDataString());
        // turning the phone recreates the page and ends no process (System.exit is refused here)
        withoutExit(() -> Robolectric.buildActivity(AgreemenActivity.class, page).setup().recreate());

        click(service, R.id.fankui_layout);
        FanKuiActivity feedback = next(FanKuiActivity.class);
        assertRefused(feedback, R.id.fankuibtn, app.getString(R.string.contentempty));
        type(feedback, R.id.fankui_id, "希望增加夜间模式");
        click(feedback, R.id.fankuibtn);
        waitUntil(feedback::isFinishing);
        assertEquals(app.getString(R.string.feedbacksuccess), toast());
        // The server stores the feedback text exactly as typed.
        assertEquals("希望增加夜间模式", server.feedback().get(0).get("content"));
    }

    @Test
    public void replaceDeviceFromBindingHelpPage() throws Exception {
        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_service);
        click(next(ServiceActivity.class), R.id.s_car);
        AgreemenActivity page = next(AgreemenActivity.class);
        WebView web = (WebView) page.findViewById(R.id.install);
        assertEquals("file:///android_asset/bindcar.html", shadowOf(web).getLastLoadedUrl());
        // the page's link calls window.android.showAndroid()
        ((AgreemenActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).showAndroid();
        DeviceChangeActivity change = next(DeviceChangeActivity.class);
        // The prompt shows the account phone's last four digits, 0001.
        assertEquals("短信验证码发送到尾号0001手机上请注意查收", text(change, R.id.phoneDevId));
        // Tapping next before any scan does not move on; the old device is accepted only after the
        // scan below.
        click(change, R.id.devicebtn);
        scan(change, R.id.zxingvin, DEVICE);
        click(change, R.id.devicebtn);
        // The new-device section appears once the old device number is accepted.
        waitUntil(() -> change.findViewById(R.id.new_device).getVisibility() == View.VISIBLE);

        // the server refuses a new device that is bound already
        scan(change, R.id.vinNew, "860000000000002");
        click(change, R.id.devicebtn);
        waitUntil(() -> "新设备已被绑定".equals(toast()));
        scan(change, R.id.vinNew, "860000000000003");
        click(change, R.id.devicebtn);
        // An unbound device brings up the SMS-code section.
        waitUntil(() -> change.findViewById(R.id.phoneCode).getVisibility() == View.VISIBLE);
        click(change, R.id.phone_btn);
        waitUntil(() -> server.lastSmsCode(OWNER) != null);
        type(change, R.id.car_phone_ma, server.lastSmsCode(OWNER));
        assertTrue(change.findViewById(R.id.devicebtn).isEnabled());
        // A successful change closes this screen and the help page, and leads back to login; exit
        // is blocked while that happens.
        withoutExit(() -> {
            click(change, R.id.devicebtn);
            waitUntil(change::isFinishing);
        });
        assertEquals("设备更换成功，请重新登录", toast());
        assertTrue(page.isFinishing());
        // Auto-login is cleared so the next start asks for credentials again.
        assertFalse(app.getBoolean("autoLogin"));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The owner now binds only the new device, and the old device has no binders left.
        assertEquals(Arrays.asList(OWNER), server.device("860000000000003").get("binders"));
        assertEquals(Arrays.asList(), server.device(DEVICE).get("binders"));
    }

    @Test
    public void profileAvatarAndSave() throws Exception {
        // a picture in the phone's Pictures folder, large enough for the picker's 250 KB minimum
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Random RGB pixels barely compress: 400 by 400 pixels at 3 bytes each is 480,000 bytes
        // raw, so the PNG stays well above 250 KB.
        BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        // A fixed seed writes the same picture on every run.
        Random random = new Random(1);
        for (int i = 0; i < 400 * 400; i++) {
            noise.setRGB(i % 400, i / 400, random.nextInt());
        }
        ImageIO.write(noise, "png", new File(pictures, "me.png"));

        main = loginWithVehicle(0);
        openFromTab(3, "my", R.id.user_info);
        AlterUserActivity profile = next(AlterUserActivity.class);
        assertEquals("车主", text(profile, R.id.a_user_name));
        assertEquals(OWNER, text(profile, R.id.a_phone));
        assertTrue(((RadioButton) profile.findViewById(R.id.a_nan)).isChecked());
        assertTrue(((RadioButton) profile.findViewById(R.id.a_30_50)).isChecked());

        click(profile, R.id.a_imag_linear);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.xiangce).performClick();
        Intent pick = shadowOf(app).peekNextStartedActivity();
        PhotoPickerActivity picker = next(PhotoPickerActivity.class);
        // The picker's grid is found by searching its window, with no view id needed.
        GridView grid = gridIn(picker.getWindow().getDecorView());
        // One item: the picture written above is the only one in Pictures.
        assertEquals(1, grid.getAdapter().getCount());
        // The click is dispatched with a null view, since only the position is used to pick the
        // item.
        grid.performItemClick(null, 0, 0);
        // The picker's result is fed back to the profile screen, which uploads the chosen file.
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> "头像上传成功".equals(toast()));
        // The server keeps the uploaded file's name as the avatar URL.
        assertEquals("me.png", server.user(OWNER).get("imagUrl"));
        // Glide fades the loaded picture in over the placeholder; a failed load shows the placeholder alone
        ImageView avatar = (ImageView) profile.findViewById(R.id.a_image);
        waitUntil(() -> avatar.getDrawable() instanceof TransitionDrawable);

        // the save sends the sex under a blank key: jsoup refuses it and the app shows nothing
        type(profile, R.id.a_user_name, "新昵称");
        click(profile, R.id.a_save);
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after the
        // save task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(15, TimeUnit.SECONDS));
        // Runs the save's main-thread completion before checking the result.
        idle();
        // The latest toast is still the upload one: the save showed none of its own.
        assertEquals("头像上传成功", toast());
        assertFalse(profile.isFinishing());
        // The nickname on the server is unchanged.
        assertEquals("车主", server.user(OWNER).get("nickName"));
    }

    @Test
    public void pointsRulesAndMileageRanking() throws Exception {
        main = loginWithVehicle(0);
        openFromTab(2, "live", R.id.live_integral);
        assertEquals(app.getString(R.string.scorerule), text(next(IntegralDetailActivity.class), R.id.title_context));
        openFromTab(2, "live", R.id.live_mileage);
        MileageListActivity ranking = next(MileageListActivity.class);
        assertEquals("排行", text(ranking, R.id.title_context));
        ListView list = (ListView) ranking.findViewById(R.id.m_mileage);
        View first = list.getAdapter().getView(0, null, list);
        // The first ranking row is rank 1 at 2860 km.
        assertEquals("1", text(first, R.id.mileage_rank));
        assertEquals("2860km", text(first, R.id.mileage_km));
    }

    @Test
    public void pushCommandAndAlarmNotification() throws Exception {
        // A single recent alarm, so the statistics screen opened from the notification should list
        // exactly this type.
        records("alarms").clear();
        records("alarms").add(alarm("震动报警", System.currentTimeMillis()));
        main = loginWithVehicle(0);

        // type 2: a command for the vehicle, kept for the Bluetooth lock
        push("EROOTLOCK1", "{\"type\":\"2\",\"deviceNo\":\"" + DEVICE + "\"}");
        // A type 2 push is stored under "zhiling" plus the device number, as the device number and
        // the message joined by a comma.
        assertEquals(DEVICE + ",EROOTLOCK1", app.getString("zhiling" + DEVICE));

        // type 4: an alarm notification that opens alarm statistics
        push("车辆发生震动", "{\"type\":\"4\"}");
        // The alarm push posts notification id 0, carrying the message as its text.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("车辆发生震动", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Launching the main screen with the notification's saved intent starts alarm statistics
        // on top of it.
        MainActivity opened = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        AlarmActivity statistics = next(AlarmActivity.class);
        assertEquals(2, opened.getBottomBar().getCurrentSelectedPosition());
        assertGroups((ExpandableListView) statistics.findViewById(R.id.expandable), new TreeSet<>(Arrays.asList("震动报警")));
    }

    /**
     * Runs every task queued on the main looper, including posted UI work and results of finished
     * background jobs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tab of the main screen and taps one of its entries. */
    private void openFromTab(int tab, String tag, int entry) {
        // The tab switch commits its fragment asynchronously; idle makes it present before it is
        // looked up by tag.
        main.onTabSelected(tab);
        idle();
        main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(entry).performClick();
    }

    /** Sets the policy status on the server and opens "my insurance" from the "mine" tab. */
    private MyInsurance openInsurance(long status) throws Exception {
        // The status is written before the screen opens, because the screen reads the policy once
        // on load.
        insurance().put("insuranceStatus", status);
        openFromTab(3, "my", R.id.user_insurance);
        return next(MyInsurance.class);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String key) {
        return (List<Map<String, Object>>) server.device(DEVICE).get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> insurance() {
        // The server's live policy map: tests set its status before opening a screen and read the
        // app's submissions from it afterwards.
        return (Map<String, Object>) server.device(DEVICE).get("insurance");
    }

    private static Map<String, Object> alarm(String type, long time) {
        Map<String, Object> alarm = new HashMap<>();
        alarm.put("type", type);
        // The alarm's content repeats its type; the screen groups alarms by type.
        alarm.put("content", type);
        alarm.put("time", time);
        return alarm;
    }

    /** The scanner answers the screen's scan button with a device number. */
    private void scan(Activity screen, int button, String deviceNo) {
        click(screen, button);
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("deviceNo", deviceNo));
    }

    /** JPush's broadcast of a custom message to the app. */
    private void push(String message, String extra) {
        // The category and package are set to the app's own package, so only the app's receivers
        // get the broadcast; idle lets the receiver's posted work run.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("cn.jpush.android.MESSAGE", message)
                .putExtra("cn.jpush.android.EXTRA", extra));
        idle();
    }

    private void assertRefused(Activity screen, int button, String message) {
        // Expects the latest toast to be this message; a click that raises no toast would compare
        // against an older one.
        click(screen, button);
        assertEquals(message, toast());
    }

    private void assertGroups(ExpandableListView list, Set<String> expected) throws Exception {
        // Polls until the shown groups match, since the list fills after an asynchronous load.
        waitUntil(() -> groups(list).equals(expected));
    }

    private static Set<String> groups(ExpandableListView list) {
        // Sets of group names make the check ignore order and duplicates; each group must be a
        // String or the cast throws.
        Set<String> shown = new TreeSet<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            shown.add((String) adapter.getGroup(i));
        }
        return shown;
    }

    /**
     * Collects the alarm types whose day passes the filter, for comparison with the groups on
     * screen.
     */
    private static Set<String> typesOn(Map<String, LocalDate> days, Predicate<LocalDate> range) {
        Set<String> types = new TreeSet<>();
        days.forEach((type, day) -> {
            if (range.test(day)) {
                types.add(type);
            }
        });
        return types;
    }

    private static String text(Activity screen, int id) {
        // Searches the whole window's view tree, so any view in the activity can be read.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null when the tree has
     * none.
     */
    private static GridView gridIn(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = gridIn(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    /**
     * Unlike Runnable, it lets a step throw checked exceptions such as the ones waitUntil and
     * launch declare.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step with System.exit refused (AgreemenActivity.onDestroy calls it). */
    private static void withoutExit(Step step) throws Exception {
        // The current manager is saved so the finally block can put it back even if the step
        // fails.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Any exit attempt throws instead, so the test process keeps running.
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            step.run();
        } finally {
            System.setSecurityManager(before);
        }
    }
}
