/*
 * Owns one engine instance for the service. start builds it from the config and reports state 2;
 * on any exception it reports the error and stops the service. stop closes the engine and does
 * nothing when none exists.
 */
package dev.cydenor.singbox.service

import dev.cydenor.singbox.engine.SingboxManager
import io.nekohasekai.libbox.Box
import io.nekohasekai.libbox.PlatformInterface

class BoxService(
    private val service: SingboxProxyService,
    private val platform: PlatformInterface,
    private val manager: SingboxManager,
    private val options: SessionOptions,
    val isVpn: Boolean,
) {
    private var box: Box? = null

    fun start() {
        try {
            box = Box(options.config, platform).also { it.start() }
            manager.notifyServiceState(2)
        } catch (e: Exception) {
            manager.notifyError(e)
            service.stopGracefully()
        }
    }

    fun stop() {
        box?.close()
        box = null
    }
}
