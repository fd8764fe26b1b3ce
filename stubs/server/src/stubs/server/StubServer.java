// Replacement of the app's servers for local runs and tests (stubs/server/): one local HTTP port
// serving the settings endpoint, the base API, the gateway API, the update JSON, the update APK,
// profile images and the heatmap, plus a few /stub/... entries standing in for the other side of
// the real system (customers, dispatcher, admins). State lives in memory, seeded from seed.json;
// XMPP messages go through the local prosody (stubs/xmpp/) as the replacement's own account.
// Entry points: StubServer.start(port, seed) / start(port, seed, xmppHost, xmppPort, xmppService),
// baseUrl(), stop(); main() for stubs/start.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * All state is plain maps and lists; handle and call change it only while holding this object's
 * lock, and the XMPP messages a request queues on its Reply are sent after that lock is released
 * (a reconnect in setupXmpp takes it again).
 */
@SuppressWarnings("unchecked")
public final class StubServer {
    /** The text the app sends as a server test; the server answers it over XMPP (msgType 15). */
    public static final String PING = "MJar7Am";

    /**
     * http and pool live from start until stop; baseUrl is built from the port actually bound.
     */
    private HttpServer http;
    private ExecutorService pool;
    private String baseUrl;
    /**
     * Directory for uploaded files; ownUploads marks a temp directory that stop deletes, while a
     * directory named by the stub.uploads property is kept.
     */
    private final Path uploads;
    private final boolean ownUploads;
    /**
     * Set by main; when on, each request is printed with its status.
     */
    private boolean verbose;

    /**
     * The seed's "server" object, which holds the XMPP account names and passwords, and its
     * "update" object, which /stub/update changes in place.
     */
    private final Map<String, Object> server, update;
    /**
     * The seed's lists, changed in place by the routes; keys starting with '_' are this class's
     * bookkeeping, and Json.pub drops them from replies.
     */
    private final List<Map<String, Object>> drivers, orders, plans, messages;
    private final Map<String, String> codes = new HashMap<>();    // phone -> last SMS code
    private final Map<String, String> tokens = new HashMap<>();   // gateway token -> phone
    private final List<Object> events = new ArrayList<>();        // Log/LogXmpp, xmppCallBack
    private final List<Object> files = new ArrayList<>();         // uploads
    private final List<Object> xmppLog = new ArrayList<>();       // sent and received chat messages

    /**
     * Where XMPP connects; xmppHost null turns XMPP off, and setupXmpp reads these again on every
     * retry.
     */
    private String xmppHost, xmppService;
    private int xmppPort;
    /**
     * own sends every outgoing message; both sessions deliver incoming chats to onChat.
     */
    private Xmpp own, test;
    /**
     * True once both sessions are logged in; a failed send clears it so that the next send
     * registers and logs in again.
     */
    private boolean xmppReady;

