package org.melsavo.lucli.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader for Maven repositories the way LuCLI resolves Melsavo artifacts: fetch {@code maven-metadata.xml},
 * list versions, resolve a {@code -SNAPSHOT} version to its published timestamped build, and pick the
 * newest final release LuCLI supports.
 *
 * <p>Works against plain Maven repos in general. Pure {@link HttpClient} + regex, no shell-outs.</p>
 */
final class MavenRepository {

    /** A resolved artifact at a Maven repo: the version to fetch, the exact file name and its URL. */
    static final class Resolved {
        final String url;                 // full URL of the artifact to download
        final String fileName;            // basename of the artifact
        final String resolvedVersion;     // the concrete version it corresponds to (timestamped for snapshots)
        final String requestedVersion;    // the version as the user asked (e.g. 7.1.0.101-SNAPSHOT)

        Resolved(String url, String fileName, String resolvedVersion, String requestedVersion) {
            this.url = url;
            this.fileName = fileName;
            this.resolvedVersion = resolvedVersion;
            this.requestedVersion = requestedVersion;
        }
    }

    /**
     * This is a regex, not an XML parser, so it takes every <version> element anywhere in the
     * body. A tag with attributes or CDATA content is not recognised.
     */
    private static final Pattern VERSION_TAG = Pattern.compile("<version>([^<]+)</version>");
    /**
     * DOTALL with a reluctant group makes each block stop at its own closing tag, across line
     * breaks.
     */
    private static final Pattern SNAPSHOT_VERSION_BLOCK = Pattern.compile("<snapshotVersion>(.*?)</snapshotVersion>", Pattern.DOTALL);
    private static final Pattern EXTENSION = Pattern.compile("<extension>([^<]+)</extension>");
    private static final Pattern CLASSIFIER = Pattern.compile("<classifier>([^<]+)</classifier>");
    private static final Pattern VALUE = Pattern.compile("<value>([^<]+)</value>");
    private static final Pattern TIMESTAMP = Pattern.compile("<timestamp>([^<]+)</timestamp>");
    private static final Pattern BUILD_NUMBER = Pattern.compile("<buildNumber>([^<]+)</buildNumber>");

    private final String repoUrl; // the base Maven repo, without a trailing slash
    private final HttpClient http;

