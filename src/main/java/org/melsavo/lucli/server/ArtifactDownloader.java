package org.melsavo.lucli.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import org.melsavo.lucli.ui.ProgressBar;

/**
 * Downloads a server artifact with verification and streamed progress:
 * STREAM the bytes to a {@code .part} file while hashing them (constant memory, so a Tomcat zip
 * doesn't have to fit in RAM), verify against a published checksum when one exists, then
 * move it into place. Pure {@link URLConnection} + {@link MessageDigest}, no shell-outs.
 */
class ArtifactDownloader {

    private final DownloadSettings settings;
    private final ArtifactChecksums checksums;

    ArtifactDownloader(DownloadSettings settings) {
        this(settings, new ArtifactChecksums());
    }

    ArtifactDownloader(DownloadSettings settings, ArtifactChecksums checksums) {
        this.settings = settings;
        this.checksums = checksums;
    }

    /**
     * Download {@code url} to {@code destination}. Transient failures (connection resets, 5xx) are
     * retried via {@link HttpRetries}; a checksum mismatch is never retried
     * (see {@link HttpRetries#isRetryable}).
     */
    void download(String version, String fileName, String variant, String url,
                  Path destination, boolean showProgress) throws IOException {
        // Each attempt probes the sidecars again and restarts the stream from byte zero into a
        // fresh .part. Nothing is resumed.
        HttpRetries.call("download " + fileName, () -> {
            downloadOnce(fileName, url, destination, showProgress);
            return null;
        });
    }

    private void downloadOnce(String fileName, String url, Path destination, boolean showProgress)
            throws IOException {
        Files.createDirectories(destination.getParent());

        // Find the published checksum up front so the digest is computed in the same pass as the
        // stream, against the real on-disk file.
        final DownloadSettings.ChecksumMode mode = settings.getChecksumMode();
        ArtifactChecksums.Expected expected = null;
        // OFF skips the sidecar probe entirely. Any other mode without a published checksum either
        // fails (STRICT) or only warns.
        if (mode != DownloadSettings.ChecksumMode.OFF) {
            Optional<ArtifactChecksums.Expected> found = checksums.find(url);
            if (found.isPresent()) {
                expected = found.get();
            } else if (mode == DownloadSettings.ChecksumMode.STRICT) {
                // The phrases "No published checksum" here and "Checksum mismatch" below are what
                // HttpRetries.isRetryable matches, case-insensitively, to stop retrying. Rewording
                // either makes the failure retryable.
                throw new IOException(
                    "No published checksum found for " + fileName + " and checksum verification is strict "
                    + "(downloads.checksum=strict); not downloading.");
            } else {
                System.err.println("Warning: no published checksum found for " + fileName + "; downloading without verification.");
            }
        }

        // Stream to a sibling .part (hashing as we go), verify, then move into place only on
        // success. The finally removes the .part on every exit path (mismatch, network error, thread
        // interrupt), so an unverified or partial file can never be left at the real destination.
        final Path part = destination.resolveSibling(destination.getFileName() + ".part");
        try {
            final String actual = copy(url, part, expected == null ? null : expected.algorithm, showProgress);
            if (expected != null && !expected.hex.equals(actual)) {
                throw new IOException("Checksum mismatch for " + fileName + " ("
                        + expected.algorithm + "): expected " + expected.hex + " from " + expected.source
                        + " but the download has " + actual + ". The file was deleted.");
            }
            // REPLACE_EXISTING lets a re-download overwrite an earlier file. After a successful
            // move, the finally's deleteIfExists finds nothing.
            Files.move(part, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part);
        }

        if (expected != null) {
            System.out.println("Verified " + expected.algorithm + " checksum (" + expected.source + ")");
        }
    }

    /**
     * Stream {@code urlString} to {@code target} with constant-memory progress, returning the hex digest
     * of the bytes as written (or null when {@code algorithm} is null). Uses a connect timeout of 15s
     * and a read timeout of 60s. Verifies the length when the server advertised one.
     */
    private String copy(String urlString, Path target, String algorithm, boolean showProgress)
            throws IOException {
        final MessageDigest digest = newDigest(algorithm);
        final URLConnection connection = new URL(urlString).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // Reading the length opens the connection. Both -1 (unknown) and 0 mean no length check
        // and an indeterminate progress bar.
        final long contentLength = connection.getContentLengthLong();
        final ProgressBar progress = showProgress
            ? new ProgressBar("Downloading", contentLength > 0 ? contentLength : -1)
            : null;

        long total = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Hashing the same buffer slice that was written keeps the digest equal to the
                // bytes on disk, in one pass.
                if (digest != null) digest.update(buffer, 0, read);
                total += read;
                if (progress != null) progress.update(total);
            }
            // Catches a truncated stream even when no checksum is verified.
            if (contentLength > 0 && total != contentLength) {
                // Throwing inside try-with-resources closes both streams first. The caller's
                // finally then deletes the .part.
                throw new IOException("Incomplete download of " + urlString + ": got " + total + " of " + contentLength + " bytes");
            }
        }
        if (progress != null) progress.complete("Download complete!");
        // HexFormat.of() yields lower case, matching Expected.hex.
        return digest == null ? null : HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest newDigest(String algorithm) throws IOException {
        // A null algorithm means no verification, and copy then returns null.
        if (algorithm == null) return null;
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Checksum algorithm not available: " + algorithm, e);
        }
    }

}
