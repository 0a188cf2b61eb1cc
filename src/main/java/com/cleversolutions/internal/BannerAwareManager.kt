package com.cleversolutions.internal

import com.cleversolutions.ads.MediationManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A manager that knows whether a banner refresh is already on its way.
 */
interface BannerAwareManager : MediationManager {
    val refreshPending: AtomicBoolean
}
