package com.zalvalor.eguide.analytics

import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.Institution
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : AppTest() {
    @Test
    fun trackerLogsPropertiesScreensAndExtras() {
        val tracker = app.analytics.tracker
        tracker.updateUserProperties(mapOf("city" to "Oslo"))
        tracker.trackScreen("Home", mapOf("eguide_slug" to "birds"))
        tracker.trackEvent("Home", "ui_action", "search", "Find", mapOf("label" to "Replaced"))

        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(listOf("branch_name=6.1.1", "flavor=productionNMH", "build_type=release", "city=Oslo"),
                logged.take(4).map { it.removePrefix("setUserProperty ") })
        assertTrue(logged[4].startsWith("logEvent eguide_screen_view") && "eguide_slug=birds" in logged[4])
        assertTrue("label=Replaced" in logged[5] && "Find" !in logged[5])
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
