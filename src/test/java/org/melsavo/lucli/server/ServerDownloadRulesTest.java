/*
 * Unit tests of the rules under the download jobs: digest parsing from sidecar text, which
 * IOExceptions are worth retrying, version order, version part parsing, snapshot resolution and
 * settings validation. Almost every test calls static helpers on fixed inputs. Only the snapshot
 * test needs HTTP, and it opens a TestRepository in try-with-resources so the server stops even
 * when an assertion fails.
 */
package org.melsavo.lucli.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rules the download jobs rest on, a test for each group of related cases. */
class ServerDownloadRulesTest {

    @Test
    void firstHexTakesOnlyAStandaloneDigestOfTheRightLength() {
        final String sha1 = "A94A8FE5CCB19BA61C4C0873D391E987982FBBD3";
        // firstHex returns the digest in lower case, whatever the case of the input.
        final String lower = sha1.toLowerCase();
        assertEquals(Optional.of(lower), ArtifactChecksums.firstHex(sha1, 40));
        // Leading whitespace and a trailing file name, as in the HEX  filename sidecar form, are
        // skipped.
        assertEquals(Optional.of(lower), ArtifactChecksums.firstHex("  " + lower + "  melsavo.jar\n", 40));
        // Eighty hex characters form one token of the wrong length, not two digests.
        assertEquals(Optional.empty(), ArtifactChecksums.firstHex(lower + lower, 40), "a longer digest is another algorithm");
        assertEquals(Optional.empty(), ArtifactChecksums.firstHex(lower + "xyz", 40), "embedded in a longer token");
        // Null text gives an empty result rather than an exception.
        assertEquals(Optional.empty(), ArtifactChecksums.firstHex(null, 40));
    }

    @Test
    void isRetryableStopsOnMissesAndChecksumFailuresOnly() {
        // Misses, whether a FileNotFoundException or a 404 or 403 code in the message, and both
        // checksum failures end the retries at once.
        assertFalse(HttpRetries.isRetryable(new FileNotFoundException("http://repo/a.jar")));
        assertFalse(HttpRetries.isRetryable(new IOException("HTTP 404 for http://repo/a.jar")));
        assertFalse(HttpRetries.isRetryable(new IOException("Server returned HTTP response code: 403 for URL: x")));
        assertFalse(HttpRetries.isRetryable(new IOException("No published checksum found for a.jar")));
        assertFalse(HttpRetries.isRetryable(new IOException("Checksum mismatch for a.jar")));
        assertTrue(HttpRetries.isRetryable(new IOException("HTTP 503 for http://repo/a.jar")));
        // 14040 contains 404 only inside a longer number, so it does not count as a miss.
        assertTrue(HttpRetries.isRetryable(new IOException("got 14040 of 20000 bytes")), "a code inside a number");
        // An exception with no message counts as retryable.
        assertTrue(HttpRetries.isRetryable(new IOException()));
    }

    @Test
    void versionOrderIsNumericThenFinalBeforeEachPreRelease() {
        assertEquals(List.of("7.0.0.10", "7.0.0.9", "7.0.0", "6.10"),
                MavenRepository.sortVersions(List.of("6.10", "7.0.0", "7.0.0.9", "7.0.0.10")));
        // With equal numbers, the final sorts first, then RC, BETA and ALPHA, with RC-SNAPSHOT
        // last.
        assertEquals(List.of("7.0.0.1", "7.0.0.1-RC", "7.0.0.1-BETA", "7.0.0.1-ALPHA", "7.0.0.1-RC-SNAPSHOT"),
                MavenRepository.sortVersions(List.of("7.0.0.1-RC-SNAPSHOT", "7.0.0.1-ALPHA", "7.0.0.1", "7.0.0.1-BETA", "7.0.0.1-RC")));
        // A higher pre-release number sorts first.
        assertEquals(List.of("7.0.0.1-RC2", "7.0.0.1-RC1"), MavenRepository.sortVersions(List.of("7.0.0.1-RC1", "7.0.0.1-RC2")));
    }

    @Test
    void versionPartsArePaddedToFourWithZeroForMissingOrNonNumeric() {
        assertArrayEquals(new int[] {7, 1, 0, 101}, MelsavoServerConfig.parseMelsavoVersionParts("7.1.0.101-SNAPSHOT"));
        assertArrayEquals(new int[] {6, 2, 0, 0}, MelsavoServerConfig.parseMelsavoVersionParts("6.2"));
        // x counts as 0, and five parts give an array of five; longer versions are not cut to
        // four.
        assertArrayEquals(new int[] {7, 0, 3, 0, 5}, MelsavoServerConfig.parseMelsavoVersionParts("7.x.3.0.5"));
    }

    @Test
    void snapshotTakesTheMatchingBlockElseTimestampAndBuildElseTheBaseVersion() throws IOException {
        try (TestRepository server = new TestRepository()) {
            final MavenRepository repo = new MavenRepository(server.settings("warn").getRepositoryUrl());
            // The metadata has a pom entry with build 5, a light jar entry with build 6, and a
            // snapshot block with build 7, but no plain jar entry.
            server.put("/g/a/1.0-SNAPSHOT/maven-metadata.xml", "<metadata><versioning>"
                    + "<snapshot><timestamp>20261201.093000</timestamp><buildNumber>7</buildNumber></snapshot>"
                    + "<snapshotVersions>"
                    + "<snapshotVersion><extension>pom</extension><value>1.0-20261201.093000-5</value></snapshotVersion>"
                    + "<snapshotVersion><classifier>light</classifier><extension>jar</extension>"
                    + "<value>1.0-20261201.093000-6</value></snapshotVersion>"
                    + "</snapshotVersions></versioning></metadata>");

            assertEquals("1.0-20261201.093000-6", repo.resolveSnapshotVersion("g", "a", "1.0-SNAPSHOT", "light", "jar"));
            assertEquals("1.0-20261201.093000-5", repo.resolveSnapshotVersion("g", "a", "1.0-SNAPSHOT", null, "pom"));
            // With no plain jar entry, the value is made from the base version, timestamp and
            // buildNumber: 1.0, 20261201.093000 and 7.
            assertEquals("1.0-20261201.093000-7", repo.resolveSnapshotVersion("g", "a", "1.0-SNAPSHOT", null, "jar"),
                    "a classified jar is never the plain one");
            // With no metadata for 2.0-SNAPSHOT, the version comes back unchanged.
            assertEquals("2.0-SNAPSHOT", repo.resolveSnapshotVersion("g", "a", "2.0-SNAPSHOT", null, "jar"), "no metadata");
        }
    }

    @Test
    void settingsRejectAnUnknownChecksumModeAndAMissingRepository() {
        final Properties properties = new Properties();
        properties.setProperty("downloads.checksum", "lax");
        // fromProperties only reads this URL and never connects to it.
        properties.setProperty("downloads.repository", "http://127.0.0.1:1");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DownloadSettings.fromProperties(properties))
                .getMessage().contains("off, warn or strict"));
        properties.remove("downloads.checksum");
        // Without downloads.checksum, the mode is WARN.
        assertEquals(DownloadSettings.ChecksumMode.WARN, DownloadSettings.fromProperties(properties).getChecksumMode());
        properties.remove("downloads.repository");
        // Without a repository there is no URL to fall back on, and the message names the property
        // to set.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DownloadSettings.fromProperties(properties))
                .getMessage().contains("downloads.repository"));
    }
}
