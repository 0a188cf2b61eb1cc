/*
 * Checks MediationInfoData in several ways. It reads typed values from a settings JSON, with demo
 * values and defaults. It also covers the identifier, demo detection, the OS black list against
 * the running SDK, and the load-mode default.
 */
package com.cleversolutions.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on SDK 35, which the black list entries compare with. */
@RunWith(RobolectricTestRunner::class)
class MediationInfoDataTest {
    private val info = MediationInfoData("Net", "A", """{"id":"x","count":0,"big":7}""")

    @Test
    fun gettersFallBackOrFailOnMissingValues() {
        assertEquals("x", info.getString("id", "demo", null))
        assertEquals("def", info.getString("none", "demo", "def"))
        // With no value and no default, the getter throws with the message Empty ID.
        assertEquals("Empty ID", runCatching { info.getString("none", "demo", null) }.exceptionOrNull()?.message)
        // zero counts as absent
        assertEquals(5, info.getInt("count", 1, 5))
        assertEquals(7L, info.getLong("big", 1, null))
        assertEquals("Net_A", info.getIdentifier())
        assertEquals("Net", MediationInfoData("Net").getIdentifier())
    }

    @Test
    fun demoSettingsAnswerTheDemoValues() {
        val demo = MediationInfoData("Net", settings = MediationInfoData.demoId)
        assertTrue(demo.isDemo())
        // The second argument is the value answered in demo mode.
        assertEquals("demo", demo.getString("id", "demo", null))
        assertEquals(3, demo.getInt("count", 3, null))
        assertFalse(info.isDemo())
    }

    @Test
    fun osBlackListComparesWithTheSdk() {
        fun blocked(list: String) = MediationInfoData("Net", blacklist_os = list).isBlocked()
        // On SDK 35, <36 and >34 match, and "21, 35" matches by its exact entry, while unparsable
        // entries and an empty list match nothing.
        assertTrue(blocked("<36"))
        assertTrue(blocked(">34"))
        assertTrue(blocked("21, 35"))
        assertFalse(blocked("<35, >35, 30"))
        assertFalse(blocked("x, <"))
        assertFalse(blocked(""))
    }

    @Test
    fun loadModeDefaultReplacesOnlyUnsetOrSingleRequest() {
        assertEquals(3, MediationInfoData("Net").apply { setLoadingModeDefault(3) }.load_mode)
        // 0 is replaced just like an unset mode, while 1 is kept.
        assertEquals(3, MediationInfoData("Net", load_mode = 0).apply { setLoadingModeDefault(3) }.load_mode)
        assertEquals(1, MediationInfoData("Net", load_mode = 1).apply { setLoadingModeDefault(3) }.load_mode)
    }
}
