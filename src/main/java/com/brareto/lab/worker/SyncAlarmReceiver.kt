/*
 * The alarm layer of background syncing: scheduleNext arms a one-shot AlarmManager alarm that
 * broadcasts to this receiver, and cancel removes it. When it fires, the receiver runs one
 * BackgroundNotificationSync pass off the main thread and arms the next alarm while the stored
 * session is signed in with reminders on.
 */
package com.brareto.lab.worker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SyncAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                BackgroundNotificationSync.runSyncOnce(appCtx)
                val session = SessionStore(appCtx).getSession()
                if (session.isLoggedIn && session.remindersEnabled) scheduleNext(appCtx, 60_000L)
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 4402

        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, Intent(context, SyncAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /**
         * Replaces any pending alarm, so only one is ever armed. Inexact while-idle alarms need no
         * exact-alarm permission and still fire in Doze.
         */
        fun scheduleNext(context: Context, delayMs: Long) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            runCatching {
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs,
                    pendingIntent(context.applicationContext)
                )
            }
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pendingIntent(context.applicationContext))
        }
    }
}
