package com.zalvalor.eguide.login

import android.content.Context
import com.zalvalor.eguide.api.models.LoginResponse

class AccountManager(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    val token: String?
        get() = preferences.getString("token", null)

    fun setUserLoggedIn(loginResponse: LoginResponse) {
        preferences.edit().putString("token", loginResponse.token).apply()
    }
}
