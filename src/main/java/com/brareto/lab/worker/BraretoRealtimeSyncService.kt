/*
 * Runs a foreground service that keeps one coroutine loop calling
 * BackgroundNotificationSync.runSyncOnce about every 25 seconds. The loop stops while the stored
 * session is logged out or has reminders off. If entering the foreground fails, or the system
 * times the service out, it schedules an alarm 60 seconds ahead and stops itself. Callers start
 * and stop it through the companion helpers.
 */
package com.brareto.lab.worker

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import com.brareto.lab.data.local.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service poll tin nhắn / ELN / Hệ thống mỗi ~25 giây.
 */
class BraretoRealtimeSyncService : Service() {

    /**
     * Cancelled in onDestroy, which ends the polling loop. SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The one polling loop; a start while it runs leaves it as it is.
    private var pollJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationHelper.createChannels(this)
        val statusNotification = NotificationHelper.buildSyncStatusNotification(this)
        // After startForegroundService, the service must enter the foreground. If that throws, it
        // retries through the alarm and returns START_NOT_STICKY so the system does not recreate
        // it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    NotificationHelper.FOREGROUND_SERVICE_NOTIF_ID,
                    statusNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(NotificationHelper.FOREGROUND_SERVICE_NOTIF_ID, statusNotification)
            }
        } catch (e: Exception) {
            SyncAlarmReceiver.scheduleNext(this, 60_000L)
            stopSelf()
            return START_NOT_STICKY
        }

        // Each new start delivers another onStartCommand, and this check keeps a single loop
        // running.
        if (pollJob?.isActive != true) pollJob = serviceScope.launch {
            while (isActive) {
                // The session is re-read on every pass, so logging out or turning off reminders
                // stops the service within about one cycle.
                val store = SessionStore(applicationContext)
                val session = store.getSession()
                if (!session.isLoggedIn || !session.remindersEnabled) {
                    stopSelf()
                    break
                }
                // The 25-second delay is longer than the 10-second debounce, so each pass normally
                // reaches the network.
                BackgroundNotificationSync.runSyncOnce(applicationContext)
                delay(25_000)
            }
        }

        return START_STICKY
    }

    /**
     * The system calls this when the foreground-service time limit runs out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        SyncAlarmReceiver.scheduleNext(applicationContext, 60_000L)
        stopSelf()
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        fun startSafe(context: Context) {
            if (!NotificationHelper.hasNotificationPermission(context)) return
            val intent = Intent(context, BraretoRealtimeSyncService::class.java)
            // Any exception from the start, such as a background-start restriction, is dropped.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun stopSafe(context: Context) {
            runCatching { context.stopService(Intent(context, BraretoRealtimeSyncService::class.java)) }
        }
    }
}
