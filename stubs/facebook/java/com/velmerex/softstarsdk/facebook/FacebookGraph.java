// Stand-in for Facebook's Graph servers (graph.facebook.com), which are not here: a small HTTP server on
// 127.0.0.1 that answers Graph's /me for an access token the test put in, with the fields asked for, from
// the profile the test gave for it, and Graph's errors otherwise: its OAuth error for a token it does not
// know, "Unknown path components" for another path. Facebook's SDK opens its requests with java.net.URL,
// so the JVM's https handler connects a request for graph.facebook.com to the running stand-in over plain
// HTTP, the SDK's URLs unedited; every other host (and Graph's, while no stand-in runs) goes to the JDK's
// own handler, and stays unreachable.
package com.velmerex.softstarsdk.facebook;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FacebookGraph {
    private static final String HOST = "graph.facebook.com";
    /** The JDK's https handler, kept for every other host (a URL made against it uses its handler). */
    private static URL jdkHttps;
    private static volatile int port;

    /** The Graph user of each access token: its fields as Graph names them (id, name, email, …). */
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private HttpServer http;

    public FacebookGraph start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
        route();
        port = http.getAddress().getPort();
        return this;
    }

    public void stop() {
        port = 0;
        http.stop(0);
    }

    /**
     * java.net.URL takes one handler factory per JVM: set on the first start, it routes while a stand-in runs.
     * Graph's connection is Android's own HttpURLConnection (as a device hands out): the SDK sets a chunked
     * streaming mode on every request, which Android ignores for a GET and the JDK's connection refuses.
     */
    private static synchronized void route() throws IOException {
        if (jdkHttps != null) return;
        jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                int to = port;
                if (to == 0 || !HOST.equalsIgnoreCase(u.getHost())) return new URL(jdkHttps, u.toExternalForm()).openConnection();
                return HttpHandler.createHttpOkUrlFactory(Proxy.NO_PROXY).open(new URL("http", "127.0.0.1", to, u.getFile()));
            }
        });
    }

    private void answer(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        // Only the query's access_token is read; Graph also takes a token from an Authorization
        // header.
        JSONObject user = q.get("access_token") == null ? null : profiles.get(q.get("access_token"));
        String path = x.getRequestURI().getPath();
        int status = 400;
        JSONObject body;
        try {
            if (user == null) {
                body = error("Invalid OAuth access token - Cannot parse access token", 190);
            } else if (!path.matches("(/v[0-9.]+)?/me")) {
                body = error("Unknown path components: " + path, 2500);
            } else {
                status = 200;
                body = new JSONObject();
                for (String f : q.getOrDefault("fields", "id,name").split(",")) {
                    // A field the profile lacks is dropped; Graph omits unset fields too, but
                    // errors with code 100 on a field User does not have.
                    if (user.has(f)) body.put(f, user.get(f));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = body.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private static JSONObject error(String message, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }
}
