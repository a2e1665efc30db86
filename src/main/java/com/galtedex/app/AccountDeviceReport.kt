/*
 * Collects three device identifiers and puts each one into a JSONObject under its own key. Each
 * reader returns a DeviceReading that holds a state word and, only when the state is "available",
 * the value. Failures and exceptions become states instead of propagating. The OAID path queries
 * the first installed content provider, or falls back to the HMS advertising-ID client when none
 * resolves, all behind an 1800 ms timeout. YueAds.deviceOaidBlock is checked before reading and
 * again before accepting a value.
 */
package com.galtedex.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.provider.Settings
import android.telephony.TelephonyManager
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object AccountDeviceReport {
  /**
   * The order matters: the first URI whose authority resolves to an installed provider is the one
   * queried.
   */
  private val providers = listOf(
    "content://com.miui.idprovider/oaid",
    "content://com.vivo.vms.IdProvider/IdentifierId/OAID"
  )

  fun androidId(context: Context): DeviceReading = try {
    val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.lowercase()
    when {
      value.isNullOrEmpty() -> DeviceReading("unavailable")
      // Anything other than 1 to 16 lowercase hex digits, for example "abc-1", counts as
      // restricted rather than unavailable.
      !value.matches(Regex("[0-9a-f]{1,16}")) -> DeviceReading("restricted")
      // An all-zero value such as "0000" and one specific constant are both reported as
      // restricted.
      value.all { it == '0' } || value == "9774d56d682e549c" -> DeviceReading("restricted")
      else -> DeviceReading("available", value)
    }
  } catch (e: SecurityException) { DeviceReading("restricted") }
  catch (e: RuntimeException) { DeviceReading("unavailable") }

  fun imei(context: Context): DeviceReading {
    // Without the telephony feature, no lookup is attempted.
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return DeviceReading("unsupported")
    return try {
      val value = context.getSystemService(TelephonyManager::class.java)?.imei
      when {
        value.isNullOrEmpty() -> DeviceReading("unavailable")
        // The value must be exactly 15 digits that are not all identical, so "111111111111111"
        // matches the pattern but is rejected here.
        !value.matches(Regex("[0-9]{15}")) || value.all { it == value.first() } -> DeviceReading("unavailable")
        else -> DeviceReading("available", value)
      }
    } catch (e: SecurityException) { DeviceReading("restricted") }
    catch (e: UnsupportedOperationException) { DeviceReading("unsupported") }
    catch (e: RuntimeException) { DeviceReading("unavailable") }
  }

  private fun oaidAllowed(context: Context) = YueAds.deviceOaidBlock(context) == null
  private fun hmsOaid(context: Context): DeviceReading {
    if (!AdvertisingIdClient.isAdvertisingIdAvailable(context)) return DeviceReading("unsupported")
    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
    // Limited ad tracking takes precedence before the ID itself is checked.
    if (info.isLimitAdTrackingEnabled) return DeviceReading("restricted")
    val accepted = AdIdentifierPolicy.accepted(info.id)
    return if (accepted != null && oaidAllowed(context)) DeviceReading("available", accepted)
    else DeviceReading("unavailable")
  }

  fun systemOaid(context: Context, cancel: CancellationSignal): DeviceReading {
    // A non-null block string becomes the state itself, with no value attached.
    YueAds.deviceOaidBlock(context)?.let { return DeviceReading(it) }
    return try {
      // firstOrNull stops at the first resolvable authority, and the elvis return hands off to HMS
      // when none resolves.
      val uri = providers.map(Uri::parse).firstOrNull {
        context.packageManager.resolveContentProvider(it.authority!!, 0) != null
      } ?: return hmsOaid(context)
      context.contentResolver.query(uri, null, null, null, null, cancel)?.use { c ->
        if (!c.moveToFirst()) return DeviceReading("unavailable")
        // If any of these columns reads "1" or "true", ignoring case, the reading is restricted
        // before the ID column is looked at.
        listOf("limit_ad_tracking", "isLimitAdTrackingEnabled", "limited").forEach { column ->
          c.getColumnIndex(column).takeIf { it >= 0 }?.let {
            if (c.getString(it)?.lowercase() in listOf("1", "true")) return DeviceReading("restricted")
          }
        }
        val index = listOf("uniform_id", "value", "oaid").map(c::getColumnIndex).firstOrNull { it >= 0 }
          ?: return DeviceReading("unavailable")
        val accepted = AdIdentifierPolicy.accepted(c.getString(index))
        // When an ID is rejected or blocked, the policy's state decides between restricted and
        // unavailable.
        if (accepted != null && oaidAllowed(context)) DeviceReading("available", accepted)
        else DeviceReading(if (AdIdentifierPolicy.state(c.getString(index)) == AdIdentifierState.RESTRICTED) "restricted" else "unavailable")
      } ?: DeviceReading("unavailable")
    } catch (e: IOException) { DeviceReading("unavailable") } catch (e: SecurityException) { DeviceReading("restricted") }
    catch (e: RuntimeException) { DeviceReading("unavailable") }
  }

  internal suspend fun oaid(context: Context): DeviceReading {
    YueAds.deviceOaidBlock(context)?.let { return DeviceReading(it) }
    // When the timeout expires, the coroutine is cancelled, which also cancels the signal passed
    // to the query, and the result becomes "timeout".
    return withTimeoutOrNull(1800) {
      suspendCancellableCoroutine { cont ->
        val cancel = CancellationSignal()
        cont.invokeOnCancellation { cancel.cancel() }
        Dispatchers.IO.dispatch(EmptyCoroutineContext) {
          val result = systemOaid(context, cancel)
          // Resuming is skipped once the timeout has already cancelled the continuation.
          if (cont.isActive) cont.resume(result)
        }
      }
    } ?: DeviceReading("timeout")
  }

  /**
   * Android ID and IMEI are read directly on the IO thread, while OAID suspends until its own
   * dispatch finishes or times out.
   */
  suspend fun read(context: Context): JSONObject = withContext(Dispatchers.IO) {
    JSONObject().put("androidId", androidId(context).json()).put("imei", imei(context).json())
      .put("oaid", oaid(context).json())
  }
}
