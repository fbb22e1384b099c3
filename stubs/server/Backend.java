/*
 * The stand-in for the app's backend, which can't be had here: one small HTTPS server on the JDK's
 * com.sun.net.httpserver that answers every request the app sends to its backend hosts (the names in
 * stubs/server/hosts), whatever host name was used, by the path and the query words, in the shapes the
 * app's code parses. It does the work from its own store: it starts from seed.txt (no accounts; dates
 * relative to the day it starts), and what the app sends changes the store for the rest of the run.
 * The files it serves (covers, book files, audio, video) are small plain files it makes or holds.
 * Payments it creates stay unpaid, no voucher code is valid, and a subscription is active only after a
 * paid purchase reached it through the app's own flow.
 *
 * Start and stop it in-process with Backend.start() / Backend.stop() (the tests use BackendRule; pause() stops it
 * and keeps the store for the next start). It reads
 * what scripts/backend-cert.sh writes beside the hosts file that -Djdk.net.hosts.file names: the loopback
 * address to listen on (port 443), server.p12 and its copy of the seed and media files.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend implements HttpHandler {

    private static HttpsServer server;
    private static ExecutorService threads;
    /** the store, kept while the phone is offline (pause) for the next start to go on with */
    private static Backend handler, kept;

    /** Where the images and files it names are served (any of its hosts would do). */
    private static final String IMG = "https://api.example/images/", FILES = "https://api.example/files/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            FEED = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH),
            LONG = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH),
            MDY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH),
            SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final Path dir;
    private final LocalDate today = LocalDate.now();
    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int ids = 1000;

    /** Starts the server once per JVM (later calls do nothing). */
    public static synchronized void start() {
        if (delegate("start") || server != null) return;
        String ip = "127.0.0.1";
        try {
            Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file", "target/backend/hosts")).toAbsolutePath();
            ip = Files.readAllLines(hosts).get(0).split(" ")[0];
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(hosts.resolveSibling("server.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            // the JDK's own TLS, whatever provider Robolectric puts first
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS can't set itself up
            // over Conscrypt's EC parameters: let it set itself up (once a JVM) with the JDK's providers first
            Provider first = Security.getProviders()[0];
            if (first.getName().equals("Conscrypt")) Security.removeProvider(first.getName());
            try {
                tls.createSSLEngine();
            } finally {
                if (Security.getProvider(first.getName()) == null) Security.insertProviderAt(first, 1);
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            handler = kept != null ? kept : new Backend(hosts.getParent());
            kept = null;
            s.createContext("/", handler);
            threads = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(threads);
            s.start();
            server = s;
        } catch (BindException e) {
            System.err.println("backend: " + ip + ":443 is taken; the server already listening there answers");
        } catch (Exception e) {
            throw new IllegalStateException("the backend stand-in did not start", e);
        }
    }

    public static synchronized void stop() {
        if (delegate("stop")) return;
        kept = null;
        if (server == null) return;
        server.stop(0);
        threads.shutdownNow();
        server = null;
    }

    /** Stops answering (the phone lost its network) but keeps the store: the next start goes on with it. */
    public static synchronized void pause() {
        if (delegate("pause") || server == null) return;
        stop();
        kept = handler;
    }

    /** Robolectric loads test code in a class loader of its own per sandbox: one server, in the JVM's loader. */
    private static boolean delegate(String method) {
        ClassLoader jvm = ClassLoader.getSystemClassLoader();
        if (Backend.class.getClassLoader() == jvm) return false;
        try {
            Class.forName(Backend.class.getName(), true, jvm).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private Backend(Path dir) throws IOException {
        this.dir = dir;
        Map<String, String> row = null;
        for (String line : Files.readAllLines(dir.resolve("seed.txt"), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int e = line.indexOf('=');
            if (line.startsWith("[")) t(line.substring(1, line.indexOf(']'))).add(row = new LinkedHashMap<>());
            else if (row != null && e > 0) row.put(line.substring(0, e), line.substring(e + 1));
        }
        for (String table : List.of("devotional", "card"))
            for (Map<String, String> r : t(table)) r.put("date", today.plusDays(Integer.parseInt(r.get("day"))).toString());
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange x) throws IOException {
        // a test may hold each reply back, as a slow network does: the system property backend.delay, in ms
        // (a property, as the tests and the server sit in different class loaders)
        try { Thread.sleep(Long.getLong("backend.delay", 0)); } catch (InterruptedException e) { }
        byte[] body = x.getRequestBody().readAllBytes();
        // the request's own text: a path that starts with "//" is no authority here
        String[] target = x.getRequestURI().toString().split("\\?", 2);
        String path = target[0].replaceAll("/+", "/").replaceAll("(/index\\.php)?/?$", "");
        Map<String, String> q = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(target.length > 1 ? target[1] : null, q);
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, ISO_8859_1), q);
        if (type.startsWith("multipart/form-data")) multipart(body, type, q, files);
        if (type.startsWith("application/json")) {
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)").matcher(new String(body, UTF_8));
            while (m.find()) q.putIfAbsent(m.group(1), m.group(2));
        }
        Object reply;
        int code = 200;
        try {
            synchronized (this) {
                reply = route(path, q, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = m("error", String.valueOf(e));
            code = 500;
        }
        if (reply == null) {
            System.err.println("backend: no answer for " + x.getRequestMethod() + " " + x.getRequestURI());
            reply = m("error", "no such endpoint");
            code = 404;
        }
        if (Boolean.getBoolean("backend.log"))
            System.err.println("backend: " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " -> " + code);
        String mime;
        byte[] out;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            String p = path.toLowerCase();
            mime = p.endsWith(".epub") ? "application/epub+zip" : p.endsWith(".pdf") ? "application/pdf" : p.endsWith(".mp3") ? "audio/mpeg"
                    : p.endsWith(".mp4") ? "video/mp4" : p.matches(".*/uploads/.*\\.jpe?g") ? "image/jpeg" : "image/png";
        } else {
            String s = reply instanceof String ? (String) reply : js(reply);
            mime = s.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            out = s.getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", mime);
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** Query or form text into q; values are decoded leniently, since the app often sends them raw. */
    private static void form(String raw, Map<String, String> q) {
        if (raw == null) return;
        for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            String k = decode(e < 0 ? p : p.substring(0, e));
            // the first value counts, but a word without one ("?report&...&report=text") gives way to a value
            if (!p.isEmpty() && s(q, k).isEmpty()) q.put(k, e < 0 ? "" : decode(p.substring(e + 1)));
        }
    }

    private static String decode(String s) {
        byte[] b = s.getBytes(ISO_8859_1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c == '+') c = ' ';
            else if (c == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                c = Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16);
                i += 2;
            }
            o.write(c);
        }
        return new String(o.toByteArray(), UTF_8);
    }

    private static void multipart(byte[] body, String type, Map<String, String> q, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) continue;
            String content = part.substring(h + 4).replaceAll("\r\n$", "");
            if (part.substring(0, h).contains("filename=")) files.put(name.group(1), content.getBytes(ISO_8859_1));
            else q.putIfAbsent(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
        }
    }

    // ---------------------------------------------------------------- routes

    private Object route(String path, Map<String, String> q, Map<String, byte[]> files) throws IOException {
        switch (path) {
            case "/api.php": return api(q);
            case "/user_profile_api.php": {
                Map<String, String> u = one("user", "user_id", s(q, "id"));
                return ebook(m("user_id", s(u, "user_id"), "name", s(u, "name"), "email", s(u, "email"), "phone", s(u, "phone"),
                        "success", u == null ? "0" : "1", "status", status(u), "end_date", s(u, "expiry"), "plan", s(u, "plan"), "zonename", s(u, "zonename")));
            }
            case "/user_profile_update_api.php": {
                // by id (the profile form, which may change the email too) or by email (the zone)
                Map<String, String> u = q.containsKey("id") ? one("user", "user_id", s(q, "id")) : user(s(q, "email"));
                Map<String, String> other = user(s(q, "email"));
                if (u == null) return ebook(m("msg", "No such user", "success", "0"));
                if (other != null && other != u) return ebook(m("msg", "This email is already registered", "success", "0"));
                for (String k : List.of("name", "email", "phone", "username", "zoneid")) if (!s(q, k).isBlank()) u.put(k, s(q, k));
                String zone = s(one("zone", "zone_id", s(q, "zoneid")), "zonal_name");
                if (q.containsKey("zone")) u.put("zonename", zone.isEmpty() ? s(q, "zone") : zone);
                return ebook(m("msg", "Your profile has been updated", "success", "1"));
            }
            case "/user_profile_status.php": {
                Map<String, String> u = user(s(q, "email"));
                return ebook(m("status", status(u), "pay_method", s(u, "pay_method")));
            }
            case "/api_subscription.php": return subscribe(q);
            case "/api_google_subscription.php": {
                Map<String, String> u = user(s(q, "email"));
                LocalDate end = date(s(q, "end_date"));
                if (u == null || end == null || s(q, "token").isEmpty() || s(q, "token").equals("null"))
                    return result(m("msg", "Nothing to record", "success", "0"));
                add("subscription", "email", u.get("email"), "plan", s(q, "plan"), "token", s(q, "token"), "status", s(q, "status"), "end_date", end.toString());
                if (s(q, "status").equals("active") && !end.isBefore(today) && end.isAfter(expiry(u))) {
                    u.put("expiry", end.toString());
                    u.put("plan", s(q, "plan"));
                    u.put("pay_method", "google");
                } else if (s(q, "status").equals("inactive") && s(u, "pay_method").equals("google") && end.isBefore(expiry(u))) {
                    u.put("expiry", end.toString());
                }
                return result(m("msg", "Subscription recorded", "success", "1"));
            }
            case "/api_purchase.php": {
                Map<String, String> b = one("book", "id", s(q, "device_id"));
                if (user(s(q, "email")) == null || b == null || !s(q, "payment_status").equals("success"))
                    return result(m("status", "0", "msg", "The purchase was not recorded"));
                add("purchase", "email", s(q, "email"), "book_id", b.get("id"), "amt_paid", s(q, "amt_paid"), "device_date", s(q, "device_date"));
                return result(m("status", "1", "msg", "Your purchase of " + b.get("book_title") + " is saved"));
            }
            case "/api_voucher.php": return m("status", 0, "msg", "This voucher code is not valid");
            case "/api_location.php": return result(t("location").get(0));
            case "/api_fcm.php":
                add("device", "token", s(q, "token"), "email", s(q, "email"));
                return result(m("success", "1"));
            case "/testimony.php": return saved("testimony", q, "testimony", "Thank you for sharing your testimony");
            case "/feedback.php": return saved("feedback", q, "feedback", "Thank you for your feedback");
            case "/prayer_request.php": return saved("prayer", q, "prayer_request", "We have received your prayer request");
            case "/api_read.php": {
                Map<String, String> d = one("devotional", "date", s(q, "brand"));
                return d == null ? result() : result(m("title", d.get("title"), "excerpt", d.get("excerpt"), "image", IMG + d.get("image"), "body", d.get("body"),
                        "study", d.get("study"), "confess", d.get("confess"), "BA", d.get("BA"), "BB", d.get("BB"), "pdate", LONG.format(date(d.get("date")))));
            }
            case "/search_engine": {
                List<Object> found = new ArrayList<>();
                String w = s(q, "query").toLowerCase();
                for (Map<String, String> d : t("devotional"))
                    if (!date(d.get("date")).isAfter(today) && (d.get("title") + d.get("excerpt") + d.get("body") + d.get("opening_scripture")).toLowerCase().contains(w))
                        found.add(0, m("id", d.get("date").replace("-", ""), "title", d.get("title"), "excerpt", d.get("excerpt"), "image", IMG + d.get("image"),
                                "pdate", LONG.format(date(d.get("date"))), "fulldate", d.get("date"), "opening_scripture", d.get("opening_scripture")));
                return m("result", found);
            }
            case "/api-content": {
                List<Object> cards = new ArrayList<>();
                for (Map<String, String> c : t("card"))
                    if (s(q, "postid").equals("all") || c.get("id").equals(s(q, "postid")))
                        cards.add(m("id", c.get("id"), "title", c.get("title"), "excerpt", c.get("excerpt"), "content", c.get("content"), "img_url", IMG + c.get("img_url"),
                                "postdate", MDY.format(date(c.get("date"))), "call_to_action", c.get("call_to_action"), "label", c.get("label")));
                return m("CONTENT_CARDS", m("blog", cards));
            }
            case "/api-news":
                return result(m("status", one("newsseen", "email", s(q, "email")) == null ? "0" : "1", "available", t("news").isEmpty() ? "0" : "1"));
            case "/api-news/content": {
                if (!s(q, "email").isEmpty() && one("newsseen", "email", s(q, "email")) == null) add("newsseen", "email", s(q, "email"));
                Map<String, String> n = t("news").isEmpty() ? null : t("news").get(0);
                return html(n == null ? "News" : n.get("title"), n == null ? "<p>No news.</p>" : "<p>" + esc(n.get("body")) + "</p>");
            }
            case "/api_updates.php": return result(t("update").get(0));
            case "/images/ads": {
                List<Object> ads = new ArrayList<>();
                for (Map<String, String> a : t("ad"))
                    if (!(a.get("ad_key_title").equals("subscription") && s(q, "status").equals("active")))
                        ads.add(m("ad_key_title", a.get("ad_key_title"), "img_src", IMG + a.get("img_src"), "img_link", a.get("img_link"), "ad_name", a.get("ad_name")));
                return m("ror_ads", ads);
            }
            case "/images/ads/launch.php": return html("Featured", "<p>Featured item " + esc(s(q, "d")) + ".</p>");
            case "/bible.php": {
                StringBuilder b = new StringBuilder("<p>Read " + esc(s(q, "reading")) + " in your Bible.</p>");
                for (Map<String, String> d : t("devotional"))
                    if (d.get("BA").equals(s(q, "reading")) || d.get("BB").equals(s(q, "reading")))
                        b.append("<p>Reading plan of ").append(LONG.format(date(d.get("date")))).append(": ").append(esc(d.get("title"))).append("</p>");
                return html(s(q, "reading"), b.toString());
            }
            case "/partner":
                return html("Partner with us", "<p>" + esc(s(q, "name")) + " (" + esc(s(q, "email")) + "), " + esc(s(q, "country"))
                        + "</p><p>Thank you for your interest. You can give from the app's menu: Donate.</p>");
            case "/api-video/dailies.php": {
                List<Map<String, String>> daily = all("video", "group", "dailies");
                return m("rhapsody_dailies", daily.isEmpty() ? List.of() : List.of(video(daily.get(today.getDayOfYear() % daily.size()))));
            }
            case "/api-video/grouped.php": {
                Map<String, Object> tv = new LinkedHashMap<>();
                for (String g : List.of("travels", "cities", "languages", "stories")) {
                    List<Object> vs = new ArrayList<>();
                    for (Map<String, String> v : all("video", "group", g)) if (vs.size() < num(s(q, "per_page"), 5)) vs.add(video(v));
                    tv.put("rhapsody_" + g, vs);
                }
                return m("TV_APP", tv);
            }
            case "/api-video/rand.php": {
                List<Object> vs = new ArrayList<>();
                for (Map<String, String> v : t("video")) if (!v.get("group").equals("dailies")) vs.add(video(v));
                Collections.shuffle(vs);
                return m("TV_APP", m("random_videos", vs.subList(0, Math.min(vs.size(), num(s(q, "per_page"), 5)))));
            }
            case "/api-notes": return notes(q);
            case "/api-audio": return audio(q);
            case "/api-donate": return donate(q);
            case "/track/update_new.php":
                add("track", "deviceid", s(q, "deviceid"), "device", s(q, "device"), "os", s(q, "os"), "name", s(q, "name"), "devicename", s(q, "devicename"));
                return result(m("status", "1"));
            case "/create.php": {
                // a payment is created unpaid; only the payment service may say it was paid
                String id = "pi_" + next();
                add("payment", "id", id, "client_secret", id + "_secret_" + Long.toHexString(System.nanoTime()), "amount", s(q, "amount"),
                        "currency", s(q, "currency"), "status", "requires_payment_method");
                return m("id", id, "clientSecret", one("payment", "id", id).get("client_secret"), "publishablekey", "pk_test_backend_stand_in");
            }
            case "/social": return social(q, files);
            case "/social/friends.php": return friends(q);
            case "/social/groups.php": return groups(q, files);
        }
        if (path.startsWith("/images/uploads/")) return uploads.get(path.substring(16));
        if (path.matches("/images/.+\\.(png|jpe?g|gif|webp)")) return png(path);
        if (path.matches("/files/.+\\.(mp3|mp4)")) return Files.readAllBytes(dir.resolve(path.endsWith(".mp3") ? "audio.mp3" : "video.mp4"));
        Matcher f = Pattern.compile("/files/book-(\\w+)\\.(epub|pdf)").matcher(path);
        Map<String, String> b = f.matches() ? one("book", "id", f.group(1)) : null;
        if (b != null) return f.group(2).equals("pdf") ? pdf(b.get("book_title")) : epub(b);
        return null;
    }

    /** api.php: the book store, ratings, comments, reports, the user's library, app details, sign-up and sign-in. */
    private Object api(Map<String, String> q) {
        if (q.containsKey("users_login")) {
            Map<String, String> u = user(s(q, "email"));
            if (u == null || !u.get("password").equals(s(q, "password"))) return result(m("success", "0", "msg", "Wrong email or password"));
            return result(m("success", "1", "user_id", u.get("user_id"), "name", u.get("name"), "email", u.get("email"), "subscription", status(u)));
        }
        if (q.containsKey("user_register")) {
            if (s(q, "email").isEmpty() || s(q, "password").isEmpty()) return ebook(m("msg", "Please give an email and a password", "success", "0"));
            if (user(s(q, "email")) != null) return ebook(m("msg", "This email is already registered", "success", "0"));
            add("user", "user_id", next(), "name", s(q, "name"), "email", s(q, "email"), "password", s(q, "password"), "phone", s(q, "phone"),
                    "username", s(q, "username"), "country", t("location").get(0).get("country"), "zonename", "", "zoneid", "", "plan", "", "expiry", "", "pay_method", "");
            return ebook(m("msg", "Your account has been created", "success", "1"));
        }
        if (q.containsKey("forgot_pass")) {
            Map<String, String> u = user(s(q, "email"));
            if (u == null) return ebook(m("msg", "No account has this email", "success", "0"));
            add("reset", "email", u.get("email"), "date", today.toString());
            return ebook(m("msg", "A password reset link has been sent to " + u.get("email"), "success", "1"));
        }
        if (q.containsKey("rating")) {
            String id = s(q, "book_id");
            boolean rated = false;
            for (Map<String, String> r : all("rating", "book_id", id))
                rated |= (!s(q, "user_id").isEmpty() && !s(q, "user_id").equals("null") && r.get("user_id").equals(s(q, "user_id"))) || r.get("device_id").equals(s(q, "device_id"));
            if (one("book", "id", id) == null) return ebook(m("MSG", "No such book", "total_rate", "0", "rate_avg", "0"));
            if (!rated) add("rating", "book_id", id, "user_id", s(q, "user_id"), "device_id", s(q, "device_id"), "rate", String.valueOf(num(s(q, "rate"), 0)));
            Map<String, Object> b = book(one("book", "id", id), false);
            return ebook(m("MSG", rated ? "You have already rated" : "Thank you for rating this book", "total_rate", b.get("total_rate"), "rate_avg", b.get("rate_avg")));
        }
        if (q.containsKey("comment")) {
            if (one("book", "id", s(q, "book_id")) == null || s(q, "comment_text").isBlank()) return ebook(m("msg", "Your comment was not posted", "success", "0"));
            add("comment", "book_id", s(q, "book_id"), "user_name", s(q, "user_name"), "comment_text", s(q, "comment_text"), "dt_rate", today.toString());
            return ebook(m("msg", "Your comment has been posted", "success", "1"));
        }
        if (q.containsKey("report")) {
            if (one("book", "id", s(q, "report_book_id")) == null || s(q, "report").isBlank()) return ebook(m("msg", "Your report was not sent", "success", "0"));
            add("report", "user_id", s(q, "user_id"), "book_id", s(q, "report_book_id"), "report", s(q, "report"), "date", today.toString());
            return ebook(m("msg", "Thank you, your report has been sent", "success", "1"));
        }
        if (q.containsKey("library")) {
            List<Object> owned = new ArrayList<>();
            Set<String> seen = new LinkedHashSet<>();
            for (Map<String, String> p : all("purchase", "email", s(q, "email"))) {
                Map<String, String> b = one("book", "id", p.get("book_id"));
                if (seen.add(b.get("id")))
                    owned.add(m("book_id", b.get("id"), "title", b.get("book_title"), "book_image", b.get("book_cover_img"), "url", fileUrl(b), "author", b.get("author_name")));
            }
            return m("result", owned);
        }
        List<Object> books = new ArrayList<>();
        if (q.containsKey("search_cat_id")) {
            String w = s(q, "search_cat_text").toLowerCase();
            for (Map<String, String> b : t("book"))
                if ((s(q, "search_cat_id").isEmpty() || b.get("cat_id").equals(s(q, "search_cat_id")))
                        && (b.get("book_title") + " " + b.get("author_name") + " " + b.get("book_description")).toLowerCase().contains(w))
                    books.add(book(b, false));
            return m("EBOOK_APP", books);
        }
        if (q.containsKey("cat_list")) {
            for (Map<String, String> c : t("category"))
                books.add(m("cid", c.get("cid"), "category_name", c.get("category_name"), "total_books", String.valueOf(all("book", "cat_id", c.get("cid")).size()),
                        "category_image", IMG + c.get("category_image")));
            return m("EBOOK_APP", books);
        }
        if (q.containsKey("app_details")) return ebook(new LinkedHashMap<>(t("app").get(0)));
        if (q.containsKey("latest") || q.containsKey("home") || q.containsKey("related_books")) {
            List<Map<String, String>> rows = new ArrayList<>(t("book"));
            if (q.containsKey("latest")) Collections.reverse(rows);
            else rows.sort((a, b) -> Integer.compare(num(b.get("book_views"), 0), num(a.get("book_views"), 0)));
            for (Map<String, String> b : rows) books.add(book(b, false));
            if (q.containsKey("latest")) return m("EBOOK_APP", books);
            return ebook(m(q.containsKey("home") ? "popular_books" : "related_books", books));
        }
        if (q.containsKey("book_id")) {
            Map<String, String> b = one("book", "id", s(q, "book_id"));
            if (b == null) return m("EBOOK_APP", books);
            Map<String, Object> before = ebook(book(b, true));
            if (q.containsKey("d")) b.put("book_views", String.valueOf(num(b.get("book_views"), 0) + 1));
            return before;
        }
        return null;
    }

    private Map<String, Object> book(Map<String, String> b, boolean detail) {
        Map<String, Object> o = new LinkedHashMap<>(b);
        List<Map<String, String>> rates = all("rating", "book_id", b.get("id"));
        double sum = 0;
        for (Map<String, String> r : rates) sum += num(r.get("rate"), 0);
        o.put("book_file_url", fileUrl(b));
        o.put("category_name", s(one("category", "cid", b.get("cat_id")), "category_name"));
        o.put("total_rate", String.valueOf(rates.size()));
        o.put("rate_avg", rates.isEmpty() ? "0" : String.valueOf(Math.round(sum / rates.size() * 10) / 10.0));
        if (!detail) return o;
        List<Object> related = new ArrayList<>(), comments = new ArrayList<>();
        for (Map<String, String> r : t("book"))
            if (!r.get("id").equals(b.get("id")) && r.get("cat_id").equals(b.get("cat_id"))) related.add(book(r, false));
        for (Map<String, String> c : all("comment", "book_id", b.get("id"))) comments.add(0, pick(c, "book_id", "user_name", "comment_text", "dt_rate"));
        o.put("related_books", related);
        o.put("user_comments", comments);
        return o;
    }

    private static String fileUrl(Map<String, String> b) {
        return FILES + "book-" + b.get("id") + "." + b.get("book_file_type");
    }

    /** A subscription paid through the app's flow (Play Billing or Rave) extends the user's expiry by the plan's length. */
    private Object subscribe(Map<String, String> q) {
        Map<String, String> u = user(s(q, "email"));
        String plan = s(q, "plan").toLowerCase();
        int days = plan.contains("3") || plan.contains("three") ? 90 : plan.contains("year") || plan.equals("premium") ? 365
                : plan.contains("month") || plan.equals("basic") ? 30 : 0;
        double paid;
        try {
            paid = Double.parseDouble(s(q, "amt_paid").replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            paid = 0;
        }
        if (u == null || days == 0 || paid <= 0) return result(m("msg", "No paid subscription to activate", "success", "0", "expiry_date", "", "email", s(q, "email")));
        LocalDate from = expiry(u).isBefore(today) ? today : expiry(u);
        u.put("expiry", from.plusDays(days).toString());
        u.put("plan", s(q, "plan"));
        u.put("pay_method", s(q, "pay_method"));
        add("subscription", "email", u.get("email"), "plan", s(q, "plan"), "amt_paid", s(q, "amt_paid"), "token", s(q, "token"), "pay_method", s(q, "pay_method"),
                "device_id", s(q, "device_id"), "device_date", s(q, "device_date"));
        return result(m("msg", "Your subscription is active until " + u.get("expiry"), "success", "1", "expiry_date", u.get("expiry"), "email", u.get("email")));
    }

    private String status(Map<String, String> u) {
        return u != null && !expiry(u).isBefore(today) ? "active" : "inactive";
    }

    private LocalDate expiry(Map<String, String> u) {
        return s(u, "expiry").isEmpty() ? today.minusDays(1) : LocalDate.parse(u.get("expiry"));
    }

    private Object saved(String table, Map<String, String> q, String field, String thanks) {
        if (s(q, field).isBlank()) return result(m("msg", "Please write something first", "success", "0"));
        add(table, "email", s(q, "email"), field, s(q, field), "device_date", s(q, "device_date"));
        return result(m("msg", thanks, "success", "1"));
    }

    private Object notes(Map<String, String> q) {
        String email = s(q, "email");
        if (q.containsKey("push")) {
            // the server keeps no note without a title (the app finds its notes by title)
            if (s(q, "notetitle").isEmpty()) return result(m("msg", "A note needs a title", "status", "0"));
            Map<String, String> n = null;
            for (Map<String, String> r : all("note", "email", email)) if (r.get("noteid").equals(s(q, "uniqueId"))) n = r;
            if (n == null) n = add("note", "id", next(), "email", email, "noteid", s(q, "uniqueId"));
            for (String k : List.of("notetitle", "notebody", "notestatus", "notestime", "notetype")) n.put(k, s(q, k));
            return result(m("msg", "Note saved", "status", "1"));
        }
        List<Object> out = new ArrayList<>();
        // a note pushed with status "delete" is gone: the pull no longer hands it out
        for (Map<String, String> n : all("note", "email", email))
            if (!"delete".equals(n.get("notestatus"))) out.add(pick(n, "id", "noteid", "notetitle", "notebody", "notestatus", "notestime", "notetype"));
        return m("result", out);
    }

    /** One audio reading a day of the asked month of this year (to today in this month). */
    private Object audio(Map<String, String> q) {
        YearMonth month = YearMonth.of(today.getYear(), num(s(q, "month"), today.getMonthValue()));
        int last = month.equals(YearMonth.from(today)) ? today.getDayOfMonth() : month.lengthOfMonth();
        List<Object> out = new ArrayList<>();
        List<Map<String, String>> a = t("audio");
        for (int d = 1; d <= last && !a.isEmpty(); d++)
            out.add(m("title", a.get((d - 1) % a.size()).get("title"), "photo_link", IMG + a.get((d - 1) % a.size()).get("photo_link"),
                    "formated_date", MDY.format(month.atDay(d)), "url", FILES + "audio-" + month.atDay(d) + ".mp3", "date", today.toString()));
        return out;
    }

    private Object donate(Map<String, String> q) {
        if (q.containsKey("save")) {
            if (user(s(q, "email")) == null || num(s(q, "amount").replaceAll("\\..*", ""), 0) <= 0) return m("status", 0, "msg", "The donation was not saved");
            add("donation", "email", s(q, "email"), "names", s(q, "names"), "amount", s(q, "amount"), "currency", s(q, "currency"), "zone", s(q, "zone"),
                    "response", s(q, "response"), "dt_timestamp", LocalDateTime.now().format(TIME));
            return m("status", 1, "msg", "Thank you, your donation is saved");
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, String> d : all("donation", "email", s(q, "email")))
            out.add(0, m("amt_paid", d.get("amount"), "dt_timestamp", d.get("dt_timestamp"), "response", d.get("response"), "currency", d.get("currency")));
        return out.isEmpty() ? m("status", "0", "response", "You have not given yet") : m("resonse", out);
    }

    // ---------------------------------------------------------------- social

    /** social/ (= social/index.php): the feed, posts, their comments, and a user's public profile. */
    private Object social(Map<String, String> q, Map<String, byte[]> files) {
        if (q.containsKey("fetchall")) return posts(t("post"));
        if (q.containsKey("create")) {
            byte[] img = files.get("post_img");
            if ((s(q, "post").isBlank() || s(q, "post").equals("null")) && img == null) return m("status", 0, "msg", "The post is empty");
            String id = next(), imgname = img == null ? "" : "post-" + id + ".jpeg";
            if (img != null) uploads.put(imgname, img);
            Map<String, String> g = one("group", "groupid", s(q, "groupid"));
            add("post", "postid", id, "email", s(q, "email"), "names", s(q, "names"), "post", s(q, "post"), "audience", s(q, "audience").isEmpty() ? "Public" : s(q, "audience"),
                    "groupid", g == null ? "" : g.get("groupid"), "groupname", g == null ? "" : g.get("group_name"), "imgname", imgname,
                    "time", LocalDateTime.now().format(TIME), "likes", "0");
            return m("status", 1, "msg", "Your post is published", "postid", id);
        }
        if (q.containsKey("getcomments")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, String> c : all("pcomment", "postid", s(q, "postid"))) out.add(pick(c, "names", "comment", "time"));
            return out;
        }
        if (q.containsKey("comments")) {
            if (one("post", "postid", s(q, "postid")) == null || s(q, "comment").isBlank()) return m("status", 0, "msg", "The comment was not posted");
            add("pcomment", "postid", s(q, "postid"), "names", s(q, "names"), "comment", s(q, "comment"), "time", LocalDateTime.now().format(TIME));
            return m("status", 1, "msg", "Comment posted");
        }
        if (q.containsKey("profile")) {
            Map<String, String> u = user(s(q, "email"));
            return u == null ? List.of() : List.of(m("name", u.get("name"), "email", u.get("email"), "photo", photo(u), "country", s(u, "country")));
        }
        return null;
    }

    private List<Object> posts(List<Map<String, String>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> p : rows) {
            Map<String, Object> o = pick(p, "postid", "email", "names", "post", "audience", "groupname", "groupid", "time", "likes", "imgname");
            o.put("format_time", FEED.format(LocalDateTime.parse(p.get("time"), TIME)));
            o.put("comments", String.valueOf(all("pcomment", "postid", p.get("postid")).size()));
            o.put("img_server_url", p.get("imgname").isEmpty() ? "" : IMG + "uploads/" + p.get("imgname"));
            out.add(0, o);
        }
        return out;
    }

    /** social/friends.php: find people, friend requests (send, list, accept, deny) and friends (list, remove). */
    private Object friends(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        if (q.containsKey("search_friend")) {
            for (Map<String, String> u : t("user"))
                if ((u.get("name") + " " + u.get("username") + " " + u.get("email")).toLowerCase().contains(s(q, "name").toLowerCase()))
                    out.add(m("name", u.get("name"), "email", u.get("email"), "username", u.get("username"), "photo", photo(u)));
            return out;
        }
        if (q.containsKey("send_request")) {
            String from = q.containsKey("from_email") ? s(q, "from_email") : s(q, "me"), to = s(q, "to_email");
            if (user(from) == null || user(to) == null || from.equalsIgnoreCase(to)) return m("status", 0, "msg", "No such user");
            if (friendship(from, to) == null && request(from, to) == null) add("request", "from", from, "to", to);
            return m("status", 1, "msg", "Friend request sent");
        }
        if (q.containsKey("request_action")) {
            String other = s(q, "from_email"), me = s(q, "me");
            Map<String, String> r = request(other, me);
            if (q.containsKey("accept") || q.containsKey("deny")) {
                if (r == null) return m("status", 0, "msg", "No such friend request");
                t("request").remove(r);
                if (q.containsKey("accept") && friendship(other, me) == null) add("friend", "a", other, "b", me);
                return m("status", 1, "msg", q.containsKey("accept") ? "You are now friends" : "Friend request denied");
            }
            if (q.containsKey("remove")) {
                t("friend").remove(friendship(other, me));
                return m("status", 1, "msg", "Friend removed");
            }
        }
        if (q.containsKey("fetchall") && q.containsKey("requests")) {
            for (Map<String, String> r : all("request", "to", s(q, "email"))) out.add(person(r.get("from")));
            return out;
        }
        if (q.containsKey("fetchall")) {
            for (Map<String, String> f : t("friend"))
                if (f.get("a").equalsIgnoreCase(s(q, "email")) || f.get("b").equalsIgnoreCase(s(q, "email")))
                    out.add(person(f.get("a").equalsIgnoreCase(s(q, "email")) ? f.get("b") : f.get("a")));
            return out;
        }
        return null;
    }

    private Map<String, String> request(String from, String to) {
        for (Map<String, String> r : all("request", "from", from)) if (r.get("to").equalsIgnoreCase(to)) return r;
        return null;
    }

    private Map<String, String> friendship(String a, String b) {
        for (Map<String, String> f : t("friend"))
            if (f.get("a").equalsIgnoreCase(a) && f.get("b").equalsIgnoreCase(b) || f.get("a").equalsIgnoreCase(b) && f.get("b").equalsIgnoreCase(a)) return f;
        return null;
    }

    private Map<String, Object> person(String email) {
        Map<String, String> u = user(email);
        return m("name", u == null ? email : u.get("name"), "email", email, "photo", u == null ? "" : photo(u));
    }

    /** social/groups.php: groups (create, list all or mine, join, delete) and a group's posts. Lists answer "null{}" when empty. */
    private Object groups(Map<String, String> q, Map<String, byte[]> files) {
        String email = s(q, "email");
        List<Map<String, String>> rows = new ArrayList<>();
        if (q.containsKey("create")) {
            if (s(q, "groupname").isBlank() || user(email) == null) return m("status", 0, "msg", "The group was not created");
            String id = next();
            byte[] img = files.get("post_img");
            if (img != null) uploads.put("group-" + id + ".jpeg", img);
            add("group", "groupid", id, "group_name", s(q, "groupname"), "group_img_src", IMG + (img != null ? "uploads/group-" + id + ".jpeg" : "group-" + id + ".png"),
                    "admin_email", email, "description", s(q, "description"), "created_time", LocalDateTime.now().format(TIME), "admin_names", s(q, "names"),
                    "privacy", s(q, "privacy").isEmpty() ? "public" : s(q, "privacy"));
            add("member", "groupid", id, "email", email);
            return m("status", 1, "msg", "Your group is created", "groupid", id);
        }
        Map<String, String> g = one("group", "groupid", s(q, "groupid"));
        if (q.containsKey("joingroup")) {
            if (g == null || user(email) == null) return m("status", 0, "msg", "No such group");
            if (member(g, email) == null) add("member", "groupid", g.get("groupid"), "email", email);
            return m("status", 1, "msg", "You have joined " + g.get("group_name"));
        }
        if (q.containsKey("delete")) {
            if (g == null || !g.get("admin_email").equalsIgnoreCase(email)) return m("status", 0, "msg", "Only the group's admin can delete it");
            t("group").remove(g);
            t("member").removeAll(all("member", "groupid", g.get("groupid")));
            t("post").removeAll(all("post", "groupid", g.get("groupid")));
            return m("status", 1, "msg", "The group is deleted");
        }
        if (q.containsKey("fetchall")) {
            List<Object> out = posts(all("post", "groupid", s(q, "groupid")));
            return out.isEmpty() || g == null ? "null{}" : out;
        }
        if (!q.containsKey("allgroups") && !q.containsKey("mygroups")) return null;
        for (Map<String, String> r : t("group")) if (q.containsKey("allgroups") || member(r, email) != null) rows.add(r);
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(0, new LinkedHashMap<>(r));
        return out.isEmpty() ? "null{}" : out;
    }

    private Map<String, String> member(Map<String, String> g, String email) {
        for (Map<String, String> r : all("member", "groupid", g.get("groupid"))) if (r.get("email").equalsIgnoreCase(email)) return r;
        return null;
    }

    // ---------------------------------------------------------------- store

    private List<Map<String, String>> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private Map<String, String> add(String table, String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        t(table).add(row);
        return row;
    }

    private List<Map<String, String>> all(String table, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : t(table)) if (r.containsKey(key) && r.get(key).equalsIgnoreCase(value)) out.add(r);
        return out;
    }

    private Map<String, String> one(String table, String key, String value) {
        List<Map<String, String>> rows = all(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Map<String, String> user(String email) {
        return email.isEmpty() ? null : one("user", "email", email);
    }

    private String next() {
        return String.valueOf(++ids);
    }

    private static String photo(Map<String, String> u) {
        return IMG + "user-" + u.get("user_id") + ".png";
    }

    private Map<String, Object> video(Map<String, String> v) {
        return m("videoid", v.get("videoid"), "title", v.get("title"), "description", v.get("description"), "thumbnail", IMG + "video-" + v.get("videoid") + ".png",
                "url", FILES + "video-" + v.get("videoid") + ".mp4", "date", today.toString(), "formatted_date", MDY.format(today));
    }

    // ---------------------------------------------------------------- replies and files

    private static String s(Map<String, String> map, String key) {
        return map == null || map.get(key) == null ? "" : map.get(key);
    }

    private static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static LocalDate date(String s) {
        try {
            return s.indexOf('/') > 0 ? LocalDate.parse(s, SLASH) : LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, Object> pick(Map<String, String> row, String... keys) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : keys) o.put(k, s(row, k));
        return o;
    }

    private static Map<String, Object> result(Object... rows) {
        return m("result", List.of(rows));
    }

    private static Map<String, Object> ebook(Object row) {
        return m("EBOOK_APP", List.of(row));
    }

    private static String js(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "" : ",").append(js(e.getKey())).append(':').append(js(e.getValue()));
            return "{" + b + "}";
        }
        if (o instanceof Collection) {
            StringBuilder b = new StringBuilder();
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "" : ",").append(js(e));
            return "[" + b + "]";
        }
        if (o instanceof Number) return o.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A plain one-colour PNG, its colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        int w = 96, h = 128, c = name.hashCode();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            pixels.write(0);
            for (int x = 0; x < w; x++) for (int k = 0; k < 3; k++) pixels.write(64 + (c >> (8 * k) & 127));
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(pixels.toByteArray());
        }
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        o.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        o.writeBytes(type.getBytes(ISO_8859_1));
        o.writeBytes(data);
        o.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A one-chapter EPUB 2 of the book: its title, author and description. */
    private static byte[] epub(Map<String, String> b) throws IOException {
        String title = esc(b.get("book_title")), author = esc(b.get("author_name")), id = "book-" + b.get("id");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            byte[] type = "application/epub+zip".getBytes(ISO_8859_1);
            ZipEntry e = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(type);
            e.setMethod(ZipEntry.STORED);
            e.setSize(type.length);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(type);
            String[][] entries = {
                {"META-INF/container.xml", "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                        + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                        + "</dc:creator><dc:identifier id=\"uid\">" + id + "</dc:identifier><dc:language>en</dc:language></metadata><manifest>"
                        + "<item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + id + "\"/></head>"
                        + "<docTitle><text>" + title + "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>" + title
                        + "</text></navLabel><content src=\"chapter1.xhtml\"/></navPoint></navMap></ncx>"},
                {"OEBPS/chapter1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1><p>" + author + "</p>" + b.get("book_description") + "</body></html>"}};
            for (String[] entry : entries) {
                z.putNextEntry(new ZipEntry(entry[0]));
                z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + entry[1]).getBytes(UTF_8));
            }
        }
        return o.toByteArray();
    }

    /** A one-page PDF showing the book's title. */
    private static byte[] pdf(String title) {
        String text = "BT /F1 20 Tf 60 720 Td (" + title.replaceAll("[^ -~]|[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(ISO_8859_1);
    }
}
