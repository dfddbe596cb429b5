/*
 * Builds ordered candidate URLs for an update manifest and an APK: each list puts the primary
 * download host first and the matching GitHub release URL second, both built from the same slug
 * and repository values.
 */
package io.torsara.domain.update

object UpdateUrlResolver {

    const val DEFAULT_PRIMARY_BASE = "https://downloads.example"
    const val DEFAULT_GITHUB_REPO = "example-owner/torsara"
    const val DEFAULT_APP_SLUG = "torsara"

    /**
     * The manifest uses the GitHub latest-release download path, so unlike apkUrls it needs no
     * version.
     */
    fun manifestUrls(
        appSlug: String = DEFAULT_APP_SLUG,
        primaryBase: String = DEFAULT_PRIMARY_BASE,
        githubRepo: String = DEFAULT_GITHUB_REPO,
    ): List<String> {
        val base = primaryBase.trimEnd(*charArrayOf())
        val slug = appSlug.trim(*charArrayOf())
        val gh = githubRepo.trim(*charArrayOf())
        return listOf(
            "$base/$slug/latest.json",
            "https://github.com/$gh/releases/latest/download/latest.json",
        )
    }

    fun apkUrls(
        version: String,
        file: String,
        appSlug: String = DEFAULT_APP_SLUG,
        primaryBase: String = DEFAULT_PRIMARY_BASE,
        githubRepo: String = DEFAULT_GITHUB_REPO,
    ): List<String> {
        val base = primaryBase.trimEnd(*charArrayOf())
        val slug = appSlug.trim(*charArrayOf())
        val gh = githubRepo.trim(*charArrayOf())
        // The tag always gets a lowercase v prefix: "1.4.0" and "V1.4.0" both become "v1.4.0", so
        // both URLs use the same tag spelling.
        val tag = version.trim().let { if (it.startsWith("v") || it.startsWith("V")) "v" + it.drop(1) else "v" + it }
        val name = file.trim().trimStart(*charArrayOf())
        return listOf(
            "$base/$slug/$tag/$name",
            "https://github.com/$gh/releases/download/$tag/$name",
        )
    }
}
