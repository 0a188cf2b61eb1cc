/*
 * A RelativeLayout base view that shows and hides a banner through a MediationManager, keeping one
 * bannerShowing flag in step with window attachment, visibility and orientation. Every constructor
 * ends in setup, directly or through readAttributes. setup stores the manager, applies the
 * position as gravity and passes any chosen size to the manager, then either draws an edit-mode
 * placeholder or asks to show. showIfAllowed and hideIfShown are the only callers of manager.show
 * and hideBanner, and both check the flag so repeated lifecycle events don't repeat them. Ad
 * callbacks are forwarded to listener, and onClosed and onShown also update the flag and the child
 * gravity.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base class for implement banner views
 */
abstract class InternalBannerLogic : RelativeLayout, AdCallback {

    /**
     * Reads fall back to CAS.manager while the field is null, so assigning null makes the
     * next read fetch the shared manager again.
     */
    open var manager: MediationManager? = null
        get() {
            if (field == null) {
                field = CAS.manager
            }
            return field
        }

    open var listener: AdCallback? = null

    /** Automatic refresh banner when screen orientation changed for adaptive banner size.
     * Default is `true`
     */
    open var isRefreshAdaptiveSizeWhenChangingOrientation: Boolean = true

    /**
     * Undefined is ignored and keeps the previous value. The gravity mapping is posted to the main
     * thread and reads the property rather than value, so it uses whatever position is current
     * when it runs.
     */
    open var position: AdPosition = AdPosition.TopLeft
        set(value) {
            if (value != AdPosition.Undefined) {
                field = value
                CASHandler.main {
                    val gravity = when (position) {
                        AdPosition.TopCenter -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
                        AdPosition.BottomCenter -> Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                        AdPosition.TopLeft -> Gravity.START or Gravity.TOP
                        AdPosition.TopRight -> Gravity.END or Gravity.TOP
                        AdPosition.BottomRight -> Gravity.END or Gravity.BOTTOM
                        AdPosition.BottomLeft -> Gravity.START or Gravity.BOTTOM
                        else -> Gravity.CENTER
                    }
                    setGravity(gravity)
                }
            }
        }
    /**
     * True from the moment show is requested until hideIfShown or onClosed clears it;
     * showIfAllowed checks it to avoid a second show, and handleOrientationChange acts only while
     * it is set.
     */
    private val bannerShowing = AtomicBoolean(false)

    constructor(context: Context) : super(context) {
        setup(context, null, AdPosition.Center, null)
    }

    constructor(
        context: Context, manager: MediationManager?, position: AdPosition
    ) : super(context) {
        setup(context, manager, position, null)
    }

