/*
 * These Robolectric tests cover the update rules: parsing the release JSON into an UpdateManifest,
 * validating its fields, comparing version strings part by part, and building the download URLs
 * for a release. Parsing returns null instead of throwing, so malformed input just means no
 * update.
 */
package io.torsara.domain.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest in hex.
     */
    private val hash = "ab".repeat(32)

    @Test
    fun `latest json parses to a manifest and anything malformed to null`() {
        assertEquals(
            UpdateManifest("1.2.0", "torsara-1.2.0.apk", hash),
            UpdateManifestParser.parse("""{"version":"1.2.0","file":"torsara-1.2.0.apk","sha256":"$hash"}"""),
        )
        // A missing sha256, a numeric version, or a file name with a path each make the whole
        // parse return null, as does text that is not JSON.
        assertNull(UpdateManifestParser.parse("""{"version":"1.2.0","file":"torsara.apk"}"""))
        assertNull(UpdateManifestParser.parse("""{"version":120,"file":"torsara.apk","sha256":"$hash"}"""))
        assertNull(UpdateManifestParser.parse("""{"version":"1.2.0","file":"../torsara.apk","sha256":"$hash"}"""))
        assertNull(UpdateManifestParser.parse("not json"))
    }

    @Test
    fun `a manifest is valid only with a version, a plain apk name and a SHA-256`() {
        // Uppercase hex and a "v" prefix pass, and the manifest comes back unchanged.
        assertEquals(UpdateManifest("v2.0", "a.apk", hash.uppercase()), UpdateManifest("v2.0", "a.apk", hash.uppercase()).validated())
        // Validation rejects pre-release suffixes, directories, non-apk files, an apk name with no
        // stem, 63-character hashes and non-hex characters.
        assertNull(UpdateManifest("2.0-beta", "a.apk", hash).validated())
        assertNull(UpdateManifest("2.0", "dir/a.apk", hash).validated())
        assertNull(UpdateManifest("2.0", "a.zip", hash).validated())
        assertNull(UpdateManifest("2.0", ".apk", hash).validated())
        assertNull(UpdateManifest("2.0", "a.apk", hash.drop(1)).validated())
        assertNull(UpdateManifest("2.0", "a.apk", "zz" + hash.drop(2)).validated())
    }

    @Test
    fun `versions compare number by number`() {
        // Parts compare as numbers, so 10 beats 9. Missing parts count as zero, so "1.2.1" is
        // newer than "1.2" but "1.2.0" is not newer than "V1.2".
        assertTrue(SemVer.isNewer("1.10.0", "1.9.3"))
        assertTrue(SemVer.isNewer("v1.2.1", "1.2"))
        assertFalse(SemVer.isNewer("1.2.0", "V1.2"))
        assertFalse(SemVer.isNewer("1.9.3", "1.10.0"))
        // A version that is not numeric, or is empty, is never newer.
        assertFalse(SemVer.isNewer("latest", "1.0.0"))
        assertFalse(SemVer.isNewer("", "1.0.0"))
    }

    @Test
    fun `release tags are v-prefixed whatever the version's case`() {
        // Whether the version is bare or has a v or V prefix, each URL uses the tag "v1.2.0", and
        // the two mirrors come back in a fixed order.
        for (version in listOf("1.2.0", "v1.2.0", "V1.2.0")) {
            assertEquals(
                listOf("https://downloads.example/torsara/v1.2.0/a.apk", "https://github.com/example-owner/torsara/releases/download/v1.2.0/a.apk"),
                UpdateUrlResolver.apkUrls(version, "a.apk"),
            )
        }
    }
}
