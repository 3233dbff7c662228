package com.zalvalor.eguide.eguide

import android.content.Context
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import java.io.File

typealias EGuideContentAndMeta = Pair<EGuideContent, EGuideMeta>

fun getEGuideDirectory(context: Context, eGuideSlug: String) = File(context.filesDir, "eguides/$eGuideSlug")

fun getEGuideContentFile(context: Context, eGuideSlug: String) = File(getEGuideDirectory(context, eGuideSlug), "content.json")

fun getEGuideMetaFile(context: Context, eGuideSlug: String) = File(getEGuideDirectory(context, eGuideSlug), "meta.json")
