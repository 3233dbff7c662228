package com.zalvalor.eguide.eguide

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class EGuideDownloaderServiceTest : AppTest() {
    private val finished = mutableListOf<Intent>()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val directory get() = getEGuideDirectory(app, "birds")
    private val dao get() = app.database.getDownloadedContentDao()

    @Before
    fun listenForFinishedDownloads() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finished.add(intent)
            }
        }, IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED))
    }

    private fun start(intent: Intent) {
        Robolectric.buildService(EGuideDownloaderService::class.java, intent).create().startCommand(0, 1)
    }

    private fun download(slug: String, skipExistingImages: Boolean = false): Intent {
        val count = finished.size
        start(EGuideDownloaderService.createIntent(app, slug, skipExistingImages))
        idleUntil { finished.size > count }
        return finished.last()
    }

    private fun notification(id: Int): Notification? = shadowOf(notificationManager).getNotification(id)

    private fun text(id: Int) = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun requests(path: String) = server.requestedPaths.count { it == path }

    private fun waitForMetaRequest(count: Int) =
        idleUntil(idle = false) { requests("/api/eguides/birds/current_version/") == count }

    @Test
    fun downloadsAnEGuideForOfflineUse() {
        logIn("alice", "wonderland")
        app.eGuideLoader.loadEGuideAsync("birds", null) { _, _ -> }
        idleUntil { app.eGuideLoader.eGuideCache["birds"] != null }

        start(EGuideDownloaderService.createIntent(app, "birds"))
        idleUntil(idle = false) { notification(1) != null }
        assertEquals(app.getString(R.string.downloading_eguide), text(1))
        assertEquals(app.getString(R.string.cancel), notification(1)!!.actions[0].title)
        idleUntil { finished.isNotEmpty() }

        assertTrue(finished[0].getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false))
        assertEquals("birds", finished[0].getStringExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SLUG))
        val files = listOf("media/robin.png", "media/wren.png", "content.json", "meta.json").map { File(directory, it).path }
        assertTrue(files.all { File(it).isFile })
        assertEquals(files.sorted(), dao.getPaths("birds").sorted())
        assertNull(app.eGuideLoader.eGuideCache["birds"])
        assertTrue(app.eGuideLoader.isEGuideDownloaded("birds"))
        assertEquals(2, app.eGuideLoader.loadSavedEGuide("birds").second.versionNumber)

        assertNull(notification(1))
        assertEquals(app.getString(R.string.eguide_downloaded, "birds"), text(2))
        val toOpen = shadowOf(notification(2)!!.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, toOpen.component?.className)
        assertEquals("birds", toOpen.getStringExtra("eguide-slug"))
    }

    @Test
    fun skipExistingImagesFetchesOnlyTheMissingOnes() {
        logIn("alice", "wonderland")
        download("birds")
        File(directory, "media/wren.png").delete()

        download("birds", skipExistingImages = true)
        assertEquals(listOf(1, 2), listOf(requests("/media/robin.png"), requests("/media/wren.png")))
        download("birds")
        assertEquals(listOf(2, 3), listOf(requests("/media/robin.png"), requests("/media/wren.png")))
    }

    @Test
    fun failuresEndInAMessageAndNoSuccess() {
        start(Intent(app, EGuideDownloaderService::class.java))
        settle()
        assertNull(notification(1))
        assertTrue(finished.isEmpty())

        logIn("bob", "builder")
        assertFalse(download("birds").getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, true))
        assertEquals("You do not have access to this eGuide.", text(2))

        // An address that answers with an image instead of the eguide's meta.
        setBackendUrl(server.baseUrl + "media/logo.png?")
        assertFalse(download("birds").getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, true))
        assertEquals(app.getString(R.string.unknown_error), text(2))
    }

    @Test
    fun cancelStopsTheDownloadAndDeletesItsContent() {
        logIn("alice", "wonderland")
        download("birds")
        notificationManager.cancelAll()

        // The downloader waits for each response until the main looper runs, so the cancel lands
        // mid-download.
        start(EGuideDownloaderService.createIntent(app, "birds"))
        waitForMetaRequest(2)
        notification(1)!!.actions[0].actionIntent.send()
        idleUntil { finished.size == 2 }

        assertFalse(finished[1].getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, true))
        assertEquals(listOf<String>(), dao.getPaths("birds"))
        assertFalse(directory.walk().any { it.isFile })
        assertNull(notification(2))
    }

    @Test
    fun aCancelForAnotherEGuideIsIgnored() {
        logIn("alice", "wonderland")
        start(EGuideDownloaderService.createIntent(app, "birds"))
        waitForMetaRequest(1)
        EGuideDownloaderService.cancelDownload(app, "trees")
        idleUntil { finished.isNotEmpty() }
        assertTrue(finished[0].getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false))
    }
}
