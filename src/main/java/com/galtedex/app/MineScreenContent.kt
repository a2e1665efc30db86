/*
 * Builds the profile tab as one LazyColumn whose items run in a fixed order: a header, stats, a
 * profile section, a group of share, about and privacy rows, and a footer. Handlers and state all
 * arrive as parameters, so the screen keeps nothing of its own beyond remembered lambdas.
 */
package com.galtedex.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The downloads list arrives as a State rather than a plain list, and it is read only inside the
 * stats item.
 */
@Suppress("FunctionName")
@Composable
internal fun MineScreenContent(
    account: () -> Unit,
    identity: State<AccountState>,
    favoriteCount: Int,
    favorites: () -> Unit,
    downloads: State<List<OfflineVideo>>,
    local: () -> Unit,
    historyCount: Int,
    history: () -> Unit,
    settings: () -> Unit,
    library: OfflineLibrary,
    accounts: AccountManager,
    context: Context,
    privacy: () -> Unit,
    about: MutableState<Boolean>,
) {
    val modifier = Modifier.fillMaxSize().background(warmBase)
    // Keep the last item clear of the floating bottom navigation bar.
    val values = PaddingValues(
        start = 16.dp,
        top = 4.dp,
        end = 16.dp,
        bottom = 24.dp + LocalBottomNavInset.current,
    )
    // The 14dp gaps go only between items; the outer edges come from the padding above, so an
    // inset of 56dp leaves 80dp below the footer.
    val vertical = Arrangement.spacedBy(14.dp)
    // The item-building lambda is rebuilt only when one of these keys stops equalling its previous
    // value; about is not among the keys.
    val listContent = remember<LazyListScope.() -> Unit>(
        account,
        identity,
        favoriteCount,
        favorites,
        downloads,
        local,
        historyCount,
        history,
        settings,
        library,
        accounts,
        context,
        privacy,
    ) {
        {
            this.item(
                content = {
                    MineHeader(
                        account = account,
                        identity = identity,
                        favoriteCount = favoriteCount,
                    )
                },
            )
            // MineStatsItem returns a function that is applied to the item scope straight away, so
            // its content is emitted inside this item.
            this.item(
                content = {
                    MineStatsItem(
                        favoriteCount = favoriteCount,
                        favorites = favorites,
                        local = local,
                        historyCount = historyCount,
                        history = history,
                        downloads = downloads,
                    )(this)
                },
            )
            this.item(
                content = {
                    MineProfileItem(
                        favorites,
                        settings,
                        library,
                    )(this)
                },
            )
            this.item(
                content = {
                    ProfileGroup {
                        // The share handler is kept across recompositions until accounts or
                        // context changes.
                        val share = remember(accounts, context) {
                            {
                                // The event is recorded before the chooser opens, so it counts
                                // taps rather than completed shares.
                                accounts.event("share")
                                val intent = Intent("android.intent.action.SEND")
                                intent.setType("text/plain")
                                intent.putExtra(
                                    "android.intent.extra.TEXT",
                                    "\u5c0f\u67ff\u5b50 \u00b7 \u597d\u6545\u4e8b\uff0c\u968f\u65f6\u770b\nhttps://app.example/download/latest.apk",
                                )
                                // Wrapping the send intent in a chooser lets the user pick among
                                // the apps that accept plain text, instead of going straight to a
                                // default.
                                context.startActivity(
                                    Intent.createChooser(
                                        intent,
                                        "\u5206\u4eab\u5c0f\u67ff\u5b50",
                                    )
                                )
                            }
                        }
                        ProfileRow(
                            "share",
                            "分享小柿子",
                            share,
                        )
                        HorizontalDivider(
                            color = softLine,
                        )
                        // This row only sets the caller's flag to true; clearing it is left to
                        // whoever reads about.
                        val showAbout = remember {
                            { about.value = true }
                        }
                        ProfileRow(
                            "info",
                            "关于我们",
                            showAbout,
                            trailing = "v0.8.44",
                        )
                        HorizontalDivider(
                            color = softLine,
                        )
                        ProfileRow(
                            "info",
                            "隐私政策与用户协议",
                            privacy,
                        )
                    }
                },
            )
            // The footer is the last item, so the bottom padding is what keeps it above the
            // navigation bar.
            this.item(content = { MineFooter() })
        }
    }
    LazyColumn(
        modifier = modifier,
        contentPadding = values,
        verticalArrangement = vertical,
        content = listContent,
    )
}
