package com.cleversolutions.ads.mediation

import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.BannerManager

/**
 * Agent of a banner network: its view, the requested and the loaded size, and the refresh timer
 * that runs while the banner is shown.
 */
abstract class MediationBannerAgent @JvmOverloads constructor(
    var isRefreshable: Boolean = true,
    timeoutMultiplier: Int = 3
) : MediationAgent(timeoutMultiplier) {

    abstract val view: View?

    /** The size the manager asks for. */
    val size: AdSize
        get() = manager?.host?.getBannerSize() ?: AdSize.getDefault()

    var loadedSize: AdSize = AdSize.getDefault()

    /** The size asked for at the last request: an ad cached at another size is not shown. */
    var requestedSize: AdSize? = null

    /** Index of the loaded size among the candidates; negative while none fits. */
    var loadedSizeIndex = -1

    private var visibleTimer: CASJob? = null

    /** The view in the banner container, which the adapter may let go of before it is taken out. */
    private var attachedView: View? = null

    /**
     * The largest candidate (width, height in dp) that fits the requested size. None fitting
     * reports a wrong size and gives -1.
     */
    fun findClosestSize(candidates: Array<Point>): Int {
        val requested = size
        var best = -1
        for (i in candidates.indices) {
            val c = candidates[i]
            if (c.x <= requested.width && c.y <= requested.height &&
                (best < 0 || c.x * c.y > candidates[best].x * candidates[best].y)
            ) best = i
        }
        loadedSizeIndex = best
        if (best < 0) {
            onAdWrongSize()
        } else {
            val c = candidates[best]
            loadedSize = AdSize(c.x, c.y)
        }
        return best
    }

    /**
     * Picks among BANNER (0), LEADERBOARD (1) and MEDIUM_RECTANGLE (2); false when none fits.
     */
    fun validateSize(): Boolean =
        findClosestSize(Array(STANDARD_SIZES.size) { Point(STANDARD_SIZES[it].width, STANDARD_SIZES[it].height) }) >= 0

    fun onAdWrongSize() {
        CASHandler.post(0, AgentCallback(ACTION_WRONG_SIZE))
    }

    /** Seconds the banner stays before the next one is loaded. */
    open fun onRefreshed(): Float = adSettings.bannerRefreshInterval.toFloat()

    override fun requestAd() {
        log("Request banner $loadedSize")
    }

    override fun showAd() {
        attachView()
        onAdShown()
        CASHandler.post(0, AgentCallback(ACTION_START_TIMER, this))
    }

    open fun hideAd() {
        visibleTimer?.cancel()
        visibleTimer = null
        detachView()
    }

    /** Puts the view into the banner container of the manager, on the main thread. */
    fun attachView() {
        CASHandler.main {
            val view = view ?: return@main
            val container = manager?.callback as? ViewGroup ?: return@main
            if (view.parent === container) return@main
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view, FrameLayout.LayoutParams(
                loadedSize.widthPixels(container.context), loadedSize.heightPixels(container.context),
                Gravity.CENTER
            ))
            attachedView = view
        }
    }

    fun detachView() {
        val view = attachedView ?: view ?: return
        attachedView = null
        CASHandler.main(0, AgentCallback(ACTION_REMOVEVIEW, view))
    }

    fun startVisibleTimer() {
        visibleTimer?.cancel()
        if (isRefreshable)
            visibleTimer = CASHandler.post((onRefreshed() * 1000).toLong(), AgentCallback(ACTION_CHECK_TIMER, this))
    }

    fun checkVisibleTimer() {
        visibleTimer = null
        if (isVisible) (manager as? BannerManager)?.refresh(this)
    }

    private companion object {
        val STANDARD_SIZES = arrayOf(AdSize.BANNER, AdSize.LEADERBOARD, AdSize.MEDIUM_RECTANGLE)
    }
}
