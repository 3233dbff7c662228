package com.zalvalor.eguide.api

import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

fun ImageView.setNetworkImage(imageLoader: ImageLoader, url: String, errorListener: Response.ErrorListener, maxWidth: Int) {
    imageLoader.get(url, object : ImageLoader.ImageListener {
        override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
            response.bitmap?.let { setImageBitmap(it) }
        }

        override fun onErrorResponse(error: VolleyError) {
            errorListener.onErrorResponse(error)
        }
    }, maxWidth, 0)
}
