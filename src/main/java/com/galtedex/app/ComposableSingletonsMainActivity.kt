package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The static composable lambdas of MainActivity.kt, under the JVM name the Compose compiler gives
 * them (ComposableSingletons$MainActivityKt). Only the clear-downloads button's label is used.
 */
@Suppress("ObjectPropertyName", "ClassName")
internal object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$249913039`: @Composable RowScope.() -> Unit = {
        Text("清空全部缓存", color = coral)
    }
}
