/*
 * Runs one download command from the command line. It checks the command and its argument count,
 * then builds DownloadSettings from the system properties, a MavenRepository on the settings'
 * repository URL and an ArtifactDownloader on the settings, in that order, and hands the job to
 * versions or download. A wrong command or argument count prints USAGE and exits with 2 before any
 * property is read. An IOException or IllegalArgumentException from the job is printed as one
 * Error line and exits with 1.
 */
package org.melsavo.lucli.server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The command-line start of the server downloads. It sits in this package because every class it
 * joins is package-private: {@link DownloadSettings} from the system properties, a
 * {@link MavenRepository} on the settings' repository and an {@link ArtifactDownloader} on the
 * settings.
 */
public final class Main {

    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage: java -Ddownloads.repository=URL [-Ddownloads.checksum=off|warn|strict] -jar lucli.jar COMMAND",
            "  versions                   list the Melsavo versions, newest first",
            "  melsavo VERSION [VARIANT]  download the Melsavo jar (VARIANT defaults to standard)",
            "  tomcat VERSION             download the Tomcat zip");

    private Main() {}

    public static void main(String[] args) {
        final String command = args.length > 0 ? args[0] : "";
        final boolean known = (command.equals("versions") && args.length == 1)
                || (command.equals("melsavo") && (args.length == 2 || args.length == 3))
                || (command.equals("tomcat") && args.length == 2);
        if (!known) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try {
            // A bad downloads.checksum value or a missing downloads.repository throws
            // IllegalArgumentException here, which the catch reports with exit code 1.
            final DownloadSettings settings = DownloadSettings.fromProperties(System.getProperties());
            final MavenRepository repository = new MavenRepository(settings.getRepositoryUrl());
            final ArtifactDownloader downloader = new ArtifactDownloader(settings);
            switch (command) {
                case "versions":
                    versions(repository);
                    break;
                case "melsavo":
                    final String variant = args.length == 3 ? args[2] : "standard";
                    download(downloader, repository.resolveMelsavoJar(args[1], variant), variant);
                    break;
                // Only tomcat reaches default, since the check above lets no other command
                // through; a Tomcat zip has no variant.
                default:
                    download(downloader, repository.resolveTomcatZip(args[1]), null);
                    break;
            }
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void versions(MavenRepository repository) throws IOException {
        final String url = repository.metadataUrl("org.melsavo", "melsavo");
        // A null result means no metadata was found, and it becomes an IOException so it exits
        // with 1 like any other failure.
        final String metadata = repository.fetchText(url);
        if (metadata == null) {
            throw new IOException("No version metadata at " + url);
        }
        final List<String> versions = MavenRepository.parseVersions(metadata);
        MavenRepository.sortVersions(versions).forEach(System.out::println);
        final String latest = MavenRepository.latestFinal(versions);
        System.out.println(latest != null
                ? "Newest supported final release: " + latest
                : "No supported final release is published.");
    }

    /** Download into the current directory; {@code download} needs an absolute path for its parent. */
    private static void download(ArtifactDownloader downloader, MavenRepository.Resolved resolved, String variant)
            throws IOException {
        // The bare file name, such as tomcat-10.1.34.zip, resolves against the working directory.
        final Path destination = Path.of(resolved.fileName).toAbsolutePath();
        downloader.download(resolved.resolvedVersion, resolved.fileName, variant, resolved.url, destination, true);
        System.out.println("Saved " + destination);
    }
}
