package com.zalvalor.eguide.home

import com.zalvalor.eguide.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class HomeActivityTest : AppTest() {

    private fun open() = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "birds")).setup().get()

    @Test
    fun opensTheEGuideAndShowsItsName() {
        open()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Authentication credentials were not provided.", ShadowToast.getTextOfLatestToast())

        logIn("alice", "wonderland")
        val activity = open()
        idleUntil { activity.title == "Birds of the Park" }
    }
}
