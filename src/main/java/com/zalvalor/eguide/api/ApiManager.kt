package com.zalvalor.eguide.api

import android.content.Context
import android.preference.PreferenceManager
import com.zalvalor.eguide.R

// Picks the back end: the "backend_url" setting, else the default one.
class ApiManager(val context: Context) {

    fun getCurrentBackend(): Backend {
        val url = PreferenceManager.getDefaultSharedPreferences(context).getString("backend_url", null)
        return Backend(url ?: context.getString(R.string.backend_url))
    }
}