    /**
     * Every later lookup relies on the seed having these keys; the lists are the mutable ones
     * Json.parse builds, so routes can add orders and messages to them.
     */
    private StubServer(Path seed) throws IOException {
        Map<String, Object> s = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        server = (Map<String, Object>) s.get("server");
        update = (Map<String, Object>) s.get("update");
        drivers = (List<Map<String, Object>>) s.get("drivers");
        orders = (List<Map<String, Object>>) s.get("orders");
        plans = (List<Map<String, Object>>) s.get("plans");
        messages = (List<Map<String, Object>>) s.get("messages");
        String dir = System.getProperty("stub.uploads");
        // A directory named by stub.uploads is created if needed; otherwise a fresh temp directory
        // is used.
        uploads = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("stub-uploads");
        ownUploads = dir == null;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1:port (0 = any free port), XMPP from the xmpp.host/xmpp.port/xmpp.service properties. */
    public static StubServer start(int port, Path seed) throws IOException {
        String host = System.getProperty("xmpp.host", "127.0.0.1");
        // Setting stub.xmpp to false turns XMPP off even when xmpp.host is given.
        if ("false".equals(System.getProperty("stub.xmpp"))) host = null;
        // Defaults are port 5222 and service "localhost".
        return start(port, seed, host, Integer.getInteger("xmpp.port", 5222), System.getProperty("xmpp.service", "localhost"));
    }

    /** xmppHost null = no XMPP (messages are only logged in the state). */
    public static StubServer start(int port, Path seed, String xmppHost, int xmppPort, String xmppService) throws IOException {
        // AWT draws the profile images and the heatmap; headless mode lets it do so without a
        // display, and a value the caller already set is left alone.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer(seed);
        s.xmppHost = xmppHost;
        s.xmppPort = xmppPort;
        s.xmppService = xmppService;
        // Bound to the loopback address only, with a backlog of 50 pending connections; port 0
        // lets the system choose one.
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        // Daemon threads, so open connections never keep the JVM alive; the same pool also runs
        // the PING replies of onChat.
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        // One context for every path; route does the dispatching.
        s.http.createContext("/", s::handle);
        s.http.start();
        // Read back from the bound address, so start(0, ...) still gives the real port.
        s.baseUrl = "http://127.0.0.1:" + s.http.getAddress().getPort();
        // XMPP comes last and a failure there does not fail start: setupXmpp prints it and the
        // next send tries again.
        s.setupXmpp();
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * HTTP stops at once (delay 0) before the pool shuts down, then both XMPP sessions close;
     * uploads are deleted only from a temp directory this server made.
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (own != null) own.close();
        if (test != null) test.close();
        if (ownUploads) {
            try (java.util.stream.Stream<Path> w = Files.walk(uploads)) {
                // Reverse order puts each file before its directory, so every directory is already
                // empty when it is deleted.
                w.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException ignored) {
            }
        }
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    /** Registers the seed's accounts in-band and logs in as the server's own accounts. */
    private synchronized boolean setupXmpp() {
        // Returns at once when XMPP is off or already up; otherwise each call repeats the whole
        // setup.
        if (xmppHost == null || xmppReady) return xmppReady;
        // Old sessions are closed first, so a retry never leaves two logins of the same accounts.
        if (own != null) own.close();
        if (test != null) test.close();
        try {
            List<String[]> accounts = new ArrayList<>();
            // Order matters: index 0 is the server's own account and index 1 the test account,
            // both logged in below; each courier follows, with its id as the name and XmppPass, or
            // else its phone, as the password.
            accounts.add(new String[]{str(server, "xmppUser"), str(server, "xmppPassword")});
            accounts.add(new String[]{str(server, "xmppTestUser"), str(server, "xmppTestPassword")});
            for (Map<String, Object> d : drivers)
                accounts.add(new String[]{String.valueOf(num(d, "id")), d.get("XmppPass") != null ? str(d, "XmppPass") : str(d, "tell")});
            for (String[] a : accounts) {
                try {
                    // A registration failure other than a refused connection is only printed, so
                    // one account failing does not stop the others.
                    Xmpp.register(xmppHost, xmppPort, xmppService, a[0], a[1]);
                } catch (IOException e) {
                    // A refused connection means nothing listens at xmppHost:xmppPort, so the
                    // remaining accounts are not tried; it goes to the outer catch.
                    if (e instanceof java.net.ConnectException) throw e;
                    System.err.println("stub: " + e.getMessage());
                }
            }
            own = new Xmpp(xmppHost, xmppPort, xmppService, accounts.get(0)[0], accounts.get(0)[1], this::onChat);
            own.connect();
            test = new Xmpp(xmppHost, xmppPort, xmppService, accounts.get(1)[0], accounts.get(1)[1], this::onChat);
            test.connect();
            // Set only after both logins succeed; an IOException before this leaves it false.
            xmppReady = true;
        } catch (IOException e) {
            System.err.println("stub: XMPP at " + xmppHost + ":" + xmppPort + " not ready (" + e.getMessage() + "); will retry on the next message");
        }
        return xmppReady;
    }

    /** A chat message the app sent to the server's accounts. */
    private void onChat(String from, String body, org.w3c.dom.Element message) {
        // Strips the resource: "5@localhost/phone" gives "5@localhost".
        String bare = from.contains("/") ? from.substring(0, from.indexOf('/')) : from;
        // Locked because state() copies xmppLog while holding the same lock.
        synchronized (this) {
            xmppLog.add(map("direction", "in", "from", from, "to", message.getAttribute("to"), "body", body, "time", now()));
        }
        // Only a PING from an account of this XMPP service is answered, to the user part of its
        // address with msgType 15; the reply is sent from the pool, not inside this callback.
        if (PING.equals(body) && bare.endsWith("@" + xmppService)) {
            String user = bare.substring(0, bare.indexOf('@'));
            pool.execute(() -> sendXmpp(java.util.Collections.singletonList(new Object[]{user, "15", PING})));
        }
    }

    /** Sends each {driverId, msgType, msg} as the real server would; returns how many went out. */
    private int sendXmpp(List<Object[]> out) {
        // Each entry is {recipient id, msgType, payload} and gets up to two attempts, each
        // preceded by setupXmpp, so after a failed send the second attempt registers and logs in
        // anew; with XMPP off setupXmpp returns false, nothing is tried, and the message is only
        // logged as not delivered.
        int sent = 0;
        for (Object[] m : out) {
            // e.g. {5, "1", 1001} goes to "5@localhost" under the default service.
            String to = m[0] + "@" + (xmppService == null ? "localhost" : xmppService);
            boolean ok = false;
            for (int attempt = 0; attempt < 2 && !ok && setupXmpp(); attempt++) {
                try {
                    own.sendChat(to, String.valueOf(m[2]), String.valueOf(m[1]), String.valueOf(m[2]));
                    ok = true;
                    sent++;
                } catch (IOException e) {
                    System.err.println("stub: XMPP send to " + to + " failed: " + e.getMessage());
                    synchronized (this) {
                        xmppReady = false; // set up again: accounts (prosody may have restarted), login
                    }
                }
            }
            synchronized (this) {
                // Every message is logged once, after its attempts, whether delivered or not.
                xmppLog.add(map("direction", "out", "to", to, "msgType", m[1], "msg", m[2], "delivered", ok, "time", now()));
            }
        }
        return sent;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Reply {
        /**
         * Defaults to status 200 with a JSON content type; body stays null until one of the
         * builders below fills it, and handle reads its length. xmpp holds the messages to send
         * once the lock is released.
         */
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        final List<Object[]> xmpp = new ArrayList<>();
    }

    /**
     * Ends a request with the given status and its message as plain text; handle and call catch
     * it, so any helper can throw it from deep inside routing.
     */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /**
     * Reads the whole body and decodes path and query before taking the lock, routes under the
     * lock, then sends the queued XMPP; a Fail or other exception from route skips sending, so
     * nothing goes out for a failed request, and any other RuntimeException becomes a 500 with its
     * stack trace printed.
     */
    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Routing uses the decoded path; the log line below shows the raw one.
            String path = pct(raw);
            Map<String, String> q = query(query);
            synchronized (this) {
                r = route(method, path, q, body, ex.getRequestHeaders());
            }
            sendXmpp(r.xmpp);
        } catch (Fail f) {
            r = text(f.code, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = text(500, "stub error: " + e);
        }
        if (verbose) System.out.println("stub: " + method + " " + raw + (query == null ? "" : "?" + query) + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        // -1 tells HttpExchange there is no body, e.g. for the empty 401; any other length is sent
        // as a fixed length.
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(r.body);
        }
    }

    /** Query parameters; keys lower-cased, empty pieces of the app's "&&" skipped, %XX decoded. */
    private static Map<String, String> query(String raw) {
        // e.g. "Id=5&&Lat=35.7&flag" gives id=5, lat=35.7 and flag=""; a repeated key keeps its
        // last value, and p looks names up lower-cased to match.
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(pct(k).toLowerCase(Locale.ROOT), pct(v));
        }
        return q;
    }

    /** %XX decoding ('+' stays '+': the app never writes it for a space); raw UTF-8 read as Latin-1 is repaired. */
    private static String pct(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        // Text with a character above U+00FF cannot have come in as Latin-1 bytes, so it is taken
        // as UTF-8 instead.
        if (!new String(b, StandardCharsets.ISO_8859_1).equals(s)) b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            // A '%' needs two more bytes after it to be decoded; "%zz", or a '%' too near the end,
            // is kept as it is.
            if (b[i] == '%' && i + 2 < b.length) {
                try {
                    o.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            o.write(b[i]);
        }
        // The collected bytes are read as UTF-8, so "%C3%A9" becomes the single character é.
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Reply text(int code, String s) {
        Reply r = new Reply();
        r.code = code;
        r.body = s.getBytes(StandardCharsets.UTF_8);
        r.type = "text/plain; charset=utf-8";
        return r;
    }

    private static Reply ok(String s) {
        return text(200, s);
    }

    private static Reply json(Object o) {
        Reply r = text(200, Json.write(o));
        r.type = "application/json; charset=utf-8";
        return r;
    }

    /**
     * The status stays the default 200.
     */
    private static Reply bytes(String type, byte[] b) {
        Reply r = new Reply();
        r.body = b;
        r.type = type;
        return r;
    }

    private static String p(Map<String, String> q, String name) {
        // The name is lower-cased to match the keys query stores; a missing parameter ends the
        // request with 400.
        String v = q.get(name.toLowerCase(Locale.ROOT));
        if (v == null) throw new Fail(400, "missing parameter " + name);
        return v;
    }

    private static int ip(Map<String, String> q, String name) {
        try {
            // Surrounding spaces are trimmed, so "12 " gives 12, while "1.5" or an empty value
            // ends in 400.
            return Integer.parseInt(p(q, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "parameter " + name + " is not a number");
        }
    }

    private static Object body(byte[] b) {
        try {
            // Any parse failure, an empty body included, ends in 400, so routes read the result
            // without error handling of their own.
            return Json.parse(new String(b, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Fail(400, "body is not JSON");
        }
    }

    // ---------------------------------------------------------------- routes

    private Reply route(String method, String path, Map<String, String> q, byte[] body, Headers h) {
        // Paths are matched in lower case; the gateway gets the rest of the path in its original
        // case and /stub/ entries the lower-cased rest. Anything unmatched falls to the file
        // patterns at the end and then to 404.
        String lp = path.toLowerCase(Locale.ROOT);
        if (lp.startsWith("/gateway/api/")) return gateway(method, path.substring("/gateway/api/".length()), body, h);
        if (lp.startsWith("/stub/")) return stub(lp.substring(6), q, body);
        switch (lp) {
            case "/wp-json/globalsettings/v1/get":
                return ok("\"" + baseUrl + "\"");
            case "/verificationcode/generate":
                return generateCode(p(q, "phoneNumber"));
            case "/moto/login": {
                Map<String, Object> d = driverByPhone(p(q, "phonenumber"));
                // An unknown phone gets status 200 with the text Not Found, not a 404.
                if (d == null) return ok("Not Found");
                return json(map("id", num(d, "id"), "InvitationCode", d.get("InvitationCode")));
            }
            case "/moto/getmotoinfo": {
                Map<String, Object> d = driver(ip(q, "idmoto"));
                // Unknown and deactivated couriers both get "false"; otherwise the courier record
                // without its '_' keys.
                return d == null || !bool(d, "_active") ? ok("false") : json(Json.pub(d));
            }
            case "/moto/active":
                // Active is compared ignoring case; any value other than "true" means off duty.
                return setActive(ip(q, "idmoto"), "true".equalsIgnoreCase(p(q, "Active")));
            case "/moto/setboxstate": {
                Map<String, Object> d = driver(ip(q, "idmoto"));
                if (d == null || !bool(d, "_active")) return ok("false");
                // _hasBox is only stored; it shows in /stub/state.
                d.put("_hasBox", "true".equalsIgnoreCase(p(q, "hasBox")));
                return ok("true");
            }
            case "/moto/sendlocation":
                return sendLocation(q);
            case "/moto/setshabanumber":
                return setSheba(p(q, "shNumber"), ip(q, "motoId"));
            case "/moto/directmessage":
                return directMessage(ip(q, "motoId"), p(q, "message"));
            case "/user/getmessagearchive":
                // msgType defaults to 15; containsKey needs the lower-cased key, while ip
                // lower-cases the name itself.
                return archive(ip(q, "userid"), q.containsKey("msgtype") ? ip(q, "msgType") : 15);
            case "/log/logxmpp":
                // The request body must be JSON, else 400; the entry is stored as parsed.
                events.add(map("kind", "LogXmpp", "entry", body(body), "time", now()));
                return ok("true");
            case "/moto/xmppcallback":
                events.add(map("kind", "xmppCallBack", "motoid", p(q, "motoid"), "time", now()));
                return ok("true");
            case "/moto/getpushordersinfo":
                return json(pushed(ip(q, "bikeId")));
            case "/v2/moto/getorderinfo": {
                Map<String, Object> o = order(ip(q, "idorder"));
                // Unknown orders and those marked _legacy get a status false object with HTTP 200
                // rather than an error.
                if (o == null || bool(o, "_legacy")) return json(map("status", false, "message", "use the V1 API for this order"));
                return json(Json.pub(o));
            }
            case "/moto/getorderinfo":
                return orderV1(ip(q, "idorder"));
            case "/moto/getcurrentorderidbymotorid": {
                Map<String, Object> o = currentOrder(ip(q, "MotorID"));
                Map<String, Object> data = o == null ? map("OrderState", 0, "OrderId", 0, "IsOk", false)
                        : map("OrderState", num(o, "OrderState"), "OrderId", num(o, "ID"), "IsOk", true);
                // Data carries the object as JSON text inside a string, e.g.
                // {"Data":"{\"OrderState\":2,\"OrderId\":1001,\"IsOk\":true}"}, not as a nested
                // object; with no active order it reports 0, 0 and false.
                return json(map("Data", Json.write(data)));
            }
            case "/service/setanswertoorder":
                return answer(ip(q, "orderId"), ip(q, "answerNumber"), ip(q, "motoID"), p(q, "estimatedtime"));
            case "/moto/thepackage":
                return pickUp(ip(q, "idmoto"), ip(q, "idorder"));
            case "/service/deliverydestinationone":
                return deliver(ip(q, "OrderId"), 1);
            case "/service/deliverydestinationtwo":
                return deliver(ip(q, "OrderId"), 2);
            case "/service/deliverydestinationthree":
                return deliver(ip(q, "OrderId"), 3);
            case "/moto/doneorder":
                return done(ip(q, "idmoto"), ip(q, "idorder"));
            case "/moto/cancelorder":
                return courierCancel(ip(q, "IdOrder"), ip(q, "motoid"));
            case "/moto/getorders":
                return history(q);
            case "/moto/uploadpicture":
                // goodsId names an item in some order's orderItems; when none matches, the file is
                // recorded without an order.
                return upload("picture", body, h, map("goodsId", p(q, "goodsId")), orderOfItem(ip(q, "goodsId")));
            case "/user/signaturereciverimg":
            case "/user/signaturereciver2":
            case "/user/signaturereciver3":
                // lp.substring(6) drops "/user/", so the kind is e.g. "signaturereciver2";
                // phonenumber is optional and stored as null when absent.
                return upload(lp.substring(6), body, h, map("phonenumber", q.get("phonenumber"), "idOrder", p(q, "idOrder")), order(ip(q, "idOrder")));
            case "/app/test/update_for_speed_bike.php":
                return updateJson();
            case "/files/heatmap.jpg":
                return heatmap();
        }
        // The digits of the path give the version or the driver id, e.g.
        // "/files/app-update-57.apk" gives "57" and "/images/drivers/12.png" gives 12.
        if (lp.matches("/files/app-update-\\d+\\.apk")) return apk(lp.replaceAll("\\D", ""));
        if (lp.matches("/images/drivers/\\d+\\.png")) return profileImage(Integer.parseInt(lp.replaceAll("\\D", "")));
        return text(404, "Not Found");
    }

    // ---------------------------------------------------------------- login and driver state

    private Reply generateCode(String phone) {
        // Only a known but deactivated courier gets "0"; an unknown phone still gets a code, which
        // the gateway login then refuses because no courier has that phone.
        Map<String, Object> d = driverByPhone(phone);
        if (d != null && !bool(d, "_active")) return ok("0");
        // Five digits, 10000 to 99999; it replaces any earlier code for the phone and is both
        // printed to standard output and returned as the body.
        String code = String.valueOf(ThreadLocalRandom.current().nextInt(10000, 100000));
        codes.put(phone, code);
        System.out.println("stub SMS to " + phone + ": verification code " + code);
        return ok(code);
    }

    private Reply setActive(int id, boolean active) {
        Map<String, Object> d = driver(id);
        if (d == null || !bool(d, "_active")) return ok("false");
        // Going on duty sets State 1 when an active order is assigned, else 2; going off duty is
        // refused while State is 1 or an order is active, and otherwise sets State 3.
        if (active) {
            d.put("State", currentOrder(id) != null ? 1 : 2);
        } else {
            if (num(d, "State") == 1 || currentOrder(id) != null) return ok("false");
            d.put("State", 3);
        }
        return ok("true");
    }

    private Reply sendLocation(Map<String, String> q) {
        // Unlike most routes, a deactivated courier's position is still stored.
        Map<String, Object> d = driver(ip(q, "id"));
        if (d == null) return ok("false");
        try {
            d.put("_lat", Double.parseDouble(p(q, "Lat")));
            d.put("_lng", Double.parseDouble(p(q, "Long")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Lat/Long are not numbers");
        }
        // zone is optional and stored as null when absent.
        d.put("_zone", q.get("zone"));
        d.put("_locationTime", now());
        return ok("\"" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()) + "\"");
    }

    private Reply setSheba(String sheba, int id) {
        Map<String, Object> d = driver(id);
        if (d == null || !bool(d, "_active")) return json(map("message", "courier not found"));
        // A leading IR in any case is dropped, so IR followed by 24 digits and the 24 digits alone
        // are both stored as the bare digits; anything else gets a JSON message object with HTTP
        // 200.
        String digits = sheba.trim().replaceFirst("^(?i)ir", "");
        if (!digits.matches("\\d{24}")) return json(map("message", "شماره شبا باید ۲۴ رقم باشد"));
        d.put("ShebaNumber", digits);
        return ok("true");
    }

    private Reply directMessage(int id, String text) {
        Map<String, Object> d = driver(id);
        if (d == null) return ok("false");
        Reply r = ok("true");
        // A PING is echoed back over XMPP as msgType 15 and not archived; any other text is
        // archived as a msgType 15 message from the courier, which archive then returns.
        if (PING.equals(text)) {
            r.xmpp.add(new Object[]{id, "15", PING});
        } else {
            messages.add(map("_driverId", id, "_msgType", 15, "_from", "courier", "body", text, "sentDateDateTime", now()));
        }
        return r;
    }

    private Reply archive(int id, int msgType) {
        List<Object> l = new ArrayList<>();
        // Only the courier's messages of the asked type are returned, without '_' keys, in the
        // order they were added; none at all gives "false" rather than an empty list.
        for (Map<String, Object> m : messages)
            if (num(m, "_driverId") == id && num(m, "_msgType") == msgType) l.add(Json.pub(m));
        return l.isEmpty() ? ok("false") : json(l);
    }

    // ---------------------------------------------------------------- orders

    /** The orders given to the courier and not yet closed: the app opens their trip without answering. */
    private List<Object> pushed(int driverId) {
        // Every active order assigned to the courier, in list order; currentOrder returns the
        // first of them.
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> o : orders)
            if (num(o, "MotoID") == driverId && active(o))
                l.add(Json.pub(o));
        return l;
    }

    private Map<String, Object> currentOrder(int driverId) {
        for (Map<String, Object> o : orders)
            if (num(o, "MotoID") == driverId && active(o)) return o;
        return null;
    }

    private static boolean active(Map<String, Object> o) {
        long s = num(o, "OrderState");
        // OrderStates 2, 3 and 10 count as active; 1 is open and unassigned, and this class closes
        // orders with 5 (done), 6 and 7 (cancelled) and 9 (dropped by the courier).
        return s == 2 || s == 3 || s == 10;
    }

    private Reply orderV1(int id) {
        // Flattens the order into the V1 shape: the first address is the sender, the second the
        // receiver, and the third and fourth get the key suffixes 2 and 3, while further addresses
        // are left out; the price is cut to a whole number.
        Map<String, Object> o = order(id);
        if (o == null) return text(404, "Not Found");
        List<Map<String, Object>> a = (List<Map<String, Object>>) o.get("Addresses");
        Map<String, Object> d = map("id", num(o, "ID"), "price", (long) dbl(o, "Price"), "Paytype", o.get("PayType"),
                "paykname", o.get("MotoName"), "User", o.get("User"), "datereg", o.get("CreateDate"),
                "CurrentOrderState", num(o, "CurrentOrderState"), "Several", num(o, "Several"),
                "motoID", num(o, "MotoID"), "motoPlaque", o.get("MotoPlaque"));
        Map<String, Object> s = a.get(0);
        d.putAll(map("LatSender", s.get("Latitude"), "LongSender", s.get("Longitude"), "TellTransmitter", s.get("PhoneNumber"), "AddressTransmitter", s.get("Address")));
        if (a.size() > 1)
            d.putAll(map("LatReciver", a.get(1).get("Latitude"), "LongReciver", a.get(1).get("Longitude"), "TellReceiver", a.get(1).get("PhoneNumber"),
                    "AddressReceiver", a.get(1).get("Address"), "ReciverName", a.get(1).get("Name")));
        for (int k = 2; k < a.size() && k <= 3; k++)
            d.putAll(map("LatReciver" + k, a.get(k).get("Latitude"), "LongReciver" + k, a.get(k).get("Longitude"),
                    "TellReciver" + k, a.get(k).get("PhoneNumber"), "AddressReciver" + k, a.get(k).get("Address")));
        return json(d);
    }

    private Reply answer(int orderId, int answer, int driverId, String eta) {
        // answerNumber 8 records a decline and 2 an acceptance; acceptance checks run in order:
        // cancelled gives "false", a repeat by the courier already holding it "true", then taken
        // or not open, not offered to this courier, and courier deactivated or busy each get a
        // text with HTTP 200, and only then is the order given.
        Map<String, Object> o = order(orderId), d = driver(driverId);
        if (o == null || d == null) return text(404, "Not Found");
        long state = num(o, "OrderState");
        boolean cancelled = state == 6 || state == 7;
        if (answer == 8) {
            ids(o, "_declinedBy").add((long) driverId);
            // A decline is recorded even on a cancelled order; the reply then is "false".
            return ok(cancelled ? "false" : "true");
        }
        if (answer != 2) throw new Fail(400, "answerNumber must be 2 (accept) or 8 (decline)");
        if (cancelled) return ok("false");
        if (num(o, "MotoID") == driverId && active(o)) return ok("true");
        if (state != 1 || num(o, "MotoID") != 0) return ok("the order was accepted by someone else");
        if (!ids(o, "_offeredTo").contains((long) driverId)) return ok("the order was not offered to this courier, someone else takes it");
        if (!bool(d, "_active") || currentOrder(driverId) != null) return ok("the courier cannot take it, someone else takes it");
        give(o, d, eta);
        return ok("true");
    }

    /**
     * Assigns the order and marks the courier busy (State 1); the name is built from the seed keys
     * nmae and lastname, and both order state fields go to 2.
     */
    private static void give(Map<String, Object> o, Map<String, Object> d, String eta) {
        o.put("MotoID", num(d, "id"));
        o.put("MotoName", d.get("nmae") + " " + d.get("lastname"));
        o.put("MotoPlaque", d.get("_plaque"));
        o.put("BikeEstimatedTime", eta);
        o.put("OrderState", 2);
        o.put("CurrentOrderState", 2);
        d.put("State", 1);
    }

    /** The app's step (OrderRequest.getCurrentStatus) for a CurrentOrderState, and back. */
    private static int step(long currentOrderState) {
        // e.g. CurrentOrderState 12 or 18 is step 2; 17, set once the last destination of a Sweep
        // order is delivered, is 9999; anything else, 2 right after acceptance included, is step
        // 0.
        switch ((int) currentOrderState) {
            case 4: case 5: return 1;
            case 12: case 18: return 2;
            case 10: case 19: return 3;
            case 11: return 4;
            case 17: return 9999;
            default: return 0;
        }
    }

    private static int stateOfStep(int step) {
        // Picks the first state of each pair above, so step(stateOfStep(n)) == n for 1 to 4, and
        // any other step maps to 2, which is step 0.
        return step == 1 ? 4 : step == 2 ? 12 : step == 3 ? 10 : step == 4 ? 11 : 2;
    }

    private static int destinations(Map<String, Object> o) {
        // Addresses minus the origin, lowered to Several when that lies between 1 and that count:
        // with 4 addresses, Several 2 gives 2, while Several 0 or 5 gives 3.
        int n = ((List<Object>) o.get("Addresses")).size() - 1;
        long several = num(o, "Several");
        return several > 0 && several <= n ? (int) several : n;
    }

    private Reply pickUp(int driverId, int orderId) {
        Map<String, Object> o = order(orderId);
        if (o == null) return text(404, "Not Found");
        // Only the assigned courier may pick up, and only while the order is active and still at
        // step 0; the order then moves to OrderState 3 and step 1.
        if (num(o, "MotoID") != driverId || !active(o) || step(num(o, "CurrentOrderState")) != 0) return ok("false");
        o.put("OrderState", 3);
        o.put("CurrentOrderState", stateOfStep(1));
        return ok("true");
    }

    private Reply deliver(int orderId, int n) {
        Map<String, Object> o = order(orderId);
        if (o == null) return text(404, "Not Found");
        // Refusals here are texts with HTTP 200, not errors.
        if (!active(o)) return ok("سفارش " + orderId + " فعال نیست");
        // Destination n is accepted only when it is the current step and within destinations(o):
        // with 2 destinations, delivering 1 moves to step 2, and delivering 2 closes the order
        // with stateOfStep(3), which is 10, or on a Sweep order sets 17 and leaves it active.
        int step = step(num(o, "CurrentOrderState")), dests = destinations(o);
        if (step == 0) return ok("بسته هنوز از مبدا تحویل گرفته نشده است");
        if (step == 9999) return ok("همه مقصدها تحویل شده‌اند؛ بازگشت به مبدا را ثبت کنید");
        if (n != step || n > dests) return ok("مقصد " + n + " مقصد جاری این سفارش نیست");
        if (n < dests) o.put("CurrentOrderState", stateOfStep(n + 1));
        else if (bool(o, "Sweep")) o.put("CurrentOrderState", 17);
        else close(o, stateOfStep(n + 1));
        return ok("true");
    }

    private Reply done(int driverId, int orderId) {
        // Checks run in order: not this courier's order, already closed with 4 or 5 ("false"),
        // otherwise not active, not picked up; then the order closes keeping its
        // CurrentOrderState, so a Sweep order at 17 closes as 17.
        Map<String, Object> o = order(orderId);
        if (o == null) return text(404, "Not Found");
        long state = num(o, "OrderState");
        if (num(o, "MotoID") != driverId) return ok("این سفارش به شما واگذار نشده است");
        if (state == 4 || state == 5) return ok("false");
        if (!active(o)) return ok("سفارش " + orderId + " لغو شده است");
        if (step(num(o, "CurrentOrderState")) == 0) return ok("بسته هنوز از مبدا تحویل گرفته نشده است");
        close(o, num(o, "CurrentOrderState"));
        return ok("true");
    }

    private void close(Map<String, Object> o, long currentOrderState) {
        // Marks the order done (OrderState 5) and frees a busy courier (State 1 to 2); a courier
        // missing from the list leaves only the order changed.
        o.put("OrderState", 5);
        o.put("CurrentOrderState", currentOrderState);
        Map<String, Object> d = driver((int) num(o, "MotoID"));
        if (d == null) return;
        if (num(d, "State") == 1) d.put("State", 2);
        // PayType matches as the number 1 or the text "1"; Price is then added to daramadmoto,
        // e.g. 0 plus 45000 gives 45000.0.
        if ("1".equals(String.valueOf(o.get("PayType"))))
            d.put("daramadmoto", dbl(d, "daramadmoto") + dbl(o, "Price"));
    }

    private Reply courierCancel(int orderId, int driverId) {
        Map<String, Object> o = order(orderId);
        if (o == null) return text(404, "Not Found");
        // A courier may drop only its own active order and only before pick-up; the order then
        // gets OrderState 9 and a busy courier goes back to State 2.
        if (num(o, "MotoID") != driverId || !active(o) || step(num(o, "CurrentOrderState")) != 0) return ok("false");
        o.put("OrderState", 9);
        Map<String, Object> d = driver(driverId);
        if (num(d, "State") == 1) d.put("State", 2);
        return ok("true");
    }

    private Reply history(Map<String, String> q) {
        // PageSize defaults to 20 and PageIndex, counted from 1, to 1: page 2 of size 20 holds the
        // 21st to 40th orders, and page 0 or below is empty.
        int size = q.containsKey("pagesize") ? ip(q, "PageSize") : 20, page = q.containsKey("pageindex") ? ip(q, "PageIndex") : 1;
        Integer id = q.containsKey("id") ? ip(q, "id") : null;
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> o : orders)
            if (num(o, "MotoID") != 0 && (id == null || num(o, "MotoID") == id)) mine.add(o);
        mine.sort((a, b) -> Long.compare(num(b, "ID"), num(a, "ID")));
        List<Object> rows = new ArrayList<>();
        for (int k = Math.max(0, (page - 1) * size); k < mine.size() && k < page * size; k++) {
            Map<String, Object> o = mine.get(k);
            List<Map<String, Object>> a = (List<Map<String, Object>>) o.get("Addresses");
            Map<String, Object> from = a.get(0), to = a.get(a.size() > 1 ? 1 : 0);
            String date = String.valueOf(o.get("CreateDate"));
            double km = 0;
            // The sum of the legs between consecutive addresses, origin first, written with one
            // decimal, e.g. legs of 1.24 and 2.0 km give "3.2".
            for (int i = 1; i < a.size(); i++) km += distance(a.get(i - 1), a.get(i));
            // price prefers PriceWithCommission when it is nonzero and is cut to a whole number;
            // recivsend is true for OrderState 4 or 5; the T of CreateDate becomes " - ".
            rows.add(map("Id", num(o, "ID"), "ExpressType", o.get("ExpressType"), "Paytype", o.get("PayType"),
                    "TellTransmitter", from.get("PhoneNumber"), "TellReceiver", to.get("PhoneNumber"),
                    "AddressTransmitter", from.get("Address"), "AddressReceiver", to.get("Address"),
                    "AddressDescription", to.get("explain"), "Greaterthan50", bool(o, "GreaterThan50"),
                    "price", String.valueOf((long) (dbl(o, "PriceWithCommission") != 0 ? dbl(o, "PriceWithCommission") : dbl(o, "Price"))),
                    "distance", String.format(Locale.US, "%.1f", km), "OrderState", String.valueOf(num(o, "OrderState")),
                    "IsClassification", false, "createDate", date.replace("T", " - "), "motoId", num(o, "MotoID"),
                    "recivsend", num(o, "OrderState") == 4 || num(o, "OrderState") == 5, "OrderStateNumber", num(o, "OrderState")));
        }
        return json(map("Data", rows));
    }

    /**
     * Haversine distance in kilometres on a sphere of radius 6371 km; points 0.01 degrees of
     * latitude apart give about 1.11 km.
     */
    private static double distance(Map<String, Object> a, Map<String, Object> b) {
        double la1 = Math.toRadians(dbl(a, "Latitude")), la2 = Math.toRadians(dbl(b, "Latitude"));
        double dl = Math.toRadians(dbl(b, "Longitude") - dbl(a, "Longitude"));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Stores the multipart part "image" in a temp dir and records it (and on the order when given). */
    private Reply upload(String kind, byte[] body, Headers h, Map<String, Object> info, Map<String, Object> order) {
        // A Content-Type without a boundary, a missing header included (String.valueOf gives
        // "null"), ends in 400.
        String ct = String.valueOf(h.getFirst("Content-Type"));
        int bi = ct.indexOf("boundary=");
        if (bi < 0) throw new Fail(400, "multipart/form-data expected");
        String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps every byte to one char and back, so the binary image passes through the
        // string search unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        // Only the first part named image is read; its data runs from the blank line after its
        // headers to the CRLF before the next boundary.
        int part = all.indexOf("name=\"image\"");
        if (part < 0) throw new Fail(400, "part 'image' missing");
        int start = all.indexOf("\r\n\r\n", part) + 4, end = all.indexOf("\r\n" + boundary, start);
        // start < 4 means no blank line was found: indexOf gave -1, and -1 + 4 is 3.
        if (start < 4 || end < 0) throw new Fail(400, "bad multipart body");
        byte[] data = all.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        try {
            // Files are numbered by the count of all uploads so far, whatever their kind, so a
            // picture uploaded third overall becomes picture-3.jpg; pictures take .jpg and
            // signatures .png.
            Path f = uploads.resolve(kind + "-" + (files.size() + 1) + (kind.equals("picture") ? ".jpg" : ".png"));
            Files.write(f, data);
            Map<String, Object> rec = map("kind", kind, "file", f.toString(), "bytes", data.length, "time", now());
            rec.putAll(info);
            files.add(rec);
            // The record is also listed on the order under _pictures or _signatures, a list ids
            // creates on first use.
            if (order != null) ids(order, kind.equals("picture") ? "_pictures" : "_signatures").add(rec);
        } catch (IOException e) {
            throw new Fail(500, "cannot store upload: " + e.getMessage());
        }
        return ok("true");
    }

    // ---------------------------------------------------------------- gateway

    private Reply gateway(String method, String path, byte[] body, Headers h) {
        // s keeps the original case for ids and phone numbers while lp is used for matching; the
        // login paths need no token, every other path needs a Bearer token issued here.
        String[] s = path.split("/");
        String lp = path.toLowerCase(Locale.ROOT);
        if (lp.equals("login/verification") || lp.equals("login/byverification")) {
            Map<String, Object> b = (Map<String, Object>) body(body);
            String phone = String.valueOf(b.get("phoneNumber")), code = String.valueOf(b.get("code"));
            // The code must be the last one generated for the phone, compared as text, so a
            // numeric 12345 in the JSON matches "12345"; an unknown phone gets 404 as well.
            if (!code.equals(codes.get(phone)) || driverByPhone(phone) == null) return text(404, "Not Found");
            // verification only checks the code; byverification also issues a token of 32 hex
            // digits, kept until the process ends.
            if (lp.equals("login/verification")) return ok("true");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, phone);
            return json(map("value", token));
        }
        String auth = h.getFirst("Authorization");
        String phone = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (phone == null) return text(401, ""); // a bearer challenge has no body
        if (!bool(driverByPhone(phone), "_active")) return text(404, "{\"error\":\"user_not_found\"}"); // the token's courier was deactivated
        long user = num(driverByPhone(phone), "_gatewayUserId");
        // Any courier's gateway id can be looked up by phone, not only the caller's own.
        if (lp.startsWith("users/phone/equals/") && s.length == 4) {
            Map<String, Object> d = driverByPhone(s[3]);
            if (d == null) return text(404, "Not Found");
            return json(map("id", num(d, "_gatewayUserId"), "phoneNumber", d.get("tell")));
        }
        if (lp.startsWith("services/byuser/") && s.length == 3) {
            // A user may list only its own plans; another id gets 403.
            if (!s[2].equals(String.valueOf(user))) return text(403, "Forbidden");
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> pl : plans) if (num(pl, "userId") == user) items.add(Json.pub(pl));
            return json(map("items", items));
        }
        if (lp.startsWith("services/status/") && s.length == 4) {
            Map<String, Object> pl = plan(parse(s[2]));
            if (pl == null) return text(404, "Not Found");
            // Only the plan's owner may set its status; modifyDate records the change.
            if (num(pl, "userId") != user) return text(403, "Forbidden");
            pl.put("status", parse(s[3]));
            pl.put("modifyDate", now());
            return ok("true");
        }
        if (lp.equals("orders/row")) {
            // The body is a JSON array of order ids in their new order; every id is checked
            // against the caller's plans before anything changes, so one unknown id leaves all
            // rows as they were; [7, 3] then gives order 7 row 1 and order 3 row 2, and every
            // plan's orders are sorted by row.
            List<Object> ids = (List<Object>) body(body);
            for (Object id : ids) if (planOrder(((Number) id).intValue(), user) == null) return text(404, "Not Found");
            for (int k = 0; k < ids.size(); k++) planOrder(((Number) ids.get(k)).intValue(), user).put("row", k + 1);
            for (Map<String, Object> pl : plans)
                ((List<Map<String, Object>>) pl.get("orders")).sort((a, b) -> Long.compare(num(a, "row"), num(b, "row")));
            return ok("true");
        }
        if (lp.startsWith("orders/") && s.length >= 3) {
            Map<String, Object> o = planOrder(parse(s[1]), user);
            if (o == null) return text(404, "Not Found");
            String what = s[2].toLowerCase(Locale.ROOT);
            o.put("modifyDate", now());
            if (what.equals("status") && s.length == 4) {
                int st = parse(s[3]);
                o.put("status", st);
                // A status of 30 or more stamps doneDate; a lower one clears it to null.
                o.put("doneDate", st >= 30 ? now() : null);
                Map<String, Object> pl = plan((int) num(o, "serviceId"));
                boolean allDone = pl != null;
                // The plan turns to status 3 once every order in it has reached 30; a missing plan
                // leaves allDone false.
                if (pl != null) for (Map<String, Object> x : (List<Map<String, Object>>) pl.get("orders")) allDone &= num(x, "status") >= 30;
                if (allDone) pl.put("status", 3);
                return ok("true");
            }
            Map<String, Object> b = (Map<String, Object>) body(body);
            // The why, receiver and location paths need a JSON object body; a null why is stored
            // as "".
            if (what.equals("why")) o.put("why", b.get("why") == null ? "" : b.get("why"));
            else if (what.equals("receiver")) o.put("receiver", b.get("receiver"));
            else if (what.equals("location")) {
                Map<String, Object> loc = (Map<String, Object>) o.get("location");
                if (loc == null) o.put("location", loc = new LinkedHashMap<>());
                // Fields are merged into the stored location; null and empty values leave the old
                // ones in place.
                for (Map.Entry<String, Object> e : b.entrySet())
                    if (e.getValue() != null && !"".equals(e.getValue())) loc.put(e.getKey(), e.getValue());
            } else return text(404, "Not Found");
            return ok("true");
        }
        return text(404, "Not Found");
    }

    private static int parse(String s) {
        // Path pieces that are not integers end the request with 400.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    private Map<String, Object> plan(int id) {
        for (Map<String, Object> pl : plans) if (num(pl, "id") == id) return pl;
        return null;
    }

    private Map<String, Object> planOrder(int id, long user) {
        // Searches only the plans of the given user, so another user's order id answers 404 in
        // gateway.
        for (Map<String, Object> pl : plans)
            for (Map<String, Object> o : (List<Map<String, Object>>) pl.get("orders"))
                if (num(o, "id") == id && num(pl, "userId") == user) return o;
        return null;
    }

    // ---------------------------------------------------------------- update, files, images

    private Reply updateJson() {
        // Versions are offsets from appVersionCode: with 40, minAhead 0 and lastAhead 2, min is 40
        // and last 42, the names are 1.0.40 and 1.0.42, and the link points at
        // /files/app-update-42.apk on this server.
        long app = num(update, "appVersionCode"), min = app + num(update, "minAhead"), last = app + num(update, "lastAhead");
        return json(map("apk_link", baseUrl + "/files/app-update-" + last + ".apk",
                "min_version_code", min, "min_version_name", "1.0." + min,
                "last_version_code", last, "last_version_name", "1.0." + last,
                "whatIsNew", update.get("whatIsNew"),
                "showUpdateFromGooglePlay", bool(update, "showUpdateFromGooglePlay"),
                "auto_download_update", bool(update, "auto_download_update")));
    }

    private Reply apk(String code) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A zip holding a single README.txt entry that names the requested version code, served
        // with the APK content type.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("Stand-in update package, versionCode " + code + ", from the local replacement of the app's servers.\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (IOException e) {
            throw new Fail(500, e.getMessage());
        }
        return bytes("application/vnd.android.package-archive", b.toByteArray());
    }

    private Reply profileImage(int id) {
        Map<String, Object> d = driver(id);
        if (d == null) return text(404, "Not Found");
        // A 64 by 64 picture whose hue depends on the id, e.g. id 3 gives hue 0.51, with two white
        // ovals on it; unknown ids get 404.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.17f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(20, 10, 24, 24);
        g.fillOval(10, 38, 44, 40);
        g.dispose();
        return bytes("image/png", encode(img, "png"));
    }

    /** Demand map: origins of open orders and couriers' last positions over Tehran's box. */
    private Reply heatmap() {
        int w = 240, hgt = 240;
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 240, 235));
        g.fillRect(0, 0, w, hgt);
        // The box is mapped onto 240 by 240 pixels, x growing east and y growing south: latitude
        // 35.725, longitude 51.40 lands at 120, 120; points outside the box fall off the image.
        double lat0 = 35.60, lat1 = 35.85, lng0 = 51.25, lng1 = 51.55;
        for (Map<String, Object> o : orders) {
            // Only open orders (OrderState 1) are drawn, as translucent red discs 36 pixels wide
            // around their origin.
            if (num(o, "OrderState") != 1) continue;
            Map<String, Object> a = ((List<Map<String, Object>>) o.get("Addresses")).get(0);
            int x = (int) ((dbl(a, "Longitude") - lng0) / (lng1 - lng0) * w), y = (int) ((lat1 - dbl(a, "Latitude")) / (lat1 - lat0) * hgt);
            g.setColor(new Color(230, 60, 40, 120));
            g.fillOval(x - 18, y - 18, 36, 36);
        }
        for (Map<String, Object> d : drivers) {
            // A courier appears once sendLocation has stored a position.
            if (d.get("_lat") == null) continue;
            int x = (int) ((dbl(d, "_lng") - lng0) / (lng1 - lng0) * w), y = (int) ((lat1 - dbl(d, "_lat")) / (lat1 - lat0) * hgt);
            g.setColor(new Color(40, 90, 220));
            g.fillOval(x - 4, y - 4, 8, 8);
        }
        g.dispose();
        return bytes("image/jpeg", encode(img, "jpg"));
    }

