/*
 * Stand-in for androidx.core.content.FileProvider, which no registry reachable here serves.
 * getUriForFile maps a file under a root named in the provider's FILE_PROVIDER_PATHS meta-data
 * (cache-path or files-path) to content://<authority>/<root name>/<path below the root>.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Throws here, while androidx FileProvider answers with a cursor of the file's display name
     * and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
        throw UnsupportedOperationException("stand-in")
    /**
     * Always null here; androidx FileProvider derives a MIME type from the file extension.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("stand-in")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("stand-in")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("stand-in")

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val rootPath = root.canonicalPath
                if (path.startsWith("$rootPath/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath("/${Uri.encode(name)}/${Uri.encode(path.substring(rootPath.length + 1), "/")}")
                        .build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): List<Pair<String, File>> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA_FILE_PROVIDER_PATHS)
                ?: throw IllegalArgumentException("Missing $META_DATA_FILE_PROVIDER_PATHS meta-data")
            val roots = ArrayList<Pair<String, File>>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these two tags count here; androidx FileProvider also maps root-path and
                // the external path tags, which this stub skips.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots.add(name to File(base, parser.getAttributeValue(null, "path").orEmpty()))
            }
            return roots
        }
    }
}
