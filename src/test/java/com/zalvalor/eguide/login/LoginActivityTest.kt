package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    private fun launch(slug: String?, next: Intent? = null) =
        Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(app, slug, next)).setup().get()

    private fun LoginActivity.submit(username: String, password: String) {
        findViewById<EditText>(R.id.editUsername).setText(username)
        findViewById<EditText>(R.id.editPassword).setText(password)
        findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun loginOpensTheSelectedEGuide() {
        val activity = launch("birds")
        app.eGuideLoader.eGuideCache.put("trees", Pair(EGuideContent("trees", "Trees", null, listOf()), EGuideMeta("", 1, 9, "")))

        activity.submit("alice", "wonderland")
        idleUntil { activity.isFinishing }

        assertNotNull(app.accountManager.token)
        assertEquals(0, app.eGuideLoader.eGuideCache.size())
        assertEquals(app.getString(R.string.logged_in_success), ShadowToast.getTextOfLatestToast())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, started.component?.className)
        assertEquals("birds", started.getStringExtra("eguide-slug"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun loginWithoutASlugForwardsTheNextIntent() {
        val next = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = launch(null, next)

        activity.submit("bob", "builder")
        idleUntil { activity.isFinishing }

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertFalse(started.categories.contains(Intent.CATEGORY_LAUNCHER))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun loginErrorsShowOnTheFormOrAsAMessage() {
        val activity = launch("birds")
        val username = activity.findViewById<EditText>(R.id.editUsername)
        val password = activity.findViewById<EditText>(R.id.editPassword)
        val form = activity.findViewById<View>(R.id.loginForm)

        activity.submit("", "wonderland")
        assertEquals(app.getString(R.string.username_prompt), username.error)
        activity.submit("alice", "")
        assertEquals(null, username.error)
        assertEquals(app.getString(R.string.password_prompt), password.error)

        // A wrong password, then an account without the selected eguide.
        for ((name, secret) in listOf("alice" to "wrong", "bob" to "builder")) {
            activity.submit(name, secret)
            assertEquals(View.GONE, form.visibility)
            idleUntil { password.error != null }
            assertEquals(app.getString(R.string.invalid_username_password), password.error.toString())
            assertEquals(View.VISIBLE, form.visibility)
        }

        setBackendUrl("http://localhost:1/")
        activity.submit("alice", "wonderland")
        idleUntil { form.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertEquals(null, password.error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun screenShowsTheSelectedEGuide() {
        val activity = launch("birds")
        idleUntil { activity.title == "Birds of the Park" && "/media/logo.png" in server.requestedPaths }

        val requestButton = activity.findViewById<View>(R.id.btnRequestLogin)
        assertEquals(View.VISIBLE, requestButton.visibility)
        requestButton.performClick()
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertArrayEquals(arrayOf("access@parkmuseum.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Access to Birds of the Park", email.getStringExtra(Intent.EXTRA_SUBJECT))

        val withoutAddress = launch("trees")
        idleUntil { withoutAddress.title == "Trees of the Park" }
        assertEquals(View.GONE, withoutAddress.findViewById<View>(R.id.btnRequestLogin).visibility)
    }
}
