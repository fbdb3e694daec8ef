/*
 * A STAND-IN for the driver app's admin-panel server, for tests and for running the app by hand.
 * It is not the real server and knows nothing of it beyond the calls the app makes
 * (README.md names them): every answer is computed from this server's own state (a seed file
 * plus what was posted while it runs); only the human-readable messages are fixed text.
 *
 * HTTP  (com.sun.net.httpserver, 127.0.0.1, port taken from -Dadminpanel.url, default
 *        http://127.0.0.1:8090): POST /adminpanel/<name>, fields form-encoded (UTF-8) or
 *        multipart/form-data; query-string fields are read too. Answers one JSON object whose values
 *        are strings (the app reads them with getString). Unknown names answer 404.
 * socket.io (netty-socketio, 127.0.0.1:3000, or -Dadminpanel.socket.port): a client emits
 *        `register` {user_id: "driver_<id>"}; the server emits `book` to that driver's clients:
 *          {Type:"TripRequest", TripId, ArrivalTime, RiderLat, RiderLong}   on a rider's booking
 *          {Type:"TripCancel", TripId, message_title, message}              on a rider's cancel
 *        (TripId in TripCancel is extra: DriverLocation's listener reads TripId from every event.)
 *        A TripRequest made while the driver had no socket client is sent when one registers.
 * Photos: GET /adminpanel/public/assets/uploads/driverimage/<name> serves stubs/driverimage/<name>
 *        (relative to the working directory); a name not there answers 404.
 *
 * Seed: -Dadminpanel.seed, default stubs/seed.json relative to the working directory (the repo
 * root): drivers (driver_id, activation_code, name, mobile, taxi_model, taxi_plateno, rating,
 * driver_photo) and the tariff (adjust_distance, night_start, night_end, free_kms, morning and night
 * bands with Start, PerKm, WaitingPH, convenience_fee and optionally their own free_kms).
 * Devices, online flags, positions, trips, updates, reviews and payments live in memory only.
 *
 * The rider's part, which the app never calls:
 *   POST /adminpanel/book        rider_name, rider_mobile, pickup_address, pickup_lat, pickup_long,
 *                                drop_address, drop_lat, drop_long, landmark, [driver_id]
 *                                -> success, message, trip_id, booking_code, driver_id, notified
 *   POST /adminpanel/ridercancel trip_id, [message] -> success, message
 *
 * Java API: AdminPanelServer.start() (idempotent per class loader), stop(), reset(), setClock(),
 * url(); main(String[]) starts it and blocks.
 *
 * Trip life: requested (book) -> accepted "1" (accept_trip) -> at pickup "5" (reached_pickuploc)
 * -> started "2" (begintrip) -> ended "3" (end_trip) -> paid (goonline from TripCost with
 * option=1), or reviewed (farereview of a started or ended trip: closed, unpaid); or cancelled
 * (tripcancel by the driver, ridercancel by the rider). instant_booking makes a trip already at
 * pickup.
 */
