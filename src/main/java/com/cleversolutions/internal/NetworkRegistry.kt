/*
 * Keeps one NetworkFactory per mediation network name and drives each network's initialization.
 * register() creates factories from settings entries, files every entry under its factory and
 * starts the early ones. startInit() moves a factory from Pending to Loading and runs the provider
 * on the main thread. The provider reports back through onInitialized or onInitializeDelayed,
 * which set Idle or InitFailed and then post requestUpdate() to every manager that called
 * addWaiter. status is read and written across threads, and waiters is guarded by the factory's
 * own monitor.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.adapters.MediationProviderFactory

/**
 * One factory for each network in the settings, by network name.
 */
internal object NetworkRegistry {
    /**
     * Insertion order is kept, so iteration follows the order in which networks first appeared in
     * the settings.
     */
    val networkMap = LinkedHashMap<String, NetworkFactory>()

    /**
     * Adds the networks of [providers] that are not registered yet; networks the factory does not
     * know are left out. Early networks start their initialization at once.
     */
    fun register(providers: Array<MediationInfoData>, settings: AdsSettings, demoAdMode: Boolean) {
        for (info in providers) {
            var factory = networkMap[info.net]
            if (factory == null) {
                // A network name for which the provider factory returns null is skipped entirely,
                // so its entries never reach any infos list.
                val provider = MediationProviderFactory.createProvider(info.net) ?: continue
                factory = NetworkFactory(info.net, provider, settings, demoAdMode)
                networkMap[info.net] = factory
            }
            // Entries are appended to an existing factory, so a second register() with the same
            // entries lists them twice.
            factory.infos.add(info)
        }
        for (factory in networkMap.values) {
            // Only Pending factories start here; one that is loading or has failed is left alone,
            // and a non-early one is not started by this method.
            if (factory.status == AgentStatus.Pending && factory.isEarlyInit()) factory.startInit()
        }
    }
}

/**
 * A network: its provider, its initialization and the managers that wait for it.
 */
internal class NetworkFactory(
    val net: String,
    private val provider: MediationProvider,
    override val settings: AdsSettings,
    override val isDemoAdMode: Boolean
) : MediationWrapper {
    val infos = ArrayList<MediationInfoData>()
    @Volatile
    var status = AgentStatus.Pending
    private var error: String? = null
    private val waiters = LinkedHashSet<BaseMediationManager>()
    private var timeoutJob: CASJob? = null
    override var appID = ""

    override val isInitialized: Boolean
        get() = status == AgentStatus.Idle

    fun message(): String? = error

    fun isEarlyInit(): Boolean = provider.isEarlyInit()

    /**
     * Any throwable from the provider, such as a missing SDK class, becomes report text instead of
     * ending the report; an empty required version counts as a match.
     */
    fun verify(): String = try {
        val version = provider.getVersionAndVerify()
        val required = provider.getRequiredVersion()
        if (required.isEmpty() || version == required) "SDK $version"
        else "SDK $version, adapter made for $required"
    } catch (e: Throwable) {
        "SDK missing (${e.javaClass.simpleName})"
    }

    @Synchronized
    fun addWaiter(manager: BaseMediationManager) {
        waiters.add(manager)
    }

    /**
     * Prepares every settings entry of the network, then initializes it on the main thread.
     */
    fun startInit() {
        if (status != AgentStatus.Pending) return
        // Setting Loading before posting makes a second call return at the guard instead of
        // running prepareSettings and initMain again.
        status = AgentStatus.Loading
        CASHandler.main {
            try {
                for (info in infos) provider.prepareSettings(info, this)
                provider.initMain(this)
            } catch (e: Throwable) {
                // An exception from preparing or initializing counts as a failed initialization,
                // carrying its message or, when that is null, its toString.
                onInitialized(false, e.message ?: e.toString())
            }
        }
    }

    fun createAgent(adType: AdType, info: MediationInfoData): MediationAgent? = when (adType) {
        AdType.Banner -> provider.initBanner(info)
        AdType.Interstitial -> provider.initInterstitial(info)
        AdType.Rewarded -> provider.initRewarded(info)
        else -> null
    }

    override fun onInitialized(success: Boolean, message: String) {
        timeoutJob?.cancel()
        error = if (success) null else message
        status = if (success) AgentStatus.Idle else AgentStatus.InitFailed
        log(if (success) "Initialized" else "Initialization failed: $message")
        wakeWaiters()
    }

    private fun wakeWaiters() {
        // The set is copied and cleared under the lock, so each waiting manager is woken once per
        // result and the posts run outside the lock.
        val managers = synchronized(this) { waiters.toList().also { waiters.clear() } }
        for (manager in managers) CASHandler.post { manager.requestUpdate() }
    }

    /** The SDK started; it counts as initialized once it has had a second to settle. */
    override fun onInitializeDelayed() = onInitializeDelayed(1000)

    override fun onInitializeDelayed(delay: Long) {
        status = AgentStatus.Loading
        timeoutJob?.cancel()
        // A later call replaces the earlier timer; the job reports success only if no other result
        // arrived meanwhile, so a failure within the delay leaves InitFailed.
        timeoutJob = CASHandler.post(delay) {
            if (status == AgentStatus.Loading) onInitialized(true)
        }
    }

    override fun lockInitializeNetwork(network: String) {}

    override fun unlockInitializeNetwork(network: String) {}

    override fun log(message: String) {
        if (InternalLogger.isDebugEnabled()) Log.d("CAS", "[$net] $message")
    }

    override fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }
}
