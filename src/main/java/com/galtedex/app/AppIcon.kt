package com.galtedex.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private fun appVector(name: String): ImageVector? = when (name) {
    "home" -> Icons.Filled.Home
    "theater", "play" -> Icons.Filled.PlayArrow
    "heart" -> Icons.Filled.Favorite
    "user" -> Icons.Filled.Person
    "history" -> Icons.Filled.Refresh
    "search" -> Icons.Filled.Search
    "info" -> Icons.Filled.Info
    "back" -> Icons.AutoMirrored.Filled.ArrowBack
    "close" -> Icons.Filled.Close
    "share" -> Icons.Filled.Share
    "settings" -> Icons.Filled.Settings
    else -> null
}

private fun playerDrawable(name: String): Int? = when (name) {
    "cast" -> R.drawable.player_round_cast
    "chevron" -> R.drawable.player_round_chevron
    "comment" -> R.drawable.player_round_comment
    "download" -> R.drawable.player_round_download
    "favorite" -> R.drawable.player_round_favorite
    "fullscreen" -> R.drawable.player_round_fullscreen
    "fullscreen_exit" -> R.drawable.player_round_fullscreen_exit
    "lock" -> R.drawable.player_round_lock
    "more" -> R.drawable.player_round_more
    "next" -> R.drawable.player_round_next
    "pause" -> R.drawable.player_round_pause
    "rotate" -> R.drawable.player_round_rotate
    "source" -> R.drawable.player_round_source
    "unlock" -> R.drawable.player_round_unlock
    else -> null
}

/** A plain icon by name; decorative, so callers give the spoken label on the control around it. */
@Composable
fun AppIcon(name: String, modifier: Modifier = Modifier, tint: Color = DarkText) {
    val vector = appVector(name)
    if (vector != null) {
        Icon(vector, contentDescription = null, modifier = modifier, tint = tint)
    } else {
        Icon(painterResource(playerDrawable(name) ?: R.drawable.player_round_more), contentDescription = null, modifier = modifier, tint = tint)
    }
}

/** An icon button with a 48dp tap area; the label is its spoken description. */
@Composable
fun ActionIcon(name: String, label: String, tint: Color = DarkText, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp).semantics { contentDescription = label }) {
        AppIcon(name, Modifier.size(22.dp), tint)
    }
}
