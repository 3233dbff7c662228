package com.zalvalor.eguide.eguide

import androidx.core.app.NotificationManagerCompat

class EGuideProgressCallback(val notificationManager: NotificationManagerCompat, val service: EGuideDownloaderService) {

    fun onProgress(done: Int, total: Int) {
        service.notificationBuilder.setProgress(total, done, false)
        notificationManager.notify(1, service.notificationBuilder.build())
    }
}
