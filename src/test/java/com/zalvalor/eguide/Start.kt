package com.zalvalor.eguide

import android.widget.Button
import android.widget.EditText
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.LoginActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, against the back end replacement loaded with
 * stubs/backend.json: the launcher LoginActivity for the eguide -Dslug, logging in as -Dusername
 * with -Dpassword when they are given, then the screen it opens. It prints what the user sees.
 * Not a test: run it with `mvn test -Dtest=Start -Dslug=birds -Dusername=alice -Dpassword=wonderland`.
 */
class Start : AppTest() {

    @Test
    fun start() {
        println("Back end replacement at ${server.baseUrl}")
        val login = Robolectric.buildActivity(LoginActivity::class.java,
                LoginActivity.createIntent(app, System.getProperty("slug"))).setup().get()
        Thread.sleep(500)
        settle()
        println("LoginActivity: title \"${login.title}\"")
        val username = System.getProperty("username") ?: return
        login.findViewById<EditText>(R.id.editUsername).setText(username)
        login.findViewById<EditText>(R.id.editPassword).setText(System.getProperty("password", ""))
        login.findViewById<Button>(R.id.btnLogin).performClick()
        Thread.sleep(500)
        settle()
        val fieldError = login.findViewById<EditText>(R.id.editPassword).error ?: login.findViewById<EditText>(R.id.editUsername).error
        println("Logging in as $username: message \"${ShadowToast.getTextOfLatestToast()}\", form error \"$fieldError\"")
        val next = shadowOf(login).nextStartedActivity ?: return
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        Thread.sleep(500)
        settle()
        println("HomeActivity: title \"${home.title}\"")
    }
}
