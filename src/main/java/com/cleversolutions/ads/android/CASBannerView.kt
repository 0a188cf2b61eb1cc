package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.AdsController
import com.cleversolutions.internal.InternalBannerLogic

/**
 * The banner view: shows the manager's banner while it is visible and attached.
 */
class CASBannerView : InternalBannerLogic {
    constructor(context: Context) : super(context)
    constructor(context: Context, manager: MediationManager?, position: AdPosition) :
            super(context, manager, position)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Requests the next banner ad of the manager.
     */
    fun loadNextAd() {
        (manager as? AdsController)?.loadNextBanner()
    }
}
