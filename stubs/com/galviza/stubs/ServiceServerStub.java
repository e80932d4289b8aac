package com.galviza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the music service's HTTP server, which can't be had here. A small working
 * replacement, in-process, on 127.0.0.1 at a free port: it answers the sdk/... paths the library
 * requests from the catalog in stubs/catalog.json, computed from the parameters sent, in the
 * envelope {"code":0,"desc":"ok","data":{...}}. It knows one channel and token pair (the token
 * comes in the "token" header) and refuses any other with code 1001.
 */
public class ServiceServerStub implements HttpHandler {
    public static final int CODE_REFUSED = 1001;

    private final JSONObject catalog;
    private final String channel;
    private final String token;
    private final HttpServer server;

    public ServiceServerStub(String channel, String token) throws IOException, JSONException {
        this.channel = channel;
        this.token = token;
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalog.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/", this);
        server.start();
    }

    /** The base URL to give the core's setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        JSONObject envelope = new JSONObject();
        try {
            if (!channel.equals(query.get("channel")) || !token.equals(exchange.getRequestHeaders().getFirst("token"))) {
                envelope.put("code", CODE_REFUSED).put("desc", "unknown channel or token");
            } else {
                JSONObject data = answer(exchange.getRequestURI().getPath().substring(1), query);
                if (data == null) {
                    status = 404;
                }
                envelope.put("code", 0).put("desc", "ok").put("data", data);
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> query) throws JSONException {
        JSONArray songs = catalog.getJSONArray("songs");
        String key = query.get("key");
        if ("sdk/musics".equals(path)) {
            JSONArray page = new JSONArray();
            int size = Integer.parseInt(query.get("pagesize"));
            for (int i = 0; i < songs.length() && i < size; i++) {
                page.put(songs.get(i));
            }
            return new JSONObject().put("songs", page);
        } else if ("sdk/searchSDKMusic".equals(path)) {
            JSONObject data = new JSONObject().put("songs", named(songs, key));
            if ("T".equals(query.get("isRecommend"))) {
                JSONArray recommended = new JSONArray();
                for (int i = 0; i < songs.length(); i++) {
                    if (songs.getJSONObject(i).getBoolean("recommend")) {
                        recommended.put(songs.get(i));
                    }
                }
                data.put("recommend", recommended);
            }
            return data;
        } else if ("sdk/getBoomplayInfo".equals(path)) {
            return catalog.getJSONObject("info");
        } else if ("sdk/trendingArtist".equals(path)) {
            return new JSONObject().put("artists", catalog.getJSONArray("artists"));
        } else if ("sdk/buzzs".equals(path)) {
            return new JSONObject().put("posts", catalog.getJSONArray("posts"));
        } else if ("sdk/searchSDKItem".equals(path)) {
            return new JSONObject().put("songs", named(songs, key))
                    .put("artists", named(catalog.getJSONArray("artists"), key))
                    .put("posts", named(catalog.getJSONArray("posts"), key));
        } else if ("sdk/icons".equals(path)) {
            return new JSONObject().put("icons", catalog.getJSONArray("icons"));
        }
        return null;
    }

    /** The items whose name holds the key, ignoring case; all of them without a key. */
    private static JSONArray named(JSONArray items, String key) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            String name = items.getJSONObject(i).getString("name");
            if (key == null || name.toLowerCase().contains(key.toLowerCase())) {
                found.put(items.get(i));
            }
        }
        return found;
    }
}
