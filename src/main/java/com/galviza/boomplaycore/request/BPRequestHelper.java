/*
 * Runs one HTTP request per call on a fresh daemon thread, reads the JSON envelope and posts
 * exactly one callback to the main handler. The URL is the base from a system property chosen by
 * env code, then the path, then the encoded parameters; the token goes in a request header. Code 0
 * goes to onDataSuccess, any other code to onDataFailed, and any exception on the way, network or
 * JSON, to onRequestFailed.
 */
package com.galviza.boomplaycore.request;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCoreConfig;
import com.galviza.boomplaycore.net.scaffold.callback.CoreJsonObjectCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests the service's HTTP server. Its base URL for env code N is the system property
 * "boomplaycore.baseUrl.N". The server answers {"code":0,"desc":"...","data":...}.
 */
public class BPRequestHelper {
    public static final String BASE_URL_PROPERTY = "boomplaycore.baseUrl.";

    /**
     * Runs the request on its own thread; the callback is posted to the main handler. Null
     * parameter values are left out.
     */
    public static void startRequestAsync(final String method, final String path, final Map<String, String> params,
                                         final CoreJsonObjectCallback callback) {
        // Read now on the caller's thread, so a config change made after this call does not affect
        // the request already started.
        final int envCode = BPCoreConfig.envCode;
        final String token = BPCoreConfig.token;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    // getInputStream throws for an HTTP status of 400 or more, so such answers
                    // reach onRequestFailed, never onDataFailed.
                    final String body = request(method, buildUrl(envCode, path, params), token);
                    JSONObject envelope = new JSONObject(body);
                    // getInt throws when code is missing or not a number, which also ends in
                    // onRequestFailed; desc and data are optional and fall back to empty and null.
                    final int code = envelope.getInt("code");
                    final String desc = envelope.optString("desc");
                    final Object data = envelope.opt("data");
                    result = new Runnable() {
                        @Override
                        public void run() {
                            if (code == 0) {
                                // A missing data field gives null; an object or array is passed on
                                // as its JSON text, which the callback parses again.
                                callback.onDataSuccess(data == null ? null : data.toString());
                            } else {
                                // The whole body is passed, not just data, so the callback can
                                // read code and desc from it; GetDataTest reads code back this
                                // way.
                                callback.onDataFailed(code, desc, body);
                            }
                        }
                    };
                } catch (final Exception e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestFailed(e, e.getMessage());
                        }
                    };
                }
                // Nothing is delivered until the main looper runs the posted task, which is why
                // callers under Robolectric must idle it.
                AppThread.getMainHandler().post(result);
            }
        }, "BPRequest " + path);
        // Daemon, so a request still waiting on its timeouts never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * params must not be null; an empty map adds no query. Example: base "srv", path "p", params
     * a=1 and b=null give "srv/p?a=1", since a null value is skipped and does not use up the '?'.
     * A missing property throws, which also reaches onRequestFailed.
     */
    static String buildUrl(int envCode, String path, Map<String, String> params) throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY + envCode);
        if (base == null) {
            throw new IOException("No server set for env " + envCode + ": system property " + BASE_URL_PROPERTY + envCode);
        }
        // Adds a slash only when missing, so bases with or without a trailing slash both give
        // exactly one slash before the path.
        StringBuilder url = new StringBuilder(base.endsWith("/") ? base : base + "/").append(path);
        char separator = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        return url.toString();
    }

    static String request(String method, String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Ten seconds each to connect and to read; exceeding either throws an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
