/*
 * Posts a single high-importance notification with a title and text, optionally opening an
 * activity when tapped. On Android 8.0 and later it first registers a channel, then builds with
 * that channel id. getPendingIntent wraps the activity launch.
 */
package com.quaritix.reslib.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.quaritix.reslib.R

object NotificationHelper {
    private const val CHANNEL_ID: String = "com.quaritix.gph.id"
    private const val CHANNEL_NAME: String = "com.quaritix.gph.name"
    /**
     * Every notification reuses this id, so a new one replaces the one still showing rather than
     * stacking.
     */
    private const val NOTIFY_ID: Int = 666

    /**
     * 发送聊天消息样式的通知消息
     */
    fun sendMessagingStyleNotification(context: Context, title: String, msg: String, clazz: Class<*>? = null) {
        val manager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = Notification.Builder(context)
        } else {
            //**********android 8.0必须为通知指定渠道**********//
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            // Creating a channel that already exists does not add another, so this can run on
            // every send.
            manager.createNotificationChannel(channel)
            builder = Notification.Builder(context, CHANNEL_ID)
        }

        builder.run {
            setSmallIcon(R.mipmap.login_btn_close)
            setContentTitle(title)
            setContentText(msg)
            // Tapping dismisses the notification; without a clazz there is no content intent, so a
            // tap only dismisses it.
            setAutoCancel(true)
            //显示时间
            setShowWhen(true)
            if (clazz != null) {
                setContentIntent(getPendingIntent(context, clazz))
            }
        }

        manager.notify(NOTIFY_ID, builder.build())
    }

    private fun getPendingIntent(context: Context, clazz: Class<*>): PendingIntent {
        // NEW_TASK is set because the activity is launched from outside any existing task.
        // Nothing fills the intent in, so it is immutable where the platform knows the flag.
        val intent = Intent(context, clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with the same target class matches an existing PendingIntent, so repeated
        // sends reuse it.
        return PendingIntent.getActivity(context, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    }
}
