/*
 * Hosts the Compose UI and turns launch and new intents into a DeepLinkRequest held in a state
 * flow. The root composable reads that flow and clears it through a callback once the request is
 * handled. Intents are parsed before setContent, so the first composition already sees any pending
 * request. When the activity stops, reminder work is scheduled if the session is logged in with
 * reminders enabled.
 */
package com.brareto.lab

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.brareto.lab.ui.theme.BraretoLabTheme
import com.brareto.lab.viewmodel.MainViewModel
import com.brareto.lab.worker.ReminderSyncWorker
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App entry — single-Activity Compose host that delegates to [BraretoLabRoot] for all
 * routing. Session state lives inside [viewModel].
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes this view model to the activity, so it outlives
     * configuration changes; onStop reads its session state.
     */
    private val viewModel: MainViewModel by viewModels()

    // One-shot deep-link request parsed from launch and new intents. The Compose layer
    // clears it once it has been consumed.
    private val deepLinkFlow = MutableStateFlow<DeepLinkRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge with explicit transparent system bar styles.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        )

        // Pick up deep-link extras (cold start) before Compose composes so the
        // first frame already carries the queued DeepLinkRequest. A recreated activity (rotation,
        // process restore) gets the same intent back: it is read again only when its request had
        // not been handled yet.
        if (savedInstanceState?.getBoolean("deep_link_handled") != true) parseIntentDeepLink(intent)

        setContent {
            BraretoLabTheme {
                // A state flow replays its current value, so resetting it to null after handling
                // keeps a later recomposition from acting on the same request again.
                BraretoLabRoot(
                    viewModel = viewModel,
                    deepLinkFlow = deepLinkFlow,
                    onDeepLinkConsumed = { deepLinkFlow.value = null },
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        val session = viewModel.session.value
        // Work is scheduled only when both flags are true; otherwise nothing is scheduled or
        // cancelled here.
        if (session.isLoggedIn && session.remindersEnabled) {
            ReminderSyncWorker.schedule(applicationContext, true)
            ReminderSyncWorker.triggerImmediateCheck(applicationContext)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("deep_link_handled", deepLinkFlow.value == null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newer intent instead of the original
        // launch intent.
        setIntent(intent)
        parseIntentDeepLink(intent)
    }

    /**
     * Pull `extra_*` deep-link extras off [intent] and publish them to [deepLinkFlow]. No-op
     * when intent is null or carries no valid experiment, conversation or tab extra.
     */
    private fun parseIntentDeepLink(intent: Intent?) {
        if (intent == null) return
        val experimentId = intent.getIntExtra("extra_experiment_id", -1)
        val conversationId = intent.getIntExtra("extra_conversation_id", -1)
        val conversationTitle = intent.getStringExtra("extra_conversation_title")
        val targetTab = intent.getIntExtra("extra_target_tab", -1)
        // Returns without touching the flow when no id is positive and no tab is given, for
        // example experiment 0, conversation -1 and tab -1, so an earlier request stays in place.
        if (experimentId <= 0 && conversationId <= 0 && targetTab < 0) return
        // Each value is kept only when it is in range: experiment 12 with tab 7 gives experiment
        // 12 and a null tab. The title is passed as it is.
        deepLinkFlow.value = DeepLinkRequest(
            targetTab.takeIf { it in 0..4 },
            experimentId.takeIf { it > 0 },
            conversationId.takeIf { it > 0 },
            conversationTitle,
        )
    }
}