    private static byte[] encode(BufferedImage img, String fmt) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, fmt, b);
        } catch (IOException e) {
            throw new Fail(500, e.getMessage());
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- the other side (/stub/...)

    private Reply stub(String what, Map<String, String> q, byte[] body) {
        // Entry names arrive lower-cased; each answers JSON and queues its XMPP messages on r, to
        // be sent after the lock is released.
        Reply r;
        switch (what) {
            case "state":
                return json(state());
            case "code": {
                String code = codes.get(p(q, "phone"));
                // 404 when no code has been issued for the phone.
                return code == null ? text(404, "no code issued for this phone") : json(map("phone", p(q, "phone"), "code", code));
            }
            case "order": {  // a customer creates an order (body: OrderRequest fields); optional driverId offers it
                Map<String, Object> o = (Map<String, Object>) body(body);
                // Checked before anything is stored, so an unknown driverId leaves no order
                // behind.
                if (q.containsKey("driverid") && driver(ip(q, "driverId")) == null) return text(404, "no such driver");
                // The new ID is one above the highest existing one and at least 1001, e.g. orders
                // 1001 and 1005 give 1006.
                long id = 1000;
                for (Map<String, Object> x : orders) id = Math.max(id, num(x, "ID"));
                o.put("ID", id + 1);
                // Defaults fill only absent fields; the state fields below are always reset, so a
                // body cannot create an order that is already assigned.
                o.putIfAbsent("ExpressType", "1");
                o.putIfAbsent("PayType", "1");
                o.putIfAbsent("Addresses", new ArrayList<>());
                // Fewer than two addresses, none included, ends in 400 before the order is added.
                if (((List<Object>) o.get("Addresses")).size() < 2) throw new Fail(400, "an order needs an origin and a destination in Addresses");
                // Several defaults to the number of destinations, e.g. 3 addresses give 2.
                o.putIfAbsent("Several", destinationsOf(o));
                o.putIfAbsent("CreateDate", now());
                o.put("OrderState", 1);
                o.put("CurrentOrderState", 0);
                o.put("MotoID", 0);
                o.put("_offeredTo", new ArrayList<>());
                orders.add(o);
                r = json(Json.pub(o));
                // Offered after the reply is built so that offer can queue its msgType 1 message
                // on it.
                if (q.containsKey("driverid")) offer(o, ip(q, "driverId"), r);
                return r;
            }
            case "offer": {  // the dispatcher offers an order to a courier: msgType 1
                Map<String, Object> o = order(ip(q, "orderId"));
                if (o == null) return text(404, "no such order");
                // Only open orders can be offered; others give 409 naming their OrderState.
                if (num(o, "OrderState") != 1) return text(409, "order " + num(o, "ID") + " is not open (OrderState " + num(o, "OrderState") + ")");
                r = json(map("orderId", num(o, "ID"), "driverId", ip(q, "driverId")));
                offer(o, ip(q, "driverId"), r);
                return r;
            }
            case "cancel": {  // the customer (msgType 7) or an admin (msgType 8) cancels an order
                Map<String, Object> o = order(ip(q, "orderId"));
                if (o == null) return text(404, "no such order");
                // by=admin sets OrderState 7 and sends msgType 8; anything else counts as the
                // customer, with 6 and msgType 7.
                boolean admin = "admin".equalsIgnoreCase(q.getOrDefault("by", "customer"));
                long state = num(o, "OrderState");
                // Open and active orders can be cancelled; done or already cancelled ones give
                // 409.
                if (state != 1 && !active(o)) return text(409, "order " + num(o, "ID") + " is already closed (OrderState " + state + ")");
                o.put("OrderState", admin ? 7 : 6);
                List<Long> notify = new ArrayList<>();
                // An assigned order notifies only its courier, who goes back to State 2 if busy;
                // an unassigned one notifies every courier it was offered to who has not declined
                // it.
                if (num(o, "MotoID") != 0) {
                    notify.add(num(o, "MotoID"));
                    Map<String, Object> d = driver((int) num(o, "MotoID"));
                    if (d != null && num(d, "State") == 1) d.put("State", 2);
                } else {
                    for (Object id : ids(o, "_offeredTo")) if (!ids(o, "_declinedBy").contains(id)) notify.add((Long) id);
                }
                r = json(map("orderId", num(o, "ID"), "OrderState", num(o, "OrderState"), "notified", notify));
                // Each message carries the order ID as its payload.
                for (Long id : notify) r.xmpp.add(new Object[]{id, admin ? "8" : "7", num(o, "ID")});
                return r;
            }
            case "alert": {  // a message to a courier: msgType 15 (or 16), kept in the archive
                int id = ip(q, "driverId");
                if (driver(id) == null) return text(404, "no such driver");
                String type = q.getOrDefault("msgtype", "15"), text = p(q, "text");
                // Only types 15 and 16 are accepted; the message is archived as from the server
                // and sent, so the archive of that type returns it.
                if (!type.equals("15") && !type.equals("16")) throw new Fail(400, "msgType must be 15 or 16");
                messages.add(map("_driverId", id, "_msgType", Integer.parseInt(type), "_from", "server", "body", text, "sentDateDateTime", now()));
                r = json(map("driverId", id, "msgType", type, "text", text));
                r.xmpp.add(new Object[]{id, type, text});
                return r;
            }
            case "deactivate": {  // an admin deactivates a courier: no more SMS code, profile or gateway token
                Map<String, Object> d = driver(ip(q, "driverId"));
                if (d == null) return text(404, "no such driver");
                // From now on generateCode answers "0", getmotoinfo "false", and the gateway 404
                // for this courier's token.
                d.put("_active", false);
                return json(map("driverId", num(d, "id"), "active", false));
            }
            case "pushed": {  // the dispatcher gives an open order to a courier; "orders are waiting for you": msgType 20
                int id = ip(q, "driverId");
                Map<String, Object> o = order(ip(q, "orderId"));
                if (driver(id) == null || o == null) return text(404, "no such driver or order");
                // Only an open order can be pushed; it is given directly, without an offer or an
                // estimated time.
                if (num(o, "OrderState") != 1) return text(409, "order " + num(o, "ID") + " is not open (OrderState " + num(o, "OrderState") + ")");
                give(o, driver(id), "");
                // The payload is the number of active orders the courier now holds, this one
                // included.
                int n = pushed(id).size();
                r = json(map("driverId", id, "pushedOrders", n));
                r.xmpp.add(new Object[]{id, "20", n});
                return r;
            }
            case "update": {  // versions offered relative to appVersionCode
                // Only the fields given change, stored as longs, e.g. lastAhead=3 makes updateJson
                // offer appVersionCode + 3.
                for (String k : new String[]{"appVersionCode", "minAhead", "lastAhead"})
                    if (q.containsKey(k.toLowerCase(Locale.ROOT))) update.put(k, (long) ip(q, k));
                // autodownload and googleplay are true only for the exact text "true".
                if (q.containsKey("autodownload")) update.put("auto_download_update", "true".equals(q.get("autodownload")));
                if (q.containsKey("googleplay")) update.put("showUpdateFromGooglePlay", "true".equals(q.get("googleplay")));
                return json(update);
            }
        }
        return text(404, "Not Found");
    }

    private static long destinationsOf(Map<String, Object> o) {
        return ((List<Object>) o.get("Addresses")).size() - 1;
    }

    private void offer(Map<String, Object> o, int driverId, Reply r) {
        // Adds the courier to _offeredTo once and removes an earlier decline, so a re-offered
        // order counts the courier again when it is cancelled; queues msgType 1 with the order ID.
        if (driver(driverId) == null) throw new Fail(404, "no such driver");
        List<Object> to = ids(o, "_offeredTo");
        if (!to.contains((long) driverId)) to.add((long) driverId);
        ids(o, "_declinedBy").remove((long) driverId);
        r.xmpp.add(new Object[]{driverId, "1", num(o, "ID")});
    }

    // ---------------------------------------------------------------- Java entries for tests

    /** The whole state, bookkeeping keys included (a copy). */
    public synchronized Map<String, Object> state() {
        // Copied under the lock, so tests can read and change the result while requests keep
        // running; codes and tokens come back as LinkedHashMaps.
        return (Map<String, Object>) Json.copy(map("drivers", drivers, "orders", orders, "plans", plans, "messages", messages,
                "codes", codes, "tokens", tokens, "events", events, "uploads", files, "xmpp", xmppLog, "update", update));
    }

    /** The last verification code sent by "SMS" to the phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Calls a /stub/... entry in-process, e.g. call("offer", "orderId", "1001", "driverId", "5"); answers its body. */
    public String call(String entry, String... params) {
        return call(entry, new byte[0], params);
    }

    /** The same with a request body, e.g. call("order", orderJson.getBytes(UTF_8), "driverId", "5"). */
    public String call(String entry, byte[] body, String... params) {
        Map<String, String> q = new HashMap<>();
        // Parameters come as name, value pairs with names lower-cased as query does; an unpaired
        // last name is ignored.
        for (int k = 0; k + 1 < params.length; k += 2) q.put(params[k].toLowerCase(Locale.ROOT), params[k + 1]);
        Reply r;
        synchronized (this) {
            try {
                // Runs like an HTTP request: stub under the lock, a Fail turned into its text,
                // XMPP sent after; unlike handle, any other RuntimeException is not caught and
                // reaches the caller.
                r = stub(entry.toLowerCase(Locale.ROOT), q, body);
            } catch (Fail f) {
                r = text(f.code, f.getMessage());
            }
        }
        sendXmpp(r.xmpp);
        return new String(r.body, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- small helpers

    private Map<String, Object> driver(int id) {
        // Ids are compared through num, so an id stored as the text "5" also matches 5.
        for (Map<String, Object> d : drivers) if (num(d, "id") == id) return d;
        return null;
    }

    private Map<String, Object> driverByPhone(String phone) {
        // The phone is trimmed and must equal the stored tell exactly; null never matches.
        for (Map<String, Object> d : drivers) if (phone != null && phone.trim().equals(d.get("tell"))) return d;
        return null;
    }

    private Map<String, Object> order(int id) {
        for (Map<String, Object> o : orders) if (num(o, "ID") == id) return o;
        return null;
    }

    private Map<String, Object> orderOfItem(int itemId) {
        for (Map<String, Object> o : orders)
            for (Object it : ids(o, "orderItems")) if (num((Map<String, Object>) it, "id") == itemId) return o;
        return null;
    }

    private static List<Object> ids(Map<String, Object> m, String key) {
        // A missing key gets a new empty list stored under it, so what callers add to the returned
        // list is kept.
        Object v = m.get(key);
        if (v == null) m.put(key, v = new ArrayList<>());
        return (List<Object>) v;
    }

    private static long num(Map<String, Object> m, String k) {
        // Never throws: a null map, a missing key or text that is not a whole number gives 0;
        // numbers are truncated and text trimmed, e.g. 2.7 gives 2 and "12 " gives 12.
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Map<String, Object> m, String k) {
        Object v = m.get(k);
        // Unlike num, text that is not a number throws NumberFormatException, which handle turns
        // into 500; a missing key gives 0.
        return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
    }

    private static boolean bool(Map<String, Object> m, String k) {
        // Only Boolean.TRUE or the exact text "true" count, so "True" and a missing key are false.
        return Boolean.TRUE.equals(m.get(k)) || "true".equals(m.get(k));
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            Object v = kv[k + 1];
            // Integers are stored as Long, the type Json.parse produces, so values compare equal
            // to parsed ones: a list holding Long 5 contains a parsed 5, which an Integer 5 would
            // not.
            m.put((String) kv[k], v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return m;
    }

    private static String now() {
        // Local time to the second, without a zone; a new formatter each call avoids sharing a
        // SimpleDateFormat between request threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    // ---------------------------------------------------------------- command line

    /** stubs/start: [--port N] [--seed FILE] [--xmpp-host H] [--xmpp-port P] [--xmpp-service S] [--no-xmpp] */
    public static void main(String[] args) throws Exception {
        // The port defaults to 8480 and the seed to stubs/server/seed.json relative to the working
        // directory; the xmpp.* properties give defaults that the options override, and an unknown
        // option throws before anything starts.
        System.setProperty("java.awt.headless", "true");
        int port = 8480;
        Path seed = Paths.get("stubs/server/seed.json");
        String host = System.getProperty("xmpp.host", "127.0.0.1"), service = System.getProperty("xmpp.service", "localhost");
        int xport = Integer.getInteger("xmpp.port", 5222);
        List<String> a = Arrays.asList(args);
        for (int k = 0; k < a.size(); k++) {
            switch (a.get(k)) {
                case "--port": port = Integer.parseInt(a.get(++k)); break;
                case "--seed": seed = Paths.get(a.get(++k)); break;
                case "--xmpp-host": host = a.get(++k); break;
                case "--xmpp-port": xport = Integer.parseInt(a.get(++k)); break;
                case "--xmpp-service": service = a.get(++k); break;
                case "--no-xmpp": host = null; break;
                default: throw new IllegalArgumentException("unknown option " + a.get(k));
            }
        }
        StubServer s = start(port, seed, host, xport, service);
        s.setVerbose(true);
        System.out.println("stub: uploads go to " + s.uploads);
        System.out.println("stub: XMPP " + (host == null ? "off" : (s.xmppReady ? "ready" : "NOT ready") + " at " + host + ":" + xport + " service " + service));
        // Printed last and flushed, once the server is listening.
        System.out.println("BASE_URL=" + s.baseUrl());
        System.out.flush();
        // The hook runs stop on exit, deleting a temp upload directory; joining its own thread
        // never returns, so the process runs until it is stopped from outside.
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
