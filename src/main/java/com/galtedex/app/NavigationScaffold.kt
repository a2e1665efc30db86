package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The height of the tab bar over the content's bottom edge, zero on routes without the bar. */
val LocalBottomNavInset = compositionLocalOf<Dp> { 0.dp }

/**
 * The tabbed frame: content fills the window and the tab bar floats over its bottom edge while a
 * tab is selected; lists pad their end by LocalBottomNavInset so their last rows clear the bar.
 */
@Composable
fun NavigationScaffold(
    selected: String?,
    navigation: (String) -> Unit,
    snackbar: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    var barHeight by remember { mutableIntStateOf(0) }
    val inset = if (selected != null) with(LocalDensity.current) { barHeight.toDp() } else 0.dp
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        CompositionLocalProvider(LocalBottomNavInset provides inset, content = content)
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = inset)) { snackbar() }
        if (selected != null) {
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { barHeight = it.height }) {
                Box(Modifier.navigationBarsPadding()) { PrototypeBottomBar(selected, navigation) }
            }
        }
    }
}
