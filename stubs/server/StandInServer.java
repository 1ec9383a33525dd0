/**
 * Stand-in for the app's backend server (not the real one): a small HTTP server on 127.0.0.1 that
 * answers the 40 endpoints the app calls (plus api/vehicleList and api/getPersonInfo) from state it
 * keeps in memory, seeded from seed.json: users and sessions, SMS codes (printed, readable with
 * lastSmsCode), devices with their bindings, vehicle state, settings, positions, alarms, messages and
 * insurance, renewal packages and orders, repair stations and appointments, feedback, the startup
 * page and the release record, and the files they point to (pictures, avatars, the APK).
 * Every reply is HTTP 200 with {code, message, returnData, returnMap}: 0 done, 1 refused, 102 no
 * live session. It reads HTTP/1.1 itself (one request per connection) rather than through the JDK's
 * com.sun.net.httpserver, which refuses request paths starting with "//" that the app sends.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import server.Http.Reply;
import server.Http.Req;

import static server.Http.fail;
import static server.Http.ok;

public class StandInServer {

    /** Paths that are answered without a live session. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("images/queryStartupPage", "api/login",
            "api/askIdentifyCodeNew", "api/register", "api/findPassword", "api/versionUpdate"));

    /** Labelled fields of an upload (realTimeUpload key, BdwTable key, alarm type raised when the value is 1). */
    private static final String[][] REPORT = {
            {"SPEED", "speed", null}, {"MILEAGE", "mileage", null}, {"NETWORK_STATE", "networkState", null},
            {"LAT", "lat", null}, {"LON", "lon", null}, {"CURRTIME", "currTime", null}, {"DID", "did", null},
            {"BURGLAR_ALARM", "burglarAlarm", "防盗报警"}, {"ACC_ALARM", "accAlarm", "ACC报警"},
            {"VIBRATION_ALARM", "vibrationAlarm", "震动报警"}, {"PHASE_ALARM", "phaseAlarm", "缺相报警"},
            {"MOVE_ALARM", "moveAlarm", "位移报警"}, {"OUTAGE_ALARM", "outageAlarm", "断电报警"},
            {"UNDERVOLTAGE_FAULT", "undervoltageFault", "欠压故障"}, {"TURN_FAULT", "turnFault", "转把故障"},
            {"CONTROL_FAULT", "controlFault", "控制器故障"}, {"EMACHINE_FAULT", "emachineFault", "电机故障"},
            {"BRAKE_FALUT", "brakeFault", "刹车故障"}, {"CRUISE_FALUT", "cruiseFault", "巡航故障"}};

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    private final Random random = new Random();
    private final int requestedPort;
    private ServerSocket socket;
    private final Map<String, Function<Req, Reply>> routes = new HashMap<>();

    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final List<Map<String, Object>> appointments = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Map<String, Object>> packages;
    private final List<Map<String, Object>> stations;
    private final List<Map<String, Object>> startupPages;
    private final Map<String, Object> release;
    private int orderCount;

    @SuppressWarnings("unchecked")
    public StandInServer(int port) {
        requestedPort = port;
        Map<String, Object> seed;
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            users.put((String) u.get("phone"), u);
        }
        for (Map<String, Object> d : (List<Map<String, Object>>) seed.get("devices")) {
            for (String k : new String[]{"positions", "alarms", "messages"}) {
                for (Map<String, Object> e : (List<Map<String, Object>>) d.get(k)) {
                    e.put("time", now - ((Number) e.remove("minutesAgo")).longValue() * 60000);
                }
            }
            devices.put((String) d.get("deviceNo"), d);
        }
        packages = (List<Map<String, Object>>) seed.get("packages");
        stations = (List<Map<String, Object>>) seed.get("stations");
        startupPages = (List<Map<String, Object>>) seed.get("startupPages");
        release = (Map<String, Object>) seed.get("release");

        routes.put("images/queryStartupPage", this::queryStartupPage);
        routes.put("api/login", this::login);
        routes.put("api/askIdentifyCodeNew", this::askIdentifyCodeNew);
        routes.put("api/register", this::register);
        routes.put("api/findPassword", this::findPassword);
        routes.put("api/askIdentifyCodeBybindingNew", this::askIdentifyCodeBybindingNew);
        routes.put("api/binding", this::binding);
        routes.put("api/vehicleList", this::vehicleList);
        routes.put("api/getPersonInfo", this::getPersonInfo);
        routes.put("api/vehicleHealth", this::vehicleHealth);
        routes.put("api/bdwRoutingInspection", this::bdwRoutingInspection);
        routes.put("api/antiTheft", r -> command(r, "guardStatus", 1));
        routes.put("api/unAntiTheft", r -> command(r, "guardStatus", 0));
        routes.put("api/startWithoutKey", r -> command(r, "lockStatus", 1));
        routes.put("api/unStartWithoutKey", r -> command(r, "lockStatus", 0));
        routes.put("api/realTimeUpload", this::realTimeUpload);
        routes.put("api/dataComplement", this::dataComplement);
        routes.put("api/lastPosition", this::lastPosition);
        routes.put("api/vehicleTrack", this::vehicleTrack);
        routes.put("api/remoteSeekingVehicle", this::remoteSeekingVehicle);
        routes.put("api/operationsManage/faultAlarmList", this::faultAlarmList);
        routes.put("api/massageListForPage", this::massageListForPage);
        routes.put("api/markMsgRead", this::markMsgRead);
        routes.put("api/getInsuranceInfo", this::getInsuranceInfo);
        routes.put("api/insurance/addInsurance", this::addInsurance);
        routes.put("api/updateInsuranceInfo", this::updateInsuranceInfo);
        routes.put("api/confirmPay", this::confirmPay);
        routes.put("api/pay", this::pay);
        routes.put("api/appAliPayResult", this::appAliPayResult);
        routes.put("api/transactionRecord", this::transactionRecord);
        routes.put("api/operationsManage/getNearRepairStation", this::getNearRepairStation);
        routes.put("api/operationsManage/subscribeRepairStation", this::subscribeRepairStation);
        routes.put("api/customerMsg", this::customerMsg);
        routes.put("api/files", this::files);
        routes.put("api/savePersonInfo", this::savePersonInfo);
        routes.put("api/repasswd", this::repasswd);
        routes.put("api/versionUpdate", this::versionUpdate);
        routes.put("api/vibrationSensitivity", r -> setting(r, "vibrationSensitivity"));
        routes.put("api/bluetoothPower", r -> setting(r, "bluetoothPower"));
        routes.put("api/ownTerminalCheck", this::ownTerminalCheck);
        routes.put("api/newTerminalCheck", this::newTerminalCheck);
        routes.put("api/terminalChange", this::terminalChange);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> serve(client), "stand-in-server-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        }, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last SMS code sent for a phone number (askIdentifyCodeNew) or a device number (binding). */
    public synchronized String lastSmsCode(String phoneOrDeviceNo) {
        return smsCodes.get(phoneOrDeviceNo);
    }

    /** Live, mutable record of a device (info, state, settings, positions, alarms, messages, insurance), for test setup. */
    public Map<String, Object> device(String deviceNo) {
        return devices.get(deviceNo);
    }

    /** Live, mutable user record (phone, password, profile), for test setup. */
    public Map<String, Object> user(String phone) {
        return users.get(phone);
    }

    /** Live, mutable release record (lastVersion, mandatory, url), for test setup. */
    public Map<String, Object> release() {
        return release;
    }

    /** Appointments stored by subscribeRepairStation (the request's parameters and the user). */
    public List<Map<String, Object>> appointments() {
        return appointments;
    }

    /** Feedback stored by customerMsg (phone, content, time). */
    public List<Map<String, Object>> feedback() {
        return feedback;
    }

    // ---------------------------------------------------------------- transport

    private void serve(Socket client) {
        try (Socket c = client) {
            Req r = Http.read(c.getInputStream());
            if (r != null) {
                respond(r, c.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private synchronized void respond(Req r, OutputStream out) throws IOException {
        try {
            byte[] file = "GET".equals(r.method) ? file(r.path) : null;
            if (file != null) {
                Http.send(out, file, r.path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
                return;
            }
            String phone = sessions.get(r.header("tokenId"));
            r.user = phone != null && phone.equals(r.header("userId")) ? phone : null;
            Function<Req, Reply> route = routes.get(r.path);
            Reply reply;
            if (route == null) {
                reply = fail("接口不存在：" + r.path);
            } else if (r.user == null && !OPEN.contains(r.path)) {
                reply = new Reply(102, "登录已失效，请重新登录");
            } else {
                reply = route.apply(r);
            }
            Http.send(out, gson.toJson(reply).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(out, gson.toJson(fail("服务器错误：" + e)).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        }
    }

    /** Bytes of a served file: an avatar, the APK of the release record, or a picture named in the seed. */
    private byte[] file(String path) throws IOException {
        if (avatars.containsKey(path)) {
            return avatars.get(path);
        }
        if (path.equals(relative((String) release.get("url")))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                // The served APK is a zip holding one text entry, not an installable Android
                // package, so Android's package installer would refuse it.
                zip.putNextEntry(new ZipEntry("stand-in.txt"));
                zip.write(("Stand-in APK, versionCode " + release.get("lastVersion")).getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        }
        List<Map<String, Object>> pictures = new ArrayList<>(stations);
        pictures.addAll(startupPages);
        for (Map<String, Object> p : pictures) {
            if (path.equals(relative((String) p.get("picPath"))) || path.equals(relative((String) p.get("url")))) {
                // Every seeded station picture or startup page is served as the same generated 90
                // by 160 gradient PNG, whatever file the seed names.
                BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 90; x++) {
                    for (int y = 0; y < 160; y++) {
                        image.setRGB(x, y, new Color(40, 120 + y / 4, 200).getRGB());
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String relative(String url) {
        return url == null ? null : url.replaceFirst("^/", "");
    }

    /** Makes a seed URL (relative to the server) absolute with this server's base URL. */
    private String absolute(Object url) {
        String u = url == null ? "" : (String) url;
        return u.isEmpty() || u.contains("://") ? u : baseUrl() + relative(u);
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : keys) {
            row.put(k, from.get(k));
        }
        return row;
    }

    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static long time(Map<String, Object> entry) {
        return ((Number) entry.get("time")).longValue();
    }

    private static Object number(String text) {
        double d = Double.parseDouble(text);
        return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }

    private String newSmsCode(String key, String sentTo) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(key, code);
        // The code is only printed to standard output and stored in smsCodes, where lastSmsCode
        // reads it. No text message is sent to any phone.
        System.out.println("SMS code for " + (key.equals(sentTo) ? key : key + " (sent to " + sentTo + ")") + ": " + code);
        return code;
    }

    private boolean codeMatches(String key, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(key));
    }

    private String newSession(String phone) {
        sessions.values().removeAll(Collections.singleton(phone));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, phone);
        return token;
    }

    @SuppressWarnings("unchecked")
    private static List<String> binders(Map<String, Object> device) {
        return (List<String>) device.get("binders");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> device, String key) {
        return (List<Map<String, Object>>) device.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> insurance(Map<String, Object> device) {
        return (Map<String, Object>) device.get("insurance");
    }

    /** The device if it is bound to the session user, else null. */
    private Map<String, Object> own(Req r, String deviceNo) {
        Map<String, Object> d = devices.get(deviceNo);
        return d != null && binders(d).contains(r.user) ? d : null;
    }

    private static Reply notOwned() {
        return fail("设备不存在或未绑定");
    }

    private static boolean online(Map<String, Object> d) {
        return ((Number) d.get("onLineStates")).intValue() == 1;
    }

    private static Map<String, Object> newest(Map<String, Object> d) {
        Map<String, Object> last = null;
        for (Map<String, Object> p : list(d, "positions")) {
            if (last == null || time(p) >= time(last)) {
                last = p;
            }
        }
        return last;
    }

    private static Map<String, Object> position(Map<String, Object> p) {
        return row("latitude", p.get("latitude"), "longitude", p.get("longitude"),
                "gpsDateTime", format(time(p), "yyyy-MM-dd HH:mm:ss"), "address", p.get("address"));
    }

    /** Applies one uploaded report (keys as in realTimeUpload) to the device: state, position, alarms. */
    private void applyReport(Map<String, Object> d, Map<String, String> f) {
        long time = System.currentTimeMillis();
        try {
            if (!f.getOrDefault("CURRTIME", "").isEmpty()) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(f.get("CURRTIME")).getTime();
            }
        } catch (ParseException ignored) {
            // no usable time: the report counts as now
        }
        String[][] state = {{"SPEED", "speed"}, {"MILEAGE", "driveMileage"}, {"BURGLAR_ALARM", "lockAlarm"},
                {"ACC_ALARM", "accAlarm"}, {"VIBRATION_ALARM", "shakeAlarm"}};
        for (String[] s : state) {
            if (f.containsKey(s[0]) && !f.get(s[0]).isEmpty()) {
                d.put(s[1], number(f.get(s[0])));
            }
        }
        if (f.containsKey("NETWORK_STATE")) {
            d.put("network", f.get("NETWORK_STATE"));
        }
        String[] faults = {"UNDERVOLTAGE_FAULT", "TURN_FAULT", "CONTROL_FAULT", "EMACHINE_FAULT", "BRAKE_FALUT"};
        if (f.containsKey(faults[0])) {
            long malfunction = 0;
            for (int bit = 0; bit < faults.length; bit++) {
                malfunction |= "1".equals(f.get(faults[bit])) ? 1 << bit : 0;
            }
            d.put("malfunction", malfunction);
        }
        for (String[] k : REPORT) {
            if (k[2] != null && "1".equals(f.get(k[0]))) {
                list(d, "alarms").add(row("time", time, "type", k[2], "content", k[2]));
            }
        }
        if (!f.getOrDefault("LAT", "").isEmpty() && !f.getOrDefault("LON", "").isEmpty()) {
            list(d, "positions").add(row("time", time, "latitude", Double.parseDouble(f.get("LAT")),
                    "longitude", Double.parseDouble(f.get("LON")), "address", ""));
        }
    }

    /** Sum of the package prices named in a comma list of goodTypes, or -1 if one is unknown. */
    private long price(Map<String, Object> d, String goodTypes) {
        long total = 0;
        for (String type : goodTypes.split(",")) {
            if (type.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> found = null;
            for (Map<String, Object> p : packages) {
                if (type.trim().equals(p.get("goodType"))) {
                    found = p;
                }
            }
            if (found == null) {
                return -1;
            }
            total += ((Number) found.get("2".equals(d.get("isBlur")) ? "blePrice" : "price")).longValue();
        }
        return total;
    }

    private static long amount(String text) {
        try {
            return Math.round(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- account

    private Reply queryStartupPage(Req r) {
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> p : startupPages) {
            Map<String, Object> page = new LinkedHashMap<>(p);
            page.put("picPath", absolute(p.get("picPath")));
            page.put("linkPath", absolute(p.get("linkPath")));
            pages.add(page);
        }
        return ok("成功").data(row("lastVersion", release.get("lastVersion"), "mandatory", release.get("mandatory"),
                "url", absolute(release.get("url")), "pageList", pages));
    }

    private Reply versionUpdate(Req r) {
        return ok("成功").data(row("lastVersion", release.get("lastVersion"), "mandatory", release.get("mandatory"),
                "url", absolute(release.get("url"))));
    }

    private Reply login(Req r) {
        Map<String, Object> u = users.get(r.header("userId"));
        if (u == null) {
            return fail("账号不存在");
        }
        if (!r.p("userPwd").equals(u.get("password"))) {
            return fail("密码错误");
        }
        u.put("pnId", r.p("pnId"));
        return ok("登录成功").data(row("tokenId", newSession(r.header("userId"))));
    }

    private Reply askIdentifyCodeNew(Req r) {
        if (r.p("phoneNumber").isEmpty()) {
            return fail("手机号不能为空");
        }
        newSmsCode(r.p("phoneNumber"), r.p("phoneNumber"));
        return ok("验证码已发送");
    }

    private Reply register(Req r) {
        String phone = r.p("name");
        if (phone.isEmpty() || r.p("userPwd").isEmpty()) {
            return fail("手机号和密码不能为空");
        }
        if (!codeMatches(phone, r.p("identifyCode"))) {
            return fail("验证码错误");
        }
        if (users.containsKey(phone)) {
            return fail("该手机号已注册");
        }
        if (!r.p("userPwd").equals(r.p("rePwd"))) {
            return fail("两次输入的密码不一致");
        }
        users.put(phone, row("phone", phone, "password", r.p("userPwd"), "nickName", phone, "buyAddress", "",
                "sex", "1", "age", 0L, "imagUrl", ""));
        return ok("注册成功").data(row("tokenId", newSession(phone)));
    }

    private Reply findPassword(Req r) {
        String phone = r.header("userId");
        Map<String, Object> u = users.get(phone);
        if (u == null) {
            return fail("账号不存在");
        }
        if (!codeMatches(phone, r.p("identifyCode"))) {
            return fail("验证码错误");
        }
        u.put("password", r.p("userPwd"));
        sessions.values().removeAll(Collections.singleton(phone));
        return ok("密码重置成功，请重新登录");
    }

    private Reply repasswd(Req r) {
        Map<String, Object> u = users.get(r.user);
        if (!r.p("userPwdOld").equals(u.get("password"))) {
            return fail("原密码错误");
        }
        String confirm = r.p("").isEmpty() ? r.p("userPwdConfirm") : r.p("");
        if (r.p("userPwdNew").isEmpty() || !confirm.isEmpty() && !confirm.equals(r.p("userPwdNew"))) {
            return fail("两次输入的密码不一致");
        }
        u.put("password", r.p("userPwdNew"));
        sessions.values().removeAll(Collections.singleton(r.user));
        return ok("密码修改成功，请重新登录");
    }

    private Reply getPersonInfo(Req r) {
        Map<String, Object> u = users.get(r.user);
        String image = (String) u.get("imagUrl");
        return ok("成功").data(row("nickName", u.get("nickName"), "phoneNumber", r.user, "buyAddress", u.get("buyAddress"),
                "url", image.isEmpty() ? "" : baseUrl() + "api/images/" + r.user + "/" + image,
                "sex", u.get("sex"), "age", u.get("age"), "imagUrl", image));
    }

    private Reply savePersonInfo(Req r) {
        Map<String, Object> u = users.get(r.user);
        u.put("nickName", r.p("nickName"));
        u.put("buyAddress", r.p("buyAddress"));
        String sex = r.params.containsKey("sex") ? r.p("sex") : r.p("");
        if (!sex.isEmpty()) {
            u.put("sex", sex);
        }
        if (!r.p("age").isEmpty()) {
            u.put("age", number(r.p("age")));
        }
        if (!r.p("url").isEmpty()) {
            u.put("imagUrl", r.p("url").substring(r.p("url").lastIndexOf('/') + 1));
        }
        return ok("修改成功");
    }

    private Reply files(Req r) {
        Object[] photo = r.parts.get("photo");
        if (photo == null) {
            return fail("请选择头像图片");
        }
        String name = ((String) photo[0]).isEmpty() ? "avatar.jpg" : (String) photo[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        avatars.put("api/images/" + r.user + "/" + name, (byte[]) photo[1]);
        users.get(r.user).put("imagUrl", name);
        return ok("头像上传成功").map("imagUrl", name).map("url", baseUrl() + "api/images/" + r.user + "/" + name);
    }

    private Reply customerMsg(Req r) {
        if (r.p("content").isEmpty()) {
            return fail("反馈内容不能为空");
        }
        feedback.add(row("phone", r.user, "content", r.p("content"), "time", System.currentTimeMillis()));
        return ok("感谢您的反馈");
    }

    // ---------------------------------------------------------------- vehicles

    private Reply vehicleList(Req r) {
        Reply reply = ok("成功");
        for (Map<String, Object> d : devices.values()) {
            if (binders(d).contains(r.user)) {
                Map<String, Object> v = pick(d, "deviceNo", "isBlur", "vin", "model", "drivingRange", "bluetoothChipType",
                        "simPromptStatus", "mainPhone", "apiVersion", "name");
                v.put("isMain", binders(d).get(0).equals(r.user));
                v.put("imagUrl", absolute(d.get("imagUrl")));
                reply.data(v);
            }
        }
        return reply;
    }

    private Reply askIdentifyCodeBybindingNew(Req r) {
        Map<String, Object> d = devices.get(r.p("deviceNo"));
        if (d == null) {
            return fail("设备不存在");
        }
        String mainPhone = (String) d.get("mainPhone");
        newSmsCode(r.p("deviceNo"), mainPhone.isEmpty() ? r.user : mainPhone);
        return ok("验证码已发送");
    }

    private Reply binding(Req r) {
        Map<String, Object> d = devices.get(r.p("deviceNo"));
        if (d == null) {
            return fail("设备不存在");
        }
        if (!codeMatches(r.p("deviceNo"), r.p("checkCode"))) {
            return fail("验证码错误");
        }
        if (binders(d).contains(r.user)) {
            return fail("该设备已绑定");
        }
        if (binders(d).isEmpty()) {
            d.put("mainPhone", r.user);
        }
        binders(d).add(r.user);
        if (!r.p("name").isEmpty()) {
            d.put("name", r.p("name"));
        }
        if (!r.p("").isEmpty()) {
            d.put("vin", r.p(""));
        }
        return ok("绑定成功");
    }

    private Reply vehicleHealth(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        Map<String, Object> state = pick(d, "onLineStates", "direction", "electric", "speed", "continuation",
                "driveMileage", "guardStatus", "lockStatus", "accAlarm", "lockAlarm", "shakeAlarm", "malfunction", "network");
        Map<String, Object> last = newest(d);
        if (last != null) {
            state.putAll(position(last));
        }
        return ok("成功").data(state);
    }

    private Reply bdwRoutingInspection(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        return online(d) ? ok("设备在线") : fail("设备不在线");
    }

    /** Sets guardStatus or lockStatus of an online device. */
    private Reply command(Req r, String key, long value) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        if (!online(d)) {
            return fail("设备不在线，指令无法下发");
        }
        d.put(key, value);
        return ok("指令已发出");
    }

    private Reply remoteSeekingVehicle(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        return online(d) ? ok("寻车指令已发出") : fail("设备不在线，指令无法下发");
    }

    private Reply setting(Req r, String key) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        if (r.p(key).isEmpty()) {
            return fail("参数不能为空");
        }
        d.put(key, number(r.p(key)));
        return ok("设置成功");
    }

    private Reply realTimeUpload(Req r) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : r.p("message").split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                fields.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        Map<String, Object> d = own(r, fields.getOrDefault("DID", ""));
        if (d == null) {
            return notOwned();
        }
        applyReport(d, fields);
        return ok("上传成功");
    }

    @SuppressWarnings("unchecked")
    private Reply dataComplement(Req r) {
        Object[] file = r.parts.get("dataFile");
        if (file == null) {
            return fail("没有上传文件");
        }
        int count = 0;
        for (String line : new String((byte[]) file[1], StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            for (Map<String, Object> rec : (List<Map<String, Object>>) gson.fromJson(line, List.class)) {
                Map<String, String> fields = new HashMap<>();
                for (String[] k : REPORT) {
                    if (rec.get(k[1]) != null) {
                        fields.put(k[0], String.valueOf(rec.get(k[1])));
                    }
                }
                Map<String, Object> d = own(r, fields.getOrDefault("DID", ""));
                if (d != null) {
                    if (rec.get("accOpen") != null && !String.valueOf(rec.get("accOpen")).isEmpty()) {
                        d.put("lockStatus", number(String.valueOf(rec.get("accOpen"))));
                    }
                    applyReport(d, fields);
                    count++;
                }
            }
        }
        return ok("已补传" + count + "条数据");
    }

    private Reply lastPosition(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        Map<String, Object> last = newest(d);
        return last == null ? ok("暂无数据") : ok("成功").data(position(last));
    }

    private Reply vehicleTrack(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        long start = amount(r.p("startDate"));
        long end = amount(r.p("endDate"));
        if (start < 0 || end < start) {
            return fail("时间范围错误");
        }
        List<Map<String, Object>> track = new ArrayList<>();
        for (Map<String, Object> p : list(d, "positions")) {
            if (time(p) >= start && time(p) <= end) {
                track.add(p);
            }
        }
        track.sort(Comparator.comparingLong(StandInServer::time));
        Reply reply = ok(track.isEmpty() ? "暂无数据" : "成功");
        for (Map<String, Object> p : track) {
            reply.data(position(p));
        }
        return reply;
    }

    private Reply ownTerminalCheck(Req r) {
        Map<String, Object> d = own(r, r.p("oldDevId"));
        if (d == null) {
            return notOwned();
        }
        return binders(d).get(0).equals(r.user) ? ok("设备校验通过") : fail("您不是该设备的主用户");
    }

    private Reply newTerminalCheck(Req r) {
        Map<String, Object> d = devices.get(r.p("newDevId"));
        if (d == null) {
            return fail("新设备不存在");
        }
        return binders(d).isEmpty() ? ok("新设备校验通过") : fail("新设备已被绑定");
    }

    /** Moves the binding, settings, history and services of the old device to an unbound new one. */
    private Reply terminalChange(Req r) {
        Reply check = ownTerminalCheck(r);
        if (check.code != 0) {
            return check;
        }
        check = newTerminalCheck(r);
        if (check.code != 0) {
            return check;
        }
        Map<String, Object> old = devices.get(r.p("oldDevId"));
        Map<String, Object> fresh = devices.get(r.p("newDevId"));
        if (!codeMatches((String) old.get("mainPhone"), r.p("checkCode"))) {
            return fail("验证码错误");
        }
        for (String k : new String[]{"name", "vin", "mainPhone", "binders", "vibrationSensitivity", "bluetoothPower",
                "simPromptStatus", "positions", "alarms", "messages", "insurance"}) {
            Object moved = old.get(k);
            old.put(k, fresh.get(k));
            fresh.put(k, moved);
        }
        for (Map<String, Object> o : orders) {
            if (r.p("oldDevId").equals(o.get("did"))) {
                o.put("did", r.p("newDevId"));
            }
        }
        sessions.values().removeAll(Collections.singleton(r.user));
        return ok("设备更换成功，请重新登录");
    }

    // ---------------------------------------------------------------- alarms and messages

    private Reply faultAlarmList(Req r) {
        Map<String, Object> d = own(r, r.p("did"));
        if (d == null) {
            return notOwned();
        }
        long start = amount(r.p("startTime"));
        long end = amount(r.p("endTime"));
        if (start < 0 || end < start) {
            return fail("时间范围错误");
        }
        List<Map<String, Object>> alarms = new ArrayList<>(list(d, "alarms"));
        alarms.sort(Comparator.comparingLong(StandInServer::time).reversed());
        Reply reply = ok("成功");
        for (Map<String, Object> a : alarms) {
            if (time(a) >= start && time(a) <= end) {
                @SuppressWarnings("unchecked")
                List<Object> group = (List<Object>) reply.returnMap.computeIfAbsent((String) a.get("type"), k -> new ArrayList<>());
                group.add(row("time", format(time(a), "yyyy-MM-dd HH:mm:ss"), "content", a.get("content")));
            }
        }
        return reply;
    }

    private Reply massageListForPage(Req r) {
        Map<String, Object> d = own(r, r.p("did"));
        if (d == null) {
            return notOwned();
        }
        int size = r.p("pageSize").isEmpty() ? 10 : Integer.parseInt(r.p("pageSize"));
        int page = r.p("page").isEmpty() ? 1 : Integer.parseInt(r.p("page"));
        List<Map<String, Object>> messages = new ArrayList<>(list(d, "messages"));
        messages.sort(Comparator.comparingLong(StandInServer::time).reversed());
        List<Object> slice = new ArrayList<>();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(messages.size(), page * size); i++) {
            Map<String, Object> m = messages.get(i);
            slice.add(row("id", m.get("id"), "isRead", m.get("isRead"), "title", m.get("title"), "content", m.get("content"),
                    "linkPath", absolute(m.get("linkPath")), "createTimeStr", format(time(m), "yyyy-MM-dd HH:mm"),
                    "createTime", format(time(m), "yyyy-MM-dd HH:mm:ss")));
        }
        return ok(slice.isEmpty() ? "没有更多消息了" : "成功").map("sum", messages.size()).map("messageList", slice);
    }

    private Reply markMsgRead(Req r) {
        for (Map<String, Object> d : devices.values()) {
            if (binders(d).contains(r.user)) {
                for (Map<String, Object> m : list(d, "messages")) {
                    if (r.p("id").equals(m.get("id"))) {
                        m.put("isRead", 1L);
                        return ok("成功");
                    }
                }
            }
        }
        return fail("消息不存在");
    }

    // ---------------------------------------------------------------- insurance, renewal, payment

    private Reply getInsuranceInfo(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        Map<String, Object> info = new LinkedHashMap<>(insurance(d));
        info.put("vin", d.get("vin"));
        info.put("terNumber", d.get("deviceNo"));
        return ok("成功").data(info);
    }

    private Reply addInsurance(Req r) {
        Map<String, Object> d = own(r, r.p("terNumber"));
        if (d == null) {
            return notOwned();
        }
        if (r.p("name").isEmpty() || r.p("cardNumber").isEmpty()) {
            return fail("姓名和身份证号不能为空");
        }
        Map<String, Object> ins = insurance(d);
        ins.put("insuranceStatus", 1L);
        ins.put("backResult", "");
        ins.put("policyHolderUserName", r.p("name"));
        ins.put("insuredUserName", r.p("name"));
        ins.put("cardNumber", r.p("cardNumber"));
        ins.put("phoneNumber", r.user);
        return ok("投保信息已提交，请等待审核");
    }

    private Reply updateInsuranceInfo(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        if (!codeMatches((String) d.get("mainPhone"), r.p("verificationCode"))) {
            return fail("验证码错误");
        }
        Map<String, Object> ins = insurance(d);
        ins.put("insuredUserName", r.p("nameInsured"));
        ins.put("phoneNumber", r.p("phoneInsured"));
        ins.put("cardNumber", r.p("cardNumInsured"));
        return ok("被保人信息修改成功");
    }

    private Reply confirmPay(Req r) {
        Map<String, Object> d = own(r, r.p("did"));
        if (d == null) {
            return notOwned();
        }
        Map<String, Object> ins = insurance(d);
        long status = ((Number) ins.get("insuranceStatus")).longValue();
        boolean insured = status == 2;
        long price = price(d, r.p("packageType"));
        boolean matches = price > 0 && price == amount(r.p("totalAmount"));
        String message = insured ? (matches ? "校验成功" : "您选中的套餐与规定的金额不符")
                : status == 0 ? "首次投保免费赠送" : "车辆保险状态异常，暂不能续费";
        return ok(message).data(row("initialInsurance", insured, "isInitialInsurance", insured,
                "checkSuccess", matches, "isCheckSuccess", matches, "insuranceStatus", status == 0 ? 4L : status,
                "name", ins.get("insuredUserName"), "idnumber", ins.get("cardNumber"), "phone", ins.get("phoneNumber")));
    }

    private Reply pay(Req r) {
        Map<String, Object> d = own(r, r.p("did"));
        if (d == null) {
            return notOwned();
        }
        long price = price(d, r.p("goodType"));
        if (price <= 0 || price != amount(r.p("totalAmount"))) {
            return fail("支付金额与套餐不符");
        }
        long now = System.currentTimeMillis();
        String orderNumber = format(now, "yyyyMMddHHmmss") + String.format("%04d", ++orderCount);
        orders.add(row("orderNumber", orderNumber, "did", d.get("deviceNo"), "goodType", r.p("goodType"),
                "type", r.p("goodType").split(",")[0], "name", r.p("name"), "idnumber", r.p("IDNumber"),
                "phone", r.p("phone"), "payType", r.p("payType"), "cost", price,
                "time", format(now, "yyyy-MM-dd HH:mm:ss"), "status", "0"));
        if ("1".equals(r.p("payType"))) {
            // These WeChat Pay fields are fixed or made-up values. The sign field is the text
            // STANDIN rather than a signature computed over the other fields, as WeChat Pay
            // requires, so WeChat would not accept a PayReq built from them.
            return ok("下单成功").map("appid", "wxstandin").map("partnerid", "1900000001")
                    .map("prepayid", "wx" + orderNumber).map("package", "Sign=WXPay")
                    .map("noncestr", UUID.randomUUID().toString().replace("-", ""))
                    .map("timestamp", String.valueOf(now / 1000)).map("sign", "STANDIN").map("orderNumber", orderNumber);
        }
        // The Alipay order string is likewise signed with the fixed text STANDIN instead of a
        // key-based signature. The amount is written as the whole price followed by .00.
        return ok("下单成功").map("alipay", "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + orderNumber
                + "&total_amount=" + price + ".00&subject=" + r.p("goodType") + "&sign=STANDIN");
    }

    private Reply appAliPayResult(Req r) {
        for (Map<String, Object> o : orders) {
            Map<String, Object> d = own(r, (String) o.get("did"));
            if (d != null && r.p("orderNumber").equals(o.get("orderNumber"))) {
                boolean paid = "1".equals(r.p("zhiAppNumber"));
                o.put("status", paid ? "1" : "2");
                if (paid && Arrays.asList(((String) o.get("goodType")).split(",")).contains("0")) {
                    d.put("simPromptStatus", 0L);
                }
                return ok(paid ? "支付成功" : "支付失败");
            }
        }
        return fail("订单不存在");
    }

    /** The device's paid orders, newest first. */
    private Reply transactionRecord(Req r) {
        if (own(r, r.p("did")) == null) {
            return notOwned();
        }
        Reply reply = ok("成功");
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (r.p("did").equals(orders.get(i).get("did")) && "1".equals(orders.get(i).get("status"))) {
                reply.data(orders.get(i));
            }
        }
        return reply;
    }

    // ---------------------------------------------------------------- repair stations

    private Reply getNearRepairStation(Req r) {
        Map<String, Object> d = own(r, r.p("deviceNo"));
        if (d == null) {
            return notOwned();
        }
        Map<String, Object> last = newest(d);
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map<String, Object> s : stations) {
            Map<String, Object> station = new LinkedHashMap<>(s);
            station.put("url", absolute(s.get("url")));
            if (last != null) {
                station.put("distance", distance(((Number) last.get("latitude")).doubleValue(),
                        ((Number) last.get("longitude")).doubleValue(), ((Number) s.get("latitude")).doubleValue(),
                        ((Number) s.get("longitude")).doubleValue()));
            }
            answer.add(station);
        }
        if (last != null) {
            answer.sort(Comparator.comparingLong(s -> (Long) s.get("distance")));
        }
        Reply reply = ok("成功");
        answer.forEach(reply::data);
        return reply;
    }

    private Reply subscribeRepairStation(Req r) {
        if (own(r, r.p("deviceNo")) == null) {
            return notOwned();
        }
        for (Map<String, Object> s : stations) {
            if (s.get("id").equals(r.p("repairStationId"))) {
                Map<String, Object> appointment = new LinkedHashMap<>(r.params);
                appointment.put("user", r.user);
                appointments.add(appointment);
                return ok("预约成功");
            }
        }
        return fail("维修站不存在");
    }
}
