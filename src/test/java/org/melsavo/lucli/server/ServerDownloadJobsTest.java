/*
 * Runs each download job end to end against a TestRepository on the loopback address. Each test
 * puts files on the server, builds settings for one checksum mode, resolves with a MavenRepository
 * on the settings' URL and downloads through the download helper into a JUnit temporary directory,
 * as Main does. The assertions check the saved bytes and the server's request log, which shows
 * what was fetched, how often and what was never asked for.
 */
package org.melsavo.lucli.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, run as the program joins the parts: settings, then a {@link MavenRepository} on the
 * settings' repository, then {@link ArtifactDownloader#download} of what it resolved.
 */
class ServerDownloadJobsTest {

    /**
     * The Maven layout path of group org.melsavo, artifact melsavo, to which a version directory
     * and file name are appended.
     */
    private static final String MELSAVO = "/org/melsavo/melsavo/";

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and request log.
     * The server starts in this initializer, which is why the constructor declares IOException.
     */
    private final TestRepository server = new TestRepository();

    @TempDir
    Path dir;

    ServerDownloadJobsTest() throws IOException {}

    @AfterEach
    void stop() {
        // Stopping after each test frees the server's port and thread.
        server.close();
    }

    private static byte[] bytes(int size) {
        final byte[] body = new byte[size];
        // Seeding with the size makes the bytes repeatable, and the two jars of a test get
        // different bodies because their sizes differ.
        new Random(size).nextBytes(body);
        return body;
    }

    /** Resolve and download as the start does; returns the saved file. */
    private Path download(DownloadSettings settings, MavenRepository.Resolved resolved, String variant) throws IOException {
        // Unlike Main, this resolves the file name in the temporary directory, so a test never
        // writes into the working directory.
        final Path destination = dir.resolve(resolved.fileName);
        new ArtifactDownloader(settings).download(resolved.resolvedVersion, resolved.fileName, variant,
                resolved.url, destination, true);
        return destination;
    }

    @Test
    void listsVersionsNewestFirstAndPicksTheNewestSupportedFinal() throws IOException {
        // Five versions covering an unsupported 5.x, finals, an RC and a SNAPSHOT.
        server.put(MELSAVO + "maven-metadata.xml", "<metadata><versioning><versions>"
                + "<version>5.4.6.9</version><version>6.2.2.91</version><version>7.0.0.395</version>"
                + "<version>7.0.1.100-RC</version><version>7.1.0.101-SNAPSHOT</version>"
                + "</versions></versioning></metadata>");
        final MavenRepository repo = new MavenRepository(server.settings("warn").getRepositoryUrl());

        final List<String> versions = MavenRepository.parseVersions(repo.fetchText(repo.metadataUrl("org.melsavo", "melsavo")));

        assertEquals(List.of("7.1.0.101-SNAPSHOT", "7.0.1.100-RC", "7.0.0.395", "6.2.2.91", "5.4.6.9"),
                MavenRepository.sortVersions(versions));
        assertEquals("7.0.0.395", MavenRepository.latestFinal(versions));
        assertNull(MavenRepository.latestFinal(List.of("5.4.6.9", "6.0.0.1-BETA")));
    }

    @Test
    void downloadsAndVerifiesReleaseAndSnapshotJars() throws Exception {
        final byte[] release = bytes(200_000);
        final byte[] snapshot = bytes(150_000);
        // This release has only a .sha512 sidecar, so the strict download can pass only if the
        // downloader finds that sidecar.
        server.putWithSidecar(MELSAVO + "7.0.0.395/melsavo-7.0.0.395.jar", release, "SHA-512", ".sha512");
        // Two jar entries with different build numbers. The light variant must pick the classified
        // entry's value, ending in -2.
        server.put(MELSAVO + "7.1.0.101-SNAPSHOT/maven-metadata.xml", "<metadata><versioning><snapshotVersions>"
                + "<snapshotVersion><extension>jar</extension><value>7.1.0.101-20261201.093000-3</value></snapshotVersion>"
                + "<snapshotVersion><classifier>light</classifier><extension>jar</extension>"
                + "<value>7.1.0.101-20261201.093000-2</value></snapshotVersion>"
                + "</snapshotVersions></versioning></metadata>");
        server.putWithSidecar(MELSAVO + "7.1.0.101-SNAPSHOT/melsavo-7.1.0.101-20261201.093000-2-light.jar",
                snapshot, "SHA-256", ".sha256");
        final DownloadSettings settings = server.settings("strict");
        final MavenRepository repo = new MavenRepository(settings.getRepositoryUrl());

        assertArrayEquals(release, Files.readAllBytes(download(settings, repo.resolveMelsavoJar("7.0.0.395", "standard"), "standard")));
        final Path saved = download(settings, repo.resolveMelsavoJar("7.1.0.101-SNAPSHOT", "light"), "light");

        // The saved name is the timestamped one from the metadata, with the classifier, not the
        // -SNAPSHOT name.
        assertEquals("melsavo-7.1.0.101-20261201.093000-2-light.jar", saved.getFileName().toString());
        assertArrayEquals(snapshot, Files.readAllBytes(saved));
    }

