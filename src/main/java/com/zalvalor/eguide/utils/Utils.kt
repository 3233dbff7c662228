package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import com.android.volley.NoConnectionError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zalvalor.eguide.R
import java.io.File
import kotlin.reflect.KClass

// The back end's JSON and the saved files are snake_case.
val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

fun <T : Any> File.readObject(type: KClass<T>): T = reader().use { gson.fromJson(it, type.java) }

fun getRootCause(throwable: Throwable) = generateSequence(throwable) { it.cause }.last()

fun parseNetworkError(error: VolleyError, context: Context): String? {
    if (error is NoConnectionError || error is TimeoutError) {
        return context.getString(R.string.network_error)
    }
    val data = error.networkResponse?.data ?: return null
    return runCatching { gson.fromJson(String(data, Charsets.UTF_8), JsonObject::class.java)["detail"].asString }.getOrNull()
}

fun <T> doAsync(call: () -> T, uiExceptionHandler: (Exception) -> Unit, uiCallback: (T) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    Thread {
        try {
            val result = call()
            handler.post { uiCallback(result) }
        }
        catch (ex: Exception) {
            handler.post { uiExceptionHandler(ex) }
        }
    }.start()
}

fun createEmailIntent(address: String?, subject: String?, body: String?): Intent {
    return Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
}

fun View.playAnimation(animRes: Int) {
    startAnimation(AnimationUtils.loadAnimation(context, animRes))
}
