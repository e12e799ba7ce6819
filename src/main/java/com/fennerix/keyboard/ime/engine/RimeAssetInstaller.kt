/*
 * Prepares the rime user and shared directories under the app's files directory and copies bundled
 * rime assets into the shared one. It then overlays files from remote-assets/rime and returns both
 * paths.
 */
package com.fennerix.keyboard.ime.engine

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object RimeAssetInstaller {
    data class Paths(val userDir: File, val sharedDir: File)

    fun install(context: Context): Paths {
        val root = File(context.filesDir, "rime")
        val userDir = File(root, "user")
        val sharedDir = File(root, "shared")
        userDir.mkdirs()
        sharedDir.mkdirs()

        /**
         * Runs on every install and overwrites shared files. Only top-level asset names are
         * listed, and a null listing copies nothing.
         */
        val assets = context.assets.list(ASSET_DIR).orEmpty()
        assets.forEach { name ->
            val target = File(sharedDir, name)
            context.assets.open("$ASSET_DIR/$name").use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
        }
        /**
         * Copied after the bundled assets, so same-named files here replace them. Subdirectories
         * and names containing ".." are skipped.
         */
        File(context.filesDir, "remote-assets/$ASSET_DIR").listFiles()
            .orEmpty()
            .filter { it.isFile && !it.name.contains("..") }
            .forEach { source ->
                source.copyTo(File(sharedDir, source.name), overwrite = true)
            }

        return Paths(userDir, sharedDir)
    }

    private const val ASSET_DIR = "rime"
}
