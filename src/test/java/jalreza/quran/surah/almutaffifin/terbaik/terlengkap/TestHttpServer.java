/*
 * Wraps the JDK's com.sun.net.httpserver on a free loopback port. Tests create it, register paths
 * with the chainable serve methods, build links with url, and close it to stop. Each path gets its
 * own handler, and every response has status 200.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A small HTTP server on 127.0.0.1 for the tests' remote tracks, downloads and status pages. */
final class TestHttpServer implements AutoCloseable {

    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, read back in url; backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts added after starting are still served.
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body with the content type at path. */
    TestHttpServer serve(String path, final String contentType, final byte[] body) {
        // Contexts match by path prefix, and registering the same path twice throws
        // IllegalArgumentException.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The length is announced up front; an empty body, length 0, is sent chunked,
                // since 0 asks for chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        return this;
    }

    TestHttpServer serve(String path, String contentType, String body) {
        // UTF-8 bytes, so the announced length counts bytes, not characters.
        return serve(path, contentType, body.getBytes(Charset.forName("UTF-8")));
    }

    /** Serves size bytes at path, holding back the second half until release counts down. */
    TestHttpServer serveHeld(String path, final int size, final CountDownLatch release) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full size is announced first, so the client keeps waiting after the first
                // half, e.g. size 1001 sends 500 bytes, then 501.
                exchange.sendResponseHeaders(200, size);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(new byte[size / 2]);
                    out.flush();
                    // After 10 s without a countdown, await returns false, and the rest is sent
                    // anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[size - size / 2]);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    exchange.close();
                }
            }
        });
        return this;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
