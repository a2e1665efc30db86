package com.galtedex.app

import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Plain HTTP to DLNA devices on the local network. Every TCP socket comes from [socket], so the
 * caller decides which network carries the traffic; no proxy is used.
 */
class DlnaHttp(private val socket: () -> Socket) {
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .socketFactory(object : SocketFactory() {
            override fun createSocket(): Socket = socket()
            override fun createSocket(host: String, port: Int) =
                socket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: String, port: Int, local: InetAddress?, localPort: Int) =
                createSocket(host, port)
            override fun createSocket(host: InetAddress, port: Int) =
                socket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress?, localPort: Int) =
                createSocket(host, port)
        })
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** The body of a GET, such as a device description; any status but 2xx fails. */
    fun get(url: String): String =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw DlnaFailure()
            response.body?.string().orEmpty()
        }

    /**
     * Posts one SOAP action to [url] and returns the response envelope. An error response carries
     * a UPnP fault whose errorCode becomes the DlnaFailure's code.
     */
    fun soap(url: String, service: String, action: String, arguments: String): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$service\">$arguments</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(url)
            .header("SOAPACTION", "\"$service#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val code = runCatching { xmlDocument(body).documentElement.text("errorCode") }
                    .getOrNull()?.toIntOrNull()
                throw DlnaFailure(code)
            }
            body
        }
    }
}

internal fun xmlDocument(text: String): Document =
    DocumentBuilderFactory.newInstance()
        .apply { isNamespaceAware = true }
        .newDocumentBuilder()
        .parse(InputSource(StringReader(text)))

/** The trimmed text of the first element named [name] (any namespace) under this one. */
internal fun Element.text(name: String): String? =
    getElementsByTagNameNS("*", name).item(0)?.textContent?.trim()

internal fun xmlEscape(text: String) = text
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
