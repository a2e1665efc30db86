package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

fun accountMessage(error: Exception): String {
  // Anything that is not an ApiFailure, and any ApiFailure code not listed below, falls back to
  // the general messageFor text.
  val failure = error as? ApiFailure ?: return messageFor(error)
  return when (failure.code) {
    "INVALID_ARGUMENT" -> "请检查账号名和密码的格式。"
    "INVALID_CREDENTIALS" -> "账号或密码错误。"
    "AUTH_REQUIRED" -> "登录已过期，请重新登录。"
    "DEVICE_LOGIN_REQUIRED" -> "请先在这台设备上重新登录。"
    "HISTORY_IMPORT_UNAVAILABLE" -> "旧账号的观看记录暂时无法同步，请稍后再试。"
    "RATE_LIMITED" -> "操作过于频繁，请稍后再试。"
    "USERNAME_TAKEN" -> "这个账号名已被使用，请换一个。"
    "ALREADY_ENROLLED" -> "此账号已设置密码，请使用已有账号登录。"
    else -> messageFor(error)
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
  accounts: AccountManager,
  store: LocalStore,
  openHistory: (History) -> Unit,
  back: () -> Unit,
) {
  val account by accounts.state.collectAsState()
  val scope = rememberCoroutineScope()
  var formVisible by rememberSaveable { mutableStateOf(false) }
  var login by rememberSaveable { mutableStateOf("") }
  // The password is kept out of saved instance state.
  var password by remember { mutableStateOf("") }
  // A signed-in account with no username is still in the upgrade path: the form asks for a new
  // account name and password instead of a login.
  val enrolling = account.loggedIn && account.username == null
  // While enrolling, the form stays visible even if formVisible is false.
  val showForm = formVisible || enrolling
  var deletePassword by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  var confirmLogout by remember { mutableStateOf(false) }
  val ownerKey = account.userId
  // Keyed on the owner, so the history panel collapses whenever a different account signs in.
  var showHistory by remember(ownerKey) { mutableStateOf(false) }
  var history by remember { mutableStateOf(emptyList<History>()) }
  var historyLoaded by remember { mutableStateOf(false) }
  var historyHasMore by remember { mutableStateOf(false) }
  var historyRetry by remember { mutableIntStateOf(0) }

  LaunchedEffect(Unit) {
    accounts.event("login_open", "account")
    // Only Exceptions become a message; other Throwables from this call are swallowed by
    // runCatching.
    runCatching { accounts.refreshLegacyProfile() }
      .onFailure { failure -> if (failure is Exception) error = accountMessage(failure) }
  }
  // Drop cached records when the signed-in owner changes or the user logs out.
  var historyCacheOwner by remember { mutableStateOf<String?>(null) }
  // Bumping historyRetry reruns this load with the same owner.
  LaunchedEffect(ownerKey, account.loggedIn, historyRetry) {
    // Clear records from a previous owner or a signed-out session before loading, so they are
    // never shown under the new account.
    if (historyCacheOwner != account.userId || !account.loggedIn) {
      history = emptyList()
      historyHasMore = false
      historyCacheOwner = account.userId
    }
    // Captured before the request so a response that arrives after an account switch can be
    // recognised and dropped.
    val requestOwner = account.userId
    historyLoaded = false
    if (!account.loggedIn) return@LaunchedEffect
    try {
      val cloud = accounts.cloudHistory()
      if (account.loggedIn && account.userId == requestOwner) {
        history = cloud
        // A result of exactly 50 is taken to mean more records may exist: 50 returned sets
        // hasMore, 49 does not.
        historyHasMore = cloud.size == 50
        historyLoaded = true
      }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (requestError: Exception) {
      // Errors from a request made for an earlier owner are not shown.
      if (account.userId == requestOwner) {
        error = accountMessage(requestError)
      }
    }
  }

  // Pull-to-refresh repeats the effect's load with the same owner check, but without clearing the
  // cached list first.
  MotionRefresh(
    onRefresh = {
      val owner = account.userId
      historyLoaded = false
      if (account.loggedIn) {
        try {
          val cloud = accounts.cloudHistory()
          if (account.loggedIn && account.userId == owner) {
            history = cloud
            historyHasMore = cloud.size == 50
            historyLoaded = true
          }
        } catch (cancelled: CancellationException) {
          throw cancelled
        } catch (requestError: Exception) {
          if (account.userId == owner) {
            error = accountMessage(requestError)
          }
        }
      }
    },
    enabled = account.loggedIn,
  ) {
    Column(Modifier.fillMaxSize()) {
      TopAppBar(
        title = { Text(if (enrolling) "设置密码" else "账号") },
        navigationIcon = { IconButton(onClick = back) { Icon(Icons.Default.ArrowBack, null) } },
      )
      Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        if (account.loggedIn) {
          Card(Modifier.fillMaxWidth()) {
            Column(
              Modifier.padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              Text(
                if (enrolling) "原账号" else "已登录账号",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
              Text(
                if (enrolling) "请给旧版同步码设置账号名和密码以完成升级" else account.username.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
            }
          }
        } else if (!showForm) {
          Text("游客正在使用云端功能。登录后可继续使用其他设备上的个人资料。")
          Button(
            onClick = {
              accounts.event("login_clicked", "account")
              formVisible = true
            }
          ) {
            Text("登录或注册")
          }
        }
        if (showForm) {
          OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = { Text("账号名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
          OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
          Button(
            enabled = login.isNotBlank() && password.isNotEmpty(),
            onClick = {
              scope.launch {
                try {
                  if (enrolling) {
                    // The sync session reference is passed when present and may be null.
                    accounts.enroll(login, password, store.syncSession?.reference)
                  } else {
                    accounts.authenticate(login, password, store.syncSession?.reference)
                  }
                  // The password is cleared only on success, so a failed attempt can be retried
                  // without retyping.
                  password = ""
                  formVisible = false
                  error = null
                } catch (requestError: Exception) {
                  error = accountMessage(requestError)
                }
              }
            },
          ) {
            Text(if (enrolling) "升级并登录" else "登录或注册")
          }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Cloud history and logout are hidden until enrollment finishes.
        if (account.loggedIn && !enrolling) {
          TextButton(
            onClick = {
              accounts.event("history_clicked", "account")
              showHistory = !showHistory
            }
          ) {
            Text("云端观看历史")
          }
          Text(
            "清空云端记录会抹除你的观看画像。若想开启个性化推荐请前往\u201C我的\u201D或内容页重新构建。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
          if (showHistory) {
            UnifiedHistoryList(
              localHistory = emptyList(),
              cloudHistory = history,
              loggedIn = true,
              hasMore = historyHasMore,
              onOpenLocal = openHistory,
            )
            // Shown whenever the latest load has not succeeded, including while a request is still
            // running.
            if (!historyLoaded) {
              TextButton(onClick = { historyRetry++ }) { Text("重新加载") }
            }
          }
          OutlinedButton(onClick = { confirmLogout = true }) { Text("退出登录") }
        }
      }
    }
  }

  if (confirmLogout)
    AlertDialog(
      onDismissRequest = { confirmLogout = false },
      confirmButton = {
        TextButton(
          onClick = {
            confirmLogout = false
            scope.launch {
              try {
                accounts.logout()
                // State is reset only after logout succeeds; on failure the user stays signed in
                // and sees the error.
                deletePassword = false
                error = null
              } catch (requestError: Exception) {
                error = accountMessage(requestError)
              }
            }
          }
        ) {
          Text("确认")
        }
      },
      dismissButton = {
        TextButton(onClick = { confirmLogout = false }) { Text("取消") }
      },
      title = { Text("退出登录？") },
      text = {
        Text(
          if (enrolling) "你还没有给原账号设置密码。退出后将无法用密码登录此账号。"
          else "退出后以游客身份使用，账号的云端观看记录会保留。"
        )
      },
    )
}
