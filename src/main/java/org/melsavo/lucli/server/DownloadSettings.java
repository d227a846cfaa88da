package org.melsavo.lucli.server;

import java.util.Locale;
import java.util.Properties;

/**
 * Where server downloads come from and how strictly they are verified, read from Java system
 * properties so a run can point the tool at any Maven repository without a config file:
 * {@code downloads.repository} (the repository root URL, required) and {@code downloads.checksum}
 * ({@code off}, {@code warn} or {@code strict}, any case; {@code warn} when not set).
 */
final class DownloadSettings {

    /** How {@link ArtifactDownloader} treats published checksums. */
    enum ChecksumMode {
        /** Probe no sidecar and verify nothing. */
        OFF,
        /** Verify when a checksum is published, else warn and download anyway. */
        WARN,
        /** Verify, and refuse to download when no checksum is published. */
        STRICT
    }

    private static final String CHECKSUM_PROPERTY = "downloads.checksum";
    private static final String REPOSITORY_PROPERTY = "downloads.repository";

    private final ChecksumMode checksumMode;
    private final String repositoryUrl;

    private DownloadSettings(ChecksumMode checksumMode, String repositoryUrl) {
        this.checksumMode = checksumMode;
        this.repositoryUrl = repositoryUrl;
    }

    /**
     * Read the settings from {@code properties} (the system properties at start-up). Fails, naming
     * what is wrong, on an unknown checksum mode or a missing repository, since no repository URL is
     * built in.
     */
    static DownloadSettings fromProperties(Properties properties) {
        final String mode = properties.getProperty(CHECKSUM_PROPERTY);
        ChecksumMode checksumMode = ChecksumMode.WARN;
        if (mode != null) {
            try {
                checksumMode = ChecksumMode.valueOf(mode.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown " + CHECKSUM_PROPERTY + " value '" + mode
                        + "': use off, warn or strict");
            }
        }
        final String repository = properties.getProperty(REPOSITORY_PROPERTY);
        if (repository == null || repository.isBlank()) {
            throw new IllegalArgumentException("No Maven repository set: pass -D" + REPOSITORY_PROPERTY + "=URL");
        }
        return new DownloadSettings(checksumMode, repository);
    }

    ChecksumMode getChecksumMode() {
        return checksumMode;
    }

    String getRepositoryUrl() {
        return repositoryUrl;
    }

    /** {@code url} without its trailing slashes, so paths can be appended with a single {@code /}. */
    static String stripTrailingSlash(String url) {
        String stripped = url;
        while (stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        return stripped;
    }
}
