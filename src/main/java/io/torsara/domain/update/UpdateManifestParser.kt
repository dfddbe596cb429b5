package io.torsara.domain.update

import org.json.JSONObject

/** Reads latest.json: {"version": ..., "file": ..., "sha256": ...}. */
object UpdateManifestParser {
    /** The validated manifest, or null for anything malformed. */
    fun parse(text: String?): UpdateManifest? = try {
        val json = JSONObject(text ?: return null)
        val version = json.opt("version") as? String
        val file = json.opt("file") as? String
        val sha256 = json.opt("sha256") as? String
        if (version == null || file == null || sha256 == null) null
        else UpdateManifest(version.trim(), file.trim(), sha256.trim()).validated()
    } catch (e: Exception) {
        null
    }
}
