/*
 * Checks AdFrequency's cap on automatic ads using explicit millisecond timestamps passed to
 * acquire, with no clock involved.
 */
package com.galtedex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdFrequencyTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Automatic full-screen ads: every third opportunity, and never within 2 minutes of the last. */
    @Test fun automaticOpportunitiesAreCapped() {
        val frequency = AdFrequency()
        // At 1 000 ms only the third call is granted.
        assertEquals(listOf(false, false, true), (1..3).map { frequency.acquire(1_000L) })
        // At 60 000 ms, only 59 s after that grant, all three calls are refused.
        assertEquals(listOf(false, false, false), (1..3).map { frequency.acquire(60_000L) })
        // 121 000 ms is 120 s after the grant at 1 000 ms, and this call is granted.
        assertTrue(frequency.acquire(121_000L))
    }

}
