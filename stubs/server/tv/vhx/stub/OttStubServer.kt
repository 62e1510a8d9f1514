/*
 * Stand-in for the OTT API server, which cannot be had here: a MockWebServer on localhost that
 * answers the app's own requests from the data set in stubs/ott-data.json, and keeps what the
 * app changes during a run (tokens, push tokens, analytics events, support requests). Sign-in
 * checks the data set's one account. Under zendesk/ it is also the Zendesk server of stubs/zendesk.
 */
package tv.vhx.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class OttStubServer(dataFile: File = File("stubs/ott-data.json")) : Dispatcher() {
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = MockWebServer().also { it.dispatcher = this }
    private val gson = Gson()

    /** Access tokens handed out and not revoked. */
    val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
    val pushTokens: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val events: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Support requests created through the Zendesk stand-in, as posted. */
    val supportRequests: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    val account: JsonObject get() = data.getAsJsonObject("account")

    /** On [port], or on a free one when it is 0. */
    fun start(port: Int = 0): HttpUrl {
        server.start(port)
        return server.url("/")
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath?.trim('/') ?: ""
        val segments = path.split('/')
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
        return when {
            request.method == "POST" && path == "oauth/token" -> signIn(body)
            request.method == "POST" && path == "oauth/revoke" ->
                json(JsonObject()).also { tokens.remove(body?.get("token")?.asString) }
            request.method == "POST" && path == "push_tokens" -> authorized(request) {
                pushTokens.add(body!!.get("token").asString)
                MockResponse().setResponseCode(201)
            }
            request.method == "POST" && path == "collector/events" ->
                MockResponse().setResponseCode(204).also { events.add(body!!) }
            segments.size == 2 && segments[0] == "videos" -> find("videos", segments[1])?.let { json(it) } ?: notFound()
            segments.size == 3 && segments[0] == "videos" && segments[2] == "files" ->
                find("videos", segments[1])?.let { files(it) } ?: notFound()
            segments.size == 2 && segments[0] == "streams" ->
                find("videos", segments[1].removeSuffix(".m3u8"))?.let { playlist(it) } ?: notFound()
            segments.size == 2 && segments[0] == "collections" -> find("collections", segments[1])?.let { json(it) } ?: notFound()
            // The Zendesk stand-in (stubs/zendesk): help center from the data set, created requests kept.
            path == "zendesk/help_center/sections" -> json(data.getAsJsonArray("help_center_sections"))
            segments.size == 4 && path.startsWith("zendesk/help_center/articles/") -> data.getAsJsonArray("help_center_sections")
                .flatMap { it.asJsonObject.getAsJsonArray("articles") }.map { it.asJsonObject }
                .firstOrNull { it.get("id").asString == segments[3] }?.let { json(it) } ?: notFound()
            request.method == "POST" && path == "zendesk/requests" -> json(body!!.deepCopy().apply {
                addProperty("id", supportRequests.size + 1)
            }).also { supportRequests.add(body!!) }
            else -> notFound()
        }
    }

    private fun signIn(body: JsonObject?): MockResponse {
        if (body?.get("username")?.asString != account.get("email").asString ||
            body.get("password")?.asString != account.get("password").asString
        ) {
            return MockResponse().setResponseCode(401).setBody("""{"error":"invalid_grant"}""")
        }
        val token = UUID.randomUUID().toString().also { tokens.add(it) }
        return json(JsonObject().apply {
            addProperty("access_token", token)
            addProperty("refresh_token", UUID.randomUUID().toString())
        })
    }

    private fun authorized(request: RecordedRequest, answer: () -> MockResponse): MockResponse =
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") in tokens) answer()
        else MockResponse().setResponseCode(401)

    private fun find(kind: String, id: String): JsonObject? =
        data.getAsJsonArray(kind).map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }

    private fun files(video: JsonObject) = json(JsonArray().apply {
        add(JsonObject().apply {
            addProperty("method", "hls")
            addProperty("quality", "adaptive")
            addProperty("url", server.url("/streams/${video.get("id").asLong}.m3u8").toString())
        })
    })

    /** An HLS media playlist of 10 second segments that add up to the video's duration. */
    private fun playlist(video: JsonObject): MockResponse {
        var left = video.get("duration").asInt
        val text = StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n")
        var index = 0
        while (left > 0) {
            val length = minOf(10, left)
            text.append("#EXTINF:$length.0,\nsegment${index++}.ts\n")
            left -= length
        }
        return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(text.append("#EXT-X-ENDLIST\n").toString())
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun notFound() = MockResponse().setResponseCode(404)
}