    @SuppressLint("CustomViewStyleable")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The attribute constructors reach setup only through readAttributes, after size and
        // position are resolved from XML.
        readAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        readAttributes(context, attrs, defStyleAttr)
    }

    @SuppressLint("Recycle", "CustomViewStyleable")
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        var size: AdSize? = AdSize.getDefault()
        var position = AdPosition.Center
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyleAttr, 0
            )
            val bannerSizeIndex = typedArray.getInt(R.styleable.CASBannerView_bannerSize, 0)
            // Index 0 keeps AdSize.getDefault() and unknown indexes fall back to it; index 3
            // measures an adaptive size in this container, but in edit mode it uses BANNER
            // instead.
            if (bannerSizeIndex != 0) size = when (bannerSizeIndex) {
                1 -> AdSize.getSmartBanner(context)
                2 -> AdSize.BANNER
                3 -> if (isInEditMode()) AdSize.BANNER else AdSize.getAdaptiveBannerInContainer(this)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.getDefault()
            }
            val bannerPositionIndex = typedArray.getInt(
                R.styleable.CASBannerView_bannerPosition, position.ordinal
            )
            // The XML value is an AdPosition ordinal; only a value different from Center's ordinal
            // replaces the Center default.
            if (bannerPositionIndex != position.ordinal) position =
                AdPosition.values()[bannerPositionIndex]
            typedArray.recycle()
        }
        setup(context, null, position, size)
    }

    private fun showIfAllowed() {
        // If the current size no longer fits the orientation, handleOrientationChange hides the
        // banner and may schedule a retry, and nothing is shown now.
        if (handleOrientationChange(resources.configuration.orientation)) return
        if (bannerShowing.get()) return
        val manager = manager
        if (manager == null) {
            Log.e("CAS", "Displaying the banner is not possible because CAS was not initialized yet")
        } else {
            // The flag is set before show is called, so a repeat call returns at the check above.
            bannerShowing.set(true)
            manager.show(AdType.Banner, this)
        }
    }

    override fun onAttachedToWindow() {
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", "BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        // isShown needs this view and all its ancestors visible and attached to a window.
        if (isShown()) showIfAllowed()
    }

    override fun onClicked() {
        listener?.onClicked()
    }

    override fun onClosed() {
        // Clearing the flag lets the next attach or visibility event request a new show.
        bannerShowing.set(false)
        listener?.onClosed()
    }

    override fun onComplete() {
        listener?.onComplete()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig != null) {
            val message = "BannerView.onConfigurationChanged ${getId()} to ${newConfig.orientation}"
            if (InternalLogger.isDebugEnabled()) Log.d("CAS", message)
            // Only react while the view itself is visible.
            if (getVisibility() == View.VISIBLE) handleOrientationChange(newConfig.orientation)
        }
    }

    override fun onDetachedFromWindow() {
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", "BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hideIfShown()
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFailed(message)
    }

    override fun onShown(ad: AdStatusHandler) {
        // Re-aligns adaptive banner children added by the ad to the current gravity.
        applyGravity(gravity)
        listener?.onShown(ad)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        val message = "BannerView.onVisibilityChanged $visibility"
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", message)
        super.onVisibilityChanged(changedView, visibility)
        if (isShown()) showIfAllowed() else hideIfShown()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        val message = "BannerView.onWindowVisibilityChanged $visibility"
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", message)
        super.onWindowVisibilityChanged(visibility)
        // Any window visibility other than VISIBLE, or a view that isn't shown, hides the banner.
        if (visibility == VISIBLE && isShown()) showIfAllowed()
        else hideIfShown()
    }

    override fun setGravity(gravity: Int) {
        // applyGravity runs only on an actual change and takes the new value directly, since
        // getGravity still returns the old one until super runs.
        if (gravity != getGravity()) applyGravity(gravity)
        super.setGravity(gravity)
    }

    private fun setup(
        context: Context, manager: MediationManager?, position: AdPosition, size: AdSize?
    ) {
        // A null manager is stored as is, and the getter then falls back to CAS.manager.
        this.manager = manager
        this.position = position
        // Goes through the getter, so with no manager passed the size is set on CAS.manager.
        if (size != null) this.manager?.setBannerSize(size)
        if (isInEditMode()) {
            // In edit mode only a sized placeholder label is added and no show is requested.
            showPlaceholder(context, size ?: AdSize.getDefault())
        } else if (isShown()) {
            showIfAllowed()
        }
    }

    private fun showPlaceholder(context: Context, size: AdSize) {
        val label = TextView(context)
        label.setBackgroundColor(Color.rgb(0, 196, 147))
        label.setTextColor(Color.BLACK)
        label.setText("CAS Banner View")
        label.gravity = Gravity.CENTER
        addView(label, size.widthPixels(context), size.heightPixels(context))
    }

    private fun hideIfShown() {
        if (bannerShowing.get()) {
            bannerShowing.set(false)
            manager?.hideBanner()
        }
    }

    private fun handleOrientationChange(newOrientation: Int): Boolean {
        // Returns true only when it hid the banner because of a size/orientation mismatch. It
        // returns false when nothing is showing, when there is no manager, when the size fits, or
        // when a BannerAwareManager reports a refresh pending.
        if (!bannerShowing.get()) return false
        val manager = manager ?: return false
        val size = manager.getBannerSize()
        if (size.isValidOrientation(newOrientation)) return false
        if (manager is BannerAwareManager && manager.refreshPending.get()) return false

        val message = "BannerView.orientation changed ${getId()} to $newOrientation waiting 1 sec"
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", message)
        hideIfShown()
        if (isRefreshAdaptiveSizeWhenChangingOrientation) {
            // After 1000 ms on the main thread the adaptive size is measured again from this
            // container, and the banner is shown again if the view is still shown. With refresh
            // disabled, the banner stays hidden until a later lifecycle event calls showIfAllowed.
            CASHandler.main(1000) {
                this.manager?.setBannerSize(AdSize.getAdaptiveBannerInContainer(this))
                if (isShown()) showIfAllowed()
            }
        } else {
            Log.w("CAS", "Screen orientation changed. Please set banner size for current orientation")
        }
        return true
    }

    private fun applyGravity(gravity: Int) {
        val size = manager?.getBannerSize()
        // Nothing if not adaptive
        if (size == null || !size.isAdaptive()) return
        // Only adaptive sizes are handled. RelativeLayout children take the gravity directly, and
        // for FrameLayout children the first child's layout params get it.
        for (i in getChildCount() - 1 downTo 0) {
            when (val view = getChildAt(i)) {
                is RelativeLayout -> view.gravity = gravity
                is FrameLayout -> {
                    val count = view.childCount
                    if (count > 0) {
                        val child = view.getChildAt(0)
                        val params = child.getLayoutParams()
                        if (params is FrameLayout.LayoutParams) {
                            params.gravity = gravity
                        }
                    }
                }
            }
        }
    }
}
