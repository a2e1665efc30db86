/*
 * Shows a category's section heading whose trailing link selects that category.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CategoryHeader(
    selectCategory: (String) -> Unit,
    kind: String,
) {
    // first throws if kind has no entry in homeCategories.
    val label = homeCategories.first { it.first == kind }.second
    val action = remember(selectCategory, kind) { { selectCategory(kind) } }
    SectionHeading(label, "全部 ›", action)
}
