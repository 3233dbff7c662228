package com.zalvalor.eguide

import android.os.Looper
import android.preference.PreferenceManager
import backend.BackendServer
import com.zalvalor.eguide.api.requests.LoginRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the app as MegApplication joins it, against the back end replacement loaded with
 * stubs/backend.json.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
    val app: MegApplication
        get() = RuntimeEnvironment.getApplication() as MegApplication

    @Before
    fun startServer() {
        server = BackendServer(0, File("stubs/backend.json"))
        server.start()
        setBackendUrl(server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun setBackendUrl(url: String) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("backend_url", url).commit()
    }

    /**
     * Runs the main looper, where the responses arrive, until the condition holds. Without idling
     * it only waits, and what the main looper would deliver waits too.
     */
    fun idleUntil(idle: Boolean = true, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle()
            }
            Thread.sleep(5)
        }
    }

    /**
     * Lets what is under way arrive, for checks that something doesn't happen.
     */
    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun logIn(username: String, password: String) {
        var loggedIn = false
        app.volley.requestQueue.add(LoginRequest(app.eGuideManager.backend, username, password, {
            app.accountManager.setUserLoggedIn(it)
            loggedIn = true
        }, null))
        idleUntil { loggedIn }
    }
}
