/*
 * Maps a mediation network name to a new provider instance, returning null for unknown names. Most
 * providers are built directly. Facebook, Yandex, PSVTarget and VAST are created by reflection
 * from a class name, so a class that is absent at runtime or fails to construct gives null instead
 * of an exception.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.mediation.MediationProvider

internal object MediationProviderFactory {

    fun createProvider(net: String): MediationProvider? = when (net) {
        "AppLovin" -> AppLovinMediationProvider()
        "AdMob" -> AdMobProvider()
        "AdColony" -> AdColonyProvider()
        "AdManager" -> AdManagerProvider()
        "Chartboost" -> ChartboostAdapter()
        "Facebook" -> try {
            // Class.forName throws when the class is not on the classpath; the catch turns that
            // into null.
            val clazz = Class.forName("com.cleversolutions.ads.mediation.fb.FBProvider")
            // newInstance needs a no-argument constructor; as? gives null when the object is not a
            // MediationProvider.
            clazz.newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "InMobi" -> InMobiProvider()
        "IronSource" -> IronSourceAdapter()
        "Kidoz" -> KidozProvider()
        "StartApp" -> StartAppProvider()
        "SuperAwesome" -> SuperAwesomeProvider()
        "Unity" -> UnityAdsProvider()
        "Vungle" -> VungleMediationProvider()
        "Yandex" -> try {
            val clazz = Class.forName("com.cleversolutions.ads.mediation.ya.YaProvider")
            clazz.newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "PSVTarget" -> try {
            val clazz = Class.forName("com.cleversolutions.targetad.TargetAdProvider")
            clazz.newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        "VAST" -> try {
            val clazz = Class.forName("com.cleversolutions.ads.android.vastplayer.VASTProvider")
            clazz.newInstance() as? MediationProvider
        } catch (e: Throwable) {
            null
        }
        else -> null
    }
}
