/*
 * Builds the about screen's sentences from values the caller supplies: the build version, the
 * Contract version range, certificate digests shown as short colon-grouped fingerprints, and fixed
 * network and storage notes. trust calls fingerprint for each digest, so both use
 * FINGERPRINT_BYTES as the default length.
 */
package com.quamevio.bastion.module.excheck

/**
 * The texts of the about screen. Every value is passed in; these functions only decide the wording.
 */
internal object About {

    /** How many bytes of a digest to print. */
    const val FINGERPRINT_BYTES = 8

    /** The version name and the version code, which together identify the build. */
    fun version(name: String, code: Int): String = "EXCHECK $name (version code $code)"

    /** Which Contract version and level this build speaks, and the range of versions it accepts. */
    fun contract(version: Int, level: Int, min: Int, max: Int): String {
        // When min equals max the range is one number: min 2, max 2 gives "2", while 1 and 3 give
        // "1 to 3".
        val peers = if (min == max) "$min" else "$min to $max"
        return "Module Contract version $version, level $level. EXCHECK speaks version $peers."
    }

    /**
     * A SHA-256 in hex, reduced to its letters and digits, uppercased and grouped by byte with colons.
     *
     * Only the first [bytes] bytes are shown, followed by an ellipsis when the digest is longer. An input
     * without letters or digits gives an empty string.
     */
    fun fingerprint(sha256Hex: String, bytes: Int = FINGERPRINT_BYTES): String {
        // Separators are stripped before grouping, so "ab:cd" and "ABCD" both become "ABCD".
        val hex = sha256Hex.filter { it.isLetterOrDigit() }.uppercase()
        if (hex.isEmpty()) return ""
        // chunked(2) pairs hex digits into bytes, and an odd-length input leaves a one-character
        // last group; bytes must not be negative or take throws.
        val groups = hex.chunked(2).take(bytes)
        val shown = groups.joinToString(":")
        // A 64-digit digest gives 32 groups; with bytes 8 only 8 are shown and 32 > 8, so the
        // ellipsis follows.
        val truncated = hex.chunked(2).size > bytes
        return if (truncated) "$shown…" else shown
    }

    /**
     * What EXCHECK trusts: the release certificate first, then, on a debug build only, the debug exception.
     * An empty debug digest leaves the debug certificate unmentioned.
     */
    fun trust(ptgSha256: String, debugBuild: Boolean, debugSha256: String): List<String> = buildList {
        add("Talks only to a BASTION signed with Acme's release certificate (SHA-256 ${fingerprint(ptgSha256)}).")
        if (debugBuild) {
            // debugPart ends with "or " because it sits mid-sentence; when it is empty the
            // sentence reads "signed with the same key".
            val debugPart = if (debugSha256.isEmpty()) "" else "this computer's debug certificate (SHA-256 ${fingerprint(debugSha256)}) or "
            add("This is a debug build: it also talks to a BASTION signed with ${debugPart}the same key as this EXCHECK. A release build never does.")
        }
    }

    /** The network permission. */
    const val NETWORK = "EXCHECK has no internet permission. A message leaves this device only through BASTION's share."

    /** How the data is stored on the device. */
    const val DATABASE = "The table and the log are encrypted on this device (SQLCipher). The key is random, kept by Android's Keystore, never made from a PIN, and never backed up."
}
