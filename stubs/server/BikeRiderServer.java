// Stand-in for the app's server, which can't be had here: a small working replacement on the JDK
// alone, serving the PHP-style endpoints under MyConfig.URL with state in memory. Each reply is a
// JSON array whose element 0 holds "code". Run it from the project's root:
//   java stubs/server/BikeRiderServer.java [port]      (default 8080)
// An OTP "sent by SMS" is printed as "SMS to <mobile>: <otp>" and kept in smsLog.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BikeRiderServer {

    static final Path DIR = Paths.get("stubs", "server");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Per vehicle: base price, price per km, waiting price, minimum km, speed in km/h. */
    static final Map<String, double[]> RATES = new HashMap<>();

    static {
        RATES.put("BIKE", new double[]{20, 6, 1, 2, 30});
        RATES.put("BICYCLE", new double[]{10, 3, 0.5, 1, 12});
        RATES.put("CAR", new double[]{50, 12, 2, 3, 35});
        RATES.put("ERICKSHAW", new double[]{25, 8, 1, 2, 20});
    }

    /** Every SMS sent, as printed: "SMS to <mobile>: <otp>". */
    public final List<String> smsLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<Map<String, String>> bookings = new ArrayList<>();
    private final List<String[]> drivers = new ArrayList<>();
    private final Random random = new Random();
    private final HttpServer http;
    private final String base;

    public BikeRiderServer(int port) throws IOException {
        List<String> lines = Files.readAllLines(DIR.resolve("drivers.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) {
                drivers.add(line.split(","));
            }
        }
        base = "http://localhost:" + port + "/";
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new BikeRiderServer(port).start();
        System.out.println("Bike rider server stand-in on http://localhost:" + port + "/");
    }

    public void start() {
        http.start();
    }

    /** The newest OTP that was sent by SMS to this mobile, or null. */
    public String lastOtp(String mobile) {
        synchronized (smsLog) {
            for (int i = smsLog.size() - 1; i >= 0; i--) {
                if (smsLog.get(i).startsWith("SMS to " + mobile + ": ")) {
                    return smsLog.get(i).substring(("SMS to " + mobile + ": ").length());
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/photos/") && !path.contains("..")) {
            Path file = DIR.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                type = "image/png";
            } else {
                status = 404;
                body = new byte[0];
            }
        } else {
            String reply;
            synchronized (this) {
                reply = handle(path.substring(1), form(read(exchange.getRequestBody())));
            }
            if (reply == null) {
                status = 404;
                reply = "[{\"code\":\"not_found\"}]";
            }
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** The reply to one endpoint, or null for an unknown one. */
    String handle(String endpoint, Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "");
        Map<String, String> user = users.get(mobile);
        switch (endpoint) {
            case "userregister.php":
                for (Map<String, String> other : users.values()) {
                    if (other.get("EMAIL").equalsIgnoreCase(p.getOrDefault("email", ""))) {
                        return reply("email_exists", "message", "This email address is already registered");
                    }
                }
                if (user != null) {
                    return reply("mobile_exists", "message", "This mobile number is already registered");
                }
                user = new HashMap<>();
                user.put("ID", String.valueOf(users.size() + 1));
                user.put("NAME", p.getOrDefault("name", ""));
                user.put("MOBILE", mobile);
                user.put("EMAIL", p.getOrDefault("email", ""));
                user.put("CREATED", LocalDateTime.now().format(DATE_TIME));
                user.put("password", p.getOrDefault("password", ""));
                user.put("verified", "0");
                user.put("reset", "");
                users.put(mobile, user);
                sendOtp(mobile);
                return reply("reg_success", "message", "Registered. An OTP has been sent to your mobile.");
            case "sendotp.php":
                sendOtp(mobile);
                return reply("success");
            case "verifyotp.php":
                if (!otps.containsKey(mobile) || !otps.get(mobile).equals(p.get("otp"))) {
                    return reply("wrong_otp");
                }
                otps.remove(mobile);
                if (user != null) {
                    user.put("verified", "1");
                    if (user.get("reset").equals("asked")) {
                        user.put("reset", "confirmed");
                    }
                }
                return reply("confirm_success");
            case "userdata.php":
                return user == null ? reply("not_exist") : userReply(user);
            case "userlogin.php":
                if (user == null) {
                    return reply("not_exist");
                }
                return user.get("password").equals(p.get("password")) ? userReply(user) : reply("wrong_password");
            case "userforgotpassword.php":
                if (user == null) {
                    return reply("not_exist");
                }
                user.put("reset", "asked");
                return reply("success");
            case "userresetpassword.php":
                if (user == null || !user.get("reset").equals("confirmed")) {
                    return reply("failed");
                }
                user.put("password", p.getOrDefault("password", ""));
                user.put("reset", "");
                return reply("success");
            case "userresetpasswordprofile.php":
                user = userById(p.get("id"));
                if (user == null || !user.get("password").equals(p.get("oldPassword"))) {
                    return reply("old_mismatch", "message", "Your old password is wrong");
                }
                user.put("password", p.getOrDefault("newPassword", ""));
                return reply("success", "message", "Password changed successfully");
            case "userdeviceid.php":
                user = userById(p.get("id"));
                if (user == null) {
                    return reply("not_exist");
                }
                user.put("deviceId", p.getOrDefault("deviceId", ""));
                return reply("success");
            case "fare.php":
                return fare(p.getOrDefault("vehicleType", ""), p.getOrDefault("distance", ""));
            case "booknow.php":
                return bookNow(p);
            case "booklater.php":
                return bookLater(p);
            case "bookinghistory.php":
                return history(p.getOrDefault("userId", ""));
            case "ridecheck.php": {
                Map<String, String> booking = booking(p.get("bookingId"));
                return booking == null ? reply("not_found") : reply("success", "ride", booking.get("ride"), "eta", booking.get("eta"));
            }
            case "rideupdate.php": {
                Map<String, String> booking = booking(p.get("bookingId"));
                if (booking == null) {
                    return reply("not_found");
                }
                for (String key : new String[]{"ride", "completed", "booking_status", "amount"}) {
                    if (p.containsKey(key)) {
                        booking.put(key, p.get(key));
                    }
                }
                return reply("success");
            }
            default:
                return null;
        }
    }

    private void sendOtp(String mobile) {
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        String sms = "SMS to " + mobile + ": " + otp;
        System.out.println(sms);
        smsLog.add(sms);
    }

    private Map<String, String> userById(String id) {
        for (Map<String, String> user : users.values()) {
            if (user.get("ID").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private String userReply(Map<String, String> user) {
        return reply("success", "ID", user.get("ID"), "NAME", user.get("NAME"), "MOBILE", user.get("MOBILE"),
                "EMAIL", user.get("EMAIL"), "CREATED", user.get("CREATED"));
    }

    private String fare(String vehicle, String distanceText) {
        double[] rate = RATES.get(vehicle);
        double distance;
        try {
            distance = Double.parseDouble(distanceText);
        } catch (NumberFormatException e) {
            return reply("failed");
        }
        if (rate == null || distance < 0) {
            return reply("failed");
        }
        long fare = Math.round(rate[0] + rate[1] * Math.max(0, distance - rate[3]));
        return reply("success", "fare", String.valueOf(fare), "perKmPrice", number(rate[1]), "basePrice", number(rate[0]),
                "waitingPrice", number(rate[2]), "minimumKm", number(rate[3]), "time", minutes(distance, rate[4]));
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static String minutes(double km, double speed) {
        return Math.max(1, Math.round(km / speed * 60)) + " min";
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private boolean busy(String driverMobile) {
        for (Map<String, String> booking : bookings) {
            if (booking.get("driver_mobile").equals(driverMobile) && booking.get("booking_status").equals("1")
                    && booking.get("completed").equals("0")) {
                return true;
            }
        }
        return false;
    }

    private Map<String, String> newBooking(Map<String, String> p, LocalDateTime when) {
        Map<String, String> b = new LinkedHashMap<>();
        b.put("id", String.valueOf(bookings.size() + 1));
        b.put("booking_id", "BR" + (1001 + bookings.size()));
        b.put("user_id", p.getOrDefault("id", ""));
        b.put("booking_date", when.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        b.put("booking_time", when.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        for (String key : new String[]{"driver_name", "driver_photo", "vehicle_no", "driver_mobile", "driver_lat",
                "driver_lng", "pickup_time", "drop_time", "rating", "eta"}) {
            b.put(key, "");
        }
        b.put("vehicle", p.getOrDefault("selectedVehicle", ""));
        b.put("goods", p.getOrDefault("goodsType", ""));
        b.put("quantity", p.getOrDefault("quantity", ""));
        b.put("sender_contact", p.getOrDefault("sederContact", ""));
        b.put("receiver_contact", p.getOrDefault("receiverContact", ""));
        b.put("received_by", p.getOrDefault("receivedBy", ""));
        b.put("from", p.getOrDefault("from", ""));
        b.put("drop", p.getOrDefault("drop", ""));
        b.put("from_lat", p.getOrDefault("fromLat", ""));
        b.put("from_lng", p.getOrDefault("fromLng", ""));
        b.put("drop_lat", p.getOrDefault("dropLat", ""));
        b.put("drop_lng", p.getOrDefault("dropLng", ""));
        b.put("distance", p.getOrDefault("distance", ""));
        b.put("amount", p.getOrDefault("estimateFare", ""));
        b.put("otp", String.format(Locale.US, "%04d", random.nextInt(10000)));
        b.put("booking_status", "1");
        b.put("ride", "0");
        b.put("completed", "0");
        return b;
    }

    private String bookNow(Map<String, String> p) {
        double lat, lng;
        try {
            lat = Double.parseDouble(p.getOrDefault("fromLat", ""));
            lng = Double.parseDouble(p.getOrDefault("fromLng", ""));
        } catch (NumberFormatException e) {
            return reply("failed");
        }
        String[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (String[] d : drivers) {
            double dKm = km(lat, lng, Double.parseDouble(d[4]), Double.parseDouble(d[5]));
            if (d[2].equals(p.get("selectedVehicle")) && !busy(d[1]) && dKm < nearestKm) {
                nearest = d;
                nearestKm = dKm;
            }
        }
        if (nearest == null) {
            return reply("no_vehicle");
        }
        Map<String, String> b = newBooking(p, LocalDateTime.now());
        b.put("driver_name", nearest[0]);
        b.put("driver_mobile", nearest[1]);
        b.put("vehicle_no", nearest[3]);
        b.put("driver_lat", nearest[4]);
        b.put("driver_lng", nearest[5]);
        b.put("driver_photo", base + "photos/" + nearest[6]);
        b.put("eta", minutes(nearestKm, RATES.get(nearest[2])[4]));
        bookings.add(b);
        return reply("success", "booking_id", b.get("booking_id"), "driver_name", nearest[0], "mobile", nearest[1],
                "vehicle_type", nearest[2], "vehicle_no", nearest[3], "driver_lat", nearest[4], "driver_lng", nearest[5],
                "photo", b.get("driver_photo"), "eta", b.get("eta"), "otp", b.get("otp"));
    }

    private String bookLater(Map<String, String> p) {
        LocalDateTime when;
        try {
            when = LocalDateTime.parse(p.getOrDefault("dateTime", ""), DATE_TIME);
        } catch (DateTimeParseException e) {
            return reply("failed");
        }
        Map<String, String> b = newBooking(p, when);
        b.put("pickup_time", p.get("dateTime"));
        bookings.add(b);
        return reply("success", "booking_id", b.get("booking_id"));
    }

    private String history(String userId) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = bookings.size() - 1; i >= 0; i--) {
            if (bookings.get(i).get("user_id").equals(userId)) {
                rows.add(bookings.get(i));
            }
        }
        if (rows.isEmpty()) {
            return reply("empty_list");
        }
        Map<String, String> head = new LinkedHashMap<>();
        head.put("code", "success");
        rows.add(0, head);
        return json(rows);
    }

    private Map<String, String> booking(String bookingId) {
        for (Map<String, String> booking : bookings) {
            if (booking.get("booking_id").equals(bookingId)) {
                return booking;
            }
        }
        return null;
    }

    /** [{"code": code, key: value, ...}] */
    private static String reply(String code, String... keyValues) {
        Map<String, String> object = new LinkedHashMap<>();
        object.put("code", code);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            object.put(keyValues[i], keyValues[i + 1]);
        }
        return json(Collections.singletonList(object));
    }

    private static String json(List<Map<String, String>> objects) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> object : objects) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            boolean first = true;
            for (Map.Entry<String, String> e : object.entrySet()) {
                sb.append(first ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
                first = false;
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
