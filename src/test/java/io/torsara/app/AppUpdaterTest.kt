/*
 * Tests AppUpdater's manifest check, APK download and installer launch against a local server
 * whose answer depends on the request path. The server logs every path in requests, so the tests
 * can prove the mirror order and that a verified APK is reused without a fetch. Downloads go to
 * the updates directory under the app cache.
 */
package io.torsara.app

import android.content.Intent
import android.net.Uri
import io.torsara.LAN_HOST
import io.torsara.reply
import io.torsara.serve
import io.torsara.app.AppUpdater.CheckResult
import io.torsara.app.AppUpdater.DownloadResult
import io.torsara.app.AppUpdater.DownloadStage
import io.torsara.app.AppUpdater.InstallOutcome
import io.torsara.domain.update.UpdateManifest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each entry is its index as a byte, so the content cycles through every byte value.
     */
    private val apk = ByteArray(100_000) { it.toByte() }
    /**
     * The lower-case hex SHA-256 of apk, which the served manifests carry.
     */
    private val hash = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val requests = ArrayList<String>()
    /** /bad answers 500, /moved redirects to /files, a path with "latest" the manifest, any other the APK. */
    private val server = serve { exchange ->
        val path = exchange.requestURI.path
        // Locked because the server adds paths on its own thread while the test reads and clears
        // the list.
        synchronized(requests) { requests.add(path) }
        when {
            path.startsWith("/bad") -> exchange.reply(500)
            path.startsWith("/moved") -> {
                // /moved/1.10.0.json redirects to /files/1.10.0.json.
                exchange.responseHeaders.add("Location", path.replace("/moved", "/files"))
                exchange.reply(302)
            }
            // Must come before the .json branch, which would otherwise match this path too.
            path.endsWith("/garbled.json") -> exchange.reply(200, "{\"version\":")
            // The version is the file name without .json, so /files/1.0.0.json serves version
            // 1.0.0.
            path.endsWith(".json") -> exchange.reply(200, """{"version":"${path.substringAfterLast('/').removeSuffix(".json")}","file":"t.apk","sha256":"$hash"}""")
            else -> {
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.write(apk)
            }
        }
    }
    private val base = "http://$LAN_HOST:${server.address.port}"
    private val dir = File(app.cacheDir, "updates")

    @After
    fun stop() = server.stop(0)

    @Test
    fun `the check compares the served version and moves past failing mirrors`() {
        assertEquals(CheckResult.UpToDate("1.0.0"), AppUpdater.checkForUpdate("1.0.0", listOf("$base/files/1.0.0.json")))
        val newer = AppUpdater.checkForUpdate("1.0.0", listOf("$base/bad/x.json", "$base/moved/1.10.0.json"))
        assertEquals("1.10.0", (newer as CheckResult.UpdateAvailable).manifest.version)
        // drop(1) removes the first check's request; the rest shows the failing mirror tried
        // first, then the redirect followed.
        assertEquals(listOf("/bad/x.json", "/moved/1.10.0.json", "/files/1.10.0.json"), requests.drop(1))
        val garbled = AppUpdater.checkForUpdate("1.0.0", listOf("$base/bad/x.json", "$base/files/garbled.json"))
        // When every mirror fails, the reported failure is the last mirror's, not the earlier HTTP
        // 500.
        assertEquals(CheckResult.Failed("Invalid latest.json payload from $base/files/garbled.json"), garbled)
        assertEquals(CheckResult.Failed("HTTP 500"), AppUpdater.checkForUpdate("1.0.0", listOf("$base/bad/x.json")))
    }

    @Test
    fun `a download reports progress, verifies the hash and keeps only the current APK`() {
        // A stale APK in the directory, which the download must remove.
        File(dir.apply { mkdirs() }, "old.apk").writeText("old")
        val stages = ArrayList<DownloadStage>()
        val result = AppUpdater.downloadAndVerifyApk(
            UpdateManifest("1.1.0", "t.apk", hash.uppercase()), dir, listOf("$base/bad/t.apk", "$base/moved/t.apk"), stages::add,
        )
        val file = (result as DownloadResult.Ready).apkFile
        assertTrue(apk.contentEquals(file.readBytes()))
        assertEquals(listOf("t.apk"), dir.list()!!.toList())
        // Every stage before the last is Downloading, and the percents rise without repeats to
        // 100.
        val percents = stages.dropLast(1).map { (it as DownloadStage.Downloading).percent }
        assertEquals(percents.sorted().distinct(), percents)
        assertEquals(100, percents.last())
        assertEquals(DownloadStage.Verifying, stages.last())

        // The verified file in place is reused without fetching it again.
        synchronized(requests) { requests.clear() }
        // No request is made this time: a file already in place whose hash matches is returned as
        // it is.
        assertEquals(DownloadResult.Ready(file), AppUpdater.downloadAndVerifyApk(UpdateManifest("1.1.0", "t.apk", hash), dir, listOf("$base/files/t.apk")))
        assertEquals(emptyList<String>(), requests)
    }

    @Test
    fun `a hash mismatch or an invalid manifest downloads nothing usable`() {
        val wrong = "0".repeat(64)
        // IntegrityError holds the expected hash, then the one computed from the served bytes.
        assertEquals(
            DownloadResult.IntegrityError(wrong, hash),
            AppUpdater.downloadAndVerifyApk(UpdateManifest("1.1.0", "w.apk", wrong), dir, listOf("$base/files/w.apk")),
        )
        // A failed check leaves neither the final file nor a partial one behind.
        assertFalse(File(dir, "w.apk").exists() || File(dir, "w.apk.part").exists())
        // A file name with a path component is rejected before anything is fetched; no mirrors are
        // passed.
        assertEquals(DownloadResult.Failed("Invalid manifest"), AppUpdater.downloadAndVerifyApk(UpdateManifest("1.1.0", "../w.apk", hash), dir))
    }

    @Test
    fun `the installer opens only with the unknown-sources grant and an installer present`() {
        val file = File(dir.apply { mkdirs() }, "t.apk").apply { writeBytes(apk) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(InstallOutcome.PERMISSION_REQUIRED, AppUpdater.launchInstaller(app, file))
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallOutcome.LAUNCHED, AppUpdater.launchInstaller(app, file))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("content://io.torsara.app.fileprovider/updates/t.apk"), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the installer counts as unavailable.
        shadowOf(app).checkActivities(true)
        assertEquals(InstallOutcome.INSTALLER_UNAVAILABLE, AppUpdater.launchInstaller(app, file))
    }
}
