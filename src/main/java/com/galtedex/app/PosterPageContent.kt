package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Deferred

internal class PosterPageContent(
    private val api: YueApi,
    private val store: LocalStore,
    private val mediaNavigation: MediaNavigation,
    private val routeState: MutableState<String>,
    private val seriesIdState: MutableState<String?>,
    private val stack: SnapshotStateList<String>,
    private val onImport: () -> Unit
) : Function3<MediaPage, Composer, Int, Unit> {
    // Series pages show WatchScreen; otherwise the page's play target is shown in PlayerScreen.
    override fun invoke(page: MediaPage, composer: Composer, changed: Int) {
        var dirty = changed
        if ((dirty and 0b110) == 0) {
            // Page's change bits (0b110) are still open here, so compare page now: by identity if
            // bit 0b1000 is set, otherwise by equals. The result is 4 for changed and 2 for
            // unchanged.
            dirty = dirty or (if (if ((dirty and 0b1000) == 0) composer.changed(page) else composer.changedInstance(page)) 4 else 2)
        }
        // Skip only when page reads as unchanged (2), the lowest bit is clear and the composer
        // allows skipping. The previous output is then kept as it was.
        if ((dirty and 0b10011) == 0b10010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1207559518,
                dirty,
                -1,
                "com.galtedex.app.YueApp.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:212)"
            )
        }
        // Each traceEventStart is paired with a traceEventEnd, and both are called only while
        // tracing is in progress.
        composer.bridge {
        PosterPageSession(
            content = composableLambda(
                composer = composer,
                key = -2072349843,
                tracked = true,
                block = { composer: Composer, changedContent: Int ->
                    if ((changedContent and 0b11) != 2 || !composer.skipping) {
                        if (isTraceInProgress()) {
                            traceEventStart(
                                -2072349843,
                                changedContent,
                                -1,
                                "com.galtedex.app.YueApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:213)"
                            )
                        }
                        val ownerPage = page.seriesId
                        if (ownerPage != null) {
                            // The two branches use different group keys. Switching between a
                            // series page and a player page therefore drops the other branch's
                            // remembered lambdas instead of reusing their slots.
                            composer.startReplaceGroup(1336627972)
                            val ownerPage_0 = page.seriesId
                            val ownerPage_1 = ownerPage_0
                            composer.startReplaceGroup(-1746271574)
                            // Uses non-short-circuit `or` so every changed() call runs each time.
                            // Each call reads and stores a slot, so skipping one would shift the
                            // slots that follow.
                            var changedContent_0 = composer.changedInstance(mediaNavigation) or
                                    composer.changed(routeState)
                            val ownerPage_2 = composer.rememberedValue()
                            val ownerPage_5: () -> Unit
                            // Empty means no value has been stored in this slot yet, as on first
                            // composition. A new lambda is built and stored then, or when any key
                            // changed.
                            if (changedContent_0 || ownerPage_2 === androidx.compose.runtime.Composer.Companion.Empty) {
                                val ownerPage_3: () -> Unit = {
                                    back(
                                        mediaNavigation = mediaNavigation,
                                        stack = stack,
                                        route = routeState
                                    )
                                }
                                composer.updateRememberedValue(ownerPage_3)
                                ownerPage_5 = ownerPage_3
                            } else {
                                // This slot only ever holds the lambda stored by
                                // updateRememberedValue in this same group, so the cast matches
                                // its type.
                                ownerPage_5 = ownerPage_2 as Function0<Unit>
                            }
                            composer.endReplaceGroup()
                            // onSeries is rebuilt when api, seriesIdState, mediaNavigation or
                            // routeState changes.
                            composer.startReplaceGroup(-1224400529)
                            val ownerPage_6 =
                                composer.changedInstance(api) or composer.changed(seriesIdState) or
                                        composer.changedInstance(mediaNavigation) or composer.changed(
                                    routeState
                                )
                            val ownerPage_7 = composer.rememberedValue()
                            val ownerPage_10: (String) -> Unit
                            if (ownerPage_6 || ownerPage_7 === androidx.compose.runtime.Composer.Companion.Empty) {
                                val ownerPage_8: (String) -> Unit = { value: String ->
                                    detail(
                                        api = api,
                                        mediaNavigation = mediaNavigation,
                                        seriesId = seriesIdState,
                                        route = routeState,
                                        id = value
                                    )
                                }
                                composer.updateRememberedValue(ownerPage_8)
                                ownerPage_10 = ownerPage_8
                            } else {
                                ownerPage_10 = ownerPage_7 as Function1<String, Unit>
                            }
                            composer.endReplaceGroup()
                            // Reuses the back lambda's group key. The two groups sit at different
                            // positions, so their stored values stay separate.
                            composer.startReplaceGroup(-1746271574)
                            val ownerPage_11 = composer.changedInstance(mediaNavigation) or
                                    composer.changed(routeState)
                            val ownerPage_12 = composer.rememberedValue()
                            val ownerPage_15: () -> Unit
                            if (ownerPage_11 || ownerPage_12 === androidx.compose.runtime.Composer.Companion.Empty) {
                                val ownerPage_13: () -> Unit = {
                                    navigate(
                                        navigation = mediaNavigation,
                                        stack = stack,
                                        routeState = routeState,
                                        route = "local"
                                    )
                                }
                                composer.updateRememberedValue(ownerPage_13)
                                ownerPage_15 = ownerPage_13
                            } else {
                                ownerPage_15 = ownerPage_12 as Function0<Unit>
                            }
                            composer.endReplaceGroup()
                            // WatchScreen gets page.source as given. The player branch below works
                            // out its own source.
                            composer.bridge {
                            WatchScreen(
                                api = api,
                                store = store,
                                seriesId = ownerPage_1,
                                onBack = ownerPage_5,
                                onSeries = ownerPage_10,
                                onLocal = ownerPage_15,
                                initialDetailDeferred = page.initialDetail as Deferred<MediaDetail>?,
                                source = page.source,
                                clickedAtMs = page.clickedAt,
                                slot = page.slot,
                            )
                            }
                            // Must close the replace group opened for the series branch. An
                            // unbalanced group corrupts the slot layout.
                            composer.endReplaceGroup()
                        } else {
                            composer.startReplaceGroup(-1513985478)
                            val ownerPage_16 = page.target
                            // With no target, nothing is shown. The replace group is still closed
                            // after this block, so the groups stay balanced.
                            if (ownerPage_16 != null) {
                                composer.startReplaceGroup(-1746271574)
                                var changedContent_1 = composer.changedInstance(mediaNavigation) or
                                        composer.changed(routeState)
                                val ownerPage_17 = composer.rememberedValue()
                                val ownerPage_20: () -> Unit
                                if (changedContent_1 || ownerPage_17 === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val ownerPage_18: () -> Unit = {
                                        back(
                                            mediaNavigation = mediaNavigation,
                                            stack = stack,
                                            route = routeState
                                        )
                                    }
                                    composer.updateRememberedValue(ownerPage_18)
                                    ownerPage_20 = ownerPage_18
                                } else {
                                    ownerPage_20 = ownerPage_17 as Function0<Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(5004770)
                                // Keyed only on the page instance, because the lambda touches
                                // nothing else. It writes page.target, so the player's next target
                                // is read from the page at the start of this branch.
                                val changedInstance = composer.changedInstance(page)
                                val rememberedValue =
                                    composer.rememberedValue()
                                val ownerPage_21: (PlayTarget) -> Unit
                                if (changedInstance || rememberedValue === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val ownerPage_22: (PlayTarget) -> Unit = { next: PlayTarget ->
                                        page.target = next
                                    }
                                    composer.updateRememberedValue(ownerPage_22)
                                    ownerPage_21 = ownerPage_22
                                } else {
                                    ownerPage_21 = rememberedValue as Function1<PlayTarget, Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-1224400529)
                                val ownerPage_23 =
                                    composer.changedInstance(api) or composer.changed(seriesIdState) or
                                            composer.changedInstance(mediaNavigation) or composer.changed(
                                        routeState
                                    )
                                val ownerPage_24 = composer.rememberedValue()
                                val ownerPage_26: (String) -> Unit
                                if (ownerPage_23 || ownerPage_24 === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val ownerPage_25: (String) -> Unit = { value: String ->
                                        detail(
                                            api = api,
                                            mediaNavigation = mediaNavigation,
                                            seriesId = seriesIdState,
                                            route = routeState,
                                            id = value
                                        )
                                    }
                                    composer.updateRememberedValue(ownerPage_25)
                                    ownerPage_26 = ownerPage_25
                                } else {
                                    ownerPage_26 = ownerPage_24 as Function1<String, Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-1746271574)
                                val ownerPage_28 = composer.changedInstance(mediaNavigation) or composer.changed(
                                    routeState
                                )
                                val ownerPage_29 = composer.rememberedValue()
                                val ownerPage_32: () -> Unit
                                if (ownerPage_28 || ownerPage_29 === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val ownerPage_30: () -> Unit = {
                                        navigate(
                                            navigation = mediaNavigation,
                                            stack = stack,
                                            routeState = routeState,
                                            route = "local"
                                        )
                                    }
                                    composer.updateRememberedValue(ownerPage_30)
                                    ownerPage_32 = ownerPage_30
                                } else {
                                    ownerPage_32 = ownerPage_29 as Function0<Unit>
                                }
                                composer.endReplaceGroup()
                                // "offline" when the target carries offline data, otherwise
                                // "local".
                                val ownerPage_34 =
                                    (if (ownerPage_16.offline != null) "offline" else "local")
                                composer.bridge {
                                PlayerScreen(
                                    api = api,
                                    store = store,
                                    target = ownerPage_16,
                                    back = ownerPage_20,
                                    reselect = onImport,
                                    nextEpisode = ownerPage_21,
                                    openSeries = ownerPage_26,
                                    manageSources = ownerPage_32,
                                    origin = ownerPage_34,
                                    clickAt = page.clickedAt,
                                )
                                }
                            }
                            // Closes the player branch's group on both paths, whether or not a
                            // target exists.
                            composer.endReplaceGroup()
                        }
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        // Reached when the content's own arguments are unchanged and skipping is
                        // allowed. The earlier screen output is reused as it was.
                        composer.skipToGroupEnd()
                    }
                },
            ) as @Composable () -> Unit,
        )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
