package com.galtedex.app

import java.io.IOException

/**
 * A DLNA request the device refused. code is the UPnP errorCode of its SOAP fault (401 invalid
 * action, 402 invalid args, 501 action failed, 701 transition not available, 710 seek mode not
 * supported, 711 illegal seek target, ...), or null when the device gave none.
 */
class DlnaFailure(val code: Int? = null) : IOException(
    if (code == null) "DLNA request failed" else "DLNA fault $code",
)
