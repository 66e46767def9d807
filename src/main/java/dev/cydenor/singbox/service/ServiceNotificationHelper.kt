/*
 * Builds the service's foreground notification. It first creates the low-importance channel from
 * the session settings, or updates it if it exists, so callers need no separate channel step.
 */
package dev.cydenor.singbox.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object ServiceNotificationHelper {
    fun createChannel(context: Context, notification: SessionOptions.Notification) =
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(notification.channelId, notification.channelName, NotificationManager.IMPORTANCE_LOW)
        )

    fun buildNotification(context: Context, notification: SessionOptions.Notification, title: String): Notification {
        createChannel(context, notification)
        return Notification.Builder(context, notification.channelId).setContentTitle(title).setSmallIcon(android.R.drawable.ic_dialog_info).build()
    }
}
