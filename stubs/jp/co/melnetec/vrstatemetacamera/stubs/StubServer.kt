// A local stand-in for the two servers this machine cannot reach: the update-channel server
// (GET <updateUrl>camera-android.json) and the photo-frame upload server (multipart POST to
// uploadUrl). Used by the start program and the tests only; it is not part of the app.
package jp.co.melnetec.vrstatemetacamera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One received upload: the Authorization header, the text parts by name, and the "images" parts. */
data class Upload(val authorization: String?, val fields: Map<String, String>, val images: List<ByteArray>)

/** Serves channelFile as the channel list and receives frame uploads, on the loopback address and a free port. */
class StubServer(private val channelFile: File) : Closeable {
    private val received = CopyOnWriteArrayList<Upload>()
    private lateinit var server: HttpServer

    /** The status the upload endpoint answers; anything but 200 means the upload is not kept. */
    @Volatile var uploadStatus: Int = 200

    val updateUrl: String get() = "${origin()}/app-channels/"
    val uploadUrl: String get() = "${origin()}/frames/"
    val uploads: List<Upload> get() = received.toList()

    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/app-channels/") { ex -> try { serveChannels(ex) } finally { ex.close() } }
        server.createContext("/frames/") { ex -> try { receiveUpload(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    /** Points the app's update check and upload at this server. */
    fun pointAppHere() {
        System.setProperty("app.update.url", updateUrl)
        System.setProperty("app.upload.url", uploadUrl)
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("app.update.url")
        System.clearProperty("app.upload.url")
    }

    private fun origin(): String {
        val host = server.address.address.hostAddress.let { if (':' in it) "[$it]" else it }
        return "http://$host:${server.address.port}"
    }

    private fun serveChannels(ex: HttpExchange) {
        if (ex.requestMethod != "GET" || ex.requestURI.path != "/app-channels/camera-android.json") {
            return reply(ex, 404, """{"error":"not found"}""")
        }
        // Read at each request, so a test may rewrite the file between calls.
        val body = try { channelFile.readText() } catch (e: IOException) { null }
            ?: return reply(ex, 404, """{"error":"no channel file"}""")
        reply(ex, 200, body)
    }

    private fun receiveUpload(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/frames/") {
            return reply(ex, 404, """{"error":"not found"}""")
        }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
        val boundary = type?.takeIf { it.type == "multipart" }?.parameter("boundary")
            ?: return reply(ex, 400, """{"error":"not multipart"}""")
        val fields = LinkedHashMap<String, String>()
        val images = ArrayList<ByteArray>()
        try {
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    when (name) {
                        "images" -> images += part.body.readByteArray()
                        null -> part.body.readByteArray()
                        else -> fields[name] = part.body.readUtf8()
                    }
                }
            }
        } catch (e: IOException) {
            return reply(ex, 400, JsonObject(mapOf("error" to JsonPrimitive("bad multipart: ${e.message}"))).toString())
        }
        val status = uploadStatus
        if (status != 200) return reply(ex, status, """{"error":"status $status"}""")
        received += Upload(ex.requestHeaders.getFirst("Authorization"), fields, images)
        val echo = JsonObject(mapOf(
            "fields" to JsonObject(fields.mapValues { JsonPrimitive(it.value) }),
            "images" to JsonArray(images.map { JsonPrimitive(it.size) }),
        ))
        reply(ex, 200, echo.toString())
    }

    private fun reply(ex: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
