/*
 * Downloads each file listed in a remote asset manifest into remote-assets under the app's files
 * directory when the manifest version is newer than the stored one, then stores that version and a
 * summary.
 */
package com.fennerix.keyboard.updater

import android.content.Context
import com.fennerix.keyboard.data.AppSettings
import com.fennerix.keyboard.network.FennerixApi
import java.io.File
import java.io.IOException

object AssetSyncer {
    @Throws(IOException::class)
    fun sync(context: Context, api: FennerixApi): String {
        val settings = AppSettings(context)
        val manifest = api.assetManifest()
        val version = manifest.optLong("version", 0L)
        // A manifest without an assets array returns here, before the version check, so settings
        // stay unchanged.
        val assets = manifest.optJSONArray("assets") ?: return "asset manifest empty"
        // A missing version reads as 0; an equal or lower version downloads nothing.
        if (version <= settings.assetManifestVersion) return "assets already current v${settings.assetManifestVersion}"
        var downloaded = 0
        for (index in 0 until assets.length()) {
            val item = assets.optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            val url = item.optString("url").trim()
            // Skip incomplete entries and names that could leave the asset directory
            if (name.isBlank() || url.isBlank() || name.contains("..")) continue
            val target = File(context.filesDir, "remote-assets/$name")
            // A failing download throws out of sync before the version is saved, so the next call
            // retries.
            api.downloadFile(url, target)
            downloaded++
        }
        settings.assetManifestVersion = version
        val summary = "assets v$version synced, files=$downloaded"
        settings.lastAssetSyncSummary = summary
        return summary
    }
}
