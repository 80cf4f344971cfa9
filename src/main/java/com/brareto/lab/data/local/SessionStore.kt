/*
 * Keeps the signed-in session, per-experiment offline notebook drafts and a record of
 * already-notified ids in the app's preferences DataStore. Login data goes in through saveLogin
 * and comes back out through sessionFlow, which rebuilds a SavedSession with defaults on every
 * store change. saveLogin and clearSession also reconfigure ApiClient after editing, so the
 * network client follows the stored session.
 */
package com.brareto.lab.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.CapabilitiesDto
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences file; a second DataStore on the same name in one process would fail. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "brareto_session")

/** Persisted session + offline draft queue. */
class SessionStore(private val context: Context) {

    private val gson = Gson()

    // ── Reactive session ──────────────────────────────────────────────
    val sessionFlow: Flow<SavedSession> = context.dataStore.data.map { prefs ->
        val capsJson = prefs[KEY_CAPABILITIES_JSON]
        // Capabilities come from the stored JSON. If it is absent or fails to parse, a fallback is
        // built from the separate can_remind flag, so a bad blob only loses the other capability
        // fields.
        val caps = capsJson?.let { runCatching { gson.fromJson(it, CapabilitiesDto::class.java) }.getOrNull() }
            ?: CapabilitiesDto(canSendReminders = prefs[KEY_CAN_REMIND] ?: false)

        // Every field has a default, so a logged-out store still yields a session with an empty
        // token and user id 0. Reminders default to on.
        SavedSession(
            token = prefs[KEY_TOKEN] ?: "",
            baseUrl = prefs[KEY_BASE_URL] ?: "https://lab.example/",
            userId = prefs[KEY_USER_ID] ?: 0,
            fullName = prefs[KEY_FULL_NAME] ?: "",
            roleLabel = prefs[KEY_ROLE_LABEL] ?: "",
            email = prefs[KEY_EMAIL] ?: "",
            orgName = prefs[KEY_ORG_NAME] ?: "Example Research Team",
            canSendReminders = caps.canSendReminders,
            capabilities = caps,
            remindersEnabled = prefs[KEY_REMINDERS_ON] ?: true
        )
    }

    /**
     * Takes the current value once rather than observing changes.
     */
    suspend fun getSession(): SavedSession = sessionFlow.first()

    // ── Save login ────────────────────────────────────────────────────
    suspend fun saveLogin(
        token: String,
        baseUrl: String,
        userId: Int,
        fullName: String,
        roleLabel: String,
        email: String,
        orgName: String,
        capabilities: CapabilitiesDto
    ) {
        // The URL is normalized once, so the stored value and the value given to ApiClient are the
        // same string.
        val normalized = ApiClient.normalizeBaseUrl(baseUrl)
        context.dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_BASE_URL] = normalized
            prefs[KEY_USER_ID] = userId
            prefs[KEY_FULL_NAME] = fullName
            prefs[KEY_ROLE_LABEL] = roleLabel
            prefs[KEY_EMAIL] = email
            prefs[KEY_ORG_NAME] = orgName
            // The flag is stored apart from the JSON so the fallback above can still read it.
            prefs[KEY_CAN_REMIND] = capabilities.canSendReminders
            prefs[KEY_CAPABILITIES_JSON] = gson.toJson(capabilities)
        }
        // ApiClient is configured only after the edit returns, so if the write throws, the client
        // keeps its previous settings.
        ApiClient.configure(normalized, token)
    }

    suspend fun setRemindersEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_REMINDERS_ON] = enabled }
    }

    suspend fun clearSession() {
        // Base URL, organization name and the reminders preference are not removed, so they
        // survive logout and the next read shows them.
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_FULL_NAME)
            prefs.remove(KEY_ROLE_LABEL)
            prefs.remove(KEY_EMAIL)
            prefs.remove(KEY_CAN_REMIND)
            prefs.remove(KEY_CAPABILITIES_JSON)
        }
        // Puts the client back on the default address with no token.
        ApiClient.configure("https://lab.example/", null)
    }

    // ── Offline ELN draft queue ────────────────────────────────────────
    private fun draftKey(experimentId: Int) =
        stringPreferencesKey("eln_draft_$experimentId")

    /**
     * There is one draft per experiment id, and saving again replaces the earlier draft.
     */
    suspend fun saveOfflineDraft(experimentId: Int, req: ElnQuickSaveRequest) {
        context.dataStore.edit { prefs ->
            prefs[draftKey(experimentId)] = gson.toJson(req)
        }
    }

    suspend fun loadOfflineDraft(experimentId: Int): ElnQuickSaveRequest? {
        val raw = context.dataStore.data.first()[draftKey(experimentId)] ?: return null
        // A stored draft that fails to parse is returned as null, the same as a missing one.
        return runCatching { gson.fromJson(raw, ElnQuickSaveRequest::class.java) }.getOrNull()
    }

    suspend fun clearOfflineDraft(experimentId: Int) {
        context.dataStore.edit { prefs -> prefs.remove(draftKey(experimentId)) }
    }

    // ── Notification dedupe ───────────────────────────────────────────────
    suspend fun getNotifiedIds(): Set<String> {
        return context.dataStore.data.first()[KEY_LAST_NOTIFIED_IDS] ?: emptySet()
    }

    suspend fun markIdsNotified(ids: Set<String>) {
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_LAST_NOTIFIED_IDS] ?: emptySet()
            // New ids are appended after the stored ones and only the last 60 of the union are
            // kept. For example, 55 stored plus 10 new distinct ids gives 65, and the first 5 are
            // dropped.
            prefs[KEY_LAST_NOTIFIED_IDS] = (current + ids).toList().takeLast(60).toSet() // take last to keep set small
        }
    }

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_USER_ID = intPreferencesKey("user_id")
        private val KEY_FULL_NAME = stringPreferencesKey("full_name")
        private val KEY_ROLE_LABEL = stringPreferencesKey("role_label")
        private val KEY_EMAIL = stringPreferencesKey("email")
        private val KEY_ORG_NAME = stringPreferencesKey("org_name")
        private val KEY_CAN_REMIND = booleanPreferencesKey("can_remind")
        private val KEY_CAPABILITIES_JSON = stringPreferencesKey("capabilities_json")
        private val KEY_REMINDERS_ON = booleanPreferencesKey("reminders_enabled")
        private val KEY_LAST_NOTIFIED_IDS = stringSetPreferencesKey("last_notified_ids")
    }
}
