package com.zalvalor.eguide.api.requests

import android.content.Context
import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideListResponse
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.gson

open class GsonRequest<T>(
    method: Int,
    url: String,
    private val responseClass: Class<T>,
    private val body: Any?,
    private val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener?,
    private val accountManager: AccountManager? = null
) : Request<T>(method, url, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = mutableMapOf("User-Agent" to VolleySingleton.USER_AGENT_STRING)
        accountManager?.token?.let { headers["Authorization"] = "Token $it" }
        return headers
    }

    override fun getBodyContentType() = "application/json; charset=utf-8"

    override fun getBody(): ByteArray? = body?.let { gson.toJson(it).toByteArray() }

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> =
        Response.success(gson.fromJson(String(response.data, Charsets.UTF_8), responseClass), HttpHeaderParser.parseCacheHeaders(response))

    override fun deliverResponse(response: T) {
        listener.onResponse(response)
    }
}

class EGuideListRequest(backend: Backend, context: Context, errorListener: Response.ErrorListener?,
                        params: Map<String, String>, listener: Response.Listener<EGuideListResponse>) :
    GsonRequest<EGuideListResponse>(Method.GET, backend.prependBaseUrl("api/eguides/?" + params.map { "${it.key}=${Uri.encode(it.value)}" }.joinToString("&")),
            EGuideListResponse::class.java, null, listener, errorListener, AccountManager(context))

class LoginRequest(backend: Backend, username: String, password: String,
                   listener: Response.Listener<LoginResponse>, errorListener: Response.ErrorListener?) :
    GsonRequest<LoginResponse>(Method.POST, backend.prependBaseUrl("api/login/"), LoginResponse::class.java,
            mapOf("username" to username, "password" to password), listener, errorListener)

class EGuideContentRequest(url: String, errorListener: Response.ErrorListener?,
                           listener: Response.Listener<EGuideContent>, accountManager: AccountManager) :
    GsonRequest<EGuideContent>(Method.GET, url, EGuideContent::class.java, null, listener, errorListener, accountManager)

class EGuideCurrentVersionRequest(backend: Backend, eGuideSlug: String, errorListener: Response.ErrorListener?,
                                  listener: Response.Listener<EGuideMeta>, accountManager: AccountManager) :
    GsonRequest<EGuideMeta>(Method.GET, backend.prependBaseUrl("api/eguides/$eGuideSlug/current_version/"),
            EGuideMeta::class.java, null, listener, errorListener, accountManager)
