package com.galtedex.app

import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import stubs.server.StubBackend
import stubs.server.StubServer

/** Shows a composable in a Robolectric activity and reads and drives it through its semantics. */
@OptIn(ExperimentalComposeUiApi::class)
class ScreenProbe(val activity: ComponentActivity) {
    constructor(content: @Composable () -> Unit) : this(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) {
        composeOnThisTest()
        activity.setContent { QingmuTheme { content() } }
        idle()
    }

    /** Runs what is due on the main looper and one frame's time further (recomposition waits for a frame). */
    fun idle() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    private fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Every window's views (dialogs have their own), newest last. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
        val global = c.getMethod("getInstance").invoke(null)
        (c.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    /** Robolectric runs no view traversal by itself, so lazy lists are laid out on each look. */
    private fun nodes(): List<SemanticsNode> = windows().mapNotNull { root(it) }
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun SemanticsNode.words() = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    fun texts(): List<String> = nodes().flatMap { it.words() }

    /** Idles the looper until [check] holds (work on other threads included), for up to 10 s. */
    fun until(check: () -> Boolean) {
        repeat(200) { idle(); if (check()) return; Thread.sleep(50) }
        throw AssertionError("condition not met; screen shows ${texts()}")
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** Clicks the first clickable node with this label, or with [last] the last one (a sheet's own, over the page). */
    fun click(label: String, last: Boolean = false) {
        val match = { n: SemanticsNode -> n.words().any { it == label } && n.config.getOrNull(SemanticsActions.OnClick) != null }
        until { nodes().any(match) }
        nodes().let { if (last) it.last(match) else it.first(match) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun input(label: String, value: String) {
        nodes().first { n -> n.words().any { it == label } && n.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

/**
 * Compose keeps one UI dispatcher per JVM, bound to the Choreographer of the test that made it;
 * Robolectric replaces the Choreographer for each test, so the dispatcher is pointed at this one.
 */
fun composeOnThisTest() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
}

/** The stand-in server; loopback port 443 is shared by every worktree on this machine, so a busy port is waited for (2 min). */
fun stubServer(): StubBackend {
    repeat(240) {
        try { return StubServer.start() } catch (busy: java.net.BindException) { Thread.sleep(500) }
    }
    return StubServer.start()
}
