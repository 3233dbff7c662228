package com.zalvalor.eguide

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.login.LoginActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// Runs the app as MegApplication joins it, against the back end replacement.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = BackendServer(0, File("stubs/backend.json"))
    val app get() = RuntimeEnvironment.getApplication() as MegApplication

    @Before
    fun startServer() {
        server.start()
        setBackendUrl(server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    fun setBackendUrl(url: String) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("backend_url", url).commit()
    }

    fun requests(path: String) = server.requestedPaths.count { it == path }

    // Runs the main looper, where responses arrive, until the condition holds.
    fun idleUntil(idle: Boolean = true, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun launchLogin(slug: String?, next: Intent? = null): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(app, slug, next)).setup().get()

    fun LoginActivity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.editUsername).setText(username)
        findViewById<EditText>(R.id.editPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    fun logIn(username: String, password: String) {
        val before = app.accountManager.token
        app.volley.requestQueue.add(LoginRequest(app.eGuideManager.backend, username, password, {
            app.accountManager.setUserLoggedIn(it)
        }, null))
        idleUntil { app.accountManager.token != before }
    }
}