package adminpanel;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class AdminPanelServer {

    // ------------------------------------------------------------------ start / stop

    private static AdminPanelServer running;

    /**
     * Starts the server once per class loader and returns the running one. Ports: HTTP from the
     * system property adminpanel.url (default http://127.0.0.1:8090), socket.io 3000.
     */
    public static synchronized AdminPanelServer start() {
        if (running == null) {
            String url = System.getProperty("adminpanel.url", "http://127.0.0.1:8090");
            int port = URI.create(url).getPort();
            if (port < 0) port = 80;
            int socketPort = Integer.parseInt(System.getProperty("adminpanel.socket.port", "3000"));
            String seed = System.getProperty("adminpanel.seed", "stubs/seed.json");
            AdminPanelServer s = new AdminPanelServer(new File(seed), port, socketPort);
            s.open();
            running = s;
        }
        return running;
    }

    /** Starts the server and blocks until the JVM is stopped (Ctrl-C). */
    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("adminpanel.log") == null) System.setProperty("adminpanel.log", "true");
        AdminPanelServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("admin-panel stand-in: HTTP " + s.url() + "/adminpanel/<name>, socket.io 127.0.0.1:"
                + s.socketPort + ", seed " + s.seedFile.getAbsolutePath());
        s.stopped.await();
    }

    /** Stops both listeners; a later start() starts a fresh server. Safe to call twice. */
    public void stop() {
        synchronized (AdminPanelServer.class) {
            if (running == this) running = null;
        }
        synchronized (this) {
            if (stopped.getCount() == 0) return;
            stopped.countDown();
        }
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (socket != null) socket.stop();
    }

    /** Base URL of the HTTP side, e.g. http://127.0.0.1:8090. */
    public String url() {
        return "http://127.0.0.1:" + httpPort;
    }

    /** Forgets all run-time state (devices, trips, ...) and reads the seed file again. */
    public synchronized void reset() {
        loadSeed();
        trips.clear();
        nextTripId = 1;
    }

    /** Sets the clock used for trip times (begintrip's hour picks the band for the convenience fee). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    // ------------------------------------------------------------------ state

    static final class Driver {
        String id, activationCode, name, mobile, taxiModel, plate, rating, photo;
        String deviceId, gcmId;
        boolean online;
        Double lat, lng;                       // last driver_latlong, null until one arrives
        final Set<UUID> sockets = new HashSet<>();
    }

    /** One tariff band (morning = day, night). */
    static final class Band {
        double start, perKm, waitingPH, freeKms, convenienceFee;
    }

    enum Status {
        REQUESTED(""), ACCEPTED("1"), AT_PICKUP("5"), STARTED("2"), ENDED("3"), PAID(""), REVIEWED(""), CANCELLED("");
        final String code;                      // the checkdriver status code of an open trip
        Status(String code) { this.code = code; }
        boolean openForDriver() { return !code.isEmpty(); }
    }

    static final class Trip {
        String id, bookingCode, driverId, type;  // type: "booking" or "instant"
        String riderName = "", riderMobile = "", pickupAddress = "", dropAddress = "", landmark = "";
        String riderLat = "", riderLong = "", dropLat = "", dropLong = "";
        Status status = Status.REQUESTED;
        boolean notified;                        // TripRequest reached at least one socket client
        LocalDateTime created, accepted, atPickup, started, ended, paid, cancelled;
        String beginLat = "", beginLong = "", vehicleRegNumber = "";
        String endLat = "", endLong = "";
        String distance = "0", waitTotal = "00:00:00", waitMorning = "00:00:00", waitNight = "00:00:00";
        double finalCost;
        String paidAmount;                       // Amount posted by TripCost's goonline
        Map<String, String> payment = new LinkedHashMap<>();  // every field of that goonline
        String cancelledBy = "", cancelMessage = "";
        Map<String, String> lastUpdate;          // last update_trip_data
        final List<Map<String, String>> reviews = new ArrayList<>();
    }

    private final File seedFile;
    private final int httpPort, socketPort;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Band morning = new Band(), night = new Band();
    private double adjustDistance;
    private int nightStart, nightEnd;
    private int nextTripId = 1;
    private Clock clock = Clock.systemDefaultZone();
    private final SecureRandom random = new SecureRandom();
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Function<Map<String, String>, Map<String, Object>>> calls = new HashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpServer http;
    private ExecutorService pool;
    private SocketIOServer socket;

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String PHOTOS = "/adminpanel/public/assets/uploads/driverimage/";
    private static final DateTimeFormatter CLOCK_TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    private AdminPanelServer(File seedFile, int httpPort, int socketPort) {
        this.seedFile = seedFile;
        this.httpPort = httpPort;
        this.socketPort = socketPort;
        loadSeed();
        // The app's calls.
        calls.put("driver_activation", this::driverActivation);
        calls.put("checkdriver", this::checkDriver);
        calls.put("goonline", this::goOnline);
        calls.put("gooffline", this::goOffline);
        calls.put("driver_latlong", this::driverLatLong);
        calls.put("driver_info", this::driverInfo);
        calls.put("accept_trip", this::acceptTrip);
        calls.put("reached_pickuploc", this::reachedPickup);
        calls.put("rider_info", this::riderInfo);
        calls.put("gettripdata", this::getTripData);
        calls.put("begintrip", this::beginTrip);
        calls.put("update_trip_data", this::updateTripData);
        calls.put("end_trip", this::endTrip);
        calls.put("tripcancel", this::tripCancel);
        calls.put("farereview", this::fareReview);
        calls.put("drivertriphistory", this::driverTripHistory);
        calls.put("retrieve_trip", this::retrieveTrip);
        calls.put("instant_booking", this::instantBooking);
        // The rider's part.
        calls.put("book", this::book);
        calls.put("ridercancel", this::riderCancel);
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadSeed() {
        Map<String, Object> seed;
        try {
            seed = json.readValue(seedFile, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("admin-panel stand-in: cannot read seed " + seedFile.getAbsolutePath()
                    + " (set -Dadminpanel.seed or run from the repo root)", e);
        }
        // Keep socket registrations of drivers that are still seeded; everything else starts fresh.
        Map<String, Driver> old = new HashMap<>(drivers);
        drivers.clear();
        for (Map<String, Object> d : (List<Map<String, Object>>) seed.get("drivers")) {
            Driver driver = new Driver();
            driver.id = str(d.get("driver_id"));
            driver.activationCode = str(d.get("activation_code"));
            driver.name = str(d.get("name"));
            driver.mobile = str(d.get("mobile"));
            driver.taxiModel = str(d.get("taxi_model"));
            driver.plate = str(d.get("taxi_plateno"));
            driver.rating = str(d.get("rating"));
            driver.photo = str(d.get("driver_photo"));
            if (old.containsKey(driver.id)) driver.sockets.addAll(old.get(driver.id).sockets);
            drivers.put(driver.id, driver);
        }
        Map<String, Object> t = (Map<String, Object>) seed.get("tariff");
        adjustDistance = num(t.get("adjust_distance"), 0);
        nightStart = (int) num(t.get("night_start"), 22);
        nightEnd = (int) num(t.get("night_end"), 6);
        double freeKms = num(t.get("free_kms"), 0);
        readBand((Map<String, Object>) t.get("morning"), morning, freeKms);
        readBand((Map<String, Object>) t.get("night"), night, freeKms);
    }

    private static void readBand(Map<String, Object> m, Band b, double defaultFreeKms) {
        b.start = num(m.get("Start"), 0);
        b.perKm = num(m.get("PerKm"), 0);
        b.waitingPH = num(m.get("WaitingPH"), 0);
        b.convenienceFee = num(m.get("convenience_fee"), 0);
        b.freeKms = num(m.get("free_kms"), defaultFreeKms);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static double num(Object o, double dflt) {
        if (o == null) return dflt;
        if (o instanceof Number) return ((Number) o).doubleValue();
        Double d = parseNumber(String.valueOf(o));
        return d == null ? dflt : d;
    }

    // ------------------------------------------------------------------ listeners

    private void open() {
        try {
            socket = startSocketIo();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException | RuntimeException e) {
            if (socket != null) socket.stop();
            throw new IllegalStateException("admin-panel stand-in: cannot listen on 127.0.0.1:" + httpPort
                    + " / " + socketPort + " (already in use, maybe by a server started in another class loader?)", e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "adminpanel-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/adminpanel/", this::handle);
        http.createContext(PHOTOS, this::photo);
        http.start();
    }

    private SocketIOServer startSocketIo() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        // Object.class: the payload may be a JSON object ({user_id: ...}) or a bare string.
        server.addEventListener("register", Object.class, (client, data, ack) -> register(client, data));
        server.addDisconnectListener(this::unregister);
        server.start();
        return server;
    }

    private synchronized void register(SocketIOClient client, Object data) {
        String userId = data instanceof Map ? str(((Map<?, ?>) data).get("user_id")) : str(data);
        log("socket register " + userId + " from " + client.getSessionId());
        if (!userId.startsWith("driver_")) return;
        Driver d = drivers.get(userId.substring("driver_".length()));
        if (d == null) return;
        for (Driver other : drivers.values()) other.sockets.remove(client.getSessionId());
        d.sockets.add(client.getSessionId());
        // Deliver requests booked while this driver had no socket client.
        for (Trip t : trips.values()) {
            if (t.driverId.equals(d.id) && t.status == Status.REQUESTED && !t.notified) sendTripRequest(t);
        }
    }

    private synchronized void unregister(SocketIOClient client) {
        for (Driver d : drivers.values()) d.sockets.remove(client.getSessionId());
    }

    /** Emits a `book` event to every socket client of the driver; answers how many got it. */
    private int emitToDriver(Driver d, Map<String, Object> event) {
        int sent = 0;
        for (UUID id : new ArrayList<>(d.sockets)) {
            SocketIOClient c = socket.getClient(id);
            if (c == null) {
                d.sockets.remove(id);
                continue;
            }
            c.sendEvent("book", event);   // a Map reaches the client as an org.json.JSONObject
            sent++;
        }
        log("socket book -> driver_" + d.id + " (" + sent + " clients): " + event);
        return sent;
    }

    private void sendTripRequest(Trip t) {
        Driver d = drivers.get(t.driverId);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("Type", "TripRequest");
        e.put("TripId", t.id);
        e.put("ArrivalTime", arrivalTime(d, t));
        e.put("RiderLat", t.riderLat);
        e.put("RiderLong", t.riderLong);
        if (emitToDriver(d, e) > 0) t.notified = true;
    }

    /** Minutes to the pickup at 25 km/h along the straight line from the driver's last position. */
    private static String arrivalTime(Driver d, Trip t) {
        Double lat = parseNumber(t.riderLat), lng = parseNumber(t.riderLong);
        if (d.lat == null || lat == null || lng == null) return "unknown";
        double km = kmBetween(d.lat, d.lng, lat, lng);
        long minutes = Math.max(1, Math.round(Math.ceil(km / 25.0 * 60)));
        return minutes + " min";
    }

    private static double kmBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Map<String, Object> answer;
        String name = ex.getRequestURI().getPath().substring("/adminpanel/".length());
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            String method = ex.getRequestMethod();
            fields = readFields(ex);
            Function<Map<String, String>, Map<String, Object>> call = calls.get(name);
            if (call == null) {
                code = 404;
                answer = fail("Unknown call " + name);
            } else if (!method.equals("POST") && !method.equals("GET")) {
                code = 405;
                answer = fail("Use POST");
            } else {
                synchronized (this) {
                    answer = call.apply(fields);
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = fail("Server error: " + e);
        }
        byte[] body = json.writeValueAsBytes(answer);
        log("POST " + name + " " + fields + " -> " + code + " " + new String(body, StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A driver's photo from stubs/driverimage, or 404. */
    private void photo(HttpExchange ex) throws IOException {
        File file = new File("stubs/driverimage", new File(ex.getRequestURI().getPath().substring(PHOTOS.length())).getName());
        log("GET " + ex.getRequestURI().getPath() + " -> " + (file.isFile() ? 200 : 404));
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        if (Boolean.getBoolean("adminpanel.log")) System.out.println("[adminpanel] " + line);
    }

    /** Fields of the query string and of the body (form-encoded UTF-8, or multipart/form-data). */
    private static Map<String, String> readFields(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseUrlEncoded(query, fields);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, type, fields);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }
        return fields;
    }

    private static void parseUrlEncoded(String s, Map<String, String> fields) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Minimal multipart/form-data reader: text parts become fields (UTF-8); a file part is kept as
     * a field holding its file name (the content is dropped).
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        // ISO-8859-1 maps bytes 1:1 to chars, so indexes stay byte offsets.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int partStart = pos + delimiter.length();
            if (all.startsWith("--", partStart)) break;            // closing delimiter
            int next = all.indexOf("\r\n" + delimiter, partStart);
            if (next < 0) break;
            String part = all.substring(partStart, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (name != null) {
                    String value = fileName != null ? fileName : content;
                    fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    /** Value of name="..." in a part's Content-Disposition header (not matching filename= for name=). */
    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(param + "=")) {
                    String v = p.substring(param.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ answer helpers

    private static Map<String, Object> ok(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "1");
        if (message != null) m.put("message", message);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "0");
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> answer(String success, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("message", message);
        return m;
    }

    private static String f(Map<String, String> fields, String name) {
        String v = fields.get(name);
        return v == null ? "" : v.trim();
    }

    /**
     * Lenient number parsing for what the app posts: DecimalFormat output may use the device
     * locale's decimal comma ("3,5"), so a lone comma is read as the decimal point; other commas are
     * taken as grouping. Empty or malformed text gives null.
     */
    static Double parseNumber(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        if (s.indexOf('.') < 0 && s.indexOf(',') == s.lastIndexOf(',')) s = s.replace(',', '.');
        else s = s.replace(",", "");
        try {
            double d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Hours in "HH:mm:ss" (also "mm:ss"; a bare number is seconds); empty gives 0, malformed null. */
    static Double parseHours(String s) {
        if (s == null || s.trim().isEmpty()) return 0.0;
        String[] parts = s.trim().split(":");
        double seconds = 0;
        for (String p : parts) {
            Double v = parseNumber(p);
            if (v == null || v < 0) return null;
            seconds = seconds * 60 + v;
        }
        return seconds / 3600.0;
    }

    /** Plain number text: no grouping, at most two decimals, no trailing zeros ("5", "5.25"). */
    private static String plain(double d) {
        return java.math.BigDecimal.valueOf(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    private boolean isNight(LocalDateTime t) {
        int h = t.getHour();
        if (nightStart > nightEnd) return h >= nightStart || h < nightEnd;   // band across midnight
        return h >= nightStart && h < nightEnd;
    }

    private Trip openTripOf(String driverId) {
        Trip found = null;
        for (Trip t : trips.values()) {
            if (t.driverId.equals(driverId) && t.status.openForDriver()) found = t;   // newest wins
        }
        return found;
    }

    private Trip newTrip(Driver d, String type) {
        Trip t = new Trip();
        t.id = String.valueOf(nextTripId++);
        t.driverId = d.id;
        t.type = type;
        t.created = now();
        Set<String> used = new HashSet<>();
        for (Trip o : trips.values()) used.add(o.bookingCode);
        do {
            t.bookingCode = String.valueOf(1000 + random.nextInt(9000));
        } while (used.contains(t.bookingCode));
        trips.put(t.id, t);
        return t;
    }

    private void riderFields(Trip t, Map<String, String> p) {
        t.riderName = f(p, "rider_name");
        t.riderMobile = f(p, "rider_mobile");
        t.pickupAddress = f(p, "pickup_address");
        t.dropAddress = f(p, "drop_address");
        t.landmark = f(p, "landmark");
        t.dropLat = f(p, "drop_lat");
        t.dropLong = f(p, "drop_long");
    }

    // ------------------------------------------------------------------ the app's calls

    private Map<String, Object> driverActivation(Map<String, String> p) {
        String code = f(p, "activation_code");
        Driver found = null;
        for (Driver d : drivers.values()) {
            if (!code.isEmpty() && d.activationCode.equalsIgnoreCase(code)) found = d;
        }
        if (found == null) return fail("Invalid activation code");
        String device = f(p, "device_id");
        if (device.isEmpty()) return fail("Device id missing");
        for (Driver d : drivers.values()) {
            if (device.equals(d.deviceId)) d.deviceId = null;   // a device belongs to one driver
        }
        found.deviceId = device;
        found.gcmId = f(p, "gcm_id");
        Map<String, Object> m = ok("Activated as " + found.name);
        m.put("driver_id", found.id);
        return m;
    }

    private Map<String, Object> checkDriver(Map<String, String> p) {
        String device = f(p, "device_id");
        Driver d = null;
        for (Driver x : drivers.values()) {
            if (!device.isEmpty() && device.equals(x.deviceId)) d = x;
        }
        if (d == null) {
            Map<String, Object> m = fail("This device is not activated");
            m.put("driver_id", "null");
            return m;
        }
        Trip t = openTripOf(d.id);
        if (t == null) {
            Map<String, Object> m = ok(null);
            m.put("driver_id", d.id);
            return m;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "2");
        m.put("status", t.status.code);
        m.put("driver_id", d.id);
        m.put("trip_id", t.id);
        m.put("rider_name", t.riderName);
        return m;
    }

    private Map<String, Object> goOnline(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        String message = "You are online";
        // From TripCost: Trip_id, Amount, option=1 and the trip's figures: the trip gets paid.
        if (f(p, "option").equals("1") && !f(p, "Trip_id").isEmpty()) {
            Trip t = trips.get(f(p, "Trip_id"));
            if (t == null || !t.driverId.equals(d.id)) return fail("No such trip for this driver");
            // A started trip was ended offline: the app computed its fare and posts it here.
            if (t.status != Status.STARTED && t.status != Status.ENDED && t.status != Status.PAID) return fail("The trip has not started");
            Double amount = parseNumber(f(p, "Amount"));
            if (amount == null) return fail("Amount missing or not a number");
            if (t.status == Status.STARTED) {   // no end_trip came: the trip's figures are the app's own
                t.finalCost = amount;
                Double km = parseNumber(f(p, "distance"));
                if (km != null) t.distance = plain(km);
                if (!f(p, "Total_wait_time").isEmpty()) t.waitTotal = f(p, "Total_wait_time");
                t.started = time(f(p, "Starttime"), t.started);
                t.ended = time(f(p, "end_time"), now());
            }
            t.payment.clear();
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("driver_id") && !e.getKey().equals("option")) t.payment.put(e.getKey(), e.getValue());
            }
            t.paidAmount = money(amount);
            if (t.status != Status.PAID) t.paid = now();
            t.status = Status.PAID;
            message = "Payment of " + t.paidAmount + " recorded for trip " + t.id + ". You are online";
        }
        d.online = true;
        return ok(message);
    }

    private Map<String, Object> goOffline(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        d.online = false;
        return ok("You are offline");
    }

    private Map<String, Object> driverLatLong(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        Double lat = parseNumber(f(p, "lat")), lng = parseNumber(f(p, "long"));
        if (lat == null || lng == null) return fail("lat and long must be numbers");
        d.lat = lat;
        d.lng = lng;
        return ok(null);
    }

    private Map<String, Object> driverInfo(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        Map<String, Object> m = ok("Driver details");
        m.put("driver_name", d.name);
        m.put("mobile", d.mobile);
        m.put("taxi_model", d.taxiModel);
        m.put("taxi_plateno", d.plate);
        m.put("rating", d.rating);
        m.put("driver_photo", d.photo);
        return m;
    }

    private Map<String, Object> acceptTrip(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        Trip t = trips.get(f(p, "trip_id"));
        if (d == null) return fail("Unknown driver");
        if (t == null) return fail("No such trip");
        if (t.status == Status.CANCELLED) return answer("3", "The rider cancelled this trip");
        if (!t.driverId.equals(d.id)) return answer("2", "This trip was offered to another driver");
        if (t.status != Status.REQUESTED) return answer("2", "This trip is already accepted");
        Trip open = openTripOf(d.id);
        if (open != null) return fail("Finish trip " + open.id + " first");
        t.status = Status.ACCEPTED;
        t.accepted = now();
        return ok("Trip accepted");
    }

    private Map<String, Object> reachedPickup(Map<String, String> p) {
        Trip t = trips.get(f(p, "TripId"));
        if (t == null) return fail("No such trip");
        if (!t.driverId.equals(f(p, "DriverId"))) return fail("Not your trip");
        if (!f(p, "status").isEmpty() && !f(p, "status").equals("5")) return fail("Only status 5 is accepted here");
        if (t.status == Status.AT_PICKUP) return ok("Already at the pickup");   // e.g. a replayed queued call
        if (t.status != Status.ACCEPTED) return fail("Trip is not waiting for a pickup");
        t.status = Status.AT_PICKUP;
        t.atPickup = now();
        return ok("Status updated");
    }

    private Map<String, Object> riderInfo(Map<String, String> p) {
        Trip t = trips.get(f(p, "Tripid"));
        if (t == null) return fail("No such trip");
        if (!t.driverId.equals(f(p, "Driverid"))) return fail("Not your trip");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Name", t.riderName);
        r.put("Mobile", t.riderMobile);
        r.put("pickupaddress", t.pickupAddress);
        r.put("dropaddress", t.dropAddress);
        r.put("Booking_code", t.bookingCode);
        r.put("landmark", t.landmark);
        r.put("rider_lat", t.riderLat);
        r.put("rider_long", t.riderLong);
        r.put("dropoff_lat", t.dropLat);
        r.put("dropoff_long", t.dropLong);
        r.put("Triptype", t.type);
        Map<String, Object> m = ok("Rider details");
        m.put("driver_trip_history", List.of(r));
        return m;
    }

    private Map<String, Object> getTripData(Map<String, String> p) {
        if (!trips.containsKey(f(p, "Tripid"))) return fail("No such trip");
        Map<String, Object> m = ok(null);
        m.put("adjust_distance", plain(adjustDistance));
        m.put("night_start", String.valueOf(nightStart));
        m.put("night_end", String.valueOf(nightEnd));
        m.put("morning_tarrif", List.of(bandJson(morning)));
        m.put("night_tarrif", List.of(bandJson(night)));
        return m;
    }

    private static Map<String, Object> bandJson(Band b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Start", plain(b.start));
        m.put("PerKm", plain(b.perKm));
        m.put("WaitingPH", plain(b.waitingPH));
        m.put("free_kms", plain(b.freeKms));
        m.put("convenience_fee", plain(b.convenienceFee));
        return m;
    }

    private Map<String, Object> beginTrip(Map<String, String> p) {
        Trip t = trips.get(f(p, "TripId"));
        if (t == null) return fail("No such trip");
        if (t.status == Status.CANCELLED) return fail("This trip was cancelled");
        if (t.status == Status.STARTED) return ok("Trip already started");      // e.g. a replayed queued call
        if (t.status != Status.ACCEPTED && t.status != Status.AT_PICKUP) return fail("Trip cannot be started now");
        t.status = Status.STARTED;
        t.started = now();
        t.beginLat = f(p, "pickup_lat");
        t.beginLong = f(p, "pickup_long");
        t.vehicleRegNumber = f(p, "vehicle_reg_number");
        return ok("Trip started");
    }

    private Map<String, Object> updateTripData(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (t.status != Status.ACCEPTED && t.status != Status.AT_PICKUP && t.status != Status.STARTED)
            return fail("Trip is not running");
        t.lastUpdate = new LinkedHashMap<>(p);
        return ok(null);
    }

    /**
     * Ends the trip and computes its fare from the seed tariff and the posted figures:
     * <ul>
     * <li>Band distances are tot_distance_morning and tot_distance_night, each raised by
     *     adjust_distance percent (as the app's own meter does); if both are 0 but tot_distance is
     *     not, tot_distance counts for the band the trip started in.</li>
     * <li>The start band is the band of the hour begintrip arrived (of end_trip if begintrip never
     *     did): night when hour >= night_start or hour < night_end.</li>
     * <li>One free-km allowance (the start band's free_kms) is used up once, band by band, the start
     *     band first. Each band with distance adds its Start plus PerKm for its km beyond what is
     *     left of the allowance; a band with no distance adds no Start. A trip with no distance at
     *     all still pays the start band's Start (the minimum fare).</li>
     * <li>Waiting: tot_waittime_morning and tot_waittime_night (HH:mm:ss) times the band's
     *     WaitingPH per hour.</li>
     * <li>Plus the start band's convenience_fee; the total is rounded up to a whole unit like the
     *     app's meter.</li>
     * </ul>
     * Answers final_cost ("55.00") and distance (tot_distance as posted, plain number).
     * E.g. a 5 km daytime trip with the seed tariff: 20 + (5 - 2) * 10 + 5 = 55.
     */
    private Map<String, Object> endTrip(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (t.status == Status.ENDED || t.status == Status.PAID) {   // a repeated end: same answer
            Map<String, Object> m = ok("Trip already ended");
            m.put("final_cost", money(t.finalCost));
            m.put("distance", t.distance);
            return m;
        }
        if (t.status == Status.CANCELLED) return fail("This trip was cancelled");
        if (t.status == Status.REQUESTED) return fail("This trip was not accepted");
        Double dMorning = orZero(f(p, "tot_distance_morning")), dNight = orZero(f(p, "tot_distance_night"));
        Double dTotal = orZero(f(p, "tot_distance"));
        Double wMorning = parseHours(f(p, "tot_waittime_morning")), wNight = parseHours(f(p, "tot_waittime_night"));
        if (dMorning == null || dNight == null || dTotal == null) return fail("Distances must be numbers");
        if (wMorning == null || wNight == null) return fail("Wait times must be HH:mm:ss");
        LocalDateTime end = now();
        boolean nightStartBand = isNight(t.started != null ? t.started : end);
        if (dMorning == 0 && dNight == 0 && dTotal > 0) {
            if (nightStartBand) dNight = dTotal; else dMorning = dTotal;
        }
        double factor = 1 + adjustDistance / 100.0;
        Band first = nightStartBand ? night : morning, second = nightStartBand ? morning : night;
        double firstKm = (nightStartBand ? dNight : dMorning) * factor;
        double secondKm = (nightStartBand ? dMorning : dNight) * factor;
        double freeLeft = first.freeKms;
        double cost = 0;
        if (firstKm > 0) {
            double free = Math.min(freeLeft, firstKm);
            freeLeft -= free;
            cost += first.start + (firstKm - free) * first.perKm;
        }
        if (secondKm > 0) {
            double free = Math.min(freeLeft, secondKm);
            cost += second.start + (secondKm - free) * second.perKm;
        }
        if (firstKm <= 0 && secondKm <= 0) cost += first.start;
        cost += wMorning * morning.waitingPH + wNight * night.waitingPH;
        cost += first.convenienceFee;
        cost = Math.ceil(cost - 1e-9);

        t.status = Status.ENDED;
        t.ended = end;
        t.endLat = f(p, "lat");
        t.endLong = f(p, "long");
        t.distance = plain(dTotal);
        t.waitTotal = f(p, "tot_waittime").isEmpty() ? "00:00:00" : f(p, "tot_waittime");
        t.waitMorning = f(p, "tot_waittime_morning");
        t.waitNight = f(p, "tot_waittime_night");
        t.finalCost = cost;
        Map<String, Object> m = ok("Trip ended");
        m.put("final_cost", money(cost));
        m.put("distance", t.distance);
        return m;
    }

    /** A time posted as yyyy-MM-dd HH:mm:ss, or dflt when it is missing or malformed. */
    private static LocalDateTime time(String s, LocalDateTime dflt) {
        try {
            return LocalDateTime.parse(s, DATE_TIME);
        } catch (DateTimeParseException e) {
            return dflt;
        }
    }

    private static Double orZero(String s) {
        return s.isEmpty() ? Double.valueOf(0) : parseNumber(s);
    }

    private Map<String, Object> tripCancel(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (t.status == Status.CANCELLED) return fail("This trip is already cancelled");
        if (t.status != Status.REQUESTED && t.status != Status.ACCEPTED && t.status != Status.AT_PICKUP)
            return fail("A started trip cannot be cancelled");
        t.status = Status.CANCELLED;
        t.cancelled = now();
        t.cancelledBy = f(p, "cancel_by").isEmpty() ? "driver" : f(p, "cancel_by");
        t.cancelMessage = f(p, "message");
        return ok("Trip " + t.id + " cancelled");
    }

    private Map<String, Object> fareReview(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (f(p, "message").isEmpty()) return fail("Please enter your comments");
        Map<String, String> review = new LinkedHashMap<>();
        review.put("review_by", f(p, "review_by"));
        review.put("message", f(p, "message"));
        review.put("time", now().format(DATE_TIME));
        t.reviews.add(review);
        if (t.status == Status.STARTED || t.status == Status.ENDED) {   // the app leaves the trip: closed, unpaid
            if (t.ended == null) t.ended = now();
            t.status = Status.REVIEWED;
        }
        return ok("Thank you, your review is sent to our team");
    }

    private Map<String, Object> driverTripHistory(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Trip t : trips.values()) {
            if (!t.driverId.equals(d.id)) continue;
            boolean done = t.status == Status.ENDED || t.status == Status.PAID || t.status == Status.REVIEWED;
            if (!done && t.status != Status.CANCELLED) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("trip_id", t.id);
            r.put("name", t.riderName);
            r.put("trip_date", t.created.format(DATE_TIME));
            r.put("status", t.status == Status.PAID ? "Completed" : done ? "Unpaid" : "Cancelled");
            r.put("pickup", t.pickupAddress);
            r.put("dropoff", t.dropAddress);
            // History rows carry the photo's whole address (driver_info gives the file name alone).
            r.put("driver_photo", url() + PHOTOS + d.photo);
            r.put("ratings", d.rating);
            r.put("vehicle_type", d.taxiModel);
            r.put("total_fare", done ? money(t.finalCost) : money(0));
            r.put("distance", (done ? t.distance : "0") + " km");
            long minutes = done && t.started != null ? Duration.between(t.started, t.ended).toMinutes() : 0;
            r.put("time", minutes + " min");
            r.put("start_time", t.started != null ? t.started.format(CLOCK_TIME).toLowerCase(Locale.ROOT) : "");
            r.put("end", done ? t.ended.format(CLOCK_TIME).toLowerCase(Locale.ROOT) : "");
            // What TripCost reported as paid, else the server's cost.
            r.put("total_amount", t.paidAmount != null ? t.paidAmount : done ? money(t.finalCost) : money(0));
            r.put("Total_waittime", done ? t.waitTotal : "00:00:00");
            r.put("review", t.reviews.isEmpty() ? "" : t.reviews.get(t.reviews.size() - 1).get("message"));
            rows.add(0, r);   // newest first
        }
        Map<String, Object> m = ok(rows.isEmpty() ? "No trips yet" : null);
        m.put("driver_trip_history", rows);
        return m;
    }

    private Map<String, Object> retrieveTrip(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (t.lastUpdate == null) return fail("No trip data saved yet");
        Map<String, Object> m = ok(null);
        m.put("trip_id", t.id);
        for (String k : new String[] {"latitude", "longitude", "morning_distance", "night_distance", "transit_waittime"}) {
            m.put(k, f(t.lastUpdate, k));
        }
        m.put("distance_covered", f(t.lastUpdate, "distance_covered"));
        return m;
    }

    /**
     * A trip for a rider standing at the driver's side: already at the pickup (status 5), pickup at
     * the driver's last position. Optional fields as for book (rider_name, rider_mobile, ...).
     */
    private Map<String, Object> instantBooking(Map<String, String> p) {
        Driver d = drivers.get(f(p, "driver_id"));
        if (d == null) return fail("Unknown driver");
        if (!d.online) return fail("Go online to start an instant trip");
        Trip open = openTripOf(d.id);
        if (open != null) return fail("Finish trip " + open.id + " first");
        Trip t = newTrip(d, "instant");
        riderFields(t, p);
        if (t.riderName.isEmpty()) t.riderName = "Walk-in rider";
        if (t.pickupAddress.isEmpty()) t.pickupAddress = d.lat == null ? "" : plainCoord(d.lat) + ", " + plainCoord(d.lng);
        t.riderLat = d.lat == null ? "0" : plainCoord(d.lat);
        t.riderLong = d.lng == null ? "0" : plainCoord(d.lng);
        t.status = Status.AT_PICKUP;
        t.accepted = t.atPickup = t.created;
        t.notified = true;
        Map<String, Object> m = ok("Instant trip created, booking code " + t.bookingCode);
        m.put("trip_id", t.id);
        m.put("booking_code", t.bookingCode);
        return m;
    }

    private static String plainCoord(double d) {
        return java.math.BigDecimal.valueOf(d).setScale(6, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ------------------------------------------------------------------ the rider's part

    /**
     * A rider books: a requested trip for driver_id if posted (must be online and free), else for
     * the nearest online driver without an open trip (drivers with no known position come last,
     * lowest id first). Sends that driver the TripRequest.
     */
    private Map<String, Object> book(Map<String, String> p) {
        if (f(p, "rider_name").isEmpty()) return fail("rider_name is required");
        Double lat = parseNumber(f(p, "pickup_lat")), lng = parseNumber(f(p, "pickup_long"));
        if (lat == null || lng == null) return fail("pickup_lat and pickup_long must be numbers");
        Driver chosen = null;
        String wanted = f(p, "driver_id");
        if (!wanted.isEmpty()) {
            chosen = drivers.get(wanted);
            if (chosen == null) return fail("Unknown driver");
            if (!chosen.online) return fail("That driver is offline");
            if (openTripOf(chosen.id) != null) return fail("That driver is on a trip");
        } else {
            double best = Double.MAX_VALUE;
            for (Driver d : drivers.values()) {
                if (!d.online || openTripOf(d.id) != null) continue;
                double km = d.lat == null ? Double.MAX_VALUE / 2 : kmBetween(d.lat, d.lng, lat, lng);
                if (chosen == null || km < best) {
                    chosen = d;
                    best = km;
                }
            }
            if (chosen == null) return fail("No driver available");
        }
        Trip t = newTrip(chosen, "booking");
        riderFields(t, p);
        t.riderLat = f(p, "pickup_lat");
        t.riderLong = f(p, "pickup_long");
        sendTripRequest(t);
        Map<String, Object> m = ok("Trip requested from driver " + chosen.id);
        m.put("trip_id", t.id);
        m.put("booking_code", t.bookingCode);
        m.put("driver_id", chosen.id);
        m.put("notified", t.notified ? "1" : "0");
        return m;
    }

    private Map<String, Object> riderCancel(Map<String, String> p) {
        Trip t = trips.get(f(p, "trip_id"));
        if (t == null) return fail("No such trip");
        if (t.status == Status.CANCELLED) return fail("This trip is already cancelled");
        if (t.status != Status.REQUESTED && t.status != Status.ACCEPTED && t.status != Status.AT_PICKUP)
            return fail("A started trip cannot be cancelled");
        t.status = Status.CANCELLED;
        t.cancelled = now();
        t.cancelledBy = "rider";
        t.cancelMessage = f(p, "message");
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("Type", "TripCancel");
        e.put("TripId", t.id);
        e.put("message_title", "Trip cancelled");
        e.put("message", "The rider cancelled trip " + t.id
                + (t.cancelMessage.isEmpty() ? "" : ": " + t.cancelMessage));
        int sent = emitToDriver(drivers.get(t.driverId), e);
        Map<String, Object> m = ok("Trip " + t.id + " cancelled");
        m.put("notified", String.valueOf(sent > 0 ? 1 : 0));
        return m;
    }
}
