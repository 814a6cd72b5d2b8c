/*
 * Stand-in for the servers this library talks to, which can't be had here: the MRGS server
 * (transfer.example, a game's server), the content and game-center file servers (content.example,
 * gamecenter.example), the consent and geo servers (consent.example, geo.example) and the support
 * widget server (widget.support.my.com). Runs map these host names to 127.0.0.1 (stubs/hosts) and
 * trust the build's self-signed certificate; this server listens on 127.0.0.1:443 with
 * target/stand/ks.p12 and tells the servers apart by the Host header.
 */
package ru.pelraro.mrgservice.stand;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDefine;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;

/**
 * Each request is recorded under an action as {"GET": query params, "POST": body params}, both
 * decoded into MRGSMap (nested keys a[b][c] become nested maps, maps keyed 0..n-1 become MRGSList,
 * values stay strings):
 * <ul>
 * <li>transfer.example/pub/api.php: under its "action"; the POST form is decoded as
 * MRGSTransferManager encodes it. The reply is {"action", "currentTime", ...} encoded back:
 * ServerData and PromoBanners add "response":{"client":{}}, Tracking "response":"OK",
 * BankCheckReceipt "sq" (from the request) and "response":"OK"; {@link #reply} adds or replaces
 * fields (e.g. "errorText", "response" for iuas_* actions).</li>
 * <li>consent.example/pub/gdpr.php: under its "action" (mrgsgdpr), answers 200 or the status set
 * for that action by {@link #status}.</li>
 * <li>geo.example/country: under "country", answers {"country": ...} set by {@link #setCountry}.</li>
 * <li>widget.support.my.com: GET /notification/ under "notification", answers the JSON array set
 * by {@link #setTickets}; any other POST under "upload", answers
 * {"file":[{"md5name":"&lt;md5 of the file&gt;","error":"0"}]} (POST holds md5name and size).</li>
 * <li>Any host: a file put by {@link #putFile} is served as it is; else 404.</li>
 * </ul>
 */
public final class StandServer {
    /** The one server of the JVM, shared by the Robolectric sandboxes (each has its own state). */
    private static final String SERVER_KEY = "ru.pelraro.mrgservice.stand.server";
    private static final Object LOCK = new Object();

    private static boolean started = false;
    private static final Map<String, List<MRGSMap>> receivedByAction = new LinkedHashMap<>();
    private static final Map<String, MRGSMap> replies = new HashMap<>();
    private static final Map<String, Integer> statuses = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static String country = null;
    private static String tickets = "[]";

    private StandServer() {
    }

    /** Starts the server once per JVM; a new sandbox takes it over with its own state. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            HttpsServer server = (HttpsServer) System.getProperties().get(SERVER_KEY);
            if (server == null) {
                char[] password = "secret12".toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("target/stand/ks.p12")) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                // runs on one machine (one JVM per test class, several worktrees) take the port in turn
                for (long end = System.currentTimeMillis() + 180000; server == null; ) {
                    try {
                        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                    } catch (BindException e) {
                        if (System.currentTimeMillis() > end) {
                            throw e;
                        }
                        Thread.sleep(200);
                    }
                }
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.start();
                System.getProperties().put(SERVER_KEY, server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", StandServer::handle);
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server can not start", e);
        }
    }

    /** The actions received so far, in the order of their first request. */
    public static List<String> actions() {
        synchronized (LOCK) {
            return new ArrayList<>(receivedByAction.keySet());
        }
    }

    /** A copy of the requests received under the action, oldest first. */
    public static List<MRGSMap> received(String action) {
        synchronized (LOCK) {
            List<MRGSMap> list = receivedByAction.get(action);
            return list != null ? new ArrayList<>(list) : new ArrayList<MRGSMap>();
        }
    }

