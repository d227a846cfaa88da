package org.melsavo.lucli.server;

/**
 * The rules for Melsavo server versions that LuCLI applies when it lists and picks versions:
 * how a version string splits into its numeric parts, and which versions this LuCLI can run.
 */
final class MelsavoServerConfig {

    /** The oldest Melsavo major version that LuCLI supports. */
    static final int MIN_SUPPORTED_MAJOR = 6;

    /** {@link MavenRepository#VERSION_ORDER} compares this many parts. */
    static final int MIN_PARTS = 4;

    private MelsavoServerConfig() {}

    /**
     * The dot-separated numbers before the first {@code -} of {@code version}, padded to at least
     * four entries; a missing or non-numeric part is 0. {@code 7.1.0.101-SNAPSHOT} gives 7,1,0,101
     * and {@code 6.2} gives 6,2,0,0.
     */
    static int[] parseMelsavoVersionParts(String version) {
        final int dash = version.indexOf('-');
        final String[] tokens = (dash >= 0 ? version.substring(0, dash) : version).split("\\.");
        final int[] parts = new int[Math.max(MIN_PARTS, tokens.length)];
        for (int i = 0; i < tokens.length; i++) {
            try {
                parts[i] = Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                parts[i] = 0; // a non-numeric part counts as 0
            }
        }
        return parts;
    }

    /** True when this LuCLI can run {@code version}: its major part is at least {@link #MIN_SUPPORTED_MAJOR}. */
    static boolean isMelsavoVersionSupportedForLucli(String version) {
        return parseMelsavoVersionParts(version)[0] >= MIN_SUPPORTED_MAJOR;
    }
}
