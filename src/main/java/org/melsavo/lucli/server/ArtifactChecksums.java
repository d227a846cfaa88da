package org.melsavo.lucli.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and reads published checksums for a downloaded artifact by fetching the {@code .sha256},
 * {@code .sha512}, and {@code .sha1} sidecars that Maven repositories publish next to a file
 * (SNAPSHOT jars, the Tomcat zip, etc.). Pure {@link HttpClient}, no shell-outs.
 */
class ArtifactChecksums {

    /**
     * A published checksum and where it came from, for verification and log messages.
     */
    static final class Expected {
        /**
         * Algorithm names are MessageDigest names; the downloader passes them straight to
         * MessageDigest.getInstance.
         */
        final String algorithm; // "SHA-256" | "SHA-512" | "SHA-1"
        final String hex;       // lower-case
        final String source;

        Expected(String algorithm, String hex, String source) {
            this.algorithm = algorithm;
            // Lower-cased because the downloader compares with equals against HexFormat's
            // lower-case output. An upper-case sidecar would otherwise always mismatch.
            this.hex = hex.toLowerCase(Locale.ROOT);
            this.source = source;
        }
    }

    /**
     * Anchored and greedy, so the group is the whole leading hex run. A 128-char SHA-512 body
     * probed as SHA-256 yields 128, not 64, and is rejected.
     */
    private static final Pattern HEX = Pattern.compile("^[0-9a-fA-F]+");

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Find the strongest published checksum for {@code downloadUrl}, preferring SHA-256, then
     * SHA-512, then SHA-1; empty if none is published.
     */
    Optional<Expected> find(String downloadUrl) {
        // Expected hex lengths are bytes times two: SHA-256 is 32 bytes = 64 chars, SHA-512 is 64
        // = 128, SHA-1 is 20 = 40. A weaker probe runs only when the stronger one found nothing.
        Optional<Expected> e = sidecar(downloadUrl, "SHA-256", 64, ".sha256");
        if (e.isPresent()) return e;
        e = sidecar(downloadUrl, "SHA-512", 128, ".sha512");
        if (e.isPresent()) return e;
        return sidecar(downloadUrl, "SHA-1", 40, ".sha1");
    }

    private Optional<Expected> sidecar(String fileUrl, String algorithm, int hexLength, String suffix) {
        final Optional<String> body = fetchText(fileUrl + suffix);
        if (body.isEmpty()) {
            return Optional.empty();
        }
        return firstHex(body.get(), hexLength).map(hex ->
                new Expected(algorithm, hex, "Maven sidecar (" + suffix + ")"));
    }

    /**
     * Pull the leading digest out of a sidecar body and return it only if it is exactly
     * {@code hexLength} hex chars. Tolerates the common "HEX  filename" form and leading
     * whitespace, but rejects a digest embedded in a longer token.
     */
    static Optional<String> firstHex(String text, int hexLength) {
        if (text == null) return Optional.empty();
        final String trimmed = text.trim();
        final Matcher m = HEX.matcher(trimmed);
        if (!m.find() || m.group().length() != hexLength) {
            return Optional.empty();
        }
        // The whole leading token must BE the digest: either nothing follows it, or the next
        // char is whitespace (which precedes the optional filename in a real sidecar line).
        final boolean standalone = trimmed.length() == hexLength || Character.isWhitespace(trimmed.charAt(hexLength));
        return standalone ? Optional.of(m.group().toLowerCase(Locale.ROOT)) : Optional.empty();
    }

    /**
     * GET a URL as text, retrying transient failures via {@link HttpRetries}. A miss (404 etc.) or a
     * failure that persists yields empty, so the {@code .sha256 .sha512 .sha1} probe chain falls through.
     */
    private Optional<String> fetchText(String url) {
        try {
            return Optional.ofNullable(HttpRetries.call("GET " + url, () -> getText(url)));
        } catch (IOException e) {
            // A persistent 5xx, timeout or bad URL also ends here, so the chain moves on to the
            // next algorithm. If all three fail, the caller sees "none published".
            return Optional.empty();
        }
    }

    /** Single GET attempt. Returns the body on 200, {@code null} for a definitive miss (404). */
    private String getText(String url) throws IOException {
        try {
            final HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "LuCLI")
                    .GET()
                    .build();
            final HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            final int code = res.statusCode();
            // Redirects are followed by the client. Any final status other than 200, 429 or 5xx
            // counts as a miss.
            if (code == 200) return res.body();
            if (code >= 500 || code == 429) {
                throw new IOException("HTTP " + code + " for " + url); // transient: let HttpRetries retry
            }
            return null; // 404 / other deterministic miss -> probe the next algorithm
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching " + url, e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL " + url, e);
        }
    }
}
