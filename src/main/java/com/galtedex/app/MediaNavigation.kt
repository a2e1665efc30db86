/*
 * Holds a Compose-observable stack of media pages and a transitioning flag that blocks new opens
 * while a transition is in progress. Callers may set pending before calling open to supply the
 * origin; otherwise open builds one from the target. back only marks the top page as closing, and
 * clear resets all three fields.
 */
package com.galtedex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import java.util.UUID

class MediaNavigation {
    var pending: MediaOrigin? = null
    val pages = mutableStateListOf<MediaPage>()
    var transitioning by mutableStateOf(false)

    fun open(id: String? = null, target: PlayTarget? = null, source: String = "unknown") {
        // While transitioning, open is ignored and any pending origin is dropped, so a later open
        // cannot reuse it.
        if (transitioning) {
            pending = null
            return
        }
        // The fallback origin gets a random id, a title from the local file name or the offline
        // display title, and Rect.Zero bounds.
        val origin = pending ?: MediaOrigin(
            UUID.randomUUID().toString(),
            target?.local?.name ?: target?.offline?.metadata?.displayTitle.orEmpty(),
            target?.offline?.metadata?.coverUrl.orEmpty(),
            Rect.Zero
        )
        pending = null
        transitioning = true
        pages += MediaPage(origin, id, target, source, slot = OpsPlacement.consume(id))
    }

    fun back() {
        val page = pages.lastOrNull()
        // A page that is already closing is skipped, so repeated back presses do not restart its
        // close.
        if (page != null && !page.closing) {
            transitioning = true
            page.closing = true
            page.open = false
        }
    }

    fun clear() {
        pages.clear()
        pending = null
        transitioning = false
    }
}
