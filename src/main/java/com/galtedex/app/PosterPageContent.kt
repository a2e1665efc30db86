/*
 * Draws the content of one MediaPage inside a PosterPageSession, picking the watch view when the
 * page has a series id and the player when it has only a play target. The route, series id and
 * back stack belong to the caller. This class changes them only from inside the callbacks it hands
 * out, through back, detail and navigate, when the user acts. Each callback is cached in the
 * composer and rebuilt only when one of the values it is checked against reports a change. If none
 * of those values changes, recomposing reuses the same callback instances.
 */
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

/**
 * Instances serve as a composable lambda over a MediaPage, with the Composer and the changed bit
 * mask as the second and third arguments, so invoke does its own change tracking and skipping.
 * api, seriesIdState, mediaNavigation and routeState feed the remember checks below. stack, store
 * and onImport are captured or passed along but take no part in those checks.
 */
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
        // dirty starts from the caller's bits. Bits 0b110 hold what is already known about page,
        // and when both are clear the composer is asked directly.
        var dirty = changed
        if ((dirty and 0b110) == 0) {
            // Bit 0b1000 chooses an identity check (changedInstance) over an equality check
            // (changed). The answer is recorded as 4 for changed or 2 for unchanged.
            dirty = dirty or (if (if ((dirty and 0b1000) == 0) composer.changed(page) else composer.changedInstance(page)) 4 else 2)
        }
        // Skipping needs bit 0 clear and bits 1 and 4 set. For example, changed = 16 with an
        // unchanged page gives dirty = 18, and 18 and 0b10011 = 18, so the group is skipped if the
        // composer allows it. A changed page gives dirty = 20, which masks to 16, so the body
        // runs.
        if ((dirty and 0b10011) == 0b10010 && composer.skipping) {
            // Keeps this group's previous output. Returning here comes before the trace start, so
            // no traceEventEnd is owed.
            composer.skipToGroupEnd()
            return
        }
        // Trace events bracket the work only while a trace is recording. The check at the bottom
        // closes this start.
        if (isTraceInProgress()) {
            traceEventStart(
                1207559518,
                dirty,
                -1,
                "com.galtedex.app.YueApp.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:212)"
            )
        }
        composer.bridge {
        // The page content is wrapped in composableLambda under a fixed key, so the lambda object
        // is held at that key in the composer across passes.
        PosterPageSession(
            content = composableLambda(
                composer = composer,
                key = -2072349843,
                tracked = true,
                block = { composer: Composer, changedContent: Int ->
                    if ((changedContent and 0b11) != 2 || !composer.skipping) {
                        // This body runs unless the low two bits of changedContent equal 2 and the
                        // composer is skipping. In that case the final else keeps the old content.
                        if (isTraceInProgress()) {
                            traceEventStart(
                                -2072349843,
                                changedContent,
                                -1,
                                "com.galtedex.app.YueApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:213)"
                            )
                        }
                        // The local copy lets the null check smart-cast. A series id wins over any
                        // play target the same page carries.
                        val seriesId = page.seriesId
                        if (seriesId != null) {
                            // Each branch opens replace groups with its own keys, so switching a
                            // page between series and player content replaces the earlier slots
                            // rather than reusing them. Every startReplaceGroup must meet its
                            // endReplaceGroup in order, or the composer's slots fall out of step.
                            composer.startReplaceGroup(1336627972)
                            composer.startReplaceGroup(-1746271574)
                            // The back callback is rebuilt only when mediaNavigation (by identity)
                            // or routeState reports a change. A different stack object alone does
                            // not rebuild it.
                            var backChanged = composer.changedInstance(mediaNavigation) or
                                    composer.changed(routeState)
                            val rememberedBack = composer.rememberedValue()
                            val onBack: () -> Unit
                            // Composer.Empty marks a slot that has not been filled yet, as on the
                            // first composition at this position.
                            if (backChanged || rememberedBack === androidx.compose.runtime.Composer.Companion.Empty) {
                                val newBack: () -> Unit = {
                                    back(
                                        mediaNavigation = mediaNavigation,
                                        stack = stack,
                                        route = routeState
                                    )
                                }
                                // Stored so the next pass at this slot finds it instead of
                                // allocating a new lambda.
                                composer.updateRememberedValue(newBack)
                                onBack = newBack
                            } else {
                                onBack = rememberedBack as Function0<Unit>
                            }
                            composer.endReplaceGroup()
                            composer.startReplaceGroup(-1224400529)
                            // The checks are joined with or rather than ||, so all four changed
                            // calls run on every pass and each records its current value. Any one
                            // reporting a change rebuilds the callback that hands the chosen id to
                            // detail.
                            val seriesChanged =
                                composer.changedInstance(api) or composer.changed(seriesIdState) or
                                        composer.changedInstance(mediaNavigation) or composer.changed(
                                    routeState
                                )
                            val rememberedSeries = composer.rememberedValue()
                            val onSeries: (String) -> Unit
                            if (seriesChanged || rememberedSeries === androidx.compose.runtime.Composer.Companion.Empty) {
                                val newSeries: (String) -> Unit = { value: String ->
                                    detail(
                                        api = api,
                                        mediaNavigation = mediaNavigation,
                                        seriesId = seriesIdState,
                                        route = routeState,
                                        id = value
                                    )
                                }
                                composer.updateRememberedValue(newSeries)
                                onSeries = newSeries
                            } else {
                                onSeries = rememberedSeries as Function1<String, Unit>
                            }
                            composer.endReplaceGroup()
                            composer.startReplaceGroup(-1746271574)
                            // This uses the same key as the back group, but as a later group in
                            // sequence it has its own remembered slot. The callback opens the
                            // route named local.
                            val localChanged = composer.changedInstance(mediaNavigation) or
                                    composer.changed(routeState)
                            val rememberedLocal = composer.rememberedValue()
                            val onLocal: () -> Unit
                            if (localChanged || rememberedLocal === androidx.compose.runtime.Composer.Companion.Empty) {
                                val newLocal: () -> Unit = {
                                    navigate(
                                        navigation = mediaNavigation,
                                        stack = stack,
                                        routeState = routeState,
                                        route = "local"
                                    )
                                }
                                composer.updateRememberedValue(newLocal)
                                onLocal = newLocal
                            } else {
                                onLocal = rememberedLocal as Function0<Unit>
                            }
                            composer.endReplaceGroup()
                            composer.bridge {
                            // initialDetail is cast to a nullable Deferred of MediaDetail, so a
                            // page without a preloaded detail passes null.
                            WatchScreen(
                                api = api,
                                store = store,
                                seriesId = seriesId,
                                onBack = onBack,
                                onSeries = onSeries,
                                onLocal = onLocal,
                                initialDetailDeferred = page.initialDetail as Deferred<MediaDetail>?,
                                source = page.source,
                                clickedAtMs = page.clickedAt,
                                slot = page.slot,
                            )
                            }
                            // Closes the series branch group opened at its start.
                            composer.endReplaceGroup()
                        } else {
                            // The player branch opens its group even when target is null. A page
                            // with neither a series id nor a target therefore still produces a
                            // balanced, empty group and shows nothing.
                            composer.startReplaceGroup(-1513985478)
                            // page.target is reassigned by the next-episode callback, so it is
                            // read once into a local that stays fixed and smart-casts for this
                            // pass.
                            val target = page.target
                            if (target != null) {
                                composer.startReplaceGroup(-1746271574)
                                var backChanged = composer.changedInstance(mediaNavigation) or
                                        composer.changed(routeState)
                                val rememberedBack = composer.rememberedValue()
                                val onBack: () -> Unit
                                if (backChanged || rememberedBack === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val newBack: () -> Unit = {
                                        back(
                                            mediaNavigation = mediaNavigation,
                                            stack = stack,
                                            route = routeState
                                        )
                                    }
                                    composer.updateRememberedValue(newBack)
                                    onBack = newBack
                                } else {
                                    onBack = rememberedBack as Function0<Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(5004770)
                                // Keyed only on the page's identity, because the callback writes
                                // the next episode into page.target and must close over the
                                // current page object.
                                val changedInstance = composer.changedInstance(page)
                                val rememberedValue =
                                    composer.rememberedValue()
                                val nextEpisode: (PlayTarget) -> Unit
                                if (changedInstance || rememberedValue === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val newNextEpisode: (PlayTarget) -> Unit = { next: PlayTarget ->
                                        page.target = next
                                    }
                                    composer.updateRememberedValue(newNextEpisode)
                                    nextEpisode = newNextEpisode
                                } else {
                                    nextEpisode = rememberedValue as Function1<PlayTarget, Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-1224400529)
                                val seriesChanged =
                                    composer.changedInstance(api) or composer.changed(seriesIdState) or
                                            composer.changedInstance(mediaNavigation) or composer.changed(
                                        routeState
                                    )
                                val rememberedSeries = composer.rememberedValue()
                                val openSeries: (String) -> Unit
                                if (seriesChanged || rememberedSeries === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val newSeries: (String) -> Unit = { value: String ->
                                        detail(
                                            api = api,
                                            mediaNavigation = mediaNavigation,
                                            seriesId = seriesIdState,
                                            route = routeState,
                                            id = value
                                        )
                                    }
                                    composer.updateRememberedValue(newSeries)
                                    openSeries = newSeries
                                } else {
                                    openSeries = rememberedSeries as Function1<String, Unit>
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-1746271574)
                                // The same navigation to local as in the series branch, passed to
                                // the player as manageSources.
                                val localChanged = composer.changedInstance(mediaNavigation) or composer.changed(
                                    routeState
                                )
                                val rememberedLocal = composer.rememberedValue()
                                val manageSources: () -> Unit
                                if (localChanged || rememberedLocal === androidx.compose.runtime.Composer.Companion.Empty) {
                                    val newLocal: () -> Unit = {
                                        navigate(
                                            navigation = mediaNavigation,
                                            stack = stack,
                                            routeState = routeState,
                                            route = "local"
                                        )
                                    }
                                    composer.updateRememberedValue(newLocal)
                                    manageSources = newLocal
                                } else {
                                    manageSources = rememberedLocal as Function0<Unit>
                                }
                                composer.endReplaceGroup()
                                // For example, a target whose offline value is non-null gives
                                // origin "offline", and a null offline value gives "local".
                                val origin =
                                    (if (target.offline != null) "offline" else "local")
                                composer.bridge {
                                // reselect receives onImport directly without a remember step, so
                                // the player always gets the instance this class was built with.
                                PlayerScreen(
                                    api = api,
                                    store = store,
                                    target = target,
                                    back = onBack,
                                    reselect = onImport,
                                    nextEpisode = nextEpisode,
                                    openSeries = openSeries,
                                    manageSources = manageSources,
                                    origin = origin,
                                    clickAt = page.clickedAt,
                                )
                                }
                            }
                            // Closes the player group whether or not a target was present.
                            composer.endReplaceGroup()
                        }
                        // Matches the trace start inside the content lambda.
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        // Keeps this lambda's previous content when nothing it depends on is
                        // marked changed.
                        composer.skipToGroupEnd()
                    }
                },
            ) as @Composable () -> Unit,
        )
        }
        // Matches the outer trace start, which is reached only when the early skip return was not
        // taken.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
