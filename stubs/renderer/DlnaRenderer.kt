// A stand-in for a DLNA TV renderer (a UPnP MediaRenderer with AVTransport and RenderingControl), on
// loopback only. It plays nothing: it answers SSDP searches and the control actions the way a TV does
// and keeps a TV's transport state (URI, state, a position that runs while playing, volume).
package stubs.renderer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class DlnaRenderer(val name: String = "Stand-in TV", val durationMs: Long = 24 * 60_000L) : AutoCloseable {
    val udn = "uuid:${UUID.randomUUID()}"
    /** Actions answered with this UPnP error code instead, as a TV lacking them would answer. */
    val faults = ConcurrentHashMap<String, Int>()
    var uri: String? = null; private set
    var metadata: String? = null; private set
    var state = "NO_MEDIA_PRESENT"; private set
    var volume = 20; private set
    private var base = 0L
    private var since = 0L
    val position: Long
        @Synchronized get() =
            if (state == "PLAYING") minOf(durationMs, base + System.currentTimeMillis() - since) else base

    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    val location get() = "http://127.0.0.1:${http.address.port}/description.xml"
    private val group = InetAddress.getByName("239.255.255.250")
    private val ssdp = MulticastSocket(InetSocketAddress(group, 1900)).apply {
        joinGroup(InetSocketAddress(group, 0), NetworkInterface.getByInetAddress(loopback))
    }
    private val reply = DatagramSocket(InetSocketAddress(loopback, 0))

    init {
        // Only the description and the two control URLs have handlers. Requests to the SCPD and
        // event URLs that description() lists therefore fall through to HttpServer's 404, whereas
        // a UPnP device serves each service's SCPD and accepts event subscriptions, so no state
        // change here is ever evented.
        http.createContext("/description.xml") { send(it, 200, description()) }
        http.createContext("/AVTransport/control") { control(it, "AVTransport") }
        http.createContext("/RenderingControl/control") { control(it, "RenderingControl") }
        http.start()
        thread(isDaemon = true, name = "renderer-ssdp") { answerSearches() }
    }

    /**
     * Replies only to M-SEARCH and never multicasts NOTIFY alive or byebye announcements. It also
     * answers at once, not after a random delay within the request's MX seconds as UPnP devices
     * do.
     */
    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { ssdp.receive(packet) }.onFailure { return }
            val lines = String(packet.data, 0, packet.length).split("\r\n")
            val st = lines.firstOrNull { it.startsWith("ST:", true) }?.substring(3)?.trim() ?: continue
            if (!lines[0].startsWith("M-SEARCH") ||
                st !in setOf("ssdp:all", "upnp:rootdevice", udn, "urn:schemas-upnp-org:device:MediaRenderer:1")
            ) continue
            val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                "SERVER: Linux/6 UPnP/1.0 StandIn/1\r\nST: $st\r\nUSN: $udn::$st\r\n\r\n"
            reply.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress))
        }
    }

    private fun description() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>$name</friendlyName>
<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName><UDN>$udn</UDN><serviceList>
<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>
<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
<SCPDURL>/RenderingControl/scpd.xml</SCPDURL><controlURL>/RenderingControl/control</controlURL><eventSubURL>/RenderingControl/event</eventSubURL></service>
</serviceList></device></root>"""

    private fun control(exchange: HttpExchange, service: String) {
        val type = "urn:schemas-upnp-org:service:$service:1"
        val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val body = exchange.requestBody.readBytes().decodeToString()
        val args = Regex("<(\\w+)>([^<]*)</\\1>").findAll(body).associate { it.groupValues[1] to unescape(it.groupValues[2]) }
        val result = faults[action]?.let { Result.failure(Fault(it)) } ?: runCatching { act(service, action, args) }
        val out = result.fold(
            { values -> "<u:${action}Response xmlns:u=\"$type\">" + values.entries.joinToString("") { (k, v) -> "<$k>${escape(v)}</$k>" } + "</u:${action}Response>" },
            { e -> "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${(e as Fault).code}</errorCode>" +
                "<errorDescription>${e.message}</errorDescription></UPnPError></detail></s:Fault>" },
        )
        send(exchange, if (result.isSuccess) 200 else 500,
            "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$out</s:Body></s:Envelope>")
    }

    private class Fault(val code: Int) : Exception(
        mapOf(401 to "Invalid Action", 402 to "Invalid Args", 701 to "Transition not available",
            710 to "Seek mode not supported", 711 to "Illegal seek target")[code] ?: "Action Failed")

    /**
     * InstanceID is never checked, so any value is accepted, where an AVTransport service answers
     * an unknown instance with error 718. Play also ignores its Speed argument.
     */
    @Synchronized
    private fun act(service: String, action: String, args: Map<String, String>): Map<String, String> = when ("$service#$action") {
        "AVTransport#SetAVTransportURI" -> {
            uri = args["CurrentURI"]?.takeIf { it.isNotBlank() } ?: throw Fault(402)
            metadata = args["CurrentURIMetaData"]; state = "STOPPED"; base = 0L
            emptyMap()
        }
        "AVTransport#Play" -> {
            if (uri == null) throw Fault(701)
            if (state != "PLAYING") { state = "PLAYING"; since = System.currentTimeMillis() }
            emptyMap()
        }
        "AVTransport#Pause" -> {
            if (state != "PLAYING") throw Fault(701)
            base = position; state = "PAUSED_PLAYBACK"
            emptyMap()
        }
        "AVTransport#Stop" -> {
            if (uri == null) throw Fault(701)
            base = 0L; state = "STOPPED"
            emptyMap()
        }
        "AVTransport#Seek" -> {
            if (args["Unit"] != "REL_TIME" && args["Unit"] != "ABS_TIME") throw Fault(710)
            val target = args["Target"]?.let(::parse)?.takeIf { it <= durationMs } ?: throw Fault(711)
            if (uri == null) throw Fault(701)
            base = target; since = System.currentTimeMillis()
            emptyMap()
        }
        "AVTransport#GetTransportInfo" ->
            mapOf("CurrentTransportState" to state, "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1")
        "AVTransport#GetPositionInfo" -> mapOf(
            "Track" to if (uri == null) "0" else "1",
            "TrackDuration" to if (uri == null) "0:00:00" else format(durationMs),
            "TrackMetaData" to metadata.orEmpty(), "TrackURI" to uri.orEmpty(),
            "RelTime" to format(position), "AbsTime" to format(position),
            "RelCount" to "2147483647", "AbsCount" to "2147483647",
        )
        "RenderingControl#GetVolume" -> mapOf("CurrentVolume" to volume.toString())
        "RenderingControl#SetVolume" -> {
            volume = args["DesiredVolume"]?.toIntOrNull()?.takeIf { it in 0..100 } ?: throw Fault(402)
            emptyMap()
        }
        else -> throw Fault(401)
    }

    private fun parse(time: String): Long? = time.split(':').takeIf { it.size == 3 }?.let { (h, m, s) ->
        val seconds = s.toDoubleOrNull() ?: return null
        ((h.toLongOrNull() ?: return null) * 3600 + (m.toLongOrNull() ?: return null) * 60) * 1000 + (seconds * 1000).toLong()
    }

    private fun format(ms: Long) = (ms / 1000).let { "%d:%02d:%02d".format(it / 3600, it / 60 % 60, it % 60) }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        ssdp.close(); reply.close(); http.stop(0)
    }
}

/** Runs one renderer until the process is stopped. */
fun main() {
    val renderer = DlnaRenderer()
    println("Stand-in DLNA renderer ${renderer.name} (${renderer.udn}) at ${renderer.location}")
    Thread.currentThread().join()
}
