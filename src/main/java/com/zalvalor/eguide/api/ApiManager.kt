package com.zalvalor.eguide.api

import android.content.Context
import android.preference.PreferenceManager
import com.zalvalor.eguide.R

class ApiManager(val context: Context) {

    fun getCurrentBackend(): Backend {
        val url = PreferenceManager.getDefaultSharedPreferences(context).getString("backend_url", null)
        return Backend(url ?: context.getString(R.string.backend_url))
    }
}
