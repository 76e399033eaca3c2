/*
 * Stand-in for the app's upload and update server, its maker's, which can't be had; written from
 * the app's calls alone, on the JDK's HTTP server, over plain http on 127.0.0.1.
 * POST /register gives each device a uid of its own, answered as "ukey" + uid + "ukey".
 * POST /upload_network_info, /upload_rttlog and /upload_errorlog keep the rows of "data" (a JSON
 * array) and answer "success" for a uid it gave out and data that parses, and "refused" otherwise.
 * GET /version.txt answers the newest version number it was given.
 * Run on its own: StandInServer PORT VERSION.
 */
package com.velnoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final String version;
    private final Set<String> uids = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<String, List<JSONObject>>();

    public StandInServer(int port, String version) throws IOException {
        this.version = version;
        for (String upload : new String[] {"/upload_network_info", "/upload_rttlog", "/upload_errorlog"}) {
            rows.put(upload, new ArrayList<JSONObject>());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The rows kept from one upload path, in the order they came.
     */
    public List<JSONObject> rows(String path) {
        synchronized (rows) {
            return new ArrayList<JSONObject>(rows.get(path));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer = "refused";
        int status = 200;
        if (path.equals("/version.txt")) {
            answer = version;
        } else if (path.equals("/register") && form.containsKey("device_id")) {
            String uid = UUID.randomUUID().toString();
            uids.add(uid);
            answer = "ukey" + uid + "ukey";
        } else if (rows.containsKey(path)) {
            if (uids.contains(form.get("uid")) && form.containsKey("data")) {
                try {
                    JSONArray data = new JSONArray(form.get("data"));
                    synchronized (rows) {
                        for (int i = 0; i < data.length(); i++) {
                            rows.get(path).add(data.getJSONObject(i));
                        }
                    }
                    answer = "success";
                } catch (JSONException e) {
                    answer = "bad data";
                }
            }
        } else {
            status = 404;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in server on " + server.url() + ", version " + args[1]);
    }
}
