package com.zalvalor.eguide

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.utils.parseNetworkError

abstract class BaseActivity : Activity(), Response.ErrorListener {

    val megApplication: MegApplication
        get() = application as MegApplication

    val eGuideSlug: String
        get() = intent.getStringExtra("eguide-slug") ?: throw EGuideManager.NoSelectedEGuide()

    fun sendRequest(request: Request<*>) {
        megApplication.volley.requestQueue.add(request)
    }

    override fun onErrorResponse(error: VolleyError) {
        val message = parseNetworkError(error, this) ?: getString(R.string.unknown_error)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun setProgressVisible(visible: Boolean, viewId: Int) {
        findViewById<View>(viewId).visibility = if (visible) View.GONE else View.VISIBLE
        findViewById<View>(R.id.progress).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
