/*
 * Downloads one eGuide per started intent as a foreground service. The service shows an ongoing
 * notification, then runs EGuideDownloader synchronously on the IntentService worker thread. While
 * the download runs, a CancelListener registered for ACTION_CANCEL turns matching broadcasts into
 * downloader.cancel(). Each path ends by broadcasting ACTION_DOWNLOAD_FINISHED with a success
 * flag. On success it also posts a separate result notification that opens the guide, and on
 * failure one that shows an error message; a cancelled download deletes its content and posts no
 * result notification. The finally block always unregisters the receiver and removes the progress
 * notification.
 */
package com.zalvalor.eguide.eguide

import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.getRootCause
import com.zalvalor.eguide.utils.parseNetworkError
import io.sentry.Sentry
import java.util.concurrent.ExecutionException

/**
 * IntentService handles intents one at a time, so a second createIntent call waits until the
 * current download has finished.
 */
class EGuideDownloaderService : IntentService("eGuide Downloader") {
  /**
   * This builder is rebuilt at the start of each handled intent, and reading it before the first
   * one throws UninitializedPropertyAccessException.
   */
  lateinit var notificationBuilder: NotificationCompat.Builder

  private val TAG = "eGuide Downloader"
  /**
   * From API 31 a PendingIntent must declare either mutable or immutable; this value is used only
   * for the result notification's content intent.
   */
  val PENDING_INTENT_FLAGS =
    when {
      Build.VERSION.SDK_INT >= 31 -> PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      else -> PendingIntent.FLAG_UPDATE_CURRENT
    }

  /**
   * lazy defers the cast until first use, after the service is attached and application is
   * available.
   */
  val megApplication: MegApplication by lazy { application as MegApplication }
  val accountManager: AccountManager by lazy { megApplication.accountManager }
  val requestQueue: RequestQueue by lazy { megApplication.volley.requestQueue }
  val downloadedContentDao: DownloadedContentDao by lazy { megApplication.database.getDownloadedContentDao() }

