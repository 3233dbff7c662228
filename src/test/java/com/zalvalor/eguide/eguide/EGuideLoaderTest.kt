package com.zalvalor.eguide.eguide

import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.utils.gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class EGuideLoaderTest : AppTest() {
    private val loader get() = app.eGuideLoader

    private fun requests(path: String) = server.requestedPaths.count { it == path }

    private fun load(slug: String = "birds"): Pair<EGuideContent, EGuideMeta> {
        var loaded: Pair<EGuideContent, EGuideMeta>? = null
        loader.loadEGuideAsync(slug, null) { content, meta -> loaded = Pair(content, meta) }
        idleUntil { loaded != null }
        return loaded!!
    }

    private fun save(content: EGuideContent, meta: EGuideMeta) {
        getEGuideContentFile(app, content.slug).apply { parentFile!!.mkdirs() }.writeText(gson.toJson(content))
        getEGuideMetaFile(app, content.slug).writeText(gson.toJson(meta))
    }

    @Test
    fun loadsTheCurrentVersionThenServesItFromTheCache() {
        logIn("alice", "wonderland")
        val (content, meta) = load()
        assertEquals("Birds of the Park", content.name)
        assertEquals(listOf("media/robin.png", "media/wren.png"), content.images)
        assertEquals(2, meta.versionNumber)
        assertNotNull(loader.eGuideCache["birds"])

        // The tracking id went to the analytics: events for this eguide carry it.
        app.analytics.trackEvent("Test", "ui_action", "open", "Birds", "birds")
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.contains("tracking_id=UA-12345-1"))

        var cached: EGuideContent? = null
        loader.loadEGuideAsync("birds", null) { c, _ -> cached = c }
        assertEquals(content, cached)
        assertEquals(1, requests("/api/eguides/birds/current_version/"))

        loader.removeFromCache("birds")
        load()
        assertEquals(2, requests("/api/eguides/birds/current_version/"))
    }

    @Test
    fun loadsAtOnceShareOneRequestAndErrorsReachEveryListener() {
        logIn("alice", "wonderland")
        val loaded = mutableListOf<EGuideContent>()
        repeat(2) { loader.loadEGuideAsync("birds", null) { c, _ -> loaded.add(c) } }
        idleUntil { loaded.size == 2 }
        assertEquals(1, requests("/api/eguides/birds/current_version/"))
        assertEquals(1, requests("/api/eguides/birds/versions/2/content/"))

        val errors = mutableListOf<VolleyError>()
        repeat(2) { loader.loadEGuideAsync("trees", Response.ErrorListener { errors.add(it) }) { _, _ -> } }
        idleUntil { errors.size == 2 }
        assertEquals(401, errors[0].networkResponse.statusCode)
        // The failed load is over, so the next one asks the server again.
        val asked = requests("/api/eguides/trees/current_version/")
        loader.loadEGuideAsync("trees", Response.ErrorListener { errors.add(it) }) { _, _ -> }
        idleUntil { errors.size == 3 }
        assertTrue(requests("/api/eguides/trees/current_version/") > asked)
    }

    @Test
    fun aDownloadedEGuideIsReadFromItsFilesAndAnUnreadableOneFromTheNetwork() {
        logIn("alice", "wonderland")
        save(EGuideContent("birds", "Saved birds", "UA-1", listOf()), EGuideMeta("saved", 1, 9, "2026-01-01"))
        assertEquals("Saved birds", load().first.name)
        assertEquals(0, requests("/api/eguides/birds/current_version/"))

        loader.removeFromCache("birds")
        getEGuideContentFile(app, "birds").writeText("{not json")
        assertEquals("Birds of the Park", load().first.name)
        assertEquals(1, requests("/api/eguides/birds/current_version/"))
    }

    @Test
    fun aDraftIsAlwaysFetchedFromTheDraftUrl() {
        logIn("alice", "wonderland")
        save(EGuideContent("birds", "Saved birds", "UA-1", listOf()), EGuideMeta("saved", 1, 9, "2026-01-01"))
        app.eGuideManager.draftEGuides.add("birds")

        val (content, meta) = load()
        assertEquals("Birds of the Park (draft)", content.name)
        assertEquals(app.eGuideManager.backend.getEguideDraftVersion("birds"), meta.url)
        assertEquals(1, requests("/api/eguides/birds/draft/"))
    }

    @Test
    fun cancelDropsThePendingRequests() {
        logIn("alice", "wonderland")
        var answered = false
        loader.loadEGuideAsync("birds", Response.ErrorListener { answered = true }) { _, _ -> answered = true }
        loader.cancel()
        settle()
        assertEquals(false, answered)
        assertNull(loader.eGuideCache["birds"])
    }

    @Test
    fun checkContentUpdateTellsOnlyOfANewerVersion() {
        logIn("alice", "wonderland")
        val updates = mutableListOf<EGuideMeta>()
        loader.checkContentUpdate("birds") { updates.add(it) }
        settle()
        assertEquals(listOf<EGuideMeta>(), updates)

        for (saved in listOf(2, 1)) {
            save(EGuideContent("birds", "Birds", null, listOf()), EGuideMeta("saved", saved, 9, ""))
            loader.checkContentUpdate("birds") { updates.add(it) }
            idleUntil { requests("/api/eguides/birds/current_version/") == 3 - saved }
            settle()
        }
        assertEquals(listOf(2), updates.map { it.versionNumber })

        // A failed request says nothing either.
        logIn("bob", "builder")
        loader.checkContentUpdate("birds") { updates.add(it) }
        idleUntil { requests("/api/eguides/birds/current_version/") == 3 }
        settle()
        assertEquals(1, updates.size)
    }
}
