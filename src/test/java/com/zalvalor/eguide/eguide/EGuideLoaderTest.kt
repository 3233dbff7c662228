package com.zalvalor.eguide.eguide

import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.gson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class EGuideLoaderTest : AppTest() {
    private val loader get() = app.eGuideLoader
    private val metaRequests get() = requests("/api/eguides/birds/current_version/")

    @Before
    fun logInAlice() = logIn("alice", "wonderland")

    private fun load(): Pair<EGuideContent, EGuideMeta> {
        var loaded: Pair<EGuideContent, EGuideMeta>? = null
        loader.loadEGuideAsync("birds", null) { content, meta -> loaded = Pair(content, meta) }
        idleUntil { loaded != null }
        return loaded!!
    }

    private fun save(name: String, versionNumber: Int) {
        getEGuideContentFile(app, "birds").apply { parentFile!!.mkdirs() }.writeText(gson.toJson(EGuideContent("birds", name, null, listOf())))
        getEGuideMetaFile(app, "birds").writeText(gson.toJson(EGuideMeta("", versionNumber, 9, "")))
    }

    @Test
    fun homeScreenShowsTheLoadedEGuideOrTheError() {
        val (birds, _) = listOf("birds", "trees").map { Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, it)).setup().get() }
        idleUntil { birds.title == "Birds of the Park" }
        idleUntil { ShadowToast.getTextOfLatestToast() == "You do not have access to this eGuide." }
    }

    @Test
    fun loadsTheCurrentVersionThenServesItFromTheCache() {
        val (content, meta) = load()
        assertEquals(listOf("media/robin.png", "media/wren.png"), content.images)
        assertEquals(2, meta.versionNumber)
        // The tracking id went to the analytics.
        app.analytics.trackEvent("Test", "ui_action", "open", "Birds", "birds")
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.contains("tracking_id=UA-12345-1"))

        var cached: EGuideContent? = null
        loader.loadEGuideAsync("birds", null) { c, _ -> cached = c }
        assertEquals(content, cached)
        loader.removeFromCache("birds")
        load()
        assertEquals(2, metaRequests)
    }

    @Test
    fun loadsAtOnceShareOneLoadAndCancelOrErrorsReachEveryListener() {
        val loaded = mutableListOf<EGuideContent>()
        repeat(2) { loader.loadEGuideAsync("birds", null) { content, _ -> loaded.add(content) } }
        idleUntil { loaded.size == 2 }
        assertEquals(1, metaRequests)

        val errors = mutableListOf<VolleyError>()
        repeat(3) {
            loader.loadEGuideAsync("trees", Response.ErrorListener { errors.add(it) }) { _, _ -> }
            if (it > 0) idleUntil { errors.size > it }
        }
        assertEquals(401, errors[2].networkResponse.statusCode)

        // A cancelled load answers nobody.
        loader.removeFromCache("birds")
        loader.loadEGuideAsync("birds", Response.ErrorListener { errors.add(it) }) { content, _ -> loaded.add(content) }
        loader.cancel()
        settle()
        assertEquals(listOf(2, 3), listOf(loaded.size, errors.size))
    }

    @Test
    fun savedCopiesAreReadExceptBrokenOnesAndDrafts() {
        save("Saved birds", 1)
        assertEquals("Saved birds", load().first.name)
        assertEquals(0, metaRequests)

        loader.removeFromCache("birds")
        getEGuideContentFile(app, "birds").writeText("{not json")
        assertEquals("Birds of the Park", load().first.name)

        loader.removeFromCache("birds")
        save("Saved birds", 1)
        app.eGuideManager.draftEGuides.add("birds")
        assertEquals("Birds of the Park (draft)", load().first.name)
    }

    @Test
    fun checkContentUpdateTellsOnlyOfANewerVersion() {
        val updates = mutableListOf<Int>()
        loader.checkContentUpdate("birds") { updates.add(it.versionNumber) }
        for (saved in listOf(2, 1)) {
            settle()
            save("Birds", saved)
            loader.checkContentUpdate("birds") { updates.add(it.versionNumber) }
            idleUntil { metaRequests == 3 - saved }
        }
        logIn("bob", "builder")
        loader.checkContentUpdate("birds") { updates.add(it.versionNumber) }
        idleUntil { metaRequests > 2 }
        settle()
        assertEquals(listOf(2), updates)
    }
}