  @Deprecated("Deprecated in Java")
  override fun onHandleIntent(intent: Intent?) {
    if (intent != null) {
      val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)
      // An intent without a slug is ignored, with no notification and no foreground start.
      if (eGuideSlug != null) {
        notificationBuilder = NotificationCompat.Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER).
                setSmallIcon(R.drawable.ic_notification_download).
                setContentTitle(getText(R.string.app_name)).
                setContentText(getText(R.string.downloading_eguide)).
                setProgress(0, 0, true).
                setOnlyAlertOnce(true).
                setOngoing(true).
                addAction(createCancelAction(eGuideSlug))

        val notification = notificationBuilder.build()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(1, notification)
        // startForeground reuses id 1 so the progress notification becomes the foreground one.
        // Result notifications use id 2, so they survive the cancel(1) in finally.
        startForeground(1, notification)
        val eGuideDownloader = EGuideDownloader(megApplication.eGuideManager.backend, this, accountManager, requestQueue, downloadedContentDao)
        val receiver: BroadcastReceiver = CancelListener(eGuideDownloader, eGuideSlug)
        // The receiver is registered before the download begins, so a cancel that arrives
        // mid-download reaches this downloader.
        registerReceiver(receiver, IntentFilter(ACTION_CANCEL))
        try {
          val skipExistingImages = intent.getBooleanExtra(EXTRA_SKIP_EXISTING_IMAGES, false)
          // This call blocks until the download ends, and the returned value fills both the
          // message text and the HomeActivity intent.
          val eGuideFile = eGuideDownloader.downloadEGuide(eGuideSlug, skipExistingImages, EGuideProgressCallback(notificationManager, this))
          megApplication.eGuideLoader.eGuideCache.remove(eGuideSlug)
          val notificationText = getString(R.string.eguide_downloaded, eGuideFile)
          val toOpen = HomeActivity.createIntent(this, eGuideFile)
          notifyUser(notificationText, toOpen, R.drawable.ic_notification_done)
          onFinishDownload(eGuideSlug, true)
          return
        }
        catch (e: ExecutionException) {
          // A cancellation can arrive wrapped in an ExecutionException, so the root cause is
          // checked. It is handled like a direct CancelledException: the content is deleted and no
          // error notification is shown.
          if (getRootCause(e) is EGuideDownloader.CancelledException) {
            eGuideDownloader.deleteEGuideContent(eGuideSlug, null)
            onFinishDownload(eGuideSlug, false)
            return
          }
          e.printStackTrace()
          Sentry.capture(e)
          // Only the direct cause is checked. For example, ExecutionException(VolleyError) gets a
          // parsed message, while any other cause, or a parse that returns null, falls back to
          // unknown_error.
          val error = e.cause as? VolleyError
          var message: String? = null
          if (error != null)
            message = parseNetworkError(error, this)
          if (message == null)
            message = getString(R.string.unknown_error)
          notifyUser(message)
          onFinishDownload(eGuideSlug, false)
        }
        catch (e: EGuideDownloader.CancelledException) {
          eGuideDownloader.deleteEGuideContent(eGuideSlug, null)
          onFinishDownload(eGuideSlug, false)
        }
        finally {
          // This runs after the success return as well as after every catch.
          unregisterReceiver(receiver)
          stopForeground(true)
          notificationManager.cancel(1)
        }
      }
    }
  }

  private fun onFinishDownload(eGuideSlug: String, success: Boolean) {
    sendBroadcast(Intent(ACTION_DOWNLOAD_FINISHED)
            .putExtra(EXTRA_DOWNLOAD_FINISHED_SUCCESS, success)
            .putExtra(EXTRA_DOWNLOAD_FINISHED_SLUG, eGuideSlug))
  }

  /**
   * The fixed id 2 means each new result notification replaces the previous one. Request code 0
   * with FLAG_UPDATE_CURRENT reuses a single PendingIntent, with the extras from the latest
   * intent.
   */
  fun notifyUser(message: CharSequence, intent: Intent? = null, icon: Int = R.drawable.ic_notification) {
    val notification =
      NotificationCompat.Builder(this, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER).
            setSmallIcon(icon).
            setContentTitle(getText(R.string.app_name)).
            setAutoCancel(true).
            setContentText(message)
    if (intent != null)
      notification.setContentIntent(PendingIntent.getActivity(this, 0, intent, PENDING_INTENT_FLAGS))
    NotificationManagerCompat.from(this).notify(2, notification.build())
  }

  fun createCancelAction(eGuideSlug: String): NotificationCompat.Action {
    // Request code 0 with FLAG_UPDATE_CURRENT keeps one cancel PendingIntent whose slug extra is
    // replaced by the latest download's slug.
    val cancelIntent = PendingIntent.getBroadcast(applicationContext, 0, createCancelIntent(eGuideSlug), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Action(0, getString(R.string.cancel), cancelIntent)
  }

  class CancelListener (val downloader: EGuideDownloader, val eGuideSlug: String) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent != null && intent.action == ACTION_CANCEL) {
        // A cancel aimed at a different slug is ignored.
        if (intent.getStringExtra(EXTRA_EGUIDE_SLUG) == eGuideSlug) {
          downloader.cancel()
        }
      }
    }
  }

  companion object {
    val EXTRA_EGUIDE_SLUG = "eguide-slug"
    val EXTRA_SKIP_EXISTING_IMAGES = "skip-existing-images"
    val ACTION_CANCEL = "com.zalvalor.eguide.eguide.EGuideDownloaderService.cancel"

    // Sent after download finished broadcast
    val ACTION_DOWNLOAD_FINISHED = "download-finish"
    val EXTRA_DOWNLOAD_FINISHED_SUCCESS = "success"
    /**
     * This key has the same string as EXTRA_EGUIDE_SLUG, so either constant reads the slug.
     */
    val EXTRA_DOWNLOAD_FINISHED_SLUG = "eguide-slug"

    fun createIntent(context: Context, eGuideSlug: String, skipExistingImages: Boolean = false): Intent {
      return Intent(context, EGuideDownloaderService::class.java).
        putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug).
        putExtra(EXTRA_SKIP_EXISTING_IMAGES, skipExistingImages)
    }

    fun createCancelIntent(eGuideSlug: String): Intent {
      return Intent(ACTION_CANCEL).
          putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }

    /**
     * The only reaction here comes from the CancelListener registered during a running download of
     * the same slug.
     */
    fun cancelDownload(context: Context, eGuideSlug: String) {
      context.sendBroadcast(createCancelIntent(eGuideSlug))
    }
  }
}
