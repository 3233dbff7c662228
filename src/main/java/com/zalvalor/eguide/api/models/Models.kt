package com.zalvalor.eguide.api.models

open class BaseModel(val id: Int) {
    open val modelName: String
        get() = ""
}

class Institution(val logo: String?)

class EGuide(
    id: Int,
    val slug: String,
    val name: String,
    val institution: Institution,
    val accessRequestEmailAddress: String?,
    val accessRequestEmailSubject: String?,
    val accessRequestEmailBody: String?
) : BaseModel(id) {
    override val modelName: String
        get() = "eguide"
}

data class EGuideContent(val slug: String, val name: String, val trackingId: String?, val images: List<String>)

data class EGuideMeta(val url: String, val versionNumber: Int, val formatVersion: Int, val date: String)

class LoginResponse(val token: String, val eguideSlugs: List<String>)

class EGuideListResponse(val objects: List<EGuide>)
