/*
 * Carries a session's engine config text and its notification settings. It converts them to and
 * from the plain maps used by Flutter channels, and turns org.json values into such maps.
 */
package dev.cydenor.singbox.service

import org.json.JSONArray
import org.json.JSONObject

data class SessionOptions(val config: String, val notification: Notification = Notification()) {
    data class Notification(val title: String = "Proxy running", val channelId: String = "proxy", val channelName: String = "Proxy")

    fun toMap() = mapOf(
        "config" to config,
        "notification" to notification.run { mapOf("title" to title, "channelId" to channelId, "channelName" to channelName) },
    )

    companion object {
        fun fromMap(map: Map<*, *>): SessionOptions {
            // Fields fall back one by one when missing or of the wrong type. A notification map
            // with only title keeps the default channel id and name, and a missing config becomes
            // an empty string.
            val n = map["notification"] as? Map<*, *> ?: emptyMap<Any, Any>()
            val d = Notification()
            val notification = Notification(n["title"] as? String ?: d.title, n["channelId"] as? String ?: d.channelId, n["channelName"] as? String ?: d.channelName)
            return SessionOptions(map["config"] as? String ?: "", notification)
        }

        fun jsonObjectToMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { jsonValue(json.get(it)) }

        private fun jsonValue(value: Any?): Any? = when (value) {
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> List(value.length()) { jsonValue(value.get(it)) }
            // JSONObject.NULL stands for JSON null and becomes Kotlin null here.
            JSONObject.NULL -> null
            else -> value
        }
    }
}
