/*
 * Loads an eGuide's content and metadata for a slug, either from files saved on the device or over
 * the network through a shared Volley request queue, and hands the pair to callbacks.
 * loadEGuideAsync first checks a two-entry in-memory cache, then groups callers asking for the
 * same slug so that only the first one starts a load. A saved copy is read on a background thread;
 * otherwise the current metadata is fetched, then the content from that metadata's URL. On success
 * or failure every waiting listener is notified and the slug's waiting entry is dropped, and all
 * requests carry this loader as their tag so cancel stops them together.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.util.ArrayMap
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject

import io.sentry.Sentry

import timber.log.Timber

class EGuideLoader(
    val context: Context,
    val accountManager: AccountManager,
    val analytics: AnalyticsManager,
    val eGuideManager: EGuideManager
) {
    private val requestQueue: RequestQueue = VolleySingleton(context).requestQueue
    /**
     * Holds at most two slugs; putting a third evicts the least recently used one, which then
     * loads again on its next request.
     */
    internal val eGuideCache = LruCache<String, EGuideContentAndMeta>(2)
    /**
     * A key here means a load for that slug is in flight; the key is added in loadEGuideAsync and
     * removed in onEGuideLoaded or onEGuideError.
     */
    private val eGuideListeners = ArrayMap<String, MutableCollection<Pair<(eGuide: EGuideContent, meta: EGuideMeta) -> Unit, Response.ErrorListener?>>>(1)

    fun loadEGuideMetaAsync(
        eGuideSlug: String,
        errorListener: Response.ErrorListener?,
        eGuideMetaListener: (EGuideMeta) -> Unit
    ) {
        sendRequest(
            EGuideCurrentVersionRequest(
                eGuideManager.backend, eGuideSlug,
                errorListener,
                { eGuideMetaListener(it) }, accountManager
            )
        )
    }

    fun loadSavedEGuideAsync(
        slug: String
    ) {
        Timber.d("Loading saved eGuide $slug")
        // If reading the saved files throws, the slug's listeners stay registered, so the
        // non-draft download started here is what notifies them.
        doAsync(
            call = { loadSavedEGuide(slug) },
            uiExceptionHandler = { e: Exception ->
                Sentry.capture(e)
                e.printStackTrace()
                Timber.e("Failed to load eGuide from local storage. Fallback to downloading over network.")
                downloadEGuide(slug, false)
            },
            uiCallback = { result ->
                eGuideCache.put(slug, result)
                result.first.trackingId?.let {
                    analytics.addEGuideTrackingId(slug, it)
                }
                onEGuideLoaded(result)
            }
        )
    }

    fun loadEGuideAsync(
        eGuideSlug: String,
        errorListener: Response.ErrorListener?,
        onLoadListener: (eGuide: EGuideContent, meta: EGuideMeta) -> Unit
    ) {
        val cacheEntry = eGuideCache[eGuideSlug]
        if (cacheEntry != null) {
            onLoadListener(cacheEntry.first, cacheEntry.second)
        } else {
            val draftEguide = eGuideManager.isDraftEGuide(eGuideSlug)
            // A second request for a slug already loading only queues its callbacks, so no
            // duplicate request is sent.
            if (eGuideListeners.containsKey(eGuideSlug)) {
                Timber.d("eGuide $eGuideSlug already loading. Adding listener to the queue")
                eGuideListeners[eGuideSlug]!!.add(Pair(onLoadListener, errorListener))
            } else {
                Timber.d("eGuide $eGuideSlug will be loaded")
                eGuideListeners[eGuideSlug] = mutableListOf(Pair(onLoadListener, errorListener))
                // Drafts are always downloaded, even when a saved copy exists.
                if (!draftEguide && isEGuideDownloaded(eGuideSlug))
                    loadSavedEGuideAsync(eGuideSlug)
                else
                    downloadEGuide(eGuideSlug, draftEguide)
            }
        }
    }

    /**
     * Calls every success callback in the order they were added; error listeners are ignored on
     * this path.
     */
    internal fun onEGuideLoaded(content: EGuideContentAndMeta) {
        val eGuideSlug = content.first.slug

        Timber.d("eGuide finished loading: $content. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")
        if (eGuideListeners[eGuideSlug] != null) {
            for (listener in eGuideListeners[eGuideSlug]!!) {
                listener.first(content.first, content.second)
            }
        }
        // Dropping the entry lets a later request start a new load if the cache has since evicted
        // this slug.
        eGuideListeners.remove(eGuideSlug)
    }

    /**
     * Only error listeners that are not null get the error.
     */
    private fun onEGuideError(eGuideSlug: String, error: VolleyError) {
        Timber.d("eGuide loading error: $error. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")
        if (eGuideListeners[eGuideSlug] != null) {
            for (listener in eGuideListeners[eGuideSlug]!!) {
                listener.second?.onErrorResponse(error)
            }
        }
        eGuideListeners.remove(eGuideSlug)
    }

    private fun downloadEGuide(eGuideSlug: String, draftEguide: Boolean) {
        val errorListener = Response.ErrorListener {
            onEGuideError(eGuideSlug, it)
        }

        // Second stage of a download: fetches the content from the metadata's URL, then caches it
        // and records its tracking id before notifying listeners.
        fun downloadContent(eGuideMeta: EGuideMeta) {
            Timber.d("Downloading eGuide: $eGuideSlug")
            sendRequest(
                EGuideContentRequest(
                    eGuideMeta.url, errorListener,
                    { eGuideContent ->
                        Timber.d("Downloaded eGuide content: $eGuideContent")
                        eGuideCache.put(eGuideSlug, Pair(eGuideContent, eGuideMeta))
                        eGuideContent.trackingId?.let {
                            analytics.addEGuideTrackingId(eGuideSlug, it)
                        }
                        onEGuideLoaded(Pair(eGuideContent, eGuideMeta))
                    }, accountManager
                )
            )
        }

        // A draft skips the metadata request and builds its metadata locally from the backend's
        // draft value for the slug.
        if (draftEguide) {
            val eGuideMeta = EGuideMeta(
                eGuideManager.backend.getEguideDraftVersion(eGuideSlug), Int.MAX_VALUE, 9, "")
            downloadContent(eGuideMeta)
        } else {
            loadEGuideMetaAsync(eGuideSlug, errorListener) { downloadContent(it) }
        }
    }

    fun sendRequest(request: Request<*>) {
        // Tagging with this loader is what lets cancel remove these requests with cancelAll.
        request.tag = this
        requestQueue.add(request)
    }

    fun cancel() {
        requestQueue.cancelAll(this)
    }

    fun isEGuideDownloaded(eGuideSlug: String): Boolean {
        return getEGuideContentFile(context, eGuideSlug).exists()
    }

    /**
     * Throws IllegalStateException only when the content file is missing; the metadata file is not
     * checked first, so a failed read of it propagates.
     */
    fun loadSavedEGuide(eGuideSlug: String): EGuideContentAndMeta {
        if (!isEGuideDownloaded(eGuideSlug)) {
            throw IllegalStateException("eGuide $eGuideSlug is not downloaded")
        }
        val content = getEGuideContentFile(context, eGuideSlug)
        val meta = getEGuideMetaFile(context, eGuideSlug)
        return Pair(content.readObject(EGuideContent::class),
                    meta.readObject(EGuideMeta::class))
    }

    /**
     * Reads the saved version off the main thread; a failed read or a failed server request ends
     * silently with no callback.
     */
    fun checkContentUpdate(eGuideSlug: String, updateListener: (EGuideMeta) -> Unit) {
        doAsync(
            call = {
                getEGuideMetaFile(context, eGuideSlug)
                    .readObject(EGuideMeta::class).versionNumber
            },
            uiExceptionHandler = { },
            uiCallback = { current ->
                // Notify only when the server has a newer version than the saved one
                loadEGuideMetaAsync(
                    eGuideSlug, Response.ErrorListener { }
                ) { eGuideMeta ->
                    if (eGuideMeta.versionNumber > current) {
                        // Only a strictly newer server version is reported, for example saved 3
                        // and server 4 triggers this, while server 3 does not.
                        updateListener(eGuideMeta)
                    }
                }
            }
        )
    }

    /**
     * Returns the removed entry, or null if the slug was not cached.
     */
    fun removeFromCache(eGuideSlug: String) = eGuideCache.remove(eGuideSlug)
}
