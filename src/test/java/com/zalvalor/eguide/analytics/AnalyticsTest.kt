package com.zalvalor.eguide.analytics

import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.Institution
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : AppTest() {

    private fun logged() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun loginScreenTracksItsEvents() {
        app.analytics.addEGuideTrackingId("birds", "UA-12345-1")
        val activity = launchLogin("birds")
        activity.submit("alice", "wonderland")
        idleUntil { activity.isFinishing }

        val events = logged().drop(3)
        assertEquals(listOf("logEvent button_click", "logEvent login"), events.map { it.substringBefore(" Bundle") })
        for ((event, label) in events.zip(listOf("Log in", "Login"))) {
            for (entry in listOf("screen_name=LoginActivity", "category=ui_action", "label=$label", "eguide_slug=birds", "tracking_id=UA-12345-1")) {
                assertTrue(event, event.contains(entry))
            }
        }
    }

    @Test
    fun trackerLogsPropertiesScreensAndExtras() {
        val tracker = app.analytics.tracker
        tracker.updateUserProperties(mapOf("city" to "Oslo"))
        tracker.trackScreen("Home", mapOf("eguide_slug" to "birds"))
        tracker.trackEvent("Home", "ui_action", "search", "Find", mapOf("label" to "Replaced"))

        val logged = logged()
        assertEquals(listOf("branch_name=6.1.1", "flavor=productionNMH", "build_type=release", "city=Oslo"),
                logged.take(4).map { it.removePrefix("setUserProperty ") })
        assertTrue(logged[4].startsWith("logEvent eguide_screen_view") && logged[4].contains("screen_name=Home") && logged[4].contains("eguide_slug=birds"))
        assertTrue(logged[5].contains("label=Replaced") && !logged[5].contains("Find"))
    }

    @Test
    fun trackViewPostsViewsOfModelsWithAModelName() {
        app.analytics.tracker.trackView(BaseModel(7))
        app.analytics.tracker.trackView(EGuide(1, "birds", "Birds", Institution(null), null, null, null))
        idleUntil { server.analyticsEvents.isNotEmpty() }
        settle()
        assertEquals("[{\"model_name\":\"eguide\",\"object_id\":1,\"action\":\"view\"}]", server.analyticsEvents.toString())
    }
}
