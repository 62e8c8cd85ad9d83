// Stand-in for the network path to the game company's hosts (not here): the setting that points
// the SDK's Ion requests at the local GameServer. Inserted first in Ion's middleware chain, its
// getSocket() connects every request, any host, http or https, to 127.0.0.1:port over plain TCP
// (no DNS, no TLS); the request line and Host header stay as in the SDK's URL.
package com.velmerex.softstarsdk.server;

import android.content.Context;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import java.net.InetSocketAddress;

public final class LocalRoute {
    private LocalRoute() {
    }

    public static AsyncHttpClientMiddleware install(Context context, final int port) {
        final AsyncHttpClient client = Ion.getDefault(context).getHttpClient();
        AsyncHttpClientMiddleware m = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                return client.getServer().connectSocket(new InetSocketAddress("127.0.0.1", port), data.connectCallback);
            }
        };
        client.insertMiddleware(m);   // index 0: asked before the SSL and socket middlewares
        return m;
    }

    /** Ion's default instance outlives a test: remove the route after it. */
    public static void uninstall(Context context, AsyncHttpClientMiddleware m) {
        Ion.getDefault(context).getHttpClient().getMiddleware().remove(m);
    }
}
