package io.torsara.domain.ssdp

import java.util.UUID

/** Device-stable UUID for the UPnP device identity, derived from the device id. */
object DeviceUuid {
    private const val SALT = "app.example.torsara:"

    /**
     * Compared lowercased; a matching id is treated as absent.
     */
    private val UNUSABLE_IDS = setOf("null", "unknown", "9774d56d682e549c")

    /** Stable uuid for [deviceId], or null when there is no usable id. */
    fun derive(deviceId: String?): String? {
        val id = deviceId?.trim().orEmpty()
        if (id.isEmpty() || id.lowercase() in UNUSABLE_IDS) return null
        // Name-based UUID, so one id always gives the same uuid; changing SALT changes every uuid.
        val bytes = "$SALT$id".toByteArray(Charsets.UTF_8)
        return "uuid:" + UUID.nameUUIDFromBytes(bytes)
    }
}
