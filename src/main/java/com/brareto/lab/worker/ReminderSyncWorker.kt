/*
 * Keeps background syncing running through three layers: a 15-minute periodic WorkManager job, an
 * alarm scheduled through SyncAlarmReceiver, and a foreground service. schedule starts all three
 * and cancel stops all three. Each worker run re-arms the alarm while the stored session is logged
 * in with reminders enabled.
 */
package com.brareto.lab.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brareto.lab.data.local.SessionStore
import java.util.concurrent.TimeUnit

/**
 * Đồng bộ nền mỗi ~15 phút + chiến lược Foreground Service
 * để giữ kết nối nhận tin nhắn / cảnh báo ELN khi đóng ứng dụng.
 */
class ReminderSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * The alarm is re-armed 60 s out whether or not the sync succeeded. A failed sync returns
     * retry, so WorkManager reruns it with backoff instead of waiting for the next period.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        val ok = BackgroundNotificationSync.runSyncOnce(applicationContext)
        // Self-heal: đảm bảo AlarmManager vẫn được đặt lịch lại.
        val store = SessionStore(applicationContext)
        val current = store.getSession()
        if (current.isLoggedIn && current.remindersEnabled) {
            SyncAlarmReceiver.scheduleNext(applicationContext, 60_000L)
        }
        return if (ok) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "brareto_lab_reminder_sync"

        fun schedule(context: Context, startForegroundNow: Boolean = true) {
            val appCtx = context.applicationContext
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is WorkManager's minimum period, and KEEP leaves an already-enqueued job
            // untouched, so calling schedule again does not reset its timing.
            val request = PeriodicWorkRequestBuilder<ReminderSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(appCtx).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            // Đặt lịch AlarmManager sau 45 giây
            SyncAlarmReceiver.scheduleNext(appCtx, 45_000L)
            if (startForegroundNow) {
                BraretoRealtimeSyncService.startSafe(appCtx)
            }
        }

        /**
         * Plain enqueue without a unique name, so each call adds a separate one-time run;
         * cancelUniqueWork in cancel does not cover these runs.
         */
        fun triggerImmediateCheck(context: Context) {
            val request = OneTimeWorkRequestBuilder<ReminderSyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context.applicationContext).enqueue(request)
        }

        fun cancel(context: Context) {
            val appCtx = context.applicationContext
            WorkManager.getInstance(appCtx).cancelUniqueWork(UNIQUE_WORK_NAME)
            SyncAlarmReceiver.cancel(appCtx)
            BraretoRealtimeSyncService.stopSafe(appCtx)
        }
    }
}
