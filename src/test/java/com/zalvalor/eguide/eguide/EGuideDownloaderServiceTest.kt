package com.zalvalor.eguide.eguide

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class EGuideDownloaderServiceTest : AppTest() {
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val directory get() = getEGuideDirectory(app, "birds")
    private val paths get() = app.database.getDownloadedContentDao().getPaths("birds")
    private val finished get() = shadowOf(app).broadcastIntents.filter { it.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED }
        .map { it.getStringExtra("eguide-slug") + " " + it.getBooleanExtra("success", false) }

    private fun start(intent: Intent = EGuideDownloaderService.createIntent(app, "birds")) =
        Robolectric.buildService(EGuideDownloaderService::class.java, intent).create().startCommand(0, 1)

    private fun download(skipExistingImages: Boolean = false): String {
        val count = finished.size
        start(EGuideDownloaderService.createIntent(app, "birds", skipExistingImages))
        idleUntil { finished.size > count }
        return finished.last()
    }

    private fun notification(id: Int): Notification? = shadowOf(notificationManager).getNotification(id)

    private fun text(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun waitForMetaRequests(count: Int) = idleUntil(idle = false) { requests("/api/eguides/birds/current_version/") == count }

    private fun imageRequests() = listOf(requests("/media/robin.png"), requests("/media/wren.png"))

    @Test
    fun downloadsAnEGuideForOfflineUse() {
        logIn("alice", "wonderland")
        app.eGuideLoader.loadEGuideAsync("birds", null) { _, _ -> }
        idleUntil { app.eGuideLoader.eGuideCache["birds"] != null }
        start()
        waitForMetaRequests(2)
        assertEquals(app.getString(R.string.downloading_eguide), text(1))
        idleUntil { finished.isNotEmpty() }

        assertEquals(listOf("birds true"), finished)
        val files = listOf("media/robin.png", "media/wren.png", "content.json", "meta.json").map { File(directory, it).path }
        assertEquals(files.sorted(), paths.sorted())
        assertTrue(files.all { File(it).isFile })
        assertNull(app.eGuideLoader.eGuideCache["birds"])
        assertEquals(2, app.eGuideLoader.loadSavedEGuide("birds").second.versionNumber)
        assertNull(notification(1))
        assertEquals(app.getString(R.string.eguide_downloaded, "birds"), text(2))
        assertEquals(HomeActivity.createIntent(app, "birds").toUri(0), shadowOf(notification(2)!!.contentIntent).savedIntent.toUri(0))

        File(directory, "media/wren.png").delete()
        download(skipExistingImages = true)
        assertEquals(listOf(1, 2), imageRequests())
        download()
        assertEquals(listOf(2, 3), imageRequests())
    }

    @Test
    fun failuresEndInAMessageAndNoSuccess() {
        start(Intent(app, EGuideDownloaderService::class.java))
        settle()
        assertNull(notification(1))

        logIn("bob", "builder")
        assertEquals("birds false", download())
        assertEquals("You do not have access to this eGuide.", text(2))
        // An address that answers with an image instead of the meta.
        setBackendUrl(server.baseUrl + "media/logo.png?")
        assertEquals("birds false", download())
        assertEquals(app.getString(R.string.unknown_error), text(2))
    }

    @Test
    fun cancelStopsOnlyItsDownloadAndDeletesItsContent() {
        logIn("alice", "wonderland")
        // The download waits for the main looper to deliver each response: the cancels land mid-download.
        start()
        waitForMetaRequests(1)
        EGuideDownloaderService.cancelDownload(app, "trees")
        idleUntil { finished.isNotEmpty() }
        notificationManager.cancelAll()

        start()
        waitForMetaRequests(2)
        notification(1)!!.actions[0].actionIntent.apply { assertTrue(shadowOf(this).isImmutable) }.send()
        idleUntil { finished.size == 2 }
        assertEquals(listOf("birds true", "birds false"), finished)
        assertEquals(listOf<String>(), paths)
        assertTrue(directory.walk().none { it.isFile })
        assertNull(notification(2))
    }
}
