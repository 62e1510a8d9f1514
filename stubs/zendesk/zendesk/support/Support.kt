/*
 * Stand-in for the Zendesk Support SDK's entry point and providers, which no registry serves. It
 * talks to the Zendesk server at the URL given to init (here the stand-in API server): it posts
 * each created request with the identity set last, and reads the help center's sections and
 * articles, keeping each article it fetched for the article screen. Answers arrive on the main
 * thread; an error answer comes only when the server cannot be reached or refuses the call.
 */
package zendesk.support

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

enum class Support {
    INSTANCE;

    private var providers: ProviderStore? = null
    internal var identity: Map<String, String>? = null
    internal val articleCache = ConcurrentHashMap<Long, Article>()

    /**
     * init here takes the server URL, while the SDK's Support.INSTANCE.init takes the Zendesk
     * instance.
     */
    fun init(url: String) {
        providers = ProviderStore(ZendeskApi(url))
    }

    /**
     * This stub keeps the identity on Support, while the SDK sets it on Zendesk.INSTANCE.
     */
    fun setIdentity(name: String, email: String) {
        identity = mapOf("name" to name, "email" to email)
    }

    /** Null until init. */
    fun provider(): ProviderStore? = providers
}

class ProviderStore internal constructor(api: ZendeskApi) {
    private val requestProvider = RequestProvider(api)
    private val helpCenterProvider = HelpCenterProvider(api)

    fun requestProvider(): RequestProvider = requestProvider

    fun helpCenterProvider(): HelpCenterProvider = helpCenterProvider
}

class RequestProvider internal constructor(private val api: ZendeskApi) {
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>?) {
        val body = mapOf(
            "requester" to Support.INSTANCE.identity,
            "subject" to request.subject,
            "description" to request.description,
            "custom_fields" to request.customFields.map { mapOf("id" to it.id, "value" to it.value) },
            "tags" to request.tags
        )
        api.call("requests", body, Request::class.java, callback)
    }
}

class HelpCenterProvider internal constructor(private val api: ZendeskApi) {
    fun getSections(callback: ZendeskCallback<List<Section>>?) =
        api.call("help_center/sections", null, object : TypeToken<List<Section>>() {}.type, callback)

    /** Answers from the cache once the article was fetched. */
    fun getArticle(articleId: Long, callback: ZendeskCallback<Article>?) {
        val cached = Support.INSTANCE.articleCache[articleId]
        if (cached != null) {
            api.deliver { callback?.onSuccess(cached) }
        } else {
            api.call("help_center/articles/$articleId", null, Article::class.java, callback) {
                Support.INSTANCE.articleCache[articleId] = it
            }
        }
    }
}

internal class ZendeskApi(url: String) {
    private val baseUrl = url.toHttpUrl()
    private val client = OkHttpClient()
    private val gson = Gson()
    private val mainThread = Handler(Looper.getMainLooper())

    fun deliver(answer: () -> Unit) {
        mainThread.post(answer)
    }

    /** Posts [body] as JSON when it is given, else gets; reads the answer as [type]. */
    fun <T> call(path: String, body: Any?, type: Type, callback: ZendeskCallback<T>?, keep: (T) -> Unit = {}) {
        val request = okhttp3.Request.Builder().url(baseUrl.resolve(path)!!)
        if (body != null) request.post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
        client.newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver { callback?.onError(ErrorResponse(e.toString())) }

            override fun onResponse(call: Call, response: Response) {
                val text = response.use { if (it.isSuccessful) it.body?.string() else null }
                if (text == null) return deliver { callback?.onError(ErrorResponse("HTTP ${response.code}")) }
                val result: T = gson.fromJson(text, type)
                keep(result)
                deliver { callback?.onSuccess(result) }
            }
        })
    }
}
