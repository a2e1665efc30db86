/*
 * Renders the form for composing a danmaku: a single-line text field, a row of color swatches, a
 * notice that posts are public, and an error line. It holds no state of its own. The caller
 * supplies the draft text, id, color, error and sending flag, and every edit goes back through the
 * callbacks, so nothing changes on screen until the caller applies them. Editing the text or
 * tapping a color replaces the draft id with a random UUID. While sending is true, the field and
 * the swatches are disabled.
 */
package com.galtedex.app

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

@Composable
internal fun DanmakuPanel(
    draft: String,
    draftId: String,
    sendError: String?,
    sending: Boolean,
    draftColor: String,
    onDraftChange: (String) -> Unit,
    onDraftIdChange: (String) -> Unit,
    onColorChange: (String) -> Unit,
    onSendErrorChange: (String?) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each keystroke reports the new text, swaps in a new draft id and clears any send error,
        // so an error from an earlier attempt disappears as soon as the user edits.
        OutlinedTextField(
            value = draft,
            onValueChange = {
                onDraftChange(it)
                // Editing the text makes it a new danmaku, so it gets a fresh id
                onDraftIdChange(UUID.randomUUID().toString())
                onSendErrorChange(null)
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // This gives screen readers a fixed label, because the placeholder is visible
                    // only while the field is empty.
                    contentDescription = "弹幕内容"
                },
            enabled = !sending,
            placeholder = { Text("输入弹幕") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = darkText,
                unfocusedTextColor = darkText,
                cursorColor = playerAccent,
                focusedBorderColor = playerAccent
            )
        )
        // SpaceBetween spreads the swatches across the full width, so the gaps between them depend
        // on how many entries danmakuColors has.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // parseColor throws on any string it cannot parse, so every entry must be a valid
            // color string such as "#RRGGBB". A swatch counts as selected only when its string
            // equals draftColor exactly, so "#ffffff" against "#FFFFFF" shows no border.
            danmakuColors.forEach { colorHex ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(AndroidColor.parseColor(colorHex)))
                        .border(
                            width = if (draftColor == colorHex) 3.dp else 0.dp,
                            color = playerAccent,
                            shape = RoundedCornerShape(16.dp)
                        )
                        .semantics {
                            contentDescription = "弹幕颜色 $colorHex"
                            // This mirrors the border condition, so the selection that
                            // accessibility services report matches what is drawn.
                            selected = draftColor == colorHex
                        }
                        .clickable(enabled = !sending) {
                            onColorChange(colorHex)
                            // The id is replaced even when the already selected color is tapped
                            // again.
                            onDraftIdChange(UUID.randomUUID().toString())
                        }
                )
            }
        }
        Text("发送后公开展示给观看本集的用户，请友善交流。", color = mutedText, fontSize = 11.sp)
        // The error line appears only when sendError is non-null, and typing in the field clears
        // it.
        sendError?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }
    }
}
