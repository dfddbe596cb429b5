package io.torsara.domain.update

/** The release that latest.json describes: its version, its APK's file name and that file's SHA-256. */
data class UpdateManifest(val version: String, val file: String, val sha256: String) {
    /** This manifest when every field is safe to use, else null. */
    fun validated(): UpdateManifest? = takeIf {
        SemVer.parse(version) != null &&
            FILE_NAME.matches(file) &&
            SHA256.matches(sha256)
    }

    private companion object {
        // A plain file name: no path part, ending in .apk.
        val FILE_NAME = Regex("""[A-Za-z0-9_][A-Za-z0-9._-]*\.apk""")
        val SHA256 = Regex("""[0-9a-fA-F]{64}""")
    }
}
