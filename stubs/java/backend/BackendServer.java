// Stand-in for the app's backend server (not available): a small HTTP server on 127.0.0.1 that
// answers every URL the app names (App/*.php, privacy_policy.html, images/*.png) from the data
// file /backend/data.txt and from each request's form fields, in the JSON layouts the app parses.
// Favourites, notification settings and the fields of each endpoint's latest request are kept in
// memory per UniqueID; tests may read those, override a setting and hold the answers back for a
// while.
// Start it with: java -cp <classes>:stubs/resources backend.BackendServer [port]   (default 8765)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every App/*.php answer is {"success":N,"details":[{...}]}. A request that lacks what the
 * endpoint needs (UniqueID, CurrentPageNo, VideoID, ...) or names an unknown video, category or
 * subject gets {"success":0,"message":"...","details":[]}. Records inside the answers are
 * '#'-joined fields, laid out as the app's screens split them (see asRecord, msRecord,
 * asSearchRecord, msSearchRecord).
 */
public class BackendServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8765;

    private static HttpServer server;
    private static ExecutorService executor;
    private static BackendServer instance;

    /** One video of either section; the MS-only fields stay null for AS videos. */
    private static final class Video {
        String id, vidNo, title, group, date, free, thumb, duration, chapter, language, youtubeId, vimeoId;
    }

    /** An AS category or an MS subject. */
    private static final class Group {
        String id, name, image;
    }

    /** The AS or the MS section: its data and the per-UniqueID state kept for it. */
    private static final class Section {
        final List<Group> groups = new ArrayList<Group>();
        /** Newest first. */
        final List<Video> videos = new ArrayList<Video>();
        int versionNo;
        /** UniqueID to favourite video ids, the latest added first. */
        final Map<String, List<String>> favourites = new HashMap<String, List<String>>();

        Video find(String id) {
            for (Video v : videos) {
                if (v.id.equals(id)) return v;
            }
            return null;
        }

        Group group(String name) {
            for (Group g : groups) {
                if (g.name.equals(name)) return g;
            }
            return null;
        }

        List<Video> of(String groupName) {
            List<Video> list = new ArrayList<Video>();
            for (Video v : videos) {
                if (v.group.equals(groupName)) list.add(v);
            }
            return list;
        }

        List<String> favouritesOf(String uniqueId) {
            List<String> list = favourites.get(uniqueId);
            if (list == null) {
                list = new ArrayList<String>();
                favourites.put(uniqueId, list);
            }
            return list;
        }
    }

    private final Map<String, String> settings = new HashMap<String, String>();
    private final Section as = new Section();
    private final Section ms = new Section();
    /** UniqueID to its two notification switches, "0" or "1" each. */
    private final Map<String, String[]> notificationSettings = new HashMap<String, String[]>();
    /** "file UniqueID" to the form fields of the latest App/<file> request from that UniqueID. */
    private final Map<String, Map<String, String>> received = new HashMap<String, Map<String, String>>();

    private BackendServer() {
        String section = "";
        for (String line : new String(resource("data.txt"), charset("UTF-8")).split("\r?\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                section = line.substring(1, line.indexOf(']'));
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (section.equals("settings")) {
                settings.put(f[0], f[1]);
            } else if (section.equals("as_categories") || section.equals("ms_subjects")) {
                Group g = new Group();
                g.id = f[0];
                g.name = f[1];
                g.image = f.length > 2 ? f[2] : "";
                (section.equals("as_categories") ? as : ms).groups.add(g);
            } else if (section.equals("as_videos")) {
                Video v = new Video();
                v.id = f[0];
                v.title = f[1];
                v.date = f[2];
                v.group = f[3];
                v.thumb = f[4];
                as.videos.add(v);
            } else if (section.equals("ms_videos")) {
                Video v = new Video();
                v.id = f[0];
                v.vidNo = f[1];
                v.title = f[2];
                v.group = f[3];
                v.date = f[4];
                v.free = f[5];
                v.thumb = f[6];
                v.duration = f[7];
                v.chapter = f[8];
                v.language = f[9];
                v.youtubeId = f[10];
                v.vimeoId = f[11];
                ms.videos.add(v);
            }
        }
        Comparator<Video> newestFirst = new Comparator<Video>() {
            @Override
            public int compare(Video a, Video b) {
                return b.date.compareTo(a.date);
            }
        };
        Collections.sort(as.videos, newestFirst);
        Collections.sort(ms.videos, newestFirst);
        as.versionNo = setting("asversionno");
        ms.versionNo = setting("msversionno");
    }

    // ---------------------------------------------------------------- starting and stopping

    /** Starts the server on 127.0.0.1:port (0 picks a free port) once; later calls return it. */
    public static synchronized HttpServer start(int port) {
        if (server != null) return server;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            instance = new BackendServer();
            s.createContext("/", instance);
            executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(executor);
            s.start();
            server = s;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the server; its in-memory state is dropped, so a later start begins afresh. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            instance = null;
        }
    }

    /** Sets a [settings] value of the running server (e.g. latestappversion) until it is stopped. */
    public static void setSetting(String name, String value) {
        synchronized (instance) {
            instance.settings.put(name, value);
        }
    }

    /** Runs the steps while the server holds its App/*.php answers: requests meanwhile are answered after. */
    public static void holdingAnswers(Runnable steps) {
        synchronized (instance) {
            steps.run();
        }
    }

    /** The fields of the latest App/<file> request that named this UniqueID, or null if none came. */
    public static Map<String, String> received(String file, String uniqueId) {
        synchronized (instance) {
            return instance.received.get(file + " " + uniqueId);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer s = start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.getAddress().getPort() + "/");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/App/") && path.endsWith(".php")) {
                String json = answer(path.substring("/App/".length()), params(exchange), baseUrl(exchange));
                if (json != null) {
                    send(exchange, 200, "application/json; charset=utf-8", json.getBytes(charset("UTF-8")));
                    return;
                }
            } else if (path.equals("/privacy_policy.html")) {
                send(exchange, 200, "text/html; charset=utf-8", resource("privacy_policy.html"));
                return;
            } else if (path.matches("/images/[A-Za-z0-9_]+\\.png")) {
                byte[] png = resourceOrNull(path.substring("/images/".length()));
                if (png != null) {
                    send(exchange, 200, "image/png", png);
                    return;
                }
            }
            send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(charset("UTF-8")));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The query string's fields, then the form body's (a body field wins). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        String charset = "UTF-8";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("charset=")) {
            charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "");
        }
        decodeForm(exchange.getRequestURI().getRawQuery(), charset, p);
        byte[] body = readAll(exchange.getRequestBody());
        if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, charset("ISO-8859-1")), charset, p);
        }
        return p;
    }

    private static void decodeForm(String form, String charset, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
            } catch (IllegalArgumentException badEscape) {
                // A malformed field is left out, so the endpoint answers as if it were missing.
            }
        }
    }

    /** "http://<Host header>/", which is what the thumbnail and media URLs in the answers start with. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]+")) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/";
    }

    // ---------------------------------------------------------------- endpoints

    /** The JSON answer for App/<file>, or null for a file the server does not have. */
    private String answer(String file, Map<String, String> p, String base) {
        String uniqueId = p.get("UniqueID");
        boolean known = file.matches("(version_details|video_category|video_favourites|video_favourite_new"
                + "|video_playback_new|video_search|subject_category|subject_favourites|subject_video_favourite"
                + "|subject_video_play|subject_search|subscribe_click|subscription_update|app_settings_update_2)\\.php");
        if (!known) return null;
        if (uniqueId == null || uniqueId.isEmpty()) return fail("UniqueID is missing");
        synchronized (this) {
            received.put(file + " " + uniqueId, p);
            if (file.equals("version_details.php")) return versionDetails(base);
            if (file.equals("video_category.php")) return home(as, base);
            if (file.equals("subject_category.php")) return home(ms, base);
            if (file.equals("video_favourites.php")) return videoList(as, "Category", p, base);
            if (file.equals("subject_favourites.php")) return videoList(ms, "Subject", p, base);
            if (file.equals("video_favourite_new.php")) return favourite(as, p);
            if (file.equals("subject_video_favourite.php")) return favourite(ms, p);
            if (file.equals("video_playback_new.php")) return details(as, p, base);
            if (file.equals("subject_video_play.php")) return details(ms, p, base);
            if (file.equals("video_search.php")) return search(as, p, base);
            if (file.equals("subject_search.php")) return search(ms, p, base);
            if (file.equals("subscribe_click.php")) {
                if (intParam(p, "SubscribeClickFrom") == null) return fail("SubscribeClickFrom is missing or not a number");
                return answer(1, obj("message", "Subscribe click recorded"));
            }
            if (file.equals("subscription_update.php")) {
                String details = p.get("SubscriptionDetails");
                if (details == null || details.isEmpty()) return fail("SubscriptionDetails is missing");
                return answer(1, obj("message", "Subscription details received"));
            }
            return notificationSettings(uniqueId, p);
        }
    }

    private String versionDetails(String base) {
        return answer(1, obj("latestappversion", setting("latestappversion"),
                "versioncompulsory", setting("versioncompulsory"),
                "actualappversion", settings.get("actualappversion"),
                "appdemovideolink", base + "media/demo-high.mp4"));
    }

    /** Home screens: every category/subject, and its newest videos (homelimit of each). */
    private String home(Section s, String base) {
        List<String> groups = new ArrayList<String>();
        List<String> videos = new ArrayList<String>();
        for (Group g : s.groups) {
            if (s == as) {
                groups.add(join(g.id, g.name));
            } else {
                groups.add(join(g.id, g.name, base + "images/" + g.image));
            }
            List<Video> list = s.of(g.name);
            for (Video v : list.subList(0, Math.min(list.size(), setting("homelimit")))) {
                videos.add(record(s, v, base));
            }
        }
        return answer(1, obj(s == as ? "allcategories" : "allsubjects", join(groups.toArray(new String[0])),
                "allvideos", join(videos.toArray(new String[0])),
                "latestappversion", setting("latestappversion"),
                "versioncompulsory", setting("versioncompulsory"),
                "actualappversion", settings.get("actualappversion")));
    }

    /**
     * A page (CurrentPageNo, from 0) of the videos of the category/subject that groupField names,
     * or of the UniqueID's favourites where the request names none.
     */
    private String videoList(Section s, String groupField, Map<String, String> p, String base) {
        Integer pageNo = intParam(p, "CurrentPageNo");
        if (pageNo == null || pageNo < 0) return fail("CurrentPageNo is missing or not a page number");
        List<Video> list;
        String groupName = p.get(groupField);
        if (groupName != null) {
            if (s.group(groupName) == null) return fail("No such " + groupField.toLowerCase() + ": " + groupName);
            list = s.of(groupName);
        } else {
            list = new ArrayList<Video>();
            for (String id : s.favouritesOf(p.get("UniqueID"))) {
                list.add(s.find(id));
            }
        }
        int pageSize = setting("pagesize");
        int from = Math.min(list.size(), pageNo * pageSize);
        List<String> records = new ArrayList<String>();
        for (Video v : list.subList(from, Math.min(list.size(), from + pageSize))) {
            records.add(record(s, v, base));
        }
        return answer(1, obj("allvideos", join(records.toArray(new String[0])),
                "totalvideopages", (list.size() + pageSize - 1) / pageSize,
                "totalvideoscount", list.size()));
    }

    /** Favourite "1" adds VideoID, "2" removes it; success 2 when the favlimit is reached. */
    private String favourite(Section s, Map<String, String> p) {
        String id = p.get("VideoID");
        if (id == null || s.find(id) == null) return fail("VideoID is missing or unknown");
        String mode = p.get("Favourite");
        if (!"1".equals(mode) && !"2".equals(mode)) return fail("Favourite must be 1 (add) or 2 (remove)");
        List<String> favourites = s.favouritesOf(p.get("UniqueID"));
        int limit = setting("favlimit");
        if (mode.equals("1") && !favourites.contains(id)) {
            if (favourites.size() >= limit) return answer(2, obj("favLimit", String.valueOf(limit)));
            favourites.add(0, id);
        } else if (mode.equals("2")) {
            favourites.remove(id);
        }
        return answer(1, obj("favLimit", String.valueOf(limit)));
    }

    /** A video's details: success 1 if it is a favourite of the UniqueID, 2 if not. */
    private String details(Section s, Map<String, String> p, String base) {
        Video v = p.get("VideoID") == null ? null : s.find(p.get("VideoID"));
        if (v == null) return fail("VideoID is missing or unknown");
        int state = s.favouritesOf(p.get("UniqueID")).contains(v.id) ? 1 : 2;
        List<Video> others = new ArrayList<Video>(s.of(v.group));
        for (Video o : s.videos) {
            if (!o.group.equals(v.group)) others.add(o);
        }
        others.remove(v);
        List<String> records = new ArrayList<String>();
        for (Video o : others.subList(0, Math.min(others.size(), setting("recommendations")))) {
            records.add(record(s, o, base));
        }
        String recommendations = join(records.toArray(new String[0]));
        if (s == as) return answer(state, obj("recommendations", recommendations));
        return answer(state, obj("title", v.title, "date", v.date, "isvideofordemo", v.free,
                "youtubevideoid", v.youtubeId, "vimeovideoid", v.vimeoId, "shareyoutubevideoid", v.youtubeId,
                "recommendations", recommendations));
    }

    /**
     * Search sync: a device that sends the current VersionNo and as many TotalVideos as there are
     * gets delete 0 and no videos; any other gets delete 1, the current versionno and every video,
     * one details element for each category or subject.
     */
    private String search(Section s, Map<String, String> p, String base) {
        Integer total = intParam(p, "TotalVideos");
        Integer version = intParam(p, "VersionNo");
        if (total == null || version == null) return fail("TotalVideos or VersionNo is missing or not a number");
        boolean upToDate = version == s.versionNo && total == s.videos.size();
        if (upToDate) return answer(1, obj("delete", 0, "versionno", s.versionNo, "allvideos", ""));
        List<String> details = new ArrayList<String>();
        for (Group g : s.groups) {
            List<String> records = new ArrayList<String>();
            for (Video v : s.of(g.name)) {
                records.add(s == as ? asSearchRecord(v) : msSearchRecord(v, base));
            }
            details.add(obj("delete", 1, "versionno", s.versionNo, "allvideos", join(records.toArray(new String[0]))));
        }
        return answer(1, String.join(",", details));
    }

    /** Type 0 reads the UniqueID's two switches ("1" until stored), Type 1 stores them first. */
    private String notificationSettings(String uniqueId, Map<String, String> p) {
        String type = p.get("Type");
        if (!"0".equals(type) && !"1".equals(type)) return fail("Type must be 0 (read) or 1 (store)");
        if (type.equals("1")) {
            String first = p.get("SettingsCurrentValue");
            String second = p.get("SettingsCurrentValue_2");
            if (!isSwitch(first) || !isSwitch(second)) {
                return fail("SettingsCurrentValue and SettingsCurrentValue_2 must be 0 or 1");
            }
            notificationSettings.put(uniqueId, new String[]{first, second});
        }
        String[] values = notificationSettings.get(uniqueId);
        if (values == null) values = new String[]{"1", "1"};
        return answer(1, obj("SettingsReturnValue", values[0], "SettingsReturnValue_2", values[1]));
    }

    private static boolean isSwitch(String value) {
        return "0".equals(value) || "1".equals(value);
    }

    // ---------------------------------------------------------------- record layouts

    private String record(Section s, Video v, String base) {
        return s == as ? asRecord(v, base) : msRecord(v, base);
    }

    /** AS lists, home and recommendations, 5 fields: youtube id # title # thumbnail URL # date # category. */
    private static String asRecord(Video v, String base) {
        return join(v.id, v.title, base + "images/" + v.thumb, v.date, v.group);
    }

    /** AS search, 5 fields: youtube id # title # date # category # demo flag (1). */
    private static String asSearchRecord(Video v) {
        return join(v.id, v.title, v.date, v.group, "1");
    }

    /**
     * MS lists, home and recommendations, 21 fields: 0 id, 1 subject id, 2 duration, 3 thumbnail
     * URL, 4 locked thumbnail URL, 5 description, 6 title, 7 video no, 8 subject, 9 chapter,
     * 10 language, 11 free flag (1 whole video, 0 preview only), 12 date, 13-16 stream URLs
     * high, medium, low-medium, low, 17-20 preview stream URLs in the same order.
     */
    private String msRecord(Video v, String base) {
        List<String> f = new ArrayList<String>();
        Collections.addAll(f, v.id, ms.group(v.group).id, v.duration, base + "images/" + v.thumb,
                base + "images/locked.png", v.title + " - " + v.chapter + " of " + v.group, v.title, v.vidNo, v.group,
                v.chapter, v.language, v.free, v.date);
        f.addAll(links(v, base));
        return join(f.toArray(new String[0]));
    }

    /**
     * MS search, 13 fields: id # title # video no # subject # free flag # stream URLs high, medium,
     * low-medium, low # preview stream URLs in the same order.
     */
    private static String msSearchRecord(Video v, String base) {
        List<String> f = new ArrayList<String>();
        Collections.addAll(f, v.id, v.title, v.vidNo, v.group, v.free);
        f.addAll(links(v, base));
        return join(f.toArray(new String[0]));
    }

    /** The four stream URLs (high to low), then the four preview URLs, all on this server. */
    private static List<String> links(Video v, String base) {
        List<String> links = new ArrayList<String>();
        for (String kind : new String[]{"", "preview-"}) {
            for (String quality : new String[]{"high", "medium", "lowmedium", "low"}) {
                links.add(base + "media/" + v.id + "-" + kind + quality + ".mp4");
            }
        }
        return links;
    }

    private static String join(String... fields) {
        return String.join("#", fields);
    }

    // ---------------------------------------------------------------- JSON

    private static String answer(int success, String detail) {
        return "{\"success\":" + success + ",\"details\":[" + detail + "]}";
    }

    private static String fail(String message) {
        return "{\"success\":0,\"message\":" + quote(message) + ",\"details\":[]}";
    }

    /** An object from name/value pairs; Integer values are written as numbers, others as strings. */
    private static String obj(Object... pairs) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote(String.valueOf(pairs[i]))).append(':');
            b.append(pairs[i + 1] instanceof Integer ? pairs[i + 1].toString() : quote(String.valueOf(pairs[i + 1])));
        }
        return b.append('}').toString();
    }

    /** A JSON string, all ASCII: the app reads replies as ISO-8859-1, so other characters are \\u-escaped. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    // ---------------------------------------------------------------- helpers

    private int setting(String name) {
        return Integer.parseInt(settings.get(name));
    }

    private static Integer intParam(Map<String, String> p, String name) {
        try {
            return Integer.valueOf(p.get(name).trim());
        } catch (RuntimeException missingOrNotANumber) {
            return null;
        }
    }

    private static byte[] resource(String name) {
        byte[] data = resourceOrNull(name);
        if (data == null) {
            throw new IllegalStateException("/backend/" + name + " is not on the class path (add stubs/resources)");
        }
        return data;
    }

    private static byte[] resourceOrNull(String name) {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name);
        if (in == null) return null;
        try {
            return readAll(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static java.nio.charset.Charset charset(String name) {
        return java.nio.charset.Charset.forName(name);
    }
}