    /**
     * Waits up to timeoutMillis for a first request under the action, running idle (may be null)
     * every 20 ms: on the main thread of a Robolectric run, pass one that idles the main looper, on
     * which requests are queued. Returns received(action).
     */
    public static List<MRGSMap> await(String action, long timeoutMillis, Runnable idle) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received(action).isEmpty() && System.currentTimeMillis() < end) {
            if (idle != null) {
                idle.run();
            }
            synchronized (LOCK) {
                if (received(action).isEmpty()) {
                    LOCK.wait(20);
                }
            }
        }
        return received(action);
    }

    /** Fields put into every later reply to the MRGS server action, over the defaults. */
    public static void reply(String action, MRGSMap fields) {
        synchronized (LOCK) {
            replies.put(action, fields);
        }
    }

    /**
     * HTTP status of later replies to the MRGS server or consent action (200 by default; MRGS
     * replies with another status have no body).
     */
    public static void status(String action, int code) {
        synchronized (LOCK) {
            statuses.put(action, code);
        }
    }

    /** Serves the bytes at https://host/path (path starting with "/", without query). */
    public static void putFile(String host, String path, byte[] content) {
        synchronized (LOCK) {
            files.put(host + path, content);
        }
    }

    public static void setCountry(String value) {
        synchronized (LOCK) {
            country = value;
        }
    }

    /** The support ticket list, a JSON array text. */
    public static void setTickets(String jsonArray) {
        synchronized (LOCK) {
            tickets = jsonArray;
        }
    }

    /** Forgets what was received and set. */
    public static void clear() {
        synchronized (LOCK) {
            receivedByAction.clear();
            replies.clear();
            statuses.clear();
            files.clear();
            country = null;
            tickets = "[]";
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            MRGSMap get = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] file;
            synchronized (LOCK) {
                file = files.get(host + path);
            }
            if (file != null) {
                send(exchange, 200, file);
            } else if (host.equals("transfer.example") && path.equals("/pub/api.php")) {
                transfer(exchange, get, body);
            } else if (host.equals("consent.example") && path.equals("/pub/gdpr.php")) {
                String action = String.valueOf(get.get("action", "gdpr"));
                record(action, get, parseForm(new String(body, StandardCharsets.UTF_8)));
                Integer code;
                synchronized (LOCK) {
                    code = statuses.get(action);
                }
                send(exchange, code != null ? code : 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("geo.example") && path.equals("/country")) {
                record("country", get, new MRGSMap());
                MRGSMap answer = new MRGSMap();
                synchronized (LOCK) {
                    answer.put("country", country);
                }
                send(exchange, 200, MRGSJson.stringWithMap(answer).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("widget.support.my.com") && path.startsWith("/notification")) {
                record("notification", get, new MRGSMap());
                String list;
                synchronized (LOCK) {
                    list = tickets;
                }
                send(exchange, 200, list.getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("widget.support.my.com") && exchange.getRequestMethod().equals("POST")) {
                byte[] content = uploadedFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                String md5name = md5(content);
                record("upload", get, new MRGSMap("md5name", md5name).addObject("size", String.valueOf(content.length)));
                String answer = "{\"file\":[{\"md5name\":\"" + md5name + "\",\"error\":\"0\"}]}";
                send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    /** Decodes the request as MRGSTransferManager encodes it and answers as MRGService reads it. */
    private static void transfer(HttpExchange exchange, MRGSMap get, byte[] body) throws IOException {
        MRGSMap form = parseForm(new String(body, StandardCharsets.UTF_8));
        MRGSMap post = new MRGSMap();
        Object encoded = form.get("POST");
        if (encoded != null) {
            byte[] data = Base64.decode(encoded.toString(), Base64.NO_WRAP);
            byte[] decoded = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT).getBytes());
            post = parseForm(new String(decoded));
        }
        String action = String.valueOf(get.get("action"));
        record(action, get, post);

        MRGSMap answer = new MRGSMap("action", action).addObject("currentTime", MRGS.timeUnix());
        if (action.equals("ServerData") || action.equals("PromoBanners")) {
            answer.put("response", new MRGSMap("client", new MRGSMap()));
        } else if (action.equals("Tracking")) {
            answer.put("response", "OK");
        } else if (action.equals("BankCheckReceipt")) {
            answer.put("sq", get.get("sq", ""));
            answer.put("response", "OK");
        }
        int code;
        synchronized (LOCK) {
            MRGSMap fields = replies.get(action);
            if (fields != null) {
                answer.putAll(fields);
            }
            code = statuses.containsKey(action) ? statuses.get(action) : 200;
        }
        if (code != 200) {
            send(exchange, code, new byte[0]);
            return;
        }
        byte[] encrypted = MRGS.encode(MRGSJson.stringWithMap(answer).getBytes(),
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT_IN).getBytes());
        send(exchange, 200, Base64.encodeToString(encrypted, Base64.NO_WRAP).getBytes(StandardCharsets.UTF_8));
    }

    private static void record(String action, MRGSMap get, MRGSMap post) {
        synchronized (LOCK) {
            List<MRGSMap> list = receivedByAction.get(action);
            if (list == null) {
                list = new ArrayList<>();
                receivedByAction.put(action, list);
            }
            list.add(new MRGSMap("GET", get).addObject("POST", post));
            LOCK.notifyAll();
        }
    }

    /** "a=1&amp;b[c]=2&amp;l[0][x]=3" (as MRGS.formatForHTTP writes it) to nested maps and lists. */
    static MRGSMap parseForm(String form) throws IOException {
        MRGSMap result = new MRGSMap();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String rawKey = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // structural brackets are literal; brackets inside a key are percent-encoded
            List<String> path = new ArrayList<>();
            int open = rawKey.indexOf('[');
            path.add(open < 0 ? rawKey : rawKey.substring(0, open));
            while (open >= 0) {
                int close = rawKey.indexOf(']', open);
                path.add(rawKey.substring(open + 1, close));
                open = rawKey.indexOf('[', close);
            }
            MRGSMap map = result;
            for (int i = 0; i < path.size(); i++) {
                String key = URLDecoder.decode(path.get(i), "UTF-8");
                if (i == path.size() - 1) {
                    map.put(key, value);
                } else {
                    Object next = map.get(key);
                    if (!(next instanceof MRGSMap)) {
                        next = new MRGSMap();
                        map.put(key, next);
                    }
                    map = (MRGSMap) next;
                }
            }
        }
        return (MRGSMap) toLists(result);
    }

    private static Object toLists(Object value) {
        if (!(value instanceof MRGSMap)) {
            return value;
        }
        MRGSMap map = (MRGSMap) value;
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            entry.setValue(toLists(entry.getValue()));
        }
        if (map.isEmpty()) {
            return map;
        }
        MRGSList list = new MRGSList(map.size());
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) {
                return map;
            }
            list.add(map.get(String.valueOf(i)));
        }
        return list;
    }

    /** The first part's content of a multipart body, else the whole body. */
    private static byte[] uploadedFile(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "");
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary));
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        return end < 0 ? body : text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
