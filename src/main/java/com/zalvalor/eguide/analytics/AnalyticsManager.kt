package com.zalvalor.eguide.analytics

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.eguide.EGuideManager

// Holds the app's tracker and the tracking id of each loaded eguide, which its events carry.
class AnalyticsManager(val tracker: AnalyticsTracker) {
    private val eGuideTrackingIds = mutableMapOf<String, String>()

    fun addEGuideTrackingId(eGuideSlug: String, trackingId: String) {
        eGuideTrackingIds[eGuideSlug] = trackingId
    }

    fun trackEvent(screenName: String, category: String, action: String, label: String, eGuideSlug: String?) {
        val extras = mutableMapOf<String, String>()
        if (eGuideSlug != null) {
            extras[AnalyticsTracker.TRACKER_EGUIDE_SLUG] = eGuideSlug
            eGuideTrackingIds[eGuideSlug]?.let { extras["tracking_id"] = it }
        }
        tracker.trackEvent(screenName, category, action, label, extras)
    }
}

fun BaseActivity.getEGuideSlugOrNull(): String? {
    return try {
        eGuideSlug
    }
    catch (ex: EGuideManager.NoSelectedEGuide) {
        null
    }
}

fun BaseActivity.trackEvent(category: String, action: String, label: CharSequence) {
    megApplication.analytics.trackEvent(javaClass.simpleName, category, action, label.toString(), getEGuideSlugOrNull())
}
