/*
 * Handles a source tap. It switches series only when the source's series differs from the current
 * one. It then closes the sheet and passes controls and interaction to touch.
 */
package com.galtedex.app

internal class SourceSelectAction(
    private val source: VideoSource,
    private val series: Series?,
    private val selectSource: (String) -> Unit,
    private val sheet: androidx.compose.runtime.MutableState<String?>,
    private val controls: androidx.compose.runtime.MutableState<Boolean>,
    private val interaction: androidx.compose.runtime.MutableIntState,
) : () -> Unit {

    override fun invoke() {
        // When series is null the ids never match, so the source's series is always selected.
        if (source.seriesId != series?.id) {
            selectSource(source.seriesId)
        }
        sheet.value = null
        touch(
            controls,
            interaction,
        )
    }
}
