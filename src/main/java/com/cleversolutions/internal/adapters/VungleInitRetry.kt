/*
 * When invoked, it logs the code of the Vungle exception that led to it and runs the provider's
 * initMain again with the same wrapper, so the result reaches the same network's callbacks.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.mediation.MediationWrapper
import com.vungle.warren.error.VungleException

/**
 * A second initialization of Vungle after its error code 9.
 */
internal class VungleInitRetry(
    private val wrapper: MediationWrapper,
    private val provider: VungleMediationProvider,
    private val error: VungleException
) : () -> Unit {
    override fun invoke() {
        wrapper.log("Init retry after error ${error.exceptionCode}")
        provider.initMain(wrapper)
    }
}
