/*
 * Stand-in for the SDK's config server (ValretixAdsConfig.CONFIG_HOST) and stat server (STAT_HOST): those are ad
 * services that cannot be had here. A plain HTTP server on loopback, on a free port, started by the example and the
 * tests. It answers:
 *  - GET /                        with a Date header (ClientProperties.refreshSession reads the server time);
 *  - POST /adx/v2/intergration    the mediation config of the request's app key and adType, from the data file;
 *  - POST /adx/v2/dsp             the own exchange's ad of the request's app key, adType (and block), from the data file;
 *  - GET /files/NAME              the files of stubs/server/files (ad images, the html zip, the video, the app file);
 *  - any other request            200 with an empty JSON object; it is recorded (stat reports, tracking URLs).
 * Every request is recorded and can be read back with requests(). An app key, type or block that the data file does
 * not hold gets an error ret in the envelope {ret, msg, devMode, data} that HttpHelper parses. In the data file the
 * text {{host}} stands for this server's base URL, so ad URLs point at the stand-in itself.
 */
package com.valretix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StandInServer {

    /** The data file that the stand-in answers from, unless another path is given. */
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The files that the stand-in serves under /files/. */
    public static final String FILES = "stubs/server/files";

    /** App key unknown to the data: the server's "app closed" code. */
    public static final int RET_NO_APP = 3002;
    /** Ad type or block unknown to the data: the server's "block closed" code. */
    public static final int RET_NO_BLOCK = 3003;

    /** One request the stand-in received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final File dataFile;
    private final File filesDir;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public StandInServer() {
        this(new File(System.getProperty("valretix.standin.data", DEFAULT_DATA)));
    }

    public StandInServer(File dataFile) {
        this.dataFile = dataFile;
        this.filesDir = new File(FILES);
    }

    /** Starts the server on a free loopback port. */
    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The base URL, with the trailing "/" that the SDK's hosts need. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The bodies of the requests whose path starts with the prefix. */
    public synchronized List<String> bodies(String pathPrefix) {
        List<String> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r.body);
            }
        }
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), query == null ? path : path + "?" + query, body));
        }
        try {
            if (path.equals("/adx/v2/intergration")) {
                sendJson(exchange, answer(body, "intergration"));
            } else if (path.equals("/adx/v2/dsp")) {
                sendJson(exchange, answer(body, "dsp"));
            } else if (path.startsWith("/files/")) {
                File file = new File(filesDir, path.substring("/files/".length()));
                if (file.isFile() && file.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()), null);
                } else {
                    send(exchange, 404, new byte[0], null);
                }
            } else {
                sendJson(exchange, path.equals("/") ? "" : "{}");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** The envelope for a config request, from the data file read anew (so a test may change it between calls). */
    private String answer(String body, String kind) throws Exception {
        JSONObject request = new JSONObject(body);
        JSONObject app = request.optJSONObject("app");
        String appKey = app == null ? "" : app.optString("appKey");
        String adType = String.valueOf(request.optInt("adType"));
        JSONArray imp = request.optJSONArray("imp");
        String blockId = imp != null && imp.length() > 0 ? imp.getJSONObject(0).optString("blockId") : "";

        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject apps = new JSONObject(text.replace("{{host}}", url())).getJSONObject("apps");
        JSONObject envelope = new JSONObject();
        JSONObject appData = apps.optJSONObject(appKey);
        if (appData == null && kind.equals("dsp")) {
            appData = appOfDspKey(apps, appKey);
        }
        if (appData == null) {
            return envelope.put("ret", RET_NO_APP).put("msg", "unknown app key " + appKey).toString();
        }
        JSONObject kinds = appData.optJSONObject(kind);
        JSONObject data = null;
        if (kinds != null) {
            data = kinds.optJSONObject(adType + "/" + blockId);
            if (data == null) {
                data = kinds.optJSONObject(adType);
            }
        }
        if (data == null) {
            return envelope.put("ret", RET_NO_BLOCK).put("msg", "no " + kind + " for adType " + adType + " " + blockId).toString();
        }
        return envelope.put("ret", 0).put("msg", "").put("devMode", appData.optString("devMode", "NO"))
                .put("data", data).toString();
    }

    /** The own exchange is asked with the "Valretix" app key that an app's mediation config names (e.g. demo-dsp-key). */
    private static JSONObject appOfDspKey(JSONObject apps, String dspKey) throws Exception {
        for (java.util.Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            JSONObject app = apps.getJSONObject(keys.next());
            JSONObject types = app.optJSONObject("intergration");
            for (java.util.Iterator<String> t = types == null ? null : types.keys(); t != null && t.hasNext(); ) {
                JSONArray infos = types.getJSONObject(t.next()).optJSONArray("thirdPartyAppInfo");
                for (int i = 0; infos != null && i < infos.length(); i++) {
                    if (dspKey.equals(infos.getJSONObject(i).optString("thirdPartyAppkey"))) {
                        return app;
                    }
                }
            }
        }
        return null;
    }

    private void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void send(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", format.format(new Date()));
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
