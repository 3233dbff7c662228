package com.zalvalor.eguide.analytics

import android.widget.Button
import android.widget.EditText
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.Institution
import com.zalvalor.eguide.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : AppTest() {

    private fun logged() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun loginScreenTracksItsEvents() {
        assertEquals(listOf("setUserProperty branch_name=6.1.1", "setUserProperty flavor=productionNMH",
                "setUserProperty build_type=release"), logged())
        app.analytics.addEGuideTrackingId("birds", "UA-12345-1")
        val activity = Robolectric.buildActivity(LoginActivity::class.java, LoginActivity.createIntent(app, "birds")).setup().get()
        activity.findViewById<EditText>(R.id.editUsername).setText("alice")
        activity.findViewById<EditText>(R.id.editPassword).setText("wonderland")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        idleUntil { activity.isFinishing }

        val events = logged().filter { it.startsWith("logEvent") }
        assertEquals(listOf("logEvent button_click", "logEvent login"), events.map { it.substringBefore(" Bundle") })
        for ((event, label) in events.zip(listOf("Log in", "Login"))) {
            for (entry in listOf("screen_name=LoginActivity", "category=ui_action", "label=$label",
                    "eguide_slug=birds", "tracking_id=UA-12345-1")) {
                assertTrue(event, event.contains(entry))
            }
        }
    }

    @Test
    fun trackerLogsScreensPropertiesAndExtras() {
        val tracker = app.analytics.tracker
        tracker.trackScreen("Home", mapOf("eguide_slug" to "birds"))
        tracker.updateUserProperties(mapOf("city" to "Oslo", "lang" to "nb"))
        tracker.trackEvent("Home", "ui_action", "search", "Find", mapOf("label" to "Replaced"))

        val logged = logged().drop(3)
        assertTrue(logged[0].startsWith("logEvent eguide_screen_view"))
        assertTrue(logged[0].contains("screen_name=Home") && logged[0].contains("eguide_slug=birds"))
        assertEquals(listOf("setUserProperty city=Oslo", "setUserProperty lang=nb"), logged.subList(1, 3))
        assertTrue(logged[3].contains("label=Replaced") && !logged[3].contains("Find"))
    }

    @Test
    fun trackViewPostsViewsOfModelsWithAModelName() {
        val tracker = app.analytics.tracker
        tracker.trackView(BaseModel(7))
        tracker.trackView(EGuide(1, "birds", "Birds of the Park", Institution(null), null, null, null))
        idleUntil { server.analyticsEvents.isNotEmpty() }
        settle()

        assertEquals(1, server.analyticsEvents.size)
        val event = server.analyticsEvents[0]
        assertEquals("eguide", event.get("model_name").asString)
        assertEquals(1, event.get("object_id").asInt)
        assertEquals("view", event.get("action").asString)
    }
}
