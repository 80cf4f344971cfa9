/*
 * Application entry point that creates notification channels and schedules reminder syncing at
 * startup. It also supplies Coil's app-wide image loader, whose HTTP client adds the current
 * session token to every image request. It also gives WorkManager its configuration, so WorkManager starts
 * on first use where no start-up provider runs.
 */
package com.brareto.lab

import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.worker.NotificationHelper
import com.brareto.lab.worker.ReminderSyncWorker
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class BraretoLabApp : Application(), ImageLoaderFactory, Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createChannels(this)
        ReminderSyncWorker.schedule(this, false)
    }

    override fun newImageLoader(): ImageLoader {
        // Attach the session token to image requests too.
        val authClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()
                // The token is read on each request rather than captured once, so a login or
                // logout after the loader is built applies to later image loads. With a null or
                // blank token, the request goes out unchanged.
                val token = ApiClient.currentToken()
                val withAuth = if (!token.isNullOrBlank())
                    req.newBuilder().header("Authorization", "Bearer $token").build()
                else req
                chain.proceed(withAuth)
            }
            .build()
        return ImageLoader.Builder(this)
            .okHttpClient(authClient)
            .crossfade(true)
            .build()
    }
}
