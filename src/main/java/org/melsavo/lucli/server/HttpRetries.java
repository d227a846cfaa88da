package org.melsavo.lucli.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Retries an idempotent GET for TRANSIENT network problems (connection reset, timeout, 5xx, 429)
 * -- some mirrors accept a connection then reset before responding -- while treating genuine
 * "not there / won't ever match" outcomes (404, 401, 403, a checksum problem) as
 * non-retryable so they fail fast.
 *
 * <p>Only call this for GETs. A non-idempotent request must not be retried or it
 * could double-act against a backend. {@link #sleep(long)} is the single backoff point.
 */
final class HttpRetries {

    /** A single IO action that fetches a fresh result ({@code null} allowed for "miss/no body"). */
    @FunctionalInterface
    interface IoAction<T> {
        T run() throws IOException;
    }

    /** Default total attempts (1 initial + 2 retries). */
    static final int MAX_ATTEMPTS = 3;
    /** Base backoff; attempt {@code n} (1-based) sleeps {@code BASE_BACKOFF_MS * n} before retrying. */
    static final long BASE_BACKOFF_MS = 200;

    private HttpRetries() {}

    /**
     * Run {@code action}, retrying on retryable {@link IOException}s with linear backoff
     * ({@code base * attempt}). A {@code null} result (a miss) is returned as is; only thrown
     * IOExceptions trigger a retry. Retries up to {@code maxAttempts} total attempts (floored at 1);
     * the final failure, and any non-retryable failure, is rethrown unchanged.
     *
     * @param what            short label for the retry notice (together with the attempt)
     * @param maxAttempts     total attempts; 1 = no retry
     * @param baseBackoffMs   base sleep; attempt {@code n} sleeps {@code baseBackoffMs * n}
     */
    static <T> T call(String what, IoAction<T> action, int maxAttempts, long baseBackoffMs) throws IOException {
        IOException last = null;
        // Floored, so a count of 0 or less still runs the action once.
        final int attempts = Math.max(1, maxAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return action.run();
            } catch (IOException e) {
                last = e;
                if (attempt == attempts || !isRetryable(e)) {
                    throw e;
                }
                System.err.println("Retrying " + what + " after attempt " + attempt + " failed: " + e.getMessage());
                // With the defaults: attempt 1 fails, sleep 200 ms; attempt 2 fails, sleep 400 ms;
                // a failing attempt 3 is rethrown. That is at most 600 ms of backoff.
                sleep(baseBackoffMs * attempt); // the single linear-backoff site
            }
        }
        // Unreachable (the loop either returns or throws); kept for the compiler.
        throw last;
    }

    /** {@link #call(String, IoAction, int, long)} with the defaults. */
    static <T> T call(String what, IoAction<T> action) throws IOException {
        return call(what, action, MAX_ATTEMPTS, BASE_BACKOFF_MS);
    }

    /**
     * Retry transient network trouble and 5xx/429, but NOT deterministic client/data outcomes: a
     * missing file ({@link FileNotFoundException}), an auth/permission status (401/403/404 in the
     * message), or a missing checksum or checksum mismatch (a real integrity failure
     * that must not be quietly retried into a "successful" corrupt download).
     */
    static boolean isRetryable(IOException e) {
        if (e instanceof FileNotFoundException) return false;
        // A null message matches nothing and is treated as retryable.
        final String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        // Matching is on the lower-cased message text. The bare forms need a space on each side,
        // so a code embedded in a longer number is not matched.
        if (m.contains("http 401") || m.contains("http 403") || m.contains("http 404")
                || m.contains(" 401 ") || m.contains(" 403 ") || m.contains(" 404 ")) {
            return false;
        }
        if (m.contains("no published checksum") || m.contains("checksum mismatch")) {
            return false;
        }
        // Anything not recognised above is retried, including timeouts, resets and interrupted
        // fetches.
        return true;
    }

    /** The single backoff point ({@code Thread.sleep}) in the http path. */
    private static void sleep(long ms) throws IOException {
        if (ms <= 0) return;
        try {
            // If the thread is already interrupted, sleep throws at once. An interrupted fetch
            // therefore stops here instead of running further attempts.
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting to retry a download", ie);
        }
    }
}
