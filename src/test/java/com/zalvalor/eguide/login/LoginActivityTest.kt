/*
 * Drives the login screen under Robolectric against a test back end. It checks a successful login,
 * form and server errors, and how the screen presents the eguide it was opened for. Each test
 * launches the activity through AppTest helpers and submits credentials or clicks. It then waits
 * with idleUntil for the asynchronous work and asserts on toasts, the started intent, the result
 * code, field errors and the Firebase log lines.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    @Test
    fun loginOpensTheSelectedEGuideOrTheNextIntent() {
        // Registers a tracking id for birds so the analytics events below can be checked for it.
        app.analytics.addEGuideTrackingId("birds", "UA-12345-1")
        val activity = launchLogin("birds")
        // Seeds the cache with an entry so the size check after login shows that a successful
        // login empties it.
        app.eGuideLoader.eGuideCache.put("trees", Pair(EGuideContent("trees", "", null, listOf()), EGuideMeta("", 1, 9, "")))
        activity.submit("alice", "wonderland")
        idleUntil { activity.isFinishing }
        assertNotNull(app.accountManager.token)
        assertEquals(0, app.eGuideLoader.eGuideCache.size())
        assertEquals(app.getString(R.string.logged_in_success), ShadowToast.getTextOfLatestToast())
        // Intent has no value equality, so intents are compared through their URI form.
        assertEquals(HomeActivity.createIntent(activity, "birds").toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The click and the login each log an event for the eguide.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.drop(3)
        // The stub logs each event as "logEvent NAME params", so the second space-separated word
        // is the event name.
        assertEquals(listOf("button_click", "login"), events.map { it.split(" ")[1] })
        assertTrue(events.all { "screen_name=LoginActivity" in it && "tracking_id=UA-12345-1" in it })

        // Without a slug any account logs in, and a forwarded intent goes first.
        val forwarding = launchLogin(null, Intent("next").addCategory(Intent.CATEGORY_LAUNCHER))
        forwarding.submit("bob", "builder")
        idleUntil { forwarding.isFinishing }
        // The expected intent has no category, so the URI comparison also requires the launcher
        // category to be gone from the forwarded intent.
        assertEquals(Intent("next").toUri(0), shadowOf(forwarding).nextStartedActivity.toUri(0))
    }

    @Test
    fun loginErrorsShowOnTheFormOrAsAMessage() {
        val activity = launchLogin("birds")
        val username = activity.findViewById<EditText>(R.id.editUsername)
        val password = activity.findViewById<EditText>(R.id.editPassword)
        val form = activity.findViewById<View>(R.id.loginForm)
        activity.submit("", "wonderland")
        assertEquals(app.getString(R.string.username_prompt), username.error)
        activity.submit("alice", "")
        // The second submit clears the username error left by the first.
        assertEquals(listOf(null, app.getString(R.string.password_prompt)), listOf(username.error, password.error))

        // A wrong password, then an account without the selected eguide.
        for ((name, secret) in listOf("alice" to "wrong", "bob" to "builder")) {
            activity.submit(name, secret)
            // The form hides as soon as the request starts and shows again only once the error
            // arrives.
            assertEquals(View.GONE, form.visibility)
            idleUntil { password.error != null }
            assertEquals(app.getString(R.string.invalid_username_password), password.error)
            assertEquals(View.VISIBLE, form.visibility)
        }
        // Points the app at an address the request should fail to reach, which must end in the
        // network error toast and the form shown again.
        setBackendUrl("http://localhost:1/")
        activity.submit("alice", "wonderland")
        idleUntil { form.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenShowsTheSelectedEGuide() {
        val activity = launchLogin("birds")
        // The logo must be fetched exactly once while the eguide loads.
        idleUntil { activity.title == "Birds of the Park" && requests("/media/logo.png") == 1 }
        activity.findViewById<View>(R.id.btnRequestLogin).performClick()
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(listOf("access@parkmuseum.example", "Access to Birds of the Park"),
                listOf(email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0], email.getStringExtra(Intent.EXTRA_SUBJECT)))

        val withoutAddress = launchLogin("trees")
        idleUntil { withoutAddress.title == "Trees of the Park" }
        assertEquals(View.GONE, withoutAddress.findViewById<View>(R.id.btnRequestLogin).visibility)
    }
}
