/*
 * Stand-in for the OTT API server, which cannot be had here: a MockWebServer on localhost that
 * answers the app's own requests from the data set in stubs/ott-data.json, and keeps what the
 * app changes during a run (tokens, push tokens, analytics events, accounts signed up, purchases
 * by associated receipts, emails sent, support requests, active streams). Sign-in checks the data set's one
 * account and those signed up. Under zendesk/ it is also the Zendesk server of stubs/zendesk.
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
    companion object {
        const val PAGE_SIZE = 10
    }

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
            // The grant type is not read, so a refresh-token grant, which carries no username,
            // gets 401 here, where an OAuth server would issue new tokens.
            request.method == "POST" && path == "oauth/token" -> signIn(body)
            request.method == "POST" && path == "oauth/revoke" ->
                json(JsonObject()).also { tokens.remove(body?.get("token")?.asString) }
            request.method == "POST" && path == "push_tokens" -> authorized(request) {
                pushTokens.add(body!!.get("token").asString)
                MockResponse().setResponseCode(201)
            }
            request.method == "POST" && path == "collector/events" ->
                MockResponse().setResponseCode(204).also { events.add(body!!) }
            segments.size == 2 && segments[0] == "videos" -> find("videos", segments[1])?.let {
                if (it.get("geo_blocked")?.asBoolean == true) MockResponse().setResponseCode(451) else json(it)
            } ?: notFound()
            segments.size == 3 && segments[0] == "videos" && segments[2] == "files" ->
                find("videos", segments[1])?.let { streamRefusal(request, it) ?: files(it) } ?: notFound()
            segments.size == 2 && segments[0] == "streams" ->
                find("videos", segments[1].removeSuffix(".m3u8"))?.let { playlist(it) } ?: notFound()
            segments.size == 3 && segments[0] == "subtitles" -> find("videos", segments[1])?.let { video ->
                video.getAsJsonArray("subtitles")?.map { it.asJsonObject }?.firstOrNull { it.get("id").asString == segments[2].removeSuffix(".vtt") }
                    ?.takeUnless { it.get("missing_file")?.asBoolean == true }?.let { textTrack(video, it) }
            } ?: notFound()
            segments.size == 2 && segments[0] == "collections" -> find("collections", segments[1])?.let { json(it) } ?: notFound()
            // The Zendesk stand-in (stubs/zendesk): help center from the data set, created requests kept.
            path == "zendesk/help_center/sections" -> json(data.getAsJsonArray("help_center_sections"))
            segments.size == 4 && path.startsWith("zendesk/help_center/articles/") -> data.getAsJsonArray("help_center_sections")
                .flatMap { it.asJsonObject.getAsJsonArray("articles") }.map { it.asJsonObject }
                .firstOrNull { it.get("id").asString == segments[3] }?.let { json(it) } ?: notFound()
            request.method == "POST" && path == "zendesk/requests" -> json(body!!.deepCopy().apply {
                addProperty("id", supportRequests.size + 1)
            }).also { supportRequests.add(body!!) }
            else -> homeRoutes(request, path, segments) ?: videoRoutes(request, segments, body) ?: accessRoutes(request, path, segments, body)
        }
    }

    private fun signIn(body: JsonObject?): MockResponse {
        val username = body?.get("username")?.asString
        val password = if (username == account.get("email").asString) account.get("password").asString else signedUp[username]
        if (body == null || password == null || body.get("password")?.asString != password) {
            return MockResponse().setResponseCode(401).setBody("""{"error":"invalid_grant"}""")
        }
        val token = UUID.randomUUID().toString().also { tokens.add(it); tokenOwners[it] = body.get("username").asString }
        return json(JsonObject().apply {
            addProperty("access_token", token)
            addProperty("refresh_token", UUID.randomUUID().toString())
        })
    }

    // Video details: live events and their past videos, the videos up next, subtitles, and play states
    // (email to video id to seconds watched), which are kept.
    val playStates: MutableMap<String, MutableMap<Long, Long>> = java.util.concurrent.ConcurrentHashMap()

    private fun videoRoutes(request: RecordedRequest, segments: List<String>, body: JsonObject?): MockResponse? {
        val page = request.requestUrl?.queryParameter("page")?.toIntOrNull() ?: 1
        return when {
            segments.size == 2 && segments[0] == "live_events" -> find("live_events", segments[1])?.let { event ->
                json(event.deepCopy().apply { event.get("video_id")?.let { find("videos", it.asString) }?.let { add("latest_video", it) } })
            } ?: notFound()
            segments.size == 3 && segments[0] == "live_events" && segments[2] == "videos" -> find("live_events", segments[1])?.let { event ->
                val past = data.getAsJsonArray("videos").map { it.asJsonObject }
                    .filter { it.get("live_event_id")?.asString == segments[1] && it.get("id") != event.get("video_id") }
                val sorted = when (request.requestUrl?.queryParameter("sort")) {
                    "alphabetical" -> past.sortedBy { it.get("title").asString }
                    "scheduled_date" -> past.sortedByDescending { it.get("scheduled_at")?.asString.orEmpty() }
                    else -> past
                }
                videoPage(sorted, page)
            } ?: notFound()
            segments.size == 3 && segments[0] == "videos" && segments[2] == "up_next" -> find("videos", segments[1])?.let { video ->
                val collectionId = request.requestUrl?.queryParameter("collection_id") ?: video.get("canonical_collection_id")?.asString
                val ids = collectionId?.let { find("collections", it) }?.getAsJsonArray("video_ids")?.map { it.asString }.orEmpty()
                videoPage(ids.drop(ids.indexOf(segments[1]) + 1).filter { it != segments[1] }.mapNotNull { find("videos", it) }, page)
            } ?: notFound()
            segments.size == 3 && segments[0] == "videos" && segments[2] == "text_tracks" -> find("videos", segments[1])?.let { video ->
                json(JsonArray().apply {
                    video.getAsJsonArray("subtitles")?.forEach { track ->
                        add(track.asJsonObject.deepCopy().apply {
                            addProperty("remoteUrl", server.url("/subtitles/${segments[1]}/${track.asJsonObject.get("id").asString}.vtt").toString())
                        })
                    }
                })
            } ?: notFound()
            segments.size == 3 && segments[0] == "videos" && segments[2] == "play_state" -> owner(request)?.let { email ->
                find("videos", segments[1])?.let { video ->
                    val id = video.get("id").asLong
                    if (request.method == "PUT") {
                        playStates.getOrPut(email) { java.util.concurrent.ConcurrentHashMap() }[id] = body!!.get("timecode").asLong
                        MockResponse().setResponseCode(204)
                    } else {
                        val duration = video.get("duration").asLong
                        val timecode = playStates[email]?.get(id) ?: 0L
                        json(JsonObject().apply {
                            addProperty("timecode", timecode)
                            addProperty("duration", duration)
                            addProperty("completed", timecode >= duration)
                        })
                    }
                } ?: notFound()
            } ?: MockResponse().setResponseCode(401)
            else -> null
        }
    }

    private fun videoPage(videos: List<JsonObject>, page: Int) = json(JsonObject().apply {
        addProperty("total", videos.size)
        add("items", JsonArray().apply {
            videos.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { add(it.deepCopy().apply { addProperty("type", "video") }) }
        })
    })

    // Sign-up, user, emailed links, permissions, products and receipts: accounts signed up, purchases
    // (email to product ids) and emails sent are kept.
    private val tokenOwners: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    val signedUp: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    val purchases: MutableMap<String, MutableSet<Long>> = java.util.concurrent.ConcurrentHashMap()
    val emailsSent: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    private fun status(email: String) = if (email == account.get("email").asString) account.get("subscription_status").asString else "none"

    /** The products [email] bought; an active subscription unlocks the subscription products as well. */
    private fun unlocked(email: String): Set<Long> = purchases[email].orEmpty() + if (status(email) != "active") emptyList()
        else data.getAsJsonArray("products").map { it.asJsonObject }.filter { it.get("type").asString == "subscription" }.map { it.get("id").asLong }

    private fun owner(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokenOwners[it] }

    private fun accessRoutes(request: RecordedRequest, path: String, segments: List<String>, body: JsonObject?): MockResponse = when {
        request.method == "POST" && path == "users" -> {
            val email = body?.get("username")?.asString.orEmpty()
            if (email.isBlank() || email == account.get("email").asString || email in signedUp) MockResponse().setResponseCode(422)
            else {
                signedUp[email] = body!!.get("password").asString
                signIn(JsonObject().apply { addProperty("username", email); addProperty("password", signedUp[email]) })
            }
        }
        request.method == "POST" && (path == "magic_links" || path == "password_resets") ->
            MockResponse().setResponseCode(204).also { emailsSent.add(path to body?.get("email")?.asString.orEmpty()) }
        path == "me" -> owner(request)?.let { email ->
            json(JsonObject().apply {
                addProperty("id", if (email == account.get("email").asString) account.get("id").asString else "u-$email")
                addProperty("email", email)
                addProperty("name", if (email == account.get("email").asString) account.get("name").asString else email)
            })
        } ?: MockResponse().setResponseCode(401)
        path == "me/permissions" -> owner(request)?.let { email ->
            json(JsonObject().apply {
                add("unlocked_product_ids", gson.toJsonTree(unlocked(email)))
                addProperty("subscription_status", status(email))
            })
        } ?: MockResponse().setResponseCode(401)
        request.method == "POST" && path == "receipts" -> owner(request)?.let { email ->
            val product = find("products", body?.get("product_id")?.asString.orEmpty())
            val sku = body?.get("sku")?.asString
            if (product == null || sku == null || listOf("buy", "rent").none { product.getAsJsonObject(it)?.get("sku")?.asString == sku }) {
                MockResponse().setResponseCode(422)
            } else MockResponse().setResponseCode(201).also { purchases.getOrPut(email) { mutableSetOf() }.add(product.get("id").asLong) }
        } ?: MockResponse().setResponseCode(401)
        segments.size == 2 && segments[0] == "products" -> find("products", segments[1])?.let { product ->
            json(product.deepCopy().apply { addProperty("items_count", productItems(product).size) })
        } ?: notFound()
        segments.size == 3 && segments[0] == "products" && segments[2] == "items" -> find("products", segments[1])?.let { product ->
            val all = productItems(product)
            val page = request.requestUrl?.queryParameter("page")?.toIntOrNull() ?: 1
            json(JsonObject().apply {
                addProperty("total", all.size)
                add("items", JsonArray().apply { all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { add(it) } })
            })
        } ?: notFound()
        else -> listRoutes(request, path, segments, body)
    }

    // Search, purchases and comments: the queries searched and the comments posted, deleted and
    // reported are kept.
    val reports: MutableList<Pair<String, Long>> = java.util.Collections.synchronizedList(mutableListOf())
    val searches: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private var nextCommentId = 1000L

    private fun listRoutes(request: RecordedRequest, path: String, segments: List<String>, body: JsonObject?): MockResponse = when {
        path == "search" -> {
            val query = request.requestUrl?.queryParameter("q").orEmpty().lowercase().also { searches.add(it) }
            val kind = request.requestUrl?.queryParameter("type") ?: "video"
            val field = if (kind == "collection") "name" else "title"
            page(data.getAsJsonArray(kind + "s").map { it.asJsonObject }
                .filter { query.isNotBlank() && it.get(field).asString.lowercase().contains(query) }
                .map { typed(it, kind) }, request.requestUrl?.queryParameter("page")?.toIntOrNull() ?: 1)
        }
        path == "me/purchases" -> owner(request)?.let { email ->
            page(purchases[email].orEmpty().mapNotNull { find("products", it.toString())?.let { typed(it, "product") } }, request.requestUrl?.queryParameter("page")?.toIntOrNull() ?: 1)
        } ?: MockResponse().setResponseCode(401)
        segments.size == 3 && segments[0] == "videos" && segments[2] == "comments" && request.method == "POST" -> owner(request)?.let { email ->
            val content = body?.get("content")?.asString.orEmpty()
            if (content.isBlank()) MockResponse().setResponseCode(422)
            else synchronized(this) {
                data.getAsJsonArray("comments").add(JsonObject().apply {
                    addProperty("id", nextCommentId++)
                    addProperty("video_id", segments[1].toLong())
                    body?.get("parent_id")?.takeUnless { it.isJsonNull }?.let { add("parent_id", it) }
                    addProperty("author", if (email == account.get("email").asString) account.get("name").asString else email)
                    addProperty("author_email", email)
                    addProperty("content", content)
                })
                MockResponse().setResponseCode(201)
            }
        } ?: MockResponse().setResponseCode(401)
        segments.size == 3 && segments[0] == "videos" && segments[2] == "comments" -> synchronized(this) {
            val parent = request.requestUrl?.queryParameter("parent_id")
            val email = owner(request)
            val all = data.getAsJsonArray("comments").map { it.asJsonObject }
            json(JsonObject().apply {
                add("items", JsonArray().apply {
                    all.filter { it.get("video_id").asString == segments[1] && it.get("parent_id")?.asString == parent }.forEach { comment ->
                        add(comment.deepCopy().apply {
                            addProperty("current_user_is_owner", email != null && comment.get("author_email")?.asString == email)
                            addProperty("replies_count", all.count { it.get("parent_id")?.asString == comment.get("id").asString })
                        })
                    }
                })
            })
        }
        segments.size == 2 && segments[0] == "comments" && request.method == "DELETE" -> synchronized(this) {
            val comments = data.getAsJsonArray("comments")
            val comment = comments.map { it.asJsonObject }.firstOrNull { it.get("id").asString == segments[1] }
            when {
                comment == null -> notFound()
                owner(request) == null || comment.get("author_email")?.asString != owner(request) -> MockResponse().setResponseCode(403)
                else -> MockResponse().setResponseCode(204).also {
                    comments.remove(comment)
                    comments.removeAll { it.asJsonObject.get("parent_id")?.asString == segments[1] }
                }
            }
        }
        segments.size == 3 && segments[0] == "comments" && segments[2] == "report" && request.method == "POST" -> owner(request)?.let { email ->
            MockResponse().setResponseCode(204).also { reports.add(email to segments[1].toLong()) }
        } ?: MockResponse().setResponseCode(401)
        else -> notFound()
    }

    // Home: browse rows, collection items, metadata search, My List, site settings and other
    // devices' sign-out. My List (email to "type:id" keys) is kept; devicesRevoked counts the
    // sign-outs of other devices.
    val myLists: MutableMap<String, MutableSet<String>> = java.util.concurrent.ConcurrentHashMap()
    @Volatile var devicesRevoked = 0

    private fun homeRoutes(request: RecordedRequest, path: String, segments: List<String>): MockResponse? = when {
        path == "browse" -> json(JsonObject().apply {
            add("rows", JsonArray().apply { data.getAsJsonArray("browse").forEach { add(browseRow(it.asJsonObject)) } })
        })
        segments.size == 3 && segments[0] == "collections" && segments[2] == "items" -> find("collections", segments[1])?.let {
            page(collectionItems(it), request.requestUrl?.queryParameter("page")?.toIntOrNull() ?: 1)
        } ?: notFound()
        path == "videos" -> {
            val kind = request.requestUrl?.queryParameter("metadata_kind").orEmpty()
            val value = request.requestUrl?.queryParameter("metadata_value").orEmpty()
            page(data.getAsJsonArray("videos").map { it.asJsonObject }
                .filter { video -> video.getAsJsonObject("metadata")?.getAsJsonArray(kind)?.any { it.asString.equals(value, true) } == true }
                .map { typed(it, "video") }, 1)
        }
        path == "site" -> json(JsonObject().apply { addProperty("site_id", 1) })
        request.method == "POST" && path == "me/devices/revoke_others" -> owner(request)?.let { email ->
            devicesRevoked++
            activeStreams[email]?.retainAll(setOf(request.getHeader("Authorization")!!.removePrefix("Bearer ")))
            json(JsonObject())
        } ?: MockResponse().setResponseCode(401)
        path == "me/watchlist" -> owner(request)?.let { email ->
            page(myLists[email].orEmpty().mapNotNull { key -> key.split(':').let { (type, id) -> find(type + "s", id)?.let { typed(it, type) } } }, 1)
        } ?: MockResponse().setResponseCode(401)
        segments.size == 3 && path.startsWith("me/watchlist/") -> owner(request)?.let { email ->
            val key = "${request.requestUrl?.queryParameter("type") ?: "video"}:${segments[2]}"
            if (find(key.substringBefore(':') + "s", segments[2]) == null) notFound()
            else MockResponse().setResponseCode(204).also {
                val list = myLists.getOrPut(email) { java.util.Collections.synchronizedSet(LinkedHashSet()) }
                if (request.method == "DELETE") list.remove(key) else list.add(key)
            }
        } ?: MockResponse().setResponseCode(401)
        else -> null
    }

    /** A browse row: its collection's items (or its products), at most five, with the total. */
    private fun browseRow(row: JsonObject): JsonObject {
        val collection = row.get("collection_id")?.let { find("collections", it.asString) }
        val items = collection?.let { collectionItems(it) }
            ?: row.getAsJsonArray("product_ids")?.mapNotNull { id -> find("products", id.asString)?.let { typed(it, "product") } }.orEmpty()
        return row.deepCopy().apply {
            addProperty("total", items.size)
            add("items", JsonArray().apply { items.take(5).forEach { add(it) } })
        }
    }

    private fun collectionItems(collection: JsonObject): List<JsonObject> =
        collection.getAsJsonArray("video_ids")?.mapNotNull { id -> find("videos", id.asString)?.let { typed(it, "video") } }.orEmpty()

    private fun typed(item: JsonObject, type: String) = item.deepCopy().apply { addProperty("type", type) }

    private fun page(items: List<JsonObject>, page: Int) = json(JsonObject().apply {
        addProperty("total", items.size)
        add("items", JsonArray().apply { items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { add(it) } })
    })


    /** A product's videos, then its collections, then its extra files, each marked with its type. */
    private fun productItems(product: JsonObject): List<JsonObject> =
        listOf("video_ids" to "videos", "collection_ids" to "collections").flatMap { (ids, kind) ->
            product.getAsJsonArray(ids)?.mapNotNull { find(kind, it.asString)?.deepCopy()?.apply { addProperty("type", kind.removeSuffix("s")) } }.orEmpty()
        } + product.getAsJsonArray("files")?.map { it.asJsonObject.deepCopy().apply { addProperty("type", "file") } }.orEmpty()

    private fun authorized(request: RecordedRequest, answer: () -> MockResponse): MockResponse =
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") in tokens) answer()
        else MockResponse().setResponseCode(401)

    private fun find(kind: String, id: String): JsonObject? =
        data.getAsJsonArray(kind).map { it.asJsonObject }.firstOrNull { it.get("id").asString == id }

    /**
     * Active streams (email to the devices playing: the data set's other devices, then the access
     * tokens that asked for a video's files), kept until other devices are signed out.
     */
    val activeStreams: MutableMap<String, MutableSet<String>> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Why the files of [video] are refused: 403 for a video that lists products none of which the
     * viewer has unlocked, or, once the account's devices play its stream limit, 403 with the limit.
     */
    private fun streamRefusal(request: RecordedRequest, video: JsonObject): MockResponse? {
        val email = owner(request)
        val products = video.getAsJsonArray("product_ids")?.map { it.asLong }.orEmpty()
        val unlocked = email?.let(::unlocked).orEmpty()
        if (products.isNotEmpty() && products.none { it in unlocked }) return MockResponse().setResponseCode(403)
        if (email == null) return null
        val limit = if (email == account.get("email").asString) account.get("stream_limit")?.asInt else null
        val devices = activeStreams.getOrPut(email) {
            java.util.Collections.synchronizedSet(LinkedHashSet(if (limit != null) account.getAsJsonArray("active_streams").map { it.asString } else emptyList()))
        }
        val token = request.getHeader("Authorization")!!.removePrefix("Bearer ")
        if (limit != null && token !in devices && devices.size >= limit) {
            return MockResponse().setResponseCode(403).setBody("""{"error":"concurrent_limit","code":5100,"details":{"limit":$limit}}""")
        }
        devices.add(token)
        return null
    }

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
        // A DRM-protected video's segments are encrypted with a key of the Widevine key system.
        if (video.get("drm")?.asBoolean == true) {
            text.append("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"data:text/plain,video-${video.get("id").asLong}\",KEYFORMAT=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"\n")
        }
        var index = 0
        while (left > 0) {
            val length = minOf(10, left)
            // The segments named here are not served, and a request for one gets 404, unlike an
            // HLS server, which would serve each segment.
            text.append("#EXTINF:$length.0,\nsegment${index++}.ts\n")
            left -= length
        }
        return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(text.append("#EXT-X-ENDLIST\n").toString())
    }

    /** A WebVTT file of one cue, the track's label, over the whole video. */
    private fun textTrack(video: JsonObject, track: JsonObject): MockResponse {
        val end = video.get("duration").asInt
        return MockResponse().setHeader("Content-Type", "text/vtt")
            .setBody("WEBVTT\n\n00:00:00.000 --> %02d:%02d:%02d.000\n%s\n".format(end / 3600, end / 60 % 60, end % 60, track.get("label").asString))
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun notFound() = MockResponse().setResponseCode(404)
}
