// Stand-in for the licence/backup server that LicenseQueryTask and LicenseUploadTask post to. It
// listens on 127.0.0.1, points the system properties license.query.url, license.upload.url and
// netutil.ping.host there, and REFUSES every request with a refusal of its own: errCode -1, or an
// HTTP 500 with no body when a test asks for an HTTP error. It takes no answer text from a test
// and never hands out a licence.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseServer implements AutoCloseable {
    private static final byte[] REFUSAL = "{\"errCode\":-1,\"errMsg\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenseServer() throws IOException {
        this(false);
    }

    public LicenseServer(boolean httpError) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(httpError ? 500 : 200, httpError ? -1 : REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(httpError ? new byte[0] : REFUSAL);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("license.query.url", base + "/tcActive/activeLy/queryLicense");
        System.setProperty("license.upload.url", base + "/tcActive/activeLy/addLicense");
        System.setProperty("netutil.ping.host", "127.0.0.1");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
