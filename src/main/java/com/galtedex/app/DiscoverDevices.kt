package com.galtedex.app

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException

private const val SSDP_HOST = "239.255.255.250"
private const val SSDP_PORT = 1900
private const val SEARCH_SECONDS = 2

/**
 * SSDP search for media renderers: an M-SEARCH to the multicast group 239.255.255.250:1900, sent
 * twice since UDP may drop it; every renderer answers by unicast with the LOCATION of its device
 * description, which is fetched over [http] and handed to [onDevice] as it arrives. Blocks for
 * about MX + 1 s. A description that cannot be read or has no AVTransport is skipped; failing to
 * send the search throws.
 *
 * The system property galtedex.dlna.interface names the network interface the search goes out on
 * (for example wlan0, or lo for a renderer on this machine); without it the system's multicast
 * route decides.
 */
fun discoverDevices(http: DlnaHttp, onDevice: (DlnaDevice) -> Unit) {
    val group = InetAddress.getByName(SSDP_HOST)
    val search = (
        "M-SEARCH * HTTP/1.1\r\n" +
            "HOST: $SSDP_HOST:$SSDP_PORT\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: $SEARCH_SECONDS\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        ).toByteArray()
    MulticastSocket().use { socket ->
        System.getProperty("galtedex.dlna.interface")?.let {
            socket.networkInterface = NetworkInterface.getByName(it)
        }
        socket.timeToLive = 4
        repeat(2) { socket.send(DatagramPacket(search, search.size, group, SSDP_PORT)) }
        val seen = HashSet<String>()
        val buffer = ByteArray(2048)
        val end = System.currentTimeMillis() + (SEARCH_SECONDS + 1) * 1000L
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            socket.soTimeout = left.toInt()
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                break
            }
            val lines = String(packet.data, 0, packet.length).split("\r\n", "\n")
            if (!lines.first().startsWith("HTTP/1.1 200")) continue
            val location = lines.firstNotNullOfOrNull { line ->
                line.substringAfter(':', "").trim()
                    .takeIf { line.substringBefore(':').trim().equals("LOCATION", ignoreCase = true) }
            } ?: continue
            // A renderer answers once per search sent and may list several services.
            if (!seen.add(location)) continue
            runCatching { DlnaDevice.fromDescription(http.get(location), location) }
                .getOrNull()
                ?.let(onDevice)
        }
    }
}