    @Test
    void downloadsTheTomcatZip() throws Exception {
        final byte[] zip = bytes(120_000);
        server.putWithSidecar("/org/apache/tomcat/tomcat/10.1.34/tomcat-10.1.34.zip", zip, "SHA-512", ".sha512");
        final DownloadSettings settings = server.settings("warn");

        // The variant is null for Tomcat, as in Main.
        final Path saved = download(settings, new MavenRepository(settings.getRepositoryUrl()).resolveTomcatZip("10.1.34"), null);

        assertEquals("tomcat-10.1.34.zip", saved.getFileName().toString());
        assertArrayEquals(zip, Files.readAllBytes(saved));
    }

    @Test
    void checksumPolicyRefusesBadOrMissingChecksumsAndOffProbesNothing() throws Exception {
        final String jar = MELSAVO + "7.0.0.395/melsavo-7.0.0.395.jar";
        server.put(jar, "the real jar");
        // This sidecar's digest is not the body's digest, so warn mode, which verifies when a
        // checksum is published, must fail.
        server.put(jar + ".sha256", "0".repeat(64) + "  melsavo-7.0.0.395.jar");
        final DownloadSettings warn = server.settings("warn");
        final MavenRepository.Resolved resolved = new MavenRepository(warn.getRepositoryUrl()).resolveMelsavoJar("7.0.0.395", "standard");

        final IOException mismatch = assertThrows(IOException.class, () -> download(warn, resolved, "standard"));
        assertTrue(mismatch.getMessage().startsWith("Checksum mismatch"), mismatch.getMessage());
        assertEquals(1, server.requestsFor(jar), "a mismatch is not retried");
        // Neither the target nor its .part file may remain after a failed verification.
        assertFalse(Files.exists(dir.resolve("melsavo-7.0.0.395.jar")));
        assertFalse(Files.exists(dir.resolve("melsavo-7.0.0.395.jar.part")));

        final String rc = MELSAVO + "7.0.1.100-RC/melsavo-7.0.1.100-RC.jar";
        server.put(rc, "no sidecar");
        // Upper-case STRICT checks that the mode is parsed in any case.
        final DownloadSettings strict = server.settings("STRICT");
        final MavenRepository.Resolved unpublished = new MavenRepository(strict.getRepositoryUrl()).resolveMelsavoJar("7.0.1.100-RC", "standard");
        final IOException refused = assertThrows(IOException.class, () -> download(strict, unpublished, "standard"));
        assertTrue(refused.getMessage().startsWith("No published checksum"), refused.getMessage());
        assertEquals(1, server.requestsFor(rc + ".sha256"), "a strict refusal is not retried");
        // Strict mode refuses before the jar itself is ever requested.
        assertEquals(0, server.requestsFor(rc));

        final DownloadSettings off = server.settings("off");
        // Off mode saves the body without looking for a checksum.
        assertEquals("no sidecar", Files.readString(download(off, unpublished, "standard")));
        // The three are strict's probes, one a sidecar; off adds none.
        assertEquals(3, server.requests().stream().filter(p -> p.startsWith(rc + ".")).count(), "off probes no sidecar");
    }

    @Test
    void retriesA503ButNotA404() throws Exception {
        final String jar = MELSAVO + "6.2.2.91/melsavo-6.2.2.91.jar";
        final byte[] body = bytes(50_000);
        server.putWithSidecar(jar, body, "SHA-256", ".sha256");
        // The first jar request gets 503; the retry is served, so the jar is requested twice.
        server.failOnce(jar, 503);
        final DownloadSettings settings = server.settings("warn");
        final MavenRepository repo = new MavenRepository(settings.getRepositoryUrl());

        assertArrayEquals(body, Files.readAllBytes(download(settings, repo.resolveMelsavoJar("6.2.2.91", "standard"), "standard")));
        assertEquals(2, server.requestsFor(jar));

        // Resolving a release version that was never put still succeeds; the miss shows only when
        // the download gets a 404.
        final MavenRepository.Resolved missing = repo.resolveMelsavoJar("6.9.9.9", "standard");
        assertThrows(FileNotFoundException.class, () -> download(server.settings("off"), missing, "standard"));
        // A 404 is a FileNotFoundException and is not retried, so the jar is requested once.
        assertEquals(1, server.requestsFor(MELSAVO + "6.9.9.9/melsavo-6.9.9.9.jar"));
    }
}
