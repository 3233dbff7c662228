package com.zalvalor.eguide.analytics

import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.requests.GsonRequest

data class AnalyticsEvent(val modelName: String, val objectId: Int, val action: String) {
    companion object {
        fun createAction(model: BaseModel, action: String) = AnalyticsEvent(model.modelName, model.id, action)
    }
}

class AnalyticsRequest(backend: Backend, event: AnalyticsEvent) :
    GsonRequest<AnalyticsEvent>(Request.Method.POST, backend.prependBaseUrl("api/analytics/"), AnalyticsEvent::class.java,
            event, Response.Listener { }, null)
