package com.zalvalor.eguide.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity

class HomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            title = eGuide.name
        }
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, HomeActivity::class.java).putExtra("eguide-slug", eGuideSlug)
        }
    }
}
