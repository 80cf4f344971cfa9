/*
 * Checks SessionStore directly on the Robolectric runner, with the app context and no UI. It
 * covers a saved login and its capabilities, per-experiment offline drafts, and the capped set of
 * notified ids. Each test runs its suspend calls inside runBlocking.
 */
package com.brareto.lab

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.CapabilitiesDto
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.data.local.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = SessionStore(context)

    @Test fun aLoginIsSavedAndReadBackAndABadCapabilitiesBlobFallsBackToCanRemind() = runBlocking {
        store.saveLogin("tok", "127.0.0.1:9000", 7, "Lan", "Trưởng nhóm", "lan@lab", "Phòng A",
            CapabilitiesDto(canSuperviseAll = true, canSendReminders = true, canViewFinance = true))
        val s = store.getSession()
        assertTrue(s.isLoggedIn)
        assertEquals("https://127.0.0.1:9000/", s.baseUrl)
        assertEquals("tok", ApiClient.currentToken())
        assertEquals(listOf(7, "Lan", "Phòng A"), listOf(s.userId, s.fullName, s.orgName))
        assertTrue(s.capabilities.canSuperviseAll && s.capabilities.canViewFinance && s.canSendReminders)

        // Writes invalid JSON under the key the capabilities are read from. Reading must not fail;
        // it must give a default in which only canSendReminders is true.
        context.dataStore.edit { it[stringPreferencesKey("capabilities_json")] = "{broken" }
        val fallback = store.getSession().capabilities
        assertTrue(fallback.canSendReminders)
        assertFalse(fallback.canSuperviseAll || fallback.canViewFinance)

        store.clearSession()
        assertFalse(store.getSession().isLoggedIn)
        // clearSession logs the user out, but the org name is kept.
        assertEquals("Phòng A", store.getSession().orgName)
    }

    @Test fun draftsAreKeptPerExperimentReplacedAndCleared() = runBlocking {
        store.saveOfflineDraft(1, ElnQuickSaveRequest(recordDate = "2026-12-17", sessionName = "A"))
        store.saveOfflineDraft(2, ElnQuickSaveRequest(recordDate = "2026-12-17", sessionName = "B"))
        store.saveOfflineDraft(1, ElnQuickSaveRequest(recordDate = "2026-12-17", sessionName = "A2"))
        // The second save for experiment 1 replaced "A", while experiment 2's draft is untouched,
        // so drafts are kept per experiment id.
        assertEquals("A2", store.loadOfflineDraft(1)?.sessionName)
        assertEquals("B", store.loadOfflineDraft(2)?.sessionName)
        store.clearOfflineDraft(1)
        assertNull(store.loadOfflineDraft(1))
        assertEquals("B", store.loadOfflineDraft(2)?.sessionName)
    }

    @Test fun notifiedIdsKeepTheLast60() = runBlocking {
        store.markIdsNotified((1..55).map { "old$it" }.toSet())
        store.markIdsNotified((1..10).map { "new$it" }.toSet())
        val ids = store.getNotifiedIds()
        // 55 old ids plus 10 new ones make 65. The store keeps 60, all ten new ones among them,
        // and drops "old1", so the earliest ids go first.
        assertEquals(60, ids.size)
        assertTrue(ids.containsAll((1..10).map { "new$it" }))
        assertFalse("old1" in ids)
    }
}
