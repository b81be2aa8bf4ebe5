/*
 * Stand-in for the prinovio music site (www.prinovio.com, 2012.prinovio.com, image.prinovio.com), its sign-in host
 * and its update host (www.updates.example), used by the README's start command and the tests. It answers both
 * direct requests (http://127.0.0.1:PORT/path) and proxy requests (absolute URI in the request line); routing is by
 * path only. Every answer is computed from site-data.json and the request (paging, keyword, category, week,
 * collection toggling); the collection changes live in memory per instance. The MP3 served is tone.mp3 beside it.
 * A song marked noicon is listed without an uploader icon; one marked gone is given a song URL that answers 404.
 */
package com.prinovio.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteStandIn {
    record Comment(String icon, String name, String date, String content) {}
    record Song(String id, String name, String artist, String uploader, String category, String week, int heat,
                int good, String date, String words, boolean playable, List<Comment> comments,
                boolean noicon, boolean gone) {}
    record Week(String id, String label) {}
    record User(String email, String password, String dmid, long uid, String name, List<String> collection) {}
    record Data(int version_code, List<Week> weeks, List<Song> songs, List<User> users) {}

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String HTML = "text/html; charset=utf-8", JSON = "application/json; charset=utf-8";
    private static final String ICON = "http://image.prinovio.com/images/usericon/";
    private static final Pattern CAT = Pattern.compile("/music/catsong/cat([^/]+)(?:/(\\d*))?/?"),
            SONG = Pattern.compile("/song/([^/]+)/?"), MP3 = Pattern.compile("/mp3/([^/]+)\\.mp3");

    private final Data data;
    private final File mp3;
    private final Map<Long, List<String>> collections = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private SiteStandIn(int port, File dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile.toPath()), Data.class);
        mp3 = new File(dataFile.getAbsoluteFile().getParentFile(), "tone.mp3");
        for (User u : data.users()) collections.put(u.uid(), new ArrayList<>(u.collection()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                send(ex, 400, HTML, ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    public static SiteStandIn start(int port, File dataFile) throws IOException {
        return new SiteStandIn(port, dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static File defaultData() {
        return new File("stubs/site/site-data.json").getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File file = args.length > 1 ? new File(args[1]) : defaultData();
        System.out.println("site stand-in on 127.0.0.1:" + start(port, file).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = query(raw, StandardCharsets.UTF_8);
        Matcher m;
        switch (path) {
            case "/api/android/rec_list.php" -> {
                List<JsonObject> rows = page(data.songs(), num(q.get("p"), 1), num(q.get("n"), 10)).stream()
                        .map(s -> obj("ID", s.id(), "Name", s.name(), "UpUName", s.uploader(),
                                "UpUIcon", s.noicon() ? null : ICON + "m/" + s.id() + ".jpg")).toList();
                json(ex, obj("code", 1, "n", rows.size(), "data", rows));
            }
            case "/search.php" -> {
                String kw = query(raw, Charset.forName("GB2312")).getOrDefault("keyword", "");
                List<Song> hits = data.songs().stream().filter(s -> s.name().contains(kw)).toList();
                html(ex, 200, hits.isEmpty() ? "<html><body><p>no result</p></body></html>\n" : table(hits));
            }
            case "/music/chart" -> {
                StringBuilder b = new StringBuilder("<html><body><h2>周列表</h2>\n<script>\nvar weeks = [\n");
                data.weeks().stream().sorted(Comparator.comparing((Week w) -> Long.parseLong(w.id())).reversed())
                        .forEach(w -> b.append('"').append(w.id()).append("\",\"").append(w.label()).append("\",\n"));
                html(ex, 200, b.append("];\n</script></body></html>\n").toString());
            }
            case "/music.php" -> {
                if (!"chart".equals(q.get("tag"))) { notFound(ex); return; }
                StringBuilder b = new StringBuilder("<html><body><table><colgroup><col/></colgroup>\n<script>\n");
                List<Song> week = data.songs().stream().filter(s -> s.week().equals(q.get("dt")))
                        .sorted(Comparator.comparingInt(Song::heat).reversed()).toList();
                for (int i = 0; i < week.size(); i++) {
                    Song s = week.get(i);
                    b.append(call("WL", i + 1, s.id(), s.artist(), s.name(), s.heat(), s.uploader(), s.good()));
                }
                html(ex, 200, b.append("</script>\n</table></body></html>\n").toString());
            }
            case "/api/android/songurl.php" -> {
                Song s = song(q.get("songid"));
                html(ex, 200, s == null || !s.playable() ? "<code>-1</code>" : "<code>1</code>\n<url>http://127.0.0.1:"
                        + port() + "/mp3/" + s.id() + ".mp3</url>\n<singer_name>" + s.artist() + "</singer_name>");
            }
            case "/act" -> {
                Optional<User> u = data.users().stream().filter(x -> x.email().equals(q.get("user"))
                        && x.password().equals(q.get("pass"))).findFirst();
                u.ifPresent(x -> ex.getResponseHeaders().add("Set-Cookie", "CookDmID=" + x.dmid() + "; path=/"));
                html(ex, 200, u.isPresent() ? "{\"ecode\":0}" : "{\"ecode\":-1}");
            }
            case "/api/android/isdmbind.php" -> json(ex, data.users().stream()
                    .filter(u -> u.dmid().equals(q.get("id"))).findFirst()
                    .map(u -> obj("code", 1, "data", obj("uid", u.uid(), "name", u.name(),
                            "avatar_big", ICON + "b/" + u.uid() + ".jpg")))
                    .orElse(obj("code", 0)));
            case "/api/android/collection_song.php" -> {
                List<String> ids = collections.get(numL(q.get("uid")));
                if (ids == null) { json(ex, obj("code", 0, "data", List.of())); return; }
                List<String> pageIds;
                synchronized (ids) { pageIds = new ArrayList<>(page(ids, num(q.get("p"), 1), 20)); }
                json(ex, obj("code", 1, "data", pageIds.stream().map(this::song).filter(Objects::nonNull)
                        .map(s -> obj("songid", s.id(), "songname", s.name(), "singername", s.artist())).toList()));
            }
            case "/api/android/collection.php" -> {
                List<String> ids = collections.get(numL(q.get("uid")));
                Song s = song(q.get("songid"));
                if (ids == null || s == null) { json(ex, obj("code", -1)); return; }
                boolean added;
                synchronized (ids) { added = !ids.remove(s.id()) && ids.add(s.id()); }
                json(ex, obj("code", added ? 1 : 0));
            }
            case "/update/version_code.html" -> html(ex, 200, "version:" + data.version_code() + ":1.0");
            default -> {
                if ((m = CAT.matcher(path)).matches()) {
                    String code = m.group(1);
                    html(ex, 200, table(page(data.songs().stream().filter(s -> s.category().equals(code)).toList(),
                            num(m.group(2), 1), 10)));
                } else if ((m = SONG.matcher(path)).matches() && song(m.group(1)) != null) {
                    html(ex, 200, songPage(song(m.group(1))));
                } else if ((m = MP3.matcher(path)).matches() && song(m.group(1)) != null && song(m.group(1)).playable()
                        && !song(m.group(1)).gone()) {
                    stream(ex, Files.readAllBytes(mp3.toPath()));
                } else {
                    notFound(ex);
                }
            }
        }
    }

    private String songPage(Song s) {
        StringBuilder b = new StringBuilder("<html><body>\n")
                .append("<div class=\"logo\"><img class=\"icon\" src=\"http://image.prinovio.com/images/logo.png\"></div>\n")
                .append("<div class=\"song\"><img src=\"" + ICON + "m/" + s.id() + ".jpg\" class=\"icon\"></div>\n")
                .append("<a class=\"underline\" href=\"/user/" + s.uploader() + "/\">" + s.uploader() + "</a>\n")
                .append("<a class=\"underline\" href=\"/song/" + s.id() + "/\">" + s.name() + "</a>\n")
                .append("<div class=\"cmt_cont\">" + s.words() + "</div>\n")
                .append("<table><tr><td>热度 <b>" + s.heat() + "</b></td><td><b>" + s.good() + "</b> 人认为非常好听</td></tr></table>\n")
                .append("<span class=\"date\">" + s.date() + "</span>\n")
                .append("<div class=\"cmt_list\"><script>\n");
        for (Comment c : s.comments()) b.append(call("SWM", 1, c.icon(), c.name(), c.date(), c.content(), 0));
        return b.append("</script></div>\n</body></html>\n").toString();
    }

    private static String table(List<Song> songs) {
        StringBuilder b = new StringBuilder("<html><body><table class=\"songs\"><colgroup><col/><col/><col/></colgroup>\n");
        for (Song s : songs)
            b.append("<tr><td><input type=\"checkbox\" value=\"").append(s.id()).append("\"></td>\n")
                    .append("<td><a href=\"/song/").append(s.id()).append("/\">").append(s.name()).append("</a></td>\n")
                    .append("<td><div style=\"width:50px\">").append(s.heat()).append("</div></td></tr>\n");
        return b.append("</table></body></html>\n").toString();
    }

    /** A script call line like WL("1","3001",...); with every argument quoted. */
    private static String call(String fn, Object... args) {
        StringJoiner j = new StringJoiner("\",\"", fn + "(\"", "\");\n");
        for (Object a : args) j.add(String.valueOf(a));
        return j.toString();
    }

    private Song song(String id) {
        return data.songs().stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
    }

    private static <T> List<T> page(List<T> all, int p, int n) {
        int from = (int) Math.min(all.size(), Math.max(0L, (long) (p - 1) * n));
        return all.subList(from, Math.min(all.size(), from + Math.max(0, n)));
    }

    private static Map<String, String> query(String raw, Charset cs) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
            }
        return q;
    }

    private static int num(String s, int def) {
        try { return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static long numL(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return Long.MIN_VALUE; }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static void json(HttpExchange ex, JsonElement e) throws IOException {
        send(ex, 200, JSON, GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, HTML, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        html(ex, 404, "<html><body>not found</body></html>\n");
    }

    /** Sends the song 8 KB each 15 ms, as a far server does, so that progress can be seen. */
    private static void stream(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 8192) {
                o.write(body, i, Math.min(8192, body.length - i));
                o.flush();
                Thread.sleep(15);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
