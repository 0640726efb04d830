/*
 * Host part standing in for the device's network: it reaches this machine's loopback (where the backend stand-in
 * serves) and nothing else. A URL connection to any other host fails with UnknownHostException, as on a device
 * without network: so the Facebook SDK's background requests to graph.facebook.com (app settings, install and
 * app events) fail as they would there. The app's own requests (OkHttp, to the loopback) are not affected.
 */
package com.taldavo.android.member.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

public final class HostNetwork {

    private HostNetwork() {
    }

    /** Puts http and https URLs on this network (once per JVM: the JVM takes one handler factory). */
    public static synchronized void install() throws IOException {
        final URL http = new URL("http://127.0.0.1/");
        final URL https = new URL("https://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Handler(http)
                    : "https".equals(protocol) ? new Handler(https) : null);
        } catch (Error installed) {
            // An earlier host in this JVM installed it.
        }
    }

    /** Opens loopback URLs with the JVM's own handler (that of the URL given), others not at all. */
    private static final class Handler extends URLStreamHandler {
        private final URL direct;

        Handler(URL direct) {
            this.direct = direct;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(final URL url, Proxy proxy) throws IOException {
            String host = url.getHost();
            if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]")) {
                return new URL(direct, url.toString()).openConnection(proxy);
            }
            return new HttpURLConnection(url) {
                @Override
                public void connect() throws IOException {
                    throw new UnknownHostException(url.getHost());
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    connect();
                    return null;
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    connect();
                    return null;
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
