package com.zalvalor.eguide

import com.zalvalor.eguide.home.HomeActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Not a test: it starts the app, logs in with -Dusername and -Dpassword if given, and prints what it shows.
class Start : AppTest() {

    @Test
    fun start() {
        val login = launchLogin(System.getProperty("slug"))
        settle()
        println("Login screen: ${login.title}")
        login.submit(System.getProperty("username") ?: return, System.getProperty("password", ""))
        settle()
        println("Message: ${ShadowToast.getTextOfLatestToast()}")
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity ?: return).setup().get()
        settle()
        println("Home screen: ${home.title}")
    }
}
