/*
 * Reports usage to Firebase Analytics and, for viewed models, to the app's own backend.
 * Construction stamps three fixed user properties on the Firebase instance. trackEvent and
 * trackScreen each build a Bundle of string parameters and log it under an event name. trackView
 * turns a BaseModel into an AnalyticsEvent and queues an AnalyticsRequest for the current backend
 * host on the shared Volley queue.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.os.Bundle
import com.android.volley.RequestQueue
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseModel
import timber.log.Timber

/**
 * The context is used only to obtain the FirebaseAnalytics instance; api supplies the host and
 * queue carries the requests, both used only by trackView.
 */
class AnalyticsTracker(context: Context, val api: ApiManager, val queue: RequestQueue) {
  val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

  init {
    // Firebase attaches user properties to events logged after they are set, so these fixed values
    // reach every event from this tracker.
    tracker.setUserProperty(TRACKER_BRANCH_NAME, "6.1.1")
    tracker.setUserProperty(TRACKER_FLAVOR, "productionNMH")
    tracker.setUserProperty(TRACKER_BUILD_TYPE, "release")
  }

  /**
   * action becomes the Firebase event name, and the other arguments become parameters of that
   * event.
   */
  fun trackEvent(screenName: String, category: String, action: String, label: String, extras: Map<String, String> = mapOf()) {
    Timber.d("Tracker Event $action ($label) in $screenName")
    val bundle = Bundle()
    bundle.putString(TRACKER_SCREEN_NAME, screenName)
    bundle.putString("category", category)
    bundle.putString("label", label)
    // Extras are written after the fixed keys, so an extra named "category", "label" or
    // screen_name overwrites the value set just above.
    for (extra in extras)
      bundle.putString(extra.key, extra.value)
    tracker.logEvent(action, bundle)
  }

  fun updateUserProperties(properties: Map<String, String>) {
    for (property in properties)
      tracker.setUserProperty(property.key, property.value)
  }

  /**
   * Every screen view shares the single event name ACTION_SCREEN_VIEW; screens are told apart only
   * by the screen_name parameter.
   */
  fun trackScreen(screenName: String, extras: Map<String, String> = mapOf()) {
    Timber.d("Tracker Screen view: $screenName")
    val bundle = Bundle()
    bundle.putString(TRACKER_SCREEN_NAME, screenName)
    for (extra in extras)
      bundle.putString(extra.key, extra.value)
    tracker.logEvent(ACTION_SCREEN_VIEW, bundle)
  }

  fun trackView(obj: BaseModel) {
    val event = AnalyticsEvent.createAction(obj, "view")
    // An event whose modelName is empty is dropped without sending a request.
    if (event.modelName.isNotEmpty()) {
      val host = api.getCurrentBackend()
      val request = AnalyticsRequest(host, event)
      Timber.d("Logging event $event @ ${VolleySingleton.USER_AGENT_STRING}")
      queue.add(request)
    }
  }


  companion object {
    const val TRACKER_BRANCH_NAME = "branch_name"
    const val TRACKER_FLAVOR = "flavor"
    const val TRACKER_BUILD_TYPE = "build_type"
    const val TRACKER_SCREEN_NAME = "screen_name"

    const val TRACKER_EGUIDE_SLUG = "eguide_slug"
    const val TRACKER_SECTION_SLUG = "section_slug"

    const val CATEGORY_UI_INPUT = "ui_input"
    const val CATEGORY_UI_ACTION = "ui_action"

    const val ACTION_SCREEN_VIEW = "eguide_screen_view"
    const val ACTION_MENUITEM_CLICK = "menuitem_click"
    const val ACTION_BUTTON_CLICK = "button_click"
    const val ACTION_SEARCH = "search"

  }
}
