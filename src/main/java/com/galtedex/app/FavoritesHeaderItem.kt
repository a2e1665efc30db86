/*
 * Builds the favorites list header as one lazy item: a title row with the count and controls, a
 * section row, then filter chips. It writes two MutableState values owned by the caller: the text
 * button flips editing, and each chip stores its label in filter. The count is the size of the
 * rows list given at construction.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FavoritesHeaderItem(
    private val rootTab: Boolean,
    private val back: () -> Unit,
    private val rows: List<Favorite>,
    private val search: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val filter: MutableState<String>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) = composer.bridge {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back icon appears only off the root tab and the search icon only on it, so each
            // mode shows exactly one of the two.
            if (!rootTab) ActionIcon("back", "返回", onClick = back)
            Text("追剧", color = darkText, fontSize = 17.5.sp, fontWeight = FontWeight.ExtraBold)
            // weight(1f) takes the leftover width, which pushes the search and edit controls to
            // the row's end.
            Text("  ${rows.size} 部", color = mutedText, fontSize = 11.sp, modifier = Modifier.weight(1f))
            if (rootTab) PrototypeIcon("search", "搜索", search)
            // FavoritesEditLabel is invoked by hand with the button's RowScope, the current
            // composer and 0 as the changed flags.
            TextButton(onClick = { editing.value = !editing.value }, content = { FavoritesEditLabel(editing)(this, currentComposer, 0) })
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("追剧列表", color = darkText, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text("最近加入 ↓", color = textSecondary, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip counts as selected only when filter holds its exact label text, so filter
            // values must match these strings.
            listOf("全部", "未看完", "已看完").forEach { label ->
                PrototypeChip(label = label, selected = filter.value == label, onClick = { filter.value = label })
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
