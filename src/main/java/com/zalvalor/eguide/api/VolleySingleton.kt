package com.zalvalor.eguide.api

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import java.util.WeakHashMap

// The app's one request queue, whichever of its contexts asks, and an image loader on it.
class VolleySingleton(context: Context) {
    val requestQueue: RequestQueue = synchronized(queues) {
        queues.getOrPut(context.applicationContext) { Volley.newRequestQueue(context.applicationContext) }
    }
    val imageLoader = ImageLoader(requestQueue, object : ImageLoader.ImageCache {
        val bitmaps = LruCache<String, Bitmap>(20)

        override fun getBitmap(url: String): Bitmap? = bitmaps[url]

        override fun putBitmap(url: String, bitmap: Bitmap) {
            bitmaps.put(url, bitmap)
        }
    })

    companion object {
        const val USER_AGENT_STRING = "eGuide/6.1.1 (Android)"

        private val queues = WeakHashMap<Context, RequestQueue>()
    }
}
