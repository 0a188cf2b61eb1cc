package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException

/**
 * The init methods declare `Throwable`, so callers must expect any error from them. Each agent
 * getter may return null.
 */
interface MediationProvider {

    fun getRequiredVersion(): String

    fun isEarlyInit(): Boolean

    /**
     * Expected Mediation SDK version name.
     * Method should verify the SDK is loaded
     * and get Mediation SDK version name.
     *
     * @return Actual Mediation SDK version.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    fun getVersionAndVerify(): String

    /**
     * Prepares network settings before initialization.
     */
    fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper)

    /**
     * Initializes the network.
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initMain(wrapper: MediationWrapper)

    /**
     * Init Banner class for ad load and controlling ad events.
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initBanner(info: MediationInfo): MediationBannerAgent?

    /**
     * Init Interstitial class for ad load and controlling ad events.
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initInterstitial(info: MediationInfo): MediationAgent?

    /**
     * Init Rewarded class for ad load and controlling ad events.
     */
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initRewarded(info: MediationInfo): MediationAgent?
}
