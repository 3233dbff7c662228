package com.zalvalor.eguide.login

import android.content.Context
import com.zalvalor.eguide.api.models.LoginResponse

// Keeps the logged-in user's token, which the requests send.
class AccountManager(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val token: String?
        get() = preferences.getString(KEY_TOKEN, null)

    fun setUserLoggedIn(loginResponse: LoginResponse) {
        preferences.edit().putString(KEY_TOKEN, loginResponse.token).apply()
    }

    companion object {
        private const val KEY_TOKEN = "token"
    }
}
