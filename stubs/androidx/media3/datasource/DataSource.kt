/*
 * Stand-in for androidx.media3.datasource, which no registry reachable here serves: the data
 * source chain that the stand-in player opens media through. DefaultHttpDataSource does a real
 * HTTP GET with java.net; a non-2xx answer throws InvalidResponseCodeException.
 */
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds only a URI; media3's DataSpec also carries position, length and headers, which withUri
 * keeps.
 */
class DataSpec(val uri: Uri) {
    fun withUri(uri: Uri) = DataSpec(uri)
}

/**
 * Has no read method, unlike media3's DataSource, so opening checks the response but reads no
 * bytes.
 */
interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    /** Opens [dataSpec] and returns its length, or -1 when unknown. */
    fun open(dataSpec: DataSpec): Long
    fun close()
}

interface HttpDataSource : DataSource {
    class InvalidResponseCodeException(val responseCode: Int) : IOException("Response code: $responseCode")
}

class DefaultHttpDataSource private constructor(
    private val userAgent: String?,
    private val requestProperties: Map<String, String>,
    private val allowCrossProtocolRedirects: Boolean,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
) : HttpDataSource {
    private var connection: HttpURLConnection? = null

    class Factory : DataSource.Factory {
        private var userAgent: String? = null
        private var requestProperties: Map<String, String> = emptyMap()
        private var allowCrossProtocolRedirects = false
        private var connectTimeoutMs = 8_000
        private var readTimeoutMs = 8_000

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setDefaultRequestProperties(properties: Map<String, String>) = apply { requestProperties = properties }
        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }
        fun setConnectTimeoutMs(ms: Int) = apply { connectTimeoutMs = ms }
        fun setReadTimeoutMs(ms: Int) = apply { readTimeoutMs = ms }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(
            userAgent, requestProperties, allowCrossProtocolRedirects, connectTimeoutMs, readTimeoutMs,
        )
    }

    override fun open(dataSpec: DataSpec): Long {
        var url = URL(dataSpec.uri.toString())
        repeat(MAX_REDIRECTS + 1) {
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            userAgent?.let { conn.setRequestProperty("User-Agent", it) }
            requestProperties.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            val code = conn.responseCode
            val location = conn.getHeaderField("Location")
            if (code in 300..399 && location != null) {
                conn.disconnect()
                val next = URL(url, location)
                if (next.protocol != url.protocol && !allowCrossProtocolRedirects) {
                    throw IOException("Disallowed cross-protocol redirect (${url.protocol} to ${next.protocol})")
                }
                url = next
                return@repeat
            }
            connection = conn
            if (code !in 200..299) throw HttpDataSource.InvalidResponseCodeException(code)
            return conn.contentLengthLong
        }
        throw IOException("Too many redirects")
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }

    private companion object {
        const val MAX_REDIRECTS = 20
    }
}

/** Opens http and https URIs through the HTTP data source it was given. */
class DefaultDataSource(private val http: DataSource) : DataSource {
    class Factory(private val context: Context, private val httpFactory: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(httpFactory.createDataSource())
    }

    /**
     * Only http and https open here, and any other scheme throws IOException. media3's
     * DefaultDataSource also opens file, asset, content and data URIs.
     */
    override fun open(dataSpec: DataSpec): Long = when (dataSpec.uri.scheme?.lowercase()) {
        "http", "https" -> http.open(dataSpec)
        else -> throw IOException("Unsupported scheme: ${dataSpec.uri.scheme}")
    }

    override fun close() = http.close()
}

/** Lets a [Resolver] rewrite each DataSpec before the upstream source opens it. */
class ResolvingDataSource(private val upstream: DataSource, private val resolver: Resolver) : DataSource {
    fun interface Resolver {
        fun resolveDataSpec(dataSpec: DataSpec): DataSpec
    }

    class Factory(private val upstreamFactory: DataSource.Factory, private val resolver: Resolver) : DataSource.Factory {
        override fun createDataSource(): DataSource = ResolvingDataSource(upstreamFactory.createDataSource(), resolver)
    }

    override fun open(dataSpec: DataSpec): Long = upstream.open(resolver.resolveDataSpec(dataSpec))

    override fun close() = upstream.close()
}
