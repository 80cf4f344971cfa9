/*
 * Builds and posts the app's notifications: it registers four channels, and each show function
 * checks the runtime permission, re-registers the channels, wraps an Intent to MainActivity
 * carrying a target tab and optional ids into a PendingIntent, then posts on the matching channel
 * under the caller's id. The silent sync notification is only built here and returned to the
 * caller to post. Channel IDs and intent extra keys are public constants, so other code can read
 * the same strings. Channels must exist before a post on API 26+, which is why every show path
 * calls createChannels first.
 */
package com.brareto.lab.worker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brareto.lab.MainActivity
import com.brareto.lab.R

object NotificationHelper {
    /**
     * Channel IDs are the keys the system stores user settings under. Once a channel exists, its
     * importance, sound and vibration stay as first created, so changing those values below
     * reaches already-installed devices only under a new ID.
     */
    const val CHANNEL_ELN_REMINDER = "brareto_eln_reminders_v2"
    const val CHANNEL_MESSAGES = "brareto_messages_v2"
    const val CHANNEL_SYSTEM = "brareto_system_v2"
    const val CHANNEL_SYNC_STATUS = "brareto_bg_sync_silent"

    /**
     * Extra keys put on the MainActivity intent: tab 2 for chat, tab 0 for ELN, or the caller's
     * targetTab for system notifications.
     */
    const val EXTRA_TARGET_TAB = "extra_target_tab"
    const val EXTRA_EXPERIMENT_ID = "extra_experiment_id"
    const val EXTRA_CONVERSATION_ID = "extra_conversation_id"
    const val EXTRA_CONVERSATION_TITLE = "extra_conversation_title"

    /**
     * Request code for the sync notification's PendingIntent; a show call passing this same
     * notifId would share and overwrite that PendingIntent.
     */
    const val FOREGROUND_SERVICE_NOTIF_ID = 4401

    /**
     * The literal exceeds Int.MAX_VALUE, so Kotlin types it as Long; toInt() keeps the same 32-bit
     * ARGB bits, giving the negative Int that setColor takes.
     */
    private const val BRAND_TEAL_INT = 0xFF0B5D56.toInt()

