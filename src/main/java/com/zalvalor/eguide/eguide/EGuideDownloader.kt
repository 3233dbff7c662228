package com.zalvalor.eguide.eguide

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.gson
import java.io.File

// Downloads an eguide into its files for use offline, blocking the calling thread.
class EGuideDownloader(
    val backend: Backend,
    val context: Context,
    val accountManager: AccountManager,
    val requestQueue: RequestQueue,
    val downloadedContentDao: DownloadedContentDao
) {
    @Volatile
    private var cancelled = false
    private var pendingFuture: RequestFuture<*>? = null

    // The content and meta go last: the eguide counts as downloaded once all of it is there.
    fun downloadEGuide(eGuideSlug: String, skipExistingImages: Boolean, progress: EGuideProgressCallback): String {
        val meta = fetch<EGuideMeta> { EGuideCurrentVersionRequest(backend, eGuideSlug, it, it, accountManager) }
        val content = fetch<EGuideContent> { EGuideContentRequest(meta.url, it, it, accountManager) }
        val directory = getEGuideDirectory(context, eGuideSlug)
        val total = content.images.size + 1

        content.images.forEachIndexed { index, image ->
            val file = File(directory, image)
            if (!skipExistingImages || !file.exists()) {
                save(eGuideSlug, file, fetch { FileRequest(backend.prependBaseUrl(image), it) })
            }
            progress.onProgress(index + 1, total)
        }
        save(eGuideSlug, getEGuideContentFile(context, eGuideSlug), gson.toJson(content).toByteArray())
        save(eGuideSlug, getEGuideMetaFile(context, eGuideSlug), gson.toJson(meta).toByteArray())
        progress.onProgress(total, total)
        return eGuideSlug
    }

    // A fetch that is waiting ends in an error caused by CancelledException; a later step throws it.
    fun cancel() {
        synchronized(this) {
            cancelled = true
            pendingFuture?.onErrorResponse(VolleyError(CancelledException()))
        }
    }

    fun deleteEGuideContent(eGuideSlug: String, callback: (() -> Unit)?) {
        for (path in downloadedContentDao.getPaths(eGuideSlug)) {
            File(path).delete()
        }
        downloadedContentDao.delete(eGuideSlug)
        callback?.invoke()
    }

    private fun <T> fetch(createRequest: (RequestFuture<T>) -> Request<T>): T {
        val future = RequestFuture.newFuture<T>()
        synchronized(this) {
            throwIfCancelled()
            pendingFuture = future
            requestQueue.add(createRequest(future))
        }
        return future.get()
    }

    private fun save(eGuideSlug: String, file: File, data: ByteArray) {
        throwIfCancelled()
        file.parentFile.mkdirs()
        file.writeBytes(data)
        downloadedContentDao.insert(eGuideSlug, file.path)
    }

    private fun throwIfCancelled() {
        if (cancelled) throw CancelledException()
    }

    private class FileRequest(url: String, private val future: RequestFuture<ByteArray>) :
        Request<ByteArray>(Method.GET, url, future) {

        override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> = Response.success(response.data, null)

        override fun deliverResponse(response: ByteArray) {
            future.onResponse(response)
        }
    }

    class CancelledException : Exception("The download was cancelled")
}
