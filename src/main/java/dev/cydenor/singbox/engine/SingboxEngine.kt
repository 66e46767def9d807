/*
 * Calls Libbox.setup at most once per process with the app's files and cache directories, guarded
 * by a lock so concurrent callers cannot run it twice.
 */
package dev.cydenor.singbox.engine

import android.content.Context
import io.nekohasekai.libbox.Libbox

object SingboxEngine {
    private var initialized = false

    @Synchronized
    fun ensureInitialized(context: Context) {
        if (initialized) return
        Libbox.setup(context.filesDir.path, context.cacheDir.path)
        initialized = true
    }
}
