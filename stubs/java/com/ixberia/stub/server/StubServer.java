package com.ixberia.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's own REST backend (the real server can't be had): a small working HTTP
 * server on 127.0.0.1 that keeps users, posts, comments, favourites, files, audio and places in
 * memory (see StubApi, StubPlaces and places.json). Request parameters come from the query, a
 * form-encoded body or multipart parts; the user is named by the "access-token" header or query
 * parameter. Start it in the same JVM as the app so the SMS check shares the LeanCloud stand-in's codes.
 */
public class StubServer {

    /** One request: method, decoded path segments, parameters, uploaded files, token. */
    static class Req {
        String method, rawPath, token;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static class Part {
        String name, filename, type;
        byte[] data;
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(UTF_8));
        }
    }

    /** Ends a request with an HTTP error and a JSON body {name, message, code, status}. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mUrl;
    private final StubApi mApi;

    private StubServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mApi = new StubApi(mUrl, new StubPlaces(loadPlaces()));
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** The server's address, e.g. "http://127.0.0.1:54321". */
    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + server.url());
    }

    private static JSONObject loadPlaces() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/places.json")) {
            if (in == null) throw new IOException("places.json is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            synchronized (mApi) {
                reply = route(req);
            }
        } catch (Fail f) {
            reply = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply error(int status, String message) {
        String name = status == 401 ? "Unauthorized" : status == 403 ? "Forbidden" : status == 404 ? "Not Found"
                : status == 422 ? "Data Validation Failed." : status == 400 ? "Bad Request" : "Internal Server Error";
        JSONObject body = new StubJson().put("name", name).put("message", message).put("code", 0).put("status", status).get();
        Reply json = Reply.json(body);
        return new Reply(status, json.type, json.body);
    }

    private Reply route(Req r) {
        String k = r.method + " " + String.join("/", r.segs);
        List<String> s = r.segs;
        StubApi a = mApi;
        if (is(k, "GET categorys")) return a.categorys();
        if (is(k, "GET sorttypes")) return a.sorttypes();
        if (is(k, "GET shareurls")) return a.shareUrls();
        if (is(k, "GET share")) return a.sharePage(r);
        if (is(k, "GET posts/indexbyfilter/*/*/*/*/*")) return a.feed(r, s.get(2), s.get(3), s.get(4), s.get(5), s.get(6));
        if (is(k, "GET posts/indexbyuid/*")) return a.postsOf(r, s.get(2));
        if (is(k, "POST postss")) return a.createPost(r);
        if (is(k, "GET postss/*")) return a.getPost(r, s.get(1));
        if (is(k, "PUT postss/*")) return a.updatePost(r, s.get(1));
        if (is(k, "DELETE postss/*")) return a.deletePost(r, s.get(1));
        if (is(k, "POST collectpostss")) return a.collect(r);
        if (is(k, "DELETE collectpostss/*")) return a.uncollect(r, s.get(1));
        if (is(k, "GET collectpostss")) return a.favourites(r);
        if (is(k, "GET messageboards/viewbypostsid/*")) return a.commentsOf(r, s.get(2));
        if (is(k, "POST messageboards")) return a.addComment(r);
        if (is(k, "GET messageboards/viewbyself")) return a.myComments(r);
        if (is(k, "POST userlogins/login")) return a.login(r);
        if (is(k, "POST userauths/login")) return a.authLogin(r);
        if (is(k, "PUT userprofiles")) return a.updateProfile(r);
        if (is(k, "POST useregisters")) return a.register(r);
        if (is(k, "POST userresetpasswds/verifycode")) return a.verifyCode(r);
        if (is(k, "PUT userresetpasswds/resetbyverifycode")) return a.resetPasswd(r);
        if (is(k, "GET counters/getall")) return a.counters(r);
        if (is(k, "POST uploadfiles/uploadproductimage") || is(k, "POST uploadfiles/uploadportraitimage")) return a.upload(r);
        if (is(k, "GET files/*")) return a.file(s.get(1));
        if (is(k, "POST audios/upload")) return a.uploadAudio(r);
        if (is(k, "GET audios/download/*")) return a.audio(s.get(2));
        if (is(k, "GET locations/city")) return a.cities();
        if (is(k, "GET locations/area/*")) return a.areas(s.get(2));
        if (is(k, "GET locations/community/*")) return a.communities(s.get(2));
        if (is(k, "GET locations/search/*/*")) return a.search(s.get(2), s.get(3));
        throw new Fail(404, "Page not found: " + k);
    }

    /** "GET a/b" against a pattern where "*" stands for one path segment. */
    private static boolean is(String key, String pattern) {
        String[] k = key.split("/", -1), p = pattern.split("/", -1);
        if (k.length != p.length) return false;
        for (int i = 0; i < k.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(k[i])) return false;
        }
        return true;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        r.rawPath = uri.getRawPath();
        String path = uri.getPath();
        // A request line with raw UTF-8 bytes arrives as Latin-1 characters.
        if (path.chars().anyMatch(c -> c > 0x7f) && path.chars().allMatch(c -> c < 0x100)) {
            path = new String(path.getBytes(ISO_8859_1), UTF_8);
        }
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) r.segs.add(seg);
        }
        form(uri.getRawQuery(), r.query);
        r.params.putAll(r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        } else if (body.length > 0) {
            form(new String(body, UTF_8), r.params);
        }
        String token = ex.getRequestHeaders().getFirst("access-token");
        r.token = token != null && !token.isEmpty() ? token : r.query.get("access-token");
        return r;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "[; ]name=\"([^\"]*)\""), filename = attr(head, "filename=\"([^\"]*)\"");
            if (filename == null) {
                r.params.put(name, new String(data, UTF_8));
            } else {
                Part part = new Part();
                part.name = name;
                part.filename = filename;
                part.type = attr(head, "(?i)content-type:\\s*([^\\r\\n;]+)");
                part.data = data;
                r.files.add(part);
            }
            pos = next;
        }
    }

    private static String attr(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
