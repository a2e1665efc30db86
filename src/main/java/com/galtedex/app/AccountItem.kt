/*
 * Renders an account card in a lazy list, with the username, the user ID and, unless enrolling, a
 * button that syncs device identifiers through AccountManager on the given scope. The click
 * handler writes the shared busy, error and synced states, and the card reads them back to disable
 * the button and show the outcome.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountItem(
    private val enrolling: Boolean,
    private val synced: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val accounts: AccountManager,
    private val state: State<AccountState>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {

@Composable
operator fun LazyItemScope.invoke() = GlassPanel(Modifier.fillMaxWidth()) {
      // A null username falls back to a fixed label, so the heading is never empty.
      Text(state.value.username ?: "原账号", color = darkText, fontSize = 25.sp, fontWeight = FontWeight.Bold)
      Text("用户 ID  ${state.value.userId}", color = mutedText, fontSize = 13.sp)
      // While enrolling, only the name and ID are shown and the sync controls are hidden.
      if (!enrolling) {
          Text("同步会把系统允许读取的 Android ID、OAID 和 IMEI 关联到账号，供管理员核对登录设备。", color = mutedText, fontSize = 13.sp)
          // The click resets all three states before launching: busy disables the button, the old
          // error is cleared, and synced hides the confirmation until this attempt finishes.
          TextButton(
              onClick = {
                  busy.value = true
                  error.value = null
                  synced.value = false
                  scope.launch {
                      try {
                          accounts.syncDeviceIdentifiers()
                          // This is reached only if the sync returns without throwing.
                          synced.value = true
                      } catch (e: Exception) {
                          // A failed sync leaves synced false and stores the message for display.
                          error.value = e.accountMessage()
                      } finally {
                          // Busy is cleared on success and on failure alike, so the button is
                          // enabled again.
                          busy.value = false
                      }
                  }
              },
              enabled = !busy.value,
          ) { Text("立即同步本机标识符") }
          if (synced.value) Text("已提交本机读取结果", color = mutedText, fontSize = 13.sp)
      }
  }
}
