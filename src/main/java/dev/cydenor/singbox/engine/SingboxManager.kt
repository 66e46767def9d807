/*
 * Holds the app-wide service state and turns a connect request into a wait. connectAwait stores a
 * fresh deferred and starts the foreground service with the options as JSON. The service later
 * reports through notifyServiceState or notifyError, which complete that deferred.
 */
package dev.cydenor.singbox.engine

import android.content.Context
import android.content.Intent
import dev.cydenor.singbox.service.SessionOptions
import dev.cydenor.singbox.service.SingboxProxyService
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/** Service states: 0 stopped, 1 starting, 2 started. */
class SingboxManager private constructor(private val context: Context) {
    companion object {
        private var instance: SingboxManager? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: SingboxManager(context.applicationContext).also { instance = it }
    }

    @Volatile
    var serviceState = 0
        private set

    @Volatile
    private var connecting: CompletableDeferred<Result<Unit>>? = null

    suspend fun connectAwait(options: SessionOptions): Result<Unit> {
        val started = CompletableDeferred<Result<Unit>>().also { connecting = it }
        val json = JSONObject(options.toMap()).toString()
        context.startForegroundService(Intent(context, SingboxProxyService::class.java).putExtra("service_start_config_json", json))
        return started.await()
    }

    fun disconnect() = SingboxProxyService.getInstance()?.stopGracefully()

    fun notifyServiceState(state: Int) {
        serviceState = state
        // Only the first completion counts, because complete on a finished deferred does nothing.
        // A later stop therefore cannot turn a successful start into a failure.
        if (state == 2) connecting?.complete(Result.success(Unit))
        if (state == 0) notifyError(IllegalStateException("Proxy service stopped"))
    }

    fun notifyError(error: Exception) {
        connecting?.complete(Result.failure(error))
    }
}
