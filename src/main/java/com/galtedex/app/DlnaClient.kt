package com.galtedex.app

/** A device's playback position; known is false when the device reports no usable time. */
data class DlnaProgress(val known: Boolean, val position: Long, val duration: Long)

/**
 * UPnP AV control of one renderer at a time: AVTransport for the media and its playback,
 * RenderingControl for the volume. Calls block; a refused action throws DlnaFailure with the
 * device's UPnP error code. Times are milliseconds.
 */
class DlnaClient(private val http: DlnaHttp) {
    private fun transport(device: DlnaDevice, action: String, arguments: String = "") =
        xmlDocument(
            http.soap(
                device.transportUrl,
                device.transportType,
                action,
                "<InstanceID>0</InstanceID>$arguments",
            ),
        ).documentElement

    private fun rendering(device: DlnaDevice, action: String, arguments: String) =
        xmlDocument(
            http.soap(
                // A device without RenderingControl answers like one lacking the action.
                device.renderingUrl ?: throw DlnaFailure(401),
                device.renderingType ?: throw DlnaFailure(401),
                action,
                "<InstanceID>0</InstanceID><Channel>Master</Channel>$arguments",
            ),
        ).documentElement

    /** Sets the media: the link with DIDL-Lite metadata giving its title and MIME type. */
    fun load(device: DlnaDevice, url: String, title: String, mime: String) {
        val metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${xmlEscape(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${xmlEscape(mime)}:*\">${xmlEscape(url)}</res>" +
            "</item></DIDL-Lite>"
        transport(
            device,
            "SetAVTransportURI",
            "<CurrentURI>${xmlEscape(url)}</CurrentURI>" +
                "<CurrentURIMetaData>${xmlEscape(metadata)}</CurrentURIMetaData>",
        )
    }

    fun play(device: DlnaDevice) {
        transport(device, "Play", "<Speed>1</Speed>")
    }

    fun pause(device: DlnaDevice) {
        transport(device, "Pause")
    }

    fun stop(device: DlnaDevice) {
        transport(device, "Stop")
    }

    /** The AVTransport TransportState, such as PLAYING, PAUSED_PLAYBACK, STOPPED or TRANSITIONING. */
    fun status(device: DlnaDevice): String? =
        transport(device, "GetTransportInfo").text("CurrentTransportState")

    fun progress(device: DlnaDevice): DlnaProgress {
        val info = transport(device, "GetPositionInfo")
        val position = info.text("RelTime")?.let(::parseUpnpTime)
        return DlnaProgress(
            known = position != null,
            position = position ?: 0L,
            duration = info.text("TrackDuration")?.let(::parseUpnpTime) ?: 0L,
        )
    }

    fun seek(device: DlnaDevice, position: Long) {
        transport(device, "Seek", "<Unit>REL_TIME</Unit><Target>${formatUpnpTime(position)}</Target>")
    }

    /** The Master volume, 0-100; null when the device answers without a number. */
    fun volume(device: DlnaDevice): Int? =
        rendering(device, "GetVolume", "").text("CurrentVolume")?.toIntOrNull()

    fun setVolume(device: DlnaDevice, volume: Int) {
        rendering(device, "SetVolume", "<DesiredVolume>$volume</DesiredVolume>")
    }
}

/** H+:MM:SS with optional fraction, as UPnP writes times; null for NOT_IMPLEMENTED and the like. */
private fun parseUpnpTime(text: String): Long? {
    val parts = text.split(':')
    if (parts.size != 3) return null
    val hours = parts[0].toLongOrNull() ?: return null
    val minutes = parts[1].toLongOrNull() ?: return null
    val seconds = parts[2].toDoubleOrNull() ?: return null
    return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
}

private fun formatUpnpTime(position: Long): String {
    val seconds = position.coerceAtLeast(0L) / 1000
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}
