// Stand-in for the licence/backup server that LicenseQueryTask and LicenseUploadTask post to. It
// listens on 127.0.0.1, points the system properties license.query.url, license.upload.url and
// netutil.ping.host there, and REFUSES every request: by default with errCode -1; a test may pick
// other refusals (an HTTP 500 for a null answer, or an answer the app must reject), handed out in
// turn. It never hands out a licence the app would accept.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class LicenseServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger turn = new AtomicInteger();
    private final HttpServer server;
    private final String[] refusals;

    public LicenseServer(String... refusals) throws IOException {
        this.refusals = refusals.length > 0 ? refusals : new String[]{"{\"errCode\":-1,\"errMsg\":\"refused\"}"};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = this.refusals[turn.getAndIncrement() % this.refusals.length];
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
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
