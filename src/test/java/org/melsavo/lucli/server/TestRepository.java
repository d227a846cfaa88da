package org.melsavo.lucli.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A Maven repository for tests: the files a test puts, served as static files on 127.0.0.1 by the
 * JDK's HttpServer, with a log of the paths asked for so a test can see what was (not) fetched.
 */
final class TestRepository implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> failOnce = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    TestRepository() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The settings a run would build from {@code -Ddownloads.repository=<this> -Ddownloads.checksum=mode}. */
    DownloadSettings settings(String checksumMode) {
        final Properties properties = new Properties();
        // The trailing slash is what a user may well type; the repository strips it.
        properties.setProperty("downloads.repository", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        properties.setProperty("downloads.checksum", checksumMode);
        return DownloadSettings.fromProperties(properties);
    }

    void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Put {@code body} at {@code path} and its digest beside it, in the {@code HEX  filename} form. */
    void putWithSidecar(String path, byte[] body, String algorithm, String suffix) throws NoSuchAlgorithmException {
        files.put(path, body);
        put(path + suffix, HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(body))
                + "  " + path.substring(path.lastIndexOf('/') + 1) + "\n");
    }

    /** Answer the next request for {@code path} with {@code status}, then serve it as usual. */
    void failOnce(String path, int status) {
        failOnce.put(path, status);
    }

    /** How many times {@code path} was asked for. */
    long requestsFor(String path) {
        synchronized (requests) {
            return requests.stream().filter(path::equals).count();
        }
    }

    List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        requests.add(path);
        final Integer failure = failOnce.remove(path);
        final byte[] body = files.get(path);
        if (failure != null || body == null) {
            exchange.sendResponseHeaders(failure != null ? failure : 404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
