/*
 * Checks remote endpoints for a newer app version, downloads and verifies the release APK, and
 * hands it to the system package installer. Callers run it in order: checkForUpdate yields a
 * manifest, downloadAndVerifyApk turns that manifest into a hashed local file, and launchInstaller
 * opens that file. Both network paths go through openFollowingRedirects, try each URL in turn, and
 * keep only the last failure. Nothing is shared between calls except the files in the target
 * directory, which a successful download prunes down to the current APK.
 */
package io.torsara.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.torsara.domain.update.SemVer
import io.torsara.domain.update.UpdateManifest
import io.torsara.domain.update.UpdateManifestParser
import io.torsara.domain.update.UpdateUrlResolver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object AppUpdater {
    /**
     * Outcome of checkForUpdate; Failed carries only the last endpoint's error text.
     */
    sealed class CheckResult {
        data class UpdateAvailable(val manifest: UpdateManifest) : CheckResult()
        data class UpToDate(val currentVersion: String) : CheckResult()
        data class Failed(val reason: String) : CheckResult()
    }

    /**
     * Progress events passed to onProgress: percentages first, then one Verifying once the bytes
     * are in.
     */
    sealed class DownloadStage {
        data class Downloading(val percent: Int) : DownloadStage()
        object Verifying : DownloadStage()
    }

    sealed class DownloadResult {
        data class Ready(val apkFile: File) : DownloadResult()
        data class Failed(val reason: String) : DownloadResult()
        /**
         * actual is the lowercase hex digest computed from the downloaded bytes.
         */
        data class IntegrityError(val expected: String, val actual: String) : DownloadResult()
    }

    enum class InstallOutcome {
        LAUNCHED,
        PERMISSION_REQUIRED,
        INSTALLER_UNAVAILABLE,
    }

    private const val MANIFEST_CONNECT_TIMEOUT_MS = 8_000
    private const val MANIFEST_READ_TIMEOUT_MS = 15_000
    private const val APK_CONNECT_TIMEOUT_MS = 10_000
    private const val APK_READ_TIMEOUT_MS = 30_000
    /**
     * Cap of 262,144 bytes, enforced while the manifest streams in.
     */
    private const val MAX_MANIFEST_BYTES = 256 * 1024
    /**
     * The loop opens up to MAX_REDIRECTS + 1 connections, so five hops are followed and the sixth
     * response must not be a redirect.
     */
    private const val MAX_REDIRECTS = 5
    private const val USER_AGENT = "TorsaRa-Updater/1"

    fun updatesCacheDir(context: Context): File = File(context.cacheDir, "updates")

    /**
     * URLs are tried in order, and the first one that fetches and parses decides the result. A
     * valid but older manifest returns UpToDate at once without trying the remaining URLs.
     */
    fun checkForUpdate(
        currentVersion: String,
        manifestUrls: List<String> = UpdateUrlResolver.manifestUrls(),
    ): CheckResult {
        // This message is returned unchanged when manifestUrls is empty.
        var lastError = "No update endpoints configured"
        for (url in manifestUrls) {
            try {
                val body = fetchText(url)
                val manifest = UpdateManifestParser.parse(body)
                    ?: throw IOException("Invalid latest.json payload from $url")
                return if (SemVer.isNewer(manifest.version, currentVersion)) {
                    CheckResult.UpdateAvailable(manifest)
                } else {
                    CheckResult.UpToDate(currentVersion)
                }
            } catch (e: Exception) {
                // Exceptions with no message fall back to their class name, so reason is never
                // null.
                lastError = e.message ?: e.javaClass.simpleName
            }
        }
        return CheckResult.Failed(lastError)
    }

    fun downloadAndVerifyApk(
        manifest: UpdateManifest,
        targetDir: File,
        apkUrls: List<String> = UpdateUrlResolver.apkUrls(manifest.version, manifest.file),
        onProgress: (DownloadStage) -> Unit = {},
    ): DownloadResult {
        // A null from validated() ends the call before any file or network work; later steps use
        // only safeManifest's name and hash.
        val safeManifest = manifest.validated() ?: return DownloadResult.Failed("Invalid manifest")
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return DownloadResult.Failed("Cannot create updates cache directory")
        }

        val finalFile = File(targetDir, safeManifest.file)
        // A file already in place with a matching hash is reused without network access. Both
        // progress stages are still emitted so listeners see the same sequence.
        if (finalFile.isFile &&
            sha256OfFile(finalFile).equals(safeManifest.sha256, ignoreCase = true)
        ) {
            onProgress(DownloadStage.Downloading(100))
            onProgress(DownloadStage.Verifying)
            return DownloadResult.Ready(finalFile)
        }

        // Bytes land in a .part file so finalFile only ever holds content whose hash has matched.
        val partFile = File(targetDir, "${safeManifest.file}.part")
        var lastError: DownloadResult = DownloadResult.Failed("No download endpoints configured")
        // Shared across all mirrors so reported percentages never go backwards: if the first
        // mirror reached 60% and failed, the second mirror's updates up to 60 are suppressed.
        var lastPercent = -1

        for (url in apkUrls) {
            // Clears any partial file left by a failed mirror or an earlier run.
            partFile.delete()
            try {
                val actualSha256 = streamDownloadWithSha256(url, partFile) { percent ->
                    if (percent > lastPercent) {
                        lastPercent = percent
                        onProgress(DownloadStage.Downloading(percent))
                    }
                }
                onProgress(DownloadStage.Verifying)
                // Compared case-insensitively because the computed hash is lowercase while the
                // manifest may use uppercase hex.
                if (!actualSha256.equals(safeManifest.sha256, ignoreCase = true)) {
                    partFile.delete()
                    lastError = DownloadResult.IntegrityError(
                        expected = safeManifest.sha256,
                        actual = actualSha256,
                    )
                    // A hash mismatch moves on to the next mirror; a later failure replaces this
                    // IntegrityError as lastError.
                    continue
                }
                if (finalFile.exists()) finalFile.delete()
                // If the rename fails, a copy followed by a delete still produces finalFile.
                if (!partFile.renameTo(finalFile)) {
                    partFile.copyTo(finalFile, overwrite = true)
                    partFile.delete()
                }
                // Runs only after a verified success and deletes every other regular file in
                // targetDir, including older APKs.
                pruneStaleFiles(targetDir, safeManifest.file)
                return DownloadResult.Ready(finalFile)
            } catch (e: Exception) {
                partFile.delete()
                lastError = DownloadResult.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
        // Reflects only the last mirror tried.
        return lastError
    }

    fun launchInstaller(context: Context, apkFile: File): InstallOutcome {
        // On API 26+ without the unknown-sources grant, it opens that settings screen and returns
        // without installing, so the caller must call again once the user allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
                // Opening the settings screen is best effort.
            }
            return InstallOutcome.PERMISSION_REQUIRED
        }
        return try {
            // The authority must match a FileProvider declared under packageName plus
            // ".fileprovider" that exposes this file's directory.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK allows starting from a non-Activity context; the read grant lets
                    // the installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            InstallOutcome.LAUNCHED
        } catch (e: ActivityNotFoundException) {
            InstallOutcome.INSTALLER_UNAVAILABLE
        } catch (e: SecurityException) {
            InstallOutcome.INSTALLER_UNAVAILABLE
        }
    }

    private fun fetchText(urlString: String): String {
        val conn = openFollowingRedirects(
            urlString,
            MANIFEST_CONNECT_TIMEOUT_MS,
            MANIFEST_READ_TIMEOUT_MS,
        )
        try {
            val code = conn.responseCode
            // Non-2xx responses throw, and checkForUpdate records the error and moves on to the
            // next URL.
            if (code !in 200..299) throw IOException("HTTP $code")
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            var total = 0
            conn.inputStream.use { input ->
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    // The check runs before the write, so the buffer never holds more than
                    // MAX_MANIFEST_BYTES.
                    if (total > MAX_MANIFEST_BYTES) throw IOException("Manifest exceeds $MAX_MANIFEST_BYTES bytes")
                    buffer.write(chunk, 0, read)
                }
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return buffer.toString(Charsets.UTF_8.name())
        } finally {
            conn.disconnect()
        }
    }

    private fun streamDownloadWithSha256(
        urlString: String,
        partFile: File,
        onPercent: (Int) -> Unit,
    ): String {
        val conn = openFollowingRedirects(urlString, APK_CONNECT_TIMEOUT_MS, APK_READ_TIMEOUT_MS)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            // This is -1 when the server sends no length; intermediate progress is then skipped
            // and only the final 100 is reported.
            val contentLength = conn.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(16 * 1024)
            var downloaded = 0L
            conn.inputStream.use { input ->
                partFile.outputStream().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        // Example: 5,000,000 of 20,000,000 bytes gives 25.
                        if (contentLength > 0L) {
                            onPercent(
                                (downloaded * 100L / contentLength)
                                    .toInt()
                                    .coerceIn(0, 100),
                            )
                        }
                    }
                }
            }
            // Always reported, even when the length was unknown.
            onPercent(100)
            return toHexLower(digest.digest())
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Follows redirects by hand so each hop gets the same timeouts and headers. Each redirect
     * connection is closed before the next one opens. The returned connection has already received
     * its response, so callers reading responseCode get that same status.
     */
    private fun openFollowingRedirects(
        urlString: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        var current = urlString
        repeat(MAX_REDIRECTS + 1) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = "GET"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "*/*")
            val code = conn.responseCode
            // Only these redirect codes are followed; any other status, including 304, is returned
            // to the caller.
            if (code in 301..303 || code == 307 || code == 308) {
                val location = conn.getHeaderField("Location")
                conn.disconnect()
                if (location.isNullOrBlank()) throw IOException("Redirect without Location header")
                // Resolves relative targets against the current URL, so a Location of "/b" keeps
                // the current scheme and host.
                current = URL(URL(current), location).toString()
                // Continues with the next repeat iteration using the new URL.
                return@repeat
            }
            return conn
        }
        throw IOException("Too many redirects")
    }

    /**
     * Reads the file in 16 KiB chunks so large APKs are never held in memory.
     */
    private fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(16 * 1024)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return toHexLower(digest.digest())
    }

    private fun pruneStaleFiles(dir: File, keepName: String) {
        dir.listFiles()?.forEach { file ->
            if (file.isFile && file.name != keepName) {
                // Failures to delete are ignored; pruning never fails the download.
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Masks each byte to 0..255 before formatting, so byte -1 becomes "ff"; a SHA-256 digest
     * yields 64 characters.
     */
    private fun toHexLower(bytes: ByteArray): String =
        bytes.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
}
