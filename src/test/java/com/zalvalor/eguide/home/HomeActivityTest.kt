package com.zalvalor.eguide.home

import com.zalvalor.eguide.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class HomeActivityTest : AppTest() {

    @Test
    fun opensTheEGuideAndShowsItsName() {
        logIn("alice", "wonderland")
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "birds")).setup().get()
        idleUntil { activity.title == "Birds of the Park" }
    }

    @Test
    fun aFailedLoadShowsTheServersMessage() {
        Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "birds")).setup()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Authentication credentials were not provided.", ShadowToast.getTextOfLatestToast())
    }
}
