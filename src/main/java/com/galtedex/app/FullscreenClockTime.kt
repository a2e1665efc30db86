/*
 * Publishes the current time as 24-hour HH:mm text, refreshing every second until the producing
 * coroutine is cancelled.
 */
package com.galtedex.app

import android.text.format.DateFormat
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

suspend fun ProduceStateScope<String>.fullscreenClockTime() {
    while (true) {
        value = DateFormat.format("HH:mm", System.currentTimeMillis()).toString()
        delay(1000)
    }
}
