package com.zalvalor.eguide.api

// An eguide back end, reached at its base URL.
class Backend(val baseUrl: String) {

    fun prependBaseUrl(path: String) = baseUrl + path

    fun getEguideDraftVersion(eGuideSlug: String) = prependBaseUrl("api/eguides/$eGuideSlug/draft/")
}
