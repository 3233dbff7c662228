package com.zalvalor.eguide.api

class Backend(val baseUrl: String) {

    fun prependBaseUrl(path: String) = baseUrl + path

    fun getEguideDraftVersion(eGuideSlug: String) = prependBaseUrl("api/eguides/$eGuideSlug/draft/")
}
