package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The mine tab: who is signed in, counts of favorites, downloads and history, the menu, share and about. */
@Composable
fun MineScreen(
    api: YueApi,
    store: LocalStore,
    favorites: () -> Unit,
    history: () -> Unit,
    local: () -> Unit,
    settings: () -> Unit,
    browse: () -> Unit,
    openHistory: (History) -> Unit,
    accounts: AccountManager,
    account: () -> Unit,
    privacy: () -> Unit,
) {
    val context = LocalContext.current
    val library = remember { OfflineLibrary.get(context) }
    val identity = accounts.state.collectAsState()
    val downloads = library.videos.collectAsState()
    val changes by LocalStore.favoriteChanges.collectAsState()
    var favoriteCount by remember { mutableIntStateOf(0) }
    var historyCount by remember { mutableIntStateOf(0) }
    LaunchedEffect(changes) {
        withContext(Dispatchers.IO) {
            favoriteCount = store.favorites().size
            historyCount = store.histories().size
        }
    }
    val about = remember { mutableStateOf(false) }
    MineScreenContent(
        account, identity, favoriteCount, favorites, downloads, local, historyCount, history, settings, library,
        accounts, context, privacy, about,
    )
    if (about.value) AlertDialog(
        onDismissRequest = { about.value = false },
        confirmButton = { TextButton(onClick = { about.value = false }) { Text("知道了") } },
        title = { Text("关于小柿子") },
        text = { Text("小柿子 v0.8.44\n好故事，随时看。") },
    )
}

/** The signed-in name (or guest), tapping through to the account page. */
@Composable
fun MineHeader(account: () -> Unit, identity: State<AccountState>, favoriteCount: Int) {
    val state = identity.value
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = account).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(52.dp).clip(RoundedCornerShape(99.dp)).background(SurfaceRaised), contentAlignment = Alignment.Center) {
            AppIcon("user", Modifier.size(26.dp), TextSecondary)
        }
        Column(Modifier.weight(1f)) {
            Text(
                if (state.loggedIn) state.username ?: "原账号" else "游客",
                color = DarkText, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text(
                if (state.loggedIn) "已追 $favoriteCount 部" else "登录后同步观看记录",
                color = MutedText, fontSize = 12.sp,
            )
        }
        Text("›", color = MutedText, fontSize = 20.sp)
    }
}

/** A rounded, outlined group of profile rows. */
@Composable
fun ProfileGroup(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(PageGray).border(1.dp, SoftLine, shape), content = content)
}

/** One tappable row: icon, label, optional trailing text and a chevron. */
@Composable
fun ProfileRow(icon: String, label: String, onClick: () -> Unit, tint: Color = TextSecondary, trailing: String? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 13.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppIcon(icon, Modifier.size(18.dp), tint)
        Text(label, Modifier.weight(1f), color = DarkText, fontSize = 14.sp)
        trailing?.let { Text(it, color = MutedText, fontSize = 12.sp) }
        Text("›", color = MutedText, fontSize = 16.sp)
    }
}

@Composable
fun MineFooter() {
    Text(
        "小柿子 · 好故事，随时看",
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = MutedText, fontSize = 11.sp, textAlign = TextAlign.Center,
    )
}