    MavenRepository(String repoUrl) {
        this.repoUrl = DownloadSettings.stripTrailingSlash(repoUrl);
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    String getRepoUrl() {
        return repoUrl;
    }

    /** {@code <repo>/<groupPath>/<artifactId>/maven-metadata.xml} -- the version list for an artifact. */
    String metadataUrl(String groupId, String artifactId) {
        return repoUrl + "/" + groupPath(groupId) + "/" + artifactId + "/maven-metadata.xml";
    }

    /** {@code <repo>/<groupPath>/<artifactId>/<version>/maven-metadata.xml} -- a version's snapshot map. */
    String versionMetadataUrl(String groupId, String artifactId, String version) {
        return repoUrl + "/" + groupPath(groupId) + "/" + artifactId + "/" + version + "/maven-metadata.xml";
    }

    /**
     * Resolve the Melsavo jar for a {@code version} and {@code variant} (classifier). For
     * {@code -SNAPSHOT} versions this reads the version's metadata to find the timestamped jar; released
     * versions map straight to their file. {@code variant} of {@code standard} means no classifier.
     */
    Resolved resolveMelsavoJar(String version, String variant) throws IOException {
        String classifier = "standard".equals(variant) ? null : variant;
        return resolve("org.melsavo", "melsavo", version, classifier, "jar");
    }

    /** Resolve the Tomcat distribution zip for {@code tomcatVersion}. */
    Resolved resolveTomcatZip(String tomcatVersion) throws IOException {
        return resolve("org.apache.tomcat", "tomcat", tomcatVersion, null, "zip");
    }

    /**
     * Resolve any artifact for a {@code version}: read a {@code -SNAPSHOT}'s version metadata for its
     * published timestamped build, then build the file name and URL from the resulting concrete version.
     * The repo path always uses the version as requested.
     */
    Resolved resolve(String groupId, String artifactId, String version, String classifier, String extension)
            throws IOException {
        String resolvedVersion = version;
        if (isSnapshot(version)) {
            resolvedVersion = resolveSnapshotVersion(groupId, artifactId, version, classifier, extension);
        }
        String fileName = artifactFileName(artifactId, resolvedVersion, classifier, extension);
        String url = repoUrl + "/" + groupPath(groupId) + "/" + artifactId + "/" + version + "/" + fileName;
        return new Resolved(url, fileName, resolvedVersion, version);
    }

    /**
     * Read a {@code -SNAPSHOT} version's metadata and return its published timestamped version for the
     * requested extension/classifier. Prefers the exact {@code snapshotVersion} entry, then the
     * timestamp and build number, and falls back to the base version.
     */
    String resolveSnapshotVersion(String groupId, String artifactId, String version, String classifier, String extension)
            throws IOException {
        String xml = fetchText(versionMetadataUrl(groupId, artifactId, version));
        // A 404 or other miss arrives as null. A 5xx that survives the retries throws instead.
        if (xml == null) return version; // no metadata; assume the base version has the file
        String fromBlock = snapshotValue(xml, classifier, extension);
        // A matching block without a <value> returns null here and falls through to the timestamp
        // and build pair.
        if (fromBlock != null) return fromBlock;
        String timestamped = timestampedSnapshot(xml, version);
        return timestamped != null ? timestamped : version;
    }

    /**
     * Pull every {@code <version>} out of a {@code maven-metadata.xml} body in document order
     * (lightweight regex traversal, so no XML dependency).
     */
    static List<String> parseVersions(String metadataXml) {
        // Null input yields an empty list. Values are trimmed and duplicates are kept.
        List<String> versions = new ArrayList<>();
        if (metadataXml == null) return versions;
        Matcher m = VERSION_TAG.matcher(metadataXml);
        while (m.find()) versions.add(m.group(1).trim());
        return versions;
    }

    /** Order versions newest-first by numeric a.b.c.d then final-over-pre-release at the same build. */
    static List<String> sortVersions(List<String> versions) {
        // Sorts a copy, so the caller's list keeps its order and an unmodifiable input still
        // works.
        List<String> sorted = new ArrayList<>(versions);
        sorted.sort(VERSION_ORDER);
        return sorted;
    }

    /**
     * Newest-first ordering that compares the full four-part version, then ranks a final release
     * first at the same four-part build, then {@code -RC}, {@code -BETA}, {@code -ALPHA},
     * {@code -SNAPSHOT}, and falls back to a string compare for identical builds.
     */
    static final Comparator<String> VERSION_ORDER = (a, b) -> {
        // Both arrays are indexed 0..3, so the parser must return at least four parts for every
        // input.
        int[] pa = MelsavoServerConfig.parseMelsavoVersionParts(a);
        int[] pb = MelsavoServerConfig.parseMelsavoVersionParts(b);
        for (int i = 0; i < MelsavoServerConfig.MIN_PARTS; i++) {
            if (pa[i] != pb[i]) return Integer.compare(pb[i], pa[i]); // larger part sorts first
        }
        int qa = qualifierRank(a);
        int qb = qualifierRank(b);
        if (qa != qb) return Integer.compare(qa, qb); // lower rank (more final) sorts first
        return b.compareTo(a); // identical build, both same rank: descending string
    };

    private static int qualifierRank(String version) {
        String v = version.toUpperCase(Locale.ROOT);
        // SNAPSHOT is checked first, so a version with two suffixes, such as -RC-SNAPSHOT, ranks
        // as a snapshot. contains means a suffix counts anywhere in the string.
        if (v.contains("-SNAPSHOT")) return 4;
        if (v.contains("-ALPHA")) return 3;
        if (v.contains("-BETA")) return 2;
        if (v.contains("-RC")) return 1;
        return 0; // final
    }

    static boolean isSnapshot(String version) {
        // Unlike isFinalRelease and qualifierRank, this requires the suffix at the end.
        // timestampedSnapshot relies on that to cut exactly "-SNAPSHOT".
        return version != null && version.toUpperCase(Locale.ROOT).endsWith("-SNAPSHOT");
    }

    /**
     * True only for a FINAL release: not a snapshot, not a release candidate, not a beta/alpha,
     * judged by looking for their suffix.
     */
    static boolean isFinalRelease(String version) {
        if (version == null || version.isBlank()) return false;
        final String v = version.toUpperCase(Locale.ROOT);
        return !v.contains("-SNAPSHOT") && !v.contains("-RC") && !v.contains("-BETA") && !v.contains("-ALPHA");
    }

    /**
     * The newest version from {@code versions} that is BOTH a final release AND supported by this LuCLI,
     * or {@code null} if none qualify.
     */
    static String latestFinal(List<String> versions) {
        if (versions == null || versions.isEmpty()) return null;
        // The list is sorted newest-first, so the first entry passing both checks is the newest.
        // The checks use the trimmed value, while the sort used the raw one.
        for (String version : sortVersions(versions)) {
            if (version == null || version.isBlank()) continue;
            String trimmed = version.trim();
            if (isFinalRelease(trimmed) && MelsavoServerConfig.isMelsavoVersionSupportedForLucli(trimmed)) {
                return trimmed;
            }
        }
        return null;
    }

    static String groupPath(String groupId) {
        // Example: org.apache.tomcat becomes org/apache/tomcat.
        return groupId.replace('.', '/');
    }

    /** {@code <artifactId>-<version>[-<classifier>].<extension>}. */
    static String artifactFileName(String artifactId, String resolvedVersion, String classifier, String extension) {
        StringBuilder name = new StringBuilder(artifactId).append('-').append(resolvedVersion);
        if (classifier != null && !classifier.isBlank()) name.append('-').append(classifier);
        return name.append('.').append(extension).toString();
    }

    private static String snapshotValue(String xml, String classifier, String extension) {
        Matcher block = SNAPSHOT_VERSION_BLOCK.matcher(xml);
        while (block.find()) {
            String body = block.group(1);
            String ext = first(EXTENSION, body);
            // The extension compare is exact and case-sensitive. A block without an <extension> is
            // skipped.
            if (ext == null || !ext.equals(extension)) continue;
            String cl = first(CLASSIFIER, body);
            // With no classifier requested, only blocks without a <classifier> match. A classified
            // jar is therefore never picked for the plain artifact.
            boolean classifierMatch = (classifier == null || classifier.isBlank()) ? cl == null : classifier.equals(cl);
            if (classifierMatch) return first(VALUE, body);
        }
        return null;
    }

    private static String timestampedSnapshot(String xml, String snapshotVersion) {
        // Takes the first <timestamp> and <buildNumber> anywhere in the body.
        String timestamp = first(TIMESTAMP, xml);
        String build = first(BUILD_NUMBER, xml);
        if (timestamp == null || build == null) return null;
        String base = snapshotVersion.substring(0, snapshotVersion.length() - "-SNAPSHOT".length());
        return base + "-" + timestamp + "-" + build;
    }

    private static String first(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    /**
     * GET a URL as text, retrying transient network trouble via {@link HttpRetries} (this is an
     * idempotent GET, so it is safe to retry). A 404 is a definitive "no metadata here" and returns
     * {@code null} immediately -- not retried and not an error -- while 5xx/429 and connection
     * resets retry.
     */
    String fetchText(String url) throws IOException {
        return HttpRetries.call("GET " + url, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", "LuCLI")
                        .GET()
                        .build();
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                int code = response.statusCode();
                // Redirects are followed by the client. Only 200 succeeds; 429 and 5xx throw so
                // HttpRetries retries, and every other status is a null miss.
                if (code == 200) return response.body();
                if (code >= 500 || code == 429) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return null; // 404 / other definitive miss
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag, so HttpRetries's backoff sleep fails at once and no
                // further attempts run.
                throw new IOException("Interrupted while fetching " + url, e);
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid URL " + url, e);
            }
        });
    }
}
