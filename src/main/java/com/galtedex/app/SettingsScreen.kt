package com.galtedex.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drops the poster images (memory and disk) and the cached catalog pages. */
internal suspend fun clearCaches(context: Context, api: YueApi) = withContext(Dispatchers.IO) {
    clearPosterDiskCache(context)
    api.catalog.clear()
}

/** Appearance and cache settings: dark mode, clearing caches, the reward ad and the ad location choice. */
@Composable
fun SettingsScreen(api: YueApi, back: () -> Unit, dark: Boolean, onDark: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val confirmCacheClear = remember { mutableStateOf(false) }
    val cleared = remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize().background(pageGray),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenTitle("外观与播放设置", null, "←", back) }
        item {
            GlassPanel(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("深色模式", color = darkText)
                        Text("夜间观看更柔和", color = mutedText, fontSize = 12.sp)
                    }
                    Switch(dark, onDark, Modifier.semantics { contentDescription = "深色模式" })
                }
            }
        }
        item { with(SettingsCacheItem(confirmCacheClear, cleared)) { invoke() } }
        item {
            GlassPanel(Modifier.fillMaxWidth()) {
                RewardAdButton()
                AdLocationSettings(YueAds.allowed(context))
                if (BuildConfig.AD_DIAGNOSTICS) AdDiagnostics()
            }
        }
    }
    if (confirmCacheClear.value) AlertDialog(
        onDismissRequest = { confirmCacheClear.value = false },
        confirmButton = {
            TextButton(onClick = {
                confirmCacheClear.value = false
                scope.launch {
                    clearCaches(context, api)
                    cleared.value = true
                }
            }) { Text("清除") }
        },
        dismissButton = { TextButton(onClick = { confirmCacheClear.value = false }) { Text("取消") } },
        title = { Text("清除缓存？") },
        text = { Text("清除海报图片和影片目录缓存，不会删除已缓存影片、收藏、历史或导入的视频。") },
    )
}
