/*
 * Tests CASBannerView and AdSize under Robolectric: banners built from layout attributes or
 * through a network, sizes in dp and pixels, clicks, hiding and showing, timed refresh, size
 * changes during a load, and orientation changes. Each test starts with an empty network registry,
 * ends by letting the library's thread settle, and waits through Looping, which advances the main
 * looper's clock. The Networks helper gives a test one named network with its activity, host and
 * event list, and bannerView reads the banner back from the content frame. ThemeWatchingApp lets
 * one test run code on the library's thread.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.os.Looper
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.Looping
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AgentStatus
import com.cleversolutions.internal.NetworkRegistry
import com.cleversolutions.internal.adapters.Networks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    @Before
    fun newProcess() = NetworkRegistry.networkMap.clear()

    @After
    fun settle() = Looping.settle()

    @Test
    fun bannerFromALayoutShowsClicksAndHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = CAS.initialize(activity, "banner.test")
        // Size id 4 and the TopCenter ordinal arrive as attribute strings, as a layout file would
        // give them; the asserts below show that id 4 becomes LEADERBOARD.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerSize, "4")
            .addAttribute(R.attr.bannerPosition, AdPosition.TopCenter.ordinal.toString())
            .build()
        val view = CASBannerView(activity, attrs)
        val events = CASTest.Events()
        view.listener = events
        activity.setContentView(view)
        // Waits for both the callback and an attached ad view, because the two need not appear in
        // the same looper step.
        Looping.until { "shown AdMob" in events.log && view.childCount > 0 }
        // The size read from the view's attributes is applied to the whole manager, not only to
        // this view.
        assertEquals(AdSize.LEADERBOARD, manager.bannerSize)
        assertEquals(AdPosition.TopCenter, view.position)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.TOP, view.gravity)

        // the network reports a click
        (manager.getMediationStatus(AdType.Banner)[0] as MediationAgent).onAdClicked()
        Looping.until { "clicked" in events.log }

        // Hiding the view removes its ad view, and showing it again logs a fresh show, which is
        // why the log is cleared in between.
        view.visibility = View.GONE
        Looping.until { view.childCount == 0 }
        events.log.clear()
        view.visibility = View.VISIBLE
        Looping.until { "shown AdMob" in events.log && view.childCount > 0 }

        (view.parent as FrameLayout).removeView(view)
        Looping.until { view.childCount == 0 }
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-port-xhdpi")
    fun sizesFollowTheScreenAndTheContainer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(320 to 50, AdSize.BANNER.width to AdSize.BANNER.height)
        assertEquals(728 to 90, AdSize.LEADERBOARD.width to AdSize.LEADERBOARD.height)
        assertEquals(300 to 250, AdSize.MEDIUM_RECTANGLE.width to AdSize.MEDIUM_RECTANGLE.height)
        assertEquals(AdSize.BANNER, AdSize.getSmartBanner(activity))
        // xhdpi means a density of 2, so 320 x 50 dp becomes 640 x 100 px.
        assertEquals(640, AdSize.BANNER.widthPixels(activity))
        assertEquals(100, AdSize.BANNER.heightPixels(activity))

        // On a 400 dp wide portrait screen the adaptive banner spans the full width at 60 dp high,
        // and it is valid in portrait only, unlike fixed sizes.
        val inScreen = AdSize.getAdaptiveBannerInScreen(activity)
        assertEquals(400 to 60, inScreen.width to inScreen.height)
        assertTrue(inScreen.isAdaptive)
        assertFalse(AdSize.BANNER.isAdaptive)
        assertTrue(inScreen.isValidOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertFalse(inScreen.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertTrue(AdSize.BANNER.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))

        // a laid-out container gives its own width; the height stays within 50 to 90
        val container = FrameLayout(activity)
        // 1400 px at density 2 is 700 dp wide; the asserted 90 is the top of the allowed height
        // range.
        container.layout(0, 0, 1400, 200)
        assertEquals(700 to 90, AdSize.getAdaptiveBannerInContainer(container).let { it.width to it.height })
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun smartBannerOnATabletIsALeaderboard() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // At 800 dp of width the smart banner is the leaderboard, where the 400 dp phone above got
        // the 320 dp banner.
        assertEquals(AdSize.LEADERBOARD, AdSize.getSmartBanner(activity))
    }

    @Test
    fun aSizeTheNetworkCannotServeIsAWrongSize() {
        val network = Networks("AppLovin")
        // The size is set before the manager is built, so the first agent ends in WrongSize with
        // that text as its error instead of loading.
        network.host.setBannerSize(AdSize.MEDIUM_RECTANGLE)
        val manager = network.manager(AdType.Banner)
        Looping.until { manager.agents[0]?.currStatus == AgentStatus.WrongSize }
        assertEquals("WrongSize", manager.agents[0]!!.error)
        assertFalse(manager.isLoaded())
    }

    @Test
    fun theShownBannerIsRefreshedAfterTheInterval() {
        val network = Networks("AdMob")
        assertEquals(listOf("shown"), network.loadAndShow(AdType.Banner))
        // 25 s in there is still only one show, because the refresh interval has not yet run out.
        Looping.forMillis(25_000)
        assertEquals(listOf("shown"), network.events)
        // 30 s by default
        Looping.until { network.events.size == 2 }
        assertEquals(listOf("shown", "shown"), network.events)
        // the new ad's view took the place of the old one
        assertEquals(1, bannerView(network).childCount)
    }

    @Test
    fun aRefreshShowsTheNextAdAtOnceWhenItIsCached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = CAS.initialize(activity, "refresh.test")
        val view = CASBannerView(activity, manager, AdPosition.BottomCenter)
        val events = CASTest.Events()
        view.listener = events
        activity.setContentView(view)
        Looping.until { "shown AdMob" in events.log }
        // AdMob is ignored from now on: Unity loads behind the shown ad
        (manager.getMediationStatus(AdType.Banner)[0] as MediationAgent).toggleIgnoreMode()
        // Waits until the second agent holds a cached ad while the first agent's ad is still on
        // screen.
        Looping.until { manager.getMediationStatus(AdType.Banner)[1]?.isAdCached() == true }
        // Clearing here leaves only what the next refresh logs; a single show by the second
        // network proves the cached ad was shown directly.
        events.log.clear()
        Looping.until { events.log.isNotEmpty() }
        assertEquals(listOf("shown Unity"), events.log)
        assertEquals(1, view.childCount)
    }

    @Test
    fun aNewSizeIsLoadedBeforeItShows() {
        val network = Networks("AdMob")
        assertEquals(listOf("shown"), network.loadAndShow(AdType.Banner))
        val view = bannerView(network)
        // The size changes while the banner is hidden, so showing it again must load an ad of the
        // new size before anything is displayed.
        view.visibility = View.GONE
        network.host.setBannerSize(AdSize.MEDIUM_RECTANGLE)
        view.visibility = View.VISIBLE
        Looping.until { network.events.size == 2 }
        assertEquals(1, view.childCount)
        // The child's layout params must carry the medium rectangle's pixel size at this density,
        // not the first size.
        val params = view.getChildAt(0).layoutParams
        assertEquals(AdSize.MEDIUM_RECTANGLE.widthPixels(view.context) to AdSize.MEDIUM_RECTANGLE.heightPixels(view.context),
            params.width to params.height)
    }

    @Test
    @Config(application = ThemeWatchingApp::class)
    fun aSizeSetWhileTheAdIsRequestedIsTheSizeThatShows() {
        val network = Networks("AdMob")
        // the size changes after the agent built its view, before its request ends
        ThemeWatchingApp.offMainThread = { network.host.setBannerSize(AdSize.MEDIUM_RECTANGLE) }
        // The hook runs at the first theme lookup off the main thread, during the background load;
        // the shown child must still take the medium rectangle's pixel size.
        assertEquals(listOf("shown"), network.loadAndShow(AdType.Banner))
        val params = bannerView(network).getChildAt(0).layoutParams
        assertEquals(AdSize.MEDIUM_RECTANGLE.widthPixels(network.activity) to AdSize.MEDIUM_RECTANGLE.heightPixels(network.activity),
            params.width to params.height)
    }

    @Test
    fun anAdaptiveBannerIsShownAgainAtTheNewOrientationsSize() {
        val network = Networks("AdMob")
        network.host.setBannerSize(AdSize.getAdaptiveBannerInScreen(network.activity))
        assertEquals(listOf("shown"), network.loadAndShow(AdType.Banner))
        val view = bannerView(network)

        // Robolectric switches the qualifiers to landscape, but the view learns of the change only
        // when the test dispatches it directly to the banner.
        RuntimeEnvironment.setQualifiers("+land")
        view.dispatchConfigurationChanged(network.activity.resources.configuration)
        // hidden at once, shown again a second later at a landscape size
        Looping.until { view.childCount == 0 }
        Looping.until { network.events.size == 2 }
        assertTrue(network.host.getBannerSize().isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
    }

    private fun bannerView(network: Networks) =
        (network.activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0) as CASBannerView
}

/** An application that runs [offMainThread] once, when a view is first built off the main thread. */
class ThemeWatchingApp : Application() {
    override fun getTheme(): Resources.Theme {
        // Only background calls count. Reading the field and then nulling it before the call means
        // the hook runs once, and later calls see null.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread?.also { offMainThread = null }?.invoke()
        return super.getTheme()
    }

    companion object {
        /**
         * Written on the test thread and read on the library's thread, so the write must be
         * visible across threads.
         */
        @Volatile
        var offMainThread: (() -> Unit)? = null
    }
}
