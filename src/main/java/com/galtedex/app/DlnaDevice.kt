package com.galtedex.app

import java.net.URL
import org.w3c.dom.Element

/**
 * A media renderer found on the network, read from its device description: id is its UDN, name its
 * friendlyName. The control URLs are absolute; a device without RenderingControl has no volume.
 */
data class DlnaDevice(
    val id: String,
    val name: String,
    val transportType: String,
    val transportUrl: String,
    val renderingType: String? = null,
    val renderingUrl: String? = null,
) {
    companion object {
        /**
         * Reads a device description fetched from [location]. Control URLs are resolved against
         * URLBase, or the location when there is none. Null for a device without AVTransport.
         */
        fun fromDescription(description: String, location: String): DlnaDevice? {
            val root = xmlDocument(description).documentElement
            val base = URL(root.text("URLBase")?.takeIf { it.isNotEmpty() } ?: location)
            val services = root.getElementsByTagNameNS("*", "service")
                .let { list -> (0 until list.length).map { list.item(it) as Element } }
            fun find(kind: String) = services.firstOrNull {
                it.text("serviceType").orEmpty().startsWith("urn:schemas-upnp-org:service:$kind:")
            }
            val transport = find("AVTransport") ?: return null
            val rendering = find("RenderingControl")
            return DlnaDevice(
                id = root.text("UDN") ?: location,
                name = root.text("friendlyName") ?: base.host,
                transportType = transport.text("serviceType").orEmpty(),
                transportUrl = URL(base, transport.text("controlURL").orEmpty()).toString(),
                renderingType = rendering?.text("serviceType"),
                renderingUrl = rendering?.let { URL(base, it.text("controlURL").orEmpty()).toString() },
            )
        }
    }
}
