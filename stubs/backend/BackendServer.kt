// A small working replacement for the eGuide back end, which can't be had here: an HTTP server
// serving the users, eGuides, versions, drafts and media files of stubs/backend.json.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Loads the JSON once and answers requests on a loopback-only server, recording each request path
 * and each posted analytics body in public lists that a caller can inspect. A login whose username
 * and password match a user gets a random token, kept only in memory. The eGuide routes then need
 * an Authorization header of "Token " plus that token, and the user's record must list the
 * eGuide's slug. Files under /media/ are read from the JSON file's folder.
 */
class BackendServer(port: Int, json: File) {
    val requestedPaths = CopyOnWriteArrayList<String>()
    val analyticsEvents = CopyOnWriteArrayList<JsonObject>()
    private val usernames = ConcurrentHashMap<String, JsonElement>()
    private val folder = json.absoluteFile.parentFile
    private val data = JsonParser.parseString(json.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query
        requestedPaths.add(path)
        val body = if (exchange.requestMethod == "POST") JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject else null
        val parts = path.split("/")
        val file = File(folder, path)
        when {
            path.startsWith("/media/") && file.isFile -> exchange.send(200, file.readBytes())
            body != null && path == "/api/login/" -> {
                val user = find("users", "username", body["username"])
                if (user == null || user["password"] != body["password"]) {
                    return exchange.sendDetail(401, "Invalid username or password.")
                }
                val token = UUID.randomUUID().toString()
                usernames[token] = user["username"]
                exchange.sendJson(200, JsonObject().apply {
                    addProperty("token", token)
                    add("eguide_slugs", user["eguides"])
                })
            }
            body != null && path == "/api/analytics/" -> {
                analyticsEvents.add(body)
                exchange.sendJson(201, body)
            }
            path == "/api/eguides/" -> {
                val objects = JsonArray()
                for (eGuide in data.getAsJsonArray("eguides").map { it.asJsonObject.deepCopy() }) {
                    eGuide.remove("versions")
                    eGuide.remove("draft")
                    if (query == null || query == "slug=" + eGuide["slug"].asString) objects.add(eGuide)
                }
                exchange.sendJson(200, JsonObject().apply { add("objects", objects) })
            }
            path.startsWith("/api/eguides/") && parts.size > 5 -> sendEGuide(exchange, parts)
            else -> exchange.sendDetail(404, "Not found.")
        }
    }

    // api/eguides/SLUG/current_version/, .../versions/N/content/ and .../draft/, for a user with the eGuide.
    private fun sendEGuide(exchange: HttpExchange, parts: List<String>) {
        val username = exchange.requestHeaders.getFirst("Authorization")?.let { usernames[it.removePrefix("Token ")] }
        val eGuide = find("eguides", "slug", JsonPrimitive(parts[3]))
        val versions = eGuide?.getAsJsonArray("versions")?.map { it.asJsonObject }
        when {
            username == null -> exchange.sendDetail(401, "Authentication credentials were not provided.")
            eGuide == null || !find("users", "username", username)!!.getAsJsonArray("eguides").contains(eGuide["slug"]) ->
                exchange.sendDetail(401, "You do not have access to this eGuide.")
            parts[4] == "draft" -> exchange.sendJson(200, eGuide["draft"])
            parts[4] == "versions" -> exchange.sendJson(200, versions!!.first { it["version_number"].asString == parts[5] }["content"])
            else -> {
                val newest = versions!!.maxBy { it["version_number"].asInt }.deepCopy()
                newest.remove("content")
                newest.addProperty("url", "${baseUrl}api/eguides/${parts[3]}/versions/${newest["version_number"]}/content/")
                exchange.sendJson(200, newest)
            }
        }
    }

    private fun find(list: String, key: String, value: JsonElement?) =
        data.getAsJsonArray(list).map { it.asJsonObject }.firstOrNull { it[key] == value }

    private fun HttpExchange.sendDetail(status: Int, detail: String) = sendJson(status, JsonObject().apply { addProperty("detail", detail) })

    private fun HttpExchange.sendJson(status: Int, json: JsonElement) = send(status, json.toString().toByteArray())

    private fun HttpExchange.send(status: Int, body: ByteArray) {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }
}
