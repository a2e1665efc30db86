package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Runs source-form composable content from hand-lowered code through the runtime's own bridge:
 * compiled, a composable lambda is a (Composer, Int) -> Unit.
 */
@Suppress("UNCHECKED_CAST")
internal fun Composer.bridge(content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(this, 1)
