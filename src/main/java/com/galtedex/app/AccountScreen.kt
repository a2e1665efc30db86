/*
 * Builds the account screen, where a user logs in, registers, or gives a legacy account a name and
 * password, and sees their cloud viewing history. AccountScreen holds all the state as
 * MutableState holders and passes them down to AccountScreenContent and the lazy form items, so
 * children read and write the same values directly. Typing in either field clears the error.
 * Submitting sets busy and runs enroll or authenticate in a coroutine. On success the password is
 * cleared. Cloud history is reloaded whenever the signed-in owner, the login state or a retry
 * counter changes, and results for a previous owner are dropped.
 */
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
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Only ApiFailure errors are matched by their code; any other exception, or an unlisted code,
 * falls back to messageFor. For example, an ApiFailure with code "RATE_LIMITED" gets the
 * rate-limit text, while a plain IOException goes straight to messageFor.
 */
fun accountMessage(error: Exception): String {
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
  // The State object is kept alongside the delegated value so AccountFormActions can read the
  // userId current at submit time rather than the one captured when it was composed.
  val accountState = accounts.state.collectAsState()
  val account by accountState
  val scope = rememberCoroutineScope()
  // The register toggle and the account name use rememberSaveable and survive recreation; the
  // password, busy, error and history state start fresh.
  val registering = rememberSaveable { mutableStateOf(false) }
  val loginState = rememberSaveable { mutableStateOf("") }
  // The password is kept out of saved instance state.
  val passwordState = remember { mutableStateOf("") }
  // Logged in without a username means a legacy account that still needs credentials; this picks
  // enroll over authenticate and changes the logout warning.
  val enrolling = account.loggedIn && account.username == null
  // A new account is being made: registering, or naming the legacy account.
  val creating = enrolling || registering.value
  val synced = remember { mutableStateOf(false) }
  val busy = remember { mutableStateOf(false) }
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState
  val confirmLogout = remember { mutableStateOf(false) }
  val ownerKey = account.userId
  val historyState = remember { mutableStateOf(emptyList<History>()) }
  var history by historyState
  val historyLoadedState = remember { mutableStateOf(false) }
  var historyLoaded by historyLoadedState
  val historyHasMoreState = remember { mutableStateOf(false) }
  var historyHasMore by historyHasMoreState
  // This counter is a key of the history effect below, so changing it through the holder passed to
  // the content restarts the load.
  val historyRetryState = remember { mutableIntStateOf(0) }
  val historyRetry by historyRetryState

  // The Unit key runs this once while the screen stays in composition; only Exception failures of
  // the profile refresh are turned into a message.
  LaunchedEffect(Unit) {
    accounts.event("login_open", "account")
    runCatching { accounts.refreshLegacyProfile() }
      .onFailure { failure -> if (failure is Exception) error = accountMessage(failure) }
  }
  // Drop cached records when the signed-in owner changes or the user logs out.
  var historyCacheOwner by remember { mutableStateOf<String?>(null) }
  // A change in any key cancels the running load and starts a new one.
  LaunchedEffect(ownerKey, account.loggedIn, historyRetry) {
    // The list is cleared only for a new owner or after logout, so a retry for the same owner
    // keeps the old records visible while reloading.
    if (historyCacheOwner != account.userId || !account.loggedIn) {
      history = emptyList()
      historyHasMore = false
      historyCacheOwner = account.userId
    }
    // The owner is captured before the suspending call so that a reply arriving after a switch
    // from account A to B is not written under B.
    val requestOwner = account.userId
    historyLoaded = false
    if (!account.loggedIn) return@LaunchedEffect
    try {
      val cloud = accounts.cloudHistory()
      if (account.loggedIn && account.userId == requestOwner) {
        history = cloud
        // A reply of exactly 50 records is treated as a full page that may have more; 49 means the
        // end was reached.
        historyHasMore = cloud.size == 50
        historyLoaded = true
      }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (requestError: Exception) {
      if (account.userId == requestOwner) {
        error = accountMessage(requestError)
      }
    }
  }

  // The refresh callback repeats the same owner-checked load, and refresh is enabled only while
  // logged in.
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
    // AccountScreenContent returns a composable that is invoked at once; the arguments are
    // positional and must match its parameter order.
    AccountScreenContent(
      back, enrolling, accountState, registering, creating, loginState, accounts, scope, synced, store, openHistory,
      busy, errorState, passwordState, historyRetryState, historyLoadedState, historyState, historyHasMoreState, confirmLogout,
    )()
  }

  // The dialog is shown while the flag is set; dismissing or cancelling clears it, and
  // confirmation goes through LogoutConfirmButton with the shared busy and error state.
  if (confirmLogout.value)
    AlertDialog(
      onDismissRequest = { confirmLogout.value = false },
      confirmButton = { LogoutConfirmButton(scope, accounts, confirmLogout, busy, errorState)() },
      dismissButton = {
        TextButton(onClick = { confirmLogout.value = false }) { Text("取消") }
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

/**
 * JvmName is needed because this extension compiles to the same static accountMessage(Exception)
 * signature as the top-level function.
 */
@JvmName("exceptionAccountMessage")
fun Exception.accountMessage(): String = accountMessage(this)

/** The account name field of the lazy account form. */
@Composable
internal fun LazyItemScope.AccountNameField(
  creating: Boolean,
  username: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // Editing clears any error so a stale message disappears as soon as the input changes; the field
  // is locked while a request runs.
  var login by username
          OutlinedTextField(
            value = login,
            onValueChange = { login = it; error.value = null },
            label = { Text(if (creating) "设置账号名" else "账号名") },
            enabled = !busy.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
}

/** The password field of the lazy account form. */
@Composable
internal fun LazyItemScope.AccountPasswordField(
  creating: Boolean,
  passwordState: MutableState<String>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // The transformation masks only the display; the value stays as plain text in remembered state.
  var password by passwordState
          OutlinedTextField(
            value = password,
            onValueChange = { password = it; error.value = null },
            label = { Text(if (creating) "设置密码" else "密码") },
            visualTransformation = PasswordVisualTransformation(),
            enabled = !busy.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
          )
}

/**
 * Submit: enrolment names the legacy account, otherwise login or register as the toggle says; the
 * toggle below switches between the two.
 */
@Composable
internal fun LazyItemScope.AccountFormActions(
  enrolling: Boolean,
  creating: Boolean,
  accounts: AccountManager,
  state: State<AccountState>,
  scope: CoroutineScope,
  username: MutableState<String>,
  registering: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  passwordState: MutableState<String>,
  errorState: MutableState<String?>,
) {
  // The submit button requires a non-blank name but only a non-empty password, so a password made
  // only of spaces is accepted.
  val login by username
  var password by passwordState
  var error by errorState
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          Button(
            enabled = !busy.value && login.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            onClick = {
              accounts.event("login_clicked", "account")
              busy.value = true
              error = null
              scope.launch {
                try {
                  if (enrolling) {
                    accounts.enroll(login, password, null)
                  } else {
                    // The current userId is read from state when the request launches, not when
                    // the form was composed.
                    accounts.authenticate(login, password, registering.value, state.value.userId)
                  }
                  // After success the password is cleared and the form returns to login mode;
                  // after a failure the password is kept for another try, and finally always
                  // releases busy.
                  password = ""
                  registering.value = false
                  error = null
                } catch (requestError: Exception) {
                  error = accountMessage(requestError)
                } finally {
                  busy.value = false
                }
              }
            },
          ) {
            Text(if (enrolling) "升级并登录" else if (creating) "注册并登录" else "登录")
          }
    // The toggle is hidden during enrolment because creating is already forced true there.
    if (!enrolling) {
      TextButton(onClick = { registering.value = !registering.value; error = null }, enabled = !busy.value) {
        Text(if (registering.value) "已有账号？去登录" else "没有账号？注册")
      }
    }
  }
}

/** Shown once a load finished with no cloud records. */
@Composable
internal fun LazyItemScope.NoCloudRecordsText() {
  Text("暂无云端观看记录", color = mutedText, fontSize = 13.sp)
}

@Composable
internal fun LogoutConfirmLabel() {
  // This is a bare label with no click handling; the dialog's confirm action is wired through
  // LogoutConfirmButton.
  Text("确认")
}