    /** Đăng ký kênh thông báo (Android 8+, idempotent). */
    fun createChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // One default sound and audio usage are shared by the three audible channels; the sync
        // channel clears both instead.
        val defaultSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val elnChannel = NotificationChannel(
            CHANNEL_ELN_REMINDER,
            "Nhắc nhập nhật ký thí nghiệm (ELN)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Cảnh báo thí nghiệm đến hạn đo và yêu cầu nhập liệu từ GVHD/PI."
            enableVibration(true)
            // Pattern is delay, on, off, on in milliseconds: start at once, buzz 220, pause 120,
            // buzz 220.
            vibrationPattern = longArrayOf(0, 220, 120, 220)
            setSound(defaultSound, audioAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val msgChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Tin nhắn nhóm & Dự án",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Thông báo nổi ngay khi có tin nhắn mới từ đồng nghiệp và kênh dự án."
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 180, 100, 180)
            setSound(defaultSound, audioAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val sysChannel = NotificationChannel(
            CHANNEL_SYSTEM,
            "Thông báo hệ thống & Công việc",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Thông báo giao việc, cập nhật tiến độ và phản hồi trong hệ thống DN-EBR."
            enableVibration(true)
            setSound(defaultSound, audioAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // IMPORTANCE_MIN with no badge, sound or vibration keeps the ongoing sync notification
        // unobtrusive, while the other three channels are IMPORTANCE_HIGH so they can appear as
        // heads-up alerts.
        val syncChannel = NotificationChannel(
            CHANNEL_SYNC_STATUS,
            "Đồng bộ thông báo nền",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Giữ kết nối nhận tin nhắn và cảnh báo ELN ngay cả khi đóng ứng dụng."
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }

        // createNotificationChannel on an existing ID only refreshes name and description, so
        // repeating this on every show call does not duplicate channels.
        nm.createNotificationChannel(elnChannel)
        nm.createNotificationChannel(msgChannel)
        nm.createNotificationChannel(sysChannel)
        nm.createNotificationChannel(syncChannel)
    }

    /**
     * Below API 33 there is no runtime POST_NOTIFICATIONS permission, so true is returned. From 33
     * on it reflects the current grant, and every show function returns early without posting when
     * it is false.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when the app is exempt from battery optimization; it only reads the state and does not
     * request the exemption.
     */
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Notification im lặng cho Foreground Service (giữ app sống nền). */
    fun buildSyncStatusNotification(context: Context): Notification {
        // NEW_TASK lets the intent start from a non-activity context; CLEAR_TOP brings an existing
        // MainActivity to the top instead of stacking another.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with the same request code.
        val pending = PendingIntent.getActivity(
            context,
            FOREGROUND_SERVICE_NOTIF_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Ongoing keeps the user from swiping it away; setSilent and PRIORITY_MIN mirror the
        // channel settings for pre-26 devices, where priority decides how it is shown.
        return NotificationCompat.Builder(context, CHANNEL_SYNC_STATUS)
            .setSmallIcon(R.drawable.ic_stat_brareto)
            .setColor(BRAND_TEAL_INT)
            .setContentTitle("DN-EBR Lab")
            .setContentText("Đang lắng nghe tin nhắn & cảnh báo nhập liệu ELN")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pending)
            .build()
    }

    /** Hiển thị thông báo chat — âm thanh + rung mặc định theo kênh MESSAGES. */
    fun showChatMessageNotification(
        context: Context,
        notifId: Int,
        conversationId: Int,
        conversationTitle: String,
        senderName: String,
        body: String
    ) {
        if (!hasNotificationPermission(context)) return
        // Re-registering here lets this be the first notification call in the process without the
        // post landing on a missing channel.
        createChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TARGET_TAB, 2)
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            putExtra(EXTRA_CONVERSATION_TITLE, conversationTitle)
        }
        // Request code is notifId because intents that differ only in extras match each other;
        // with one shared code, every chat notification would reuse one PendingIntent and open
        // whichever conversation was written last.
        val pending = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Avoids repeating the name in direct chats: title "lab team" with sender "Lab Team" shows
        // "Lab Team", while sender "Lab Team" in "Project A" shows "Lab Team · Project A".
        val displayTitle = if (conversationTitle.equals(senderName, ignoreCase = true)) senderName
        else "$senderName · $conversationTitle"
        val notif = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_brareto)
            .setColor(BRAND_TEAL_INT)
            .setContentTitle(displayTitle)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Posting again with the same notifId replaces the earlier notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(notifId, notif)
    }

    /**
     * Posts on the ELN channel with CATEGORY_REMINDER. Tapping opens tab 0 with the experiment id,
     * and the request code is notifId for the same reason as in the chat path.
     */
    fun showElnReminderNotification(
        context: Context,
        notifId: Int,
        experimentId: Int,
        title: String,
        body: String
    ) {
        if (!hasNotificationPermission(context)) return
        createChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_EXPERIMENT_ID, experimentId)
            putExtra(EXTRA_TARGET_TAB, 0)
        }
        val pending = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ELN_REMINDER)
            .setSmallIcon(R.drawable.ic_stat_brareto)
            .setColor(BRAND_TEAL_INT)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context).notify(notifId, notif)
    }

    /**
     * Generic path for tasks and updates: the caller picks the tab to open, no conversation or
     * experiment id is attached, and no category is set.
     */
    fun showSystemNotification(
        context: Context,
        notifId: Int,
        targetTab: Int,
        title: String,
        body: String
    ) {
        if (!hasNotificationPermission(context)) return
        createChannels(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_TARGET_TAB, targetTab)
        }
        val pending = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
            .setSmallIcon(R.drawable.ic_stat_brareto)
            .setColor(BRAND_TEAL_INT)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context).notify(notifId, notif)
    }

    /** Thông báo demo — bắn ngay để tester xác nhận kênh hoạt động. */
    fun showTestNotification(context: Context) {
        // Id is the clock modulo 100000, so 0 to 99999: at 123456789 ms it is 56789, so repeated
        // taps usually post separate notifications instead of replacing one. It opens tab 4 and,
        // like every show path, posts nothing without permission.
        val id = (System.currentTimeMillis() % 100000).toInt()
        showSystemNotification(
            context, id, 4,
            "DN-EBR Lab · Thông báo hoạt động tốt!",
            "Bạn sẽ nhận ngay tin nhắn nhóm, yêu cầu nhập ELN và cập nhật công việc kể cả khi đóng ứng dụng."
        )
    }
}
