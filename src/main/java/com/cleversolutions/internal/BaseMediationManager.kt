/*
 * Runs a waterfall of ad providers for one ad type. The constructor filters the given provider
 * indexes into parallel providers and agents arrays, taking over reusable agents, the current
 * index and the callback from a previous manager. updateStack checks pause, fullscreen and network
 * state, then walks a LoadStack over providers at or above targetLevel. tryLoadAgent creates
 * agents through network factories, and each ready slot is handed to the subclass's onStackReady.
 * Load results come back through onAgentLoaded and onAgentFailed, which update status, can lower
 * targetLevel and rerun updateStack, while a repeating 2000 ms job polls agents still waiting.
 * updateCounter works as a generation id, so a pass overtaken by resetUpdate or a newer
 * updateStack stops early.
 */
package com.cleversolutions.internal

import android.content.ActivityNotFoundException
import android.util.Log

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationLoadMode
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Implements () -> Unit so the manager itself can be posted to CASHandler as a task; invoke simply
 * runs updateStack.
 */
internal abstract class BaseMediationManager(
        val adType: AdType,
        providers: IntArray,
        allProviders: Array<MediationInfoData?>,
        val host: AdsController?,
        previous: BaseMediationManager?,
        val settings: AdsSettings) : () -> Unit {

    /**
     * A single-use cursor over provider indexes for one waterfall pass, yielding only providers
     * whose lvl is at least minLevel, forward from the start or backward from the end. It returns
     * itself as its iterator, so it can be iterated only once.
     */
    protected class LoadStack(
            private val manager: BaseMediationManager,
            private val minLevel: Int,
            private val reverse: Boolean
    ) : Iterable<Int>, Iterator<Int> {
        /**
         * Set by markAttempt when a network init or load is still outstanding; it keeps hasMore
         * true even after attempts reach the limit.
         */
        var pending = false
        var filled = false
            private set
        var attempts: Byte = 0
            private set
        var skipped: Byte = 0
        /**
         * One attempt when walking in reverse, when this stack's level is above the manager's
         * lowest level, or when the loading mode comes after Optimal in enum order; otherwise
         * manager.priority. For example, manager minLevel 0, stack minLevel 0 and mode Optimal
         * give 2.
         */
        private val maxAttempts: Byte = if (reverse || manager.minLevel < minLevel
                || manager.settings.loadingMode > LoadingManagerMode.Optimal)
            1
        else manager.priority
        val limit get() = maxAttempts

        /**
         * Starts one step outside the array, because hasNext moves the index before testing it.
         */
        var index: Int = if (reverse) manager.providers.size else -1
            private set

        fun markAttempt() {
            attempts++
            pending = true
        }

        /**
         * Setting attempts to the maximum makes hasNext stop the walk. Listeners get onAdLoaded
         * only on the transition into status 3.
         */
        fun markFilled() {
            attempts = maxAttempts
            filled = true
            if (manager.status != 3) {
                manager.logDebug("Update Stack status. Ad load success")
                manager.status = 3
                val event = manager.host?.onAdLoadEvent
                if (event != null) {
                    var node = event.root
                    while (node != null) {
                        // next is read before the handler runs, so the walk goes on from the saved
                        // node whatever the handler does to this node. A throwing listener is
                        // passed to handlerException and the remaining listeners are still called.
                        val next = node.next
                        try {
                            node.value.onAdLoaded(manager.adType)
                        } catch (t: Throwable) {
                            event.handlerException(t)
                        }
                        node = next
                    }
                }
            }
        }

        fun hasMore(): Boolean {
            return pending || attempts < maxAttempts
        }

        /**
         * Has side effects: it advances index past providers below minLevel and counts each one in
         * skipped, and next() just returns index. Example with levels [2,0,1], minLevel 1,
         * forward: yields 0; then skips 1 (skipped=1) and yields 2; then index 3 ends the walk.
         * Leaving index at providers.size is how updateStack detects a full walk.
         */
        override fun hasNext(): Boolean {
            if (attempts > maxAttempts - 1) return false
            while (true) {
                if (reverse) index-- else index++
                if (index < 0 || index > manager.providers.size - 1)
                    return false
                if (manager.providers[index].lvl >= minLevel)
                    return true
                skipped++
            }
        }

        override fun next(): Int {
            return index
        }

        override fun iterator(): Iterator<Int> {
            return this
        }
    }

    /**
     * Attempt budget for LoadStack on the widest level in the non-fast loading modes.
     */
    private val priority: Byte = 2
    /**
     * Generation id for stack passes, wrapping at 1000; changing it makes a running buildStack
     * return early.
     */
    private var updateCounter = 0
    private var pendingUpdate: CASJob? = null
    private var retryJob: CASJob? = null
    protected val enabled = AtomicBoolean(false)
    private val updateTask: () -> Unit = { refreshWaitingAgents() }

    val providers: Array<MediationInfoData>
    val agents: Array<MediationAgent?>
    val agentMap = mutableMapOf<String, MediationAgent>()
    val providerInfos: List<MediationInfo> get() = providers.asList()
    /**
     * Position of the provider whose ad is current, or -1. init and reorderByEcpm move it along
     * with its provider.
     */
    val currentIndex = AtomicInteger(-1)
    /**
     * Values used: 1 after startManualLoad, 2 after a load failure or no fill, 3 after a
     * successful load.
     */
    protected var status = 0
    var callback: AdCallback? = null
        protected set

    /**
     * Starts at the highest provider level and is lowered toward minLevel, widening the set of
     * providers each pass may use.
     */
    private var targetLevel = 0
    private val minLevel: Int // lowest level among the providers
    /**
     * Delay in milliseconds chosen by loading mode; modes not listed get 40000.
     */
    val loadingDelay: Long
        get() = when (settings.loadingMode) {
            LoadingManagerMode.FastestRequests -> 20000
            LoadingManagerMode.FastRequests -> 30000
            LoadingManagerMode.HighPerformance -> 60000
            LoadingManagerMode.HighestPerformance -> 80000
            else -> 40000
        }

    /**
     * Provider indexes outside allProviders or pointing to null entries are dropped, and any throw
     * for one entry is logged so the rest still load. An agent is reused when the previous
     * manager's providers contain an equal entry. It then gets its new position and a fresh eCPM
     * estimate, which is 0.0 without a host or settings.
     */
    init {
        val agentList = ArrayList<MediationAgent?>()
        val providerList = ArrayList<MediationInfoData>()
        var minLvl = Int.MAX_VALUE
        var prevIndex: Int
        for (i in providers) {
            try {
                if (i >= allProviders.size) continue
                val item = allProviders[i] ?: continue
                targetLevel = max(targetLevel, item.lvl)
                minLvl = min(minLvl, item.lvl)
                prevIndex = previous?.providers?.indexOf(item) ?: -1
                var agent: MediationAgent?
                if (previous == null || prevIndex < 0) {
                    agent = null
                } else {
                    agent = previous.agents[prevIndex]
                    if (agent != null) {
                        agent.index = providerList.size
                        val settings = host?.currentSettingsData()
                        val ecpm = if (host != null && settings != null)
                            AppStorage.ecpmEstimator.estimate(settings, adType, item) else 0.0
                        agent.initManager(this, ecpm)
                        // Keeps the shown or current ad pointing at the same provider after the
                        // index shift.
                        if (previous.currentIndex.get() == prevIndex)
                            this.currentIndex.set(providerList.size)
                    }
                }
                providerList.add(item)
                agentList.add(agent)
            } catch (t: Throwable) {
                Log.e("CAS", "Catched ", t)
            }
        }

        this.providers = providerList.toTypedArray()
        this.agents = agentList.toTypedArray()
        // With no providers kept, minLevel stays Int.MAX_VALUE and enable refuses to start.
        this.minLevel = minLvl

        logDebug("init ${agentList.size} providers")
        // The previous manager hands over its callback and is then disabled, with its polling and
        // retry cancelled so it stops loading. If it was in a manual load (status 1), this manager
        // runs updateStack at once via post(0, this).
        if (previous != null) {
            callback = previous.callback
            previous.callback = null
            previous.enabled.set(false)
            previous.resetUpdate()
            previous.retryJob?.cancel()
            if (previous.status == 1) CASHandler.post(0, this)
        }
    }

    override fun invoke() {
        updateStack()
    }

    val adStatusHandlers: List<AdStatusHandler?>
        get() = agents.asList()

    /**
     * True only when enabled, when status is 3 in Manual mode, and when some agent is Idle and
     * reports a cached ad. A throwing agent is logged and skipped.
     */
    fun isLoaded(): Boolean {
        if (!enabled.get()) {
            logDebug("You try get load state but manager is disabled!")
            return false
        }
        if (settings.loadingMode == LoadingManagerMode.Manual && status != 3)
            return false
        for (i in agents) {
            if (i == null) continue
            try {
                if (i.currStatus == AgentStatus.Idle && i.isAdCached())
                    return true
            } catch (t: Throwable) {
                logException(t, i.index)
            }
        }
        return false
    }

    fun isEnabled() = enabled.get()
    /**
     * True while targetLevel is still above the lowest level, so wider passes remain.
     */
    fun hasHigherLevel() = minLevel < targetLevel

    /**
     * Refuses only when the mode is not Manual and status is non-zero. Agents that ended in
     * ErrorDone go back to Idle so this pass can try them again.
     */
    fun startManualLoad() {
        if (settings.loadingMode != LoadingManagerMode.Manual && status != 0) {
            logWarning("Manual load ad is available only for AdsSettings.loadingMode = LoadingManagerMode.Manual.${
            " But current mode: ${settings.loadingMode.name}"}")
            return
        }
        status = 1
        for (i in agents) {
            if (i != null && i.currStatus == AgentStatus.ErrorDone) {
                i.currStatus = AgentStatus.Idle
            }
        }
        logDebug("Begin manual load ad")
        updateStack()
    }

    /**
     * No-op when already enabled or when no provider survived init. In Manual mode loading waits
     * for startManualLoad.
     */
    open fun enable() {
        if (!enabled.get()) {
            if (providers.isEmpty()) {
                logDebug("Unsuccessful attempt to activate since providers list empty.")
                return
            }
            enabled.set(true)
            logDebug("Will enabled")
            if (settings.loadingMode != LoadingManagerMode.Manual) {
                updateStack()
            }
        }
    }

    /**
     * Bumping the counter invalidates any buildStack pass in flight, and cancelling pendingUpdate
     * stops the 2000 ms polling.
     */
    fun resetUpdate() {
        updateCounter = ++updateCounter % 1000
        pendingUpdate?.cancel()
        pendingUpdate = null
    }

    /**
     * In Manual mode updates run only while a manual load is in progress (status 1).
     */
    fun requestUpdate() {
        if (status != 1 && settings.loadingMode == LoadingManagerMode.Manual)
            return
        updateStack()
    }

    /**
     * Polls only when a host exists and is not paused. The old job is cancelled first so at most
     * one poll runs.
     */
    protected fun scheduleRepeating() {
        val paused = host?.pausedFlag
        if (paused != null && !paused.get()) {
            pendingUpdate?.cancel()
            pendingUpdate = CASHandler.repeating(2000, updateTask)
        }
    }

    /**
     * Polling stops only when no agent is waiting on an operation.
     */
    protected fun cancelIfIdle() {
        for (i in agents) {
            if (i != null && i.isWaitingOperation)
                return
        }
        resetUpdate()
    }

    /**
     * Non-banner Manual loads pass collectTimeout = true to checkState. When any agent's
     * checkState returns true the stack is rebuilt, and with no waiting agents polling stops.
     */
    private fun refreshWaitingAgents() {
        val time = System.currentTimeMillis()
        val collectTimeout = adType != AdType.Banner && settings.loadingMode == LoadingManagerMode.Manual
        var isCancel = true
        var requestStack = false
        for (i in agents) {
            if (i == null || !i.isWaitingOperation)
                continue
            if (i.checkState(time, collectTimeout))
                requestStack = true
            isCancel = false
        }
        if (isCancel) resetUpdate()
        if (requestStack) updateStack()
    }

    /**
     * Retry used while a fullscreen ad is visible or the network is down.
     */
    private fun postDelayedUpdate() = CASHandler.post(4000, this)

    /**
     * Returns the shared agent registered under the provider's network name when that agent
     * reports isOverpriced; otherwise null.
     */
    internal fun getOverpricedAgent(index: Int): MediationAgent? {
        // Only SingleCache providers are looked up by network name in agentMap.
        if (providers[index].load_mode == MediationLoadMode.SingleCache) {
            val agent = agentMap[providers[index].net]
            if (agent != null && agent.isOverpriced)
                return agent
        }
        return null
    }

    protected fun disposeAgent(index: Int) {
        try {
            agents[index]?.disposeAd()
        } catch (t: Throwable) {
            logException(t, index)
        }
    }

    open fun onAgentFailed(handler: MediationAgent) {
        logDebug("Failed to load: ${handler.message}", handler.index)
        updateStack()
    }

    /**
     * Disposes every agent's ad and stops polling before clearing enabled; a second call does
     * nothing.
     */
    open fun disable(message: String = "") {
        if (enabled.get()) {
            logDebug("Will disabled. $message")
            for (i in agents.indices) {
                disposeAgent(i)
            }
            resetUpdate()
            enabled.set(false)
        }
    }

    protected abstract fun onStackReady(stack: LoadStack)

    abstract fun loadProvider(providerIndex: Int)
    abstract fun onEvent(name: String, time: Long)
    abstract fun attachCallback(callback: AdCallback?)

    open fun onAgentPrepared(agent: MediationAgent) {}
    open fun onAgentDisposed(handler: MediationAgent) {}

    /**
     * Clicks from any agent other than the current one are ignored, so only the displayed ad
     * reports clicks.
     */
    open fun onAgentClicked(handler: MediationAgent) {
        if (handler.index != currentIndex.get())
            return
        logDebug("Click", handler.index)
        logAnalytics("Click", handler.index)
        try {
            callback?.onClicked()
        } catch (t: Throwable) {
            logException(t)
        }
    }

    open fun onAgentShown(handler: MediationAgent) {
        logDebug("Shown", handler.index)
        try {
            callback?.let {
                // The callback runs on the main thread through CASHandler.main.
                CASHandler.main { it.onShown(handler) }
            }
        } catch (t: Throwable) {
            logException(t)
        }
    }

    /**
     * While wider levels remain, targetLevel drops to one below the loaded provider's level and
     * the stack is rebuilt. Example: target 3, minLevel 0, loaded provider lvl 2 gives target 1,
     * so the next pass walks lvl 1 and above.
     */
    open fun onAgentLoaded(handler: MediationAgent) {
        logDebug("Loaded. Response seconds: ${handler.lastResponseTime}", handler.index)
        val didForward = minLevel < targetLevel
        if (didForward) {
            targetLevel = min(targetLevel, providers[handler.index].lvl - 1)
            logDebug("After loaded: Target level has been reduced to $targetLevel")
        }
        if (status != 3) {
            logDebug("Update Stack status. Ad load success")
            status = 3
            val event = host?.onAdLoadEvent
            if (event != null) {
                var node = event.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(adType)
                    } catch (t: Throwable) {
                        event.handlerException(t)
                    }
                    node = next
                }
            }
        }
        if (didForward) updateStack()
    }

    /**
     * Guards in order: a host must exist, the manager must be enabled with providers, and the host
     * must not be paused. A visible fullscreen ad or no network in non-Manual mode schedules a
     * 4000 ms retry. In Manual mode no network reports one failure instead.
     */
    open fun updateStack() {
        val host = host ?: return
        if (!enabled.get())
            return
        val providersSize = providers.size
        if (providersSize == 0)
            return
        if (host.pausedFlag.get()) {
            logDebug("Update stack are skipped because Mediation manager is paused")
            return
        }
        // Cancelling first keeps at most one delayed retry pending.
        retryJob?.cancel()
        if (host.isFullscreenAdVisible()) {
            logDebug("Update stack are skipped. Fullscreen Ad shown already.")
            retryJob = postDelayedUpdate()
            return
        }
        if (!CASHandler.isNetworkConnected()) {
            logDebug("Update stack are skipped. The internet is not reachable.")
            if (settings.loadingMode == LoadingManagerMode.Manual) {
                if (status != 2) {
                    status = 2
                    val event = host.onAdLoadEvent
                    var node = event.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onAdFailedToLoad(adType, "The internet is not reachable.")
                        } catch (t: Throwable) {
                            event.handlerException(t)
                        }
                        node = next
                    }
                }
            } else {
                retryJob = postDelayedUpdate()
            }
            return
        }
        // Takes a new generation id. If onStackReady led to resetUpdate or a nested updateStack,
        // the counter differs and this pass returns without acting on a stale stack.
        updateCounter = (updateCounter + 1) % 1000
        val id = updateCounter
        val stack = buildStack(false, id)
        if (id != updateCounter)
            return
        // No Fill is reported only once the widest level has been walked to the end without a
        // fill or a load still running, and only if status is not already 2.
        if (status != 2 && targetLevel == minLevel && !stack.filled && !stack.pending
                && providersSize != 0 && stack.index > providersSize - 1) {
            logDebug("Update Stack status. No Fill")
            status = 2
            var error = "No Fill"
            if (providersSize == 0) {
                error = "A early call to load ads. Please use OnInitializationListener" +
                        " to wait of initialization done."
            }
            val event = host.onAdLoadEvent
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, error)
                } catch (t: Throwable) {
                    event.handlerException(t)
                }
                node = next
            }
            if (host.settings.loadingMode == LoadingManagerMode.Manual) {
                cancelIfIdle()
                return
            }
        }
        // The stack's attempt limit, capped by the number of agents not skipped. Example: limit 2,
        // 5 agents, 4 skipped gives 1.
        val limit = min(stack.limit.toInt(), agents.size - stack.skipped)
        logDebug("Update Waterfall. Curr:${stack.index} Skip:${stack.skipped} " +
                "Stack: ${stack.attempts}")
        // Widens by one level and rebuilds when levels remain and the pass filled, had nothing
        // usable, or used fewer attempts than allowed. The recursion ends because targetLevel only
        // decreases toward minLevel. Otherwise it keeps polling while loads are outstanding, or
        // stops.
        if (minLevel < targetLevel && (stack.filled || limit <= 0 || stack.attempts < limit)) {
            targetLevel--
            logDebug("After Update: Target level has been reduced to $targetLevel")
            updateStack()
        } else if (stack.hasMore()) {
            scheduleRepeating()
        } else {
            cancelIfIdle()
        }
    }

    /**
     * Each index accepted by tryLoadAgent goes to the subclass's onStackReady. The walk stops as
     * soon as the generation id goes stale.
     */
    private fun buildStack(reverse: Boolean, id: Int): LoadStack {
        val stack = LoadStack(this, targetLevel, reverse)
        for (index in stack) {
            if (id != updateCounter) return stack
            if (tryLoadAgent(index, stack))
                onStackReady(stack)
        }
        return stack
    }

    /**
     * Returns true when the slot holds an agent not in Pending status, including one just created.
     * Otherwise it acts on the network factory's status and returns false. A FailedAgent created
     * with status Pending sends later passes back through the factory check.
     */
    private fun tryLoadAgent(index: Int, stack: LoadStack): Boolean {
        var agent: MediationAgent? = agents[index]
        val info: MediationInfoData = providers[index]
        if (agent == null || agent.currStatus == AgentStatus.Pending) {
            // A network missing from the registry is skipped on every pass.
            val factory = NetworkRegistry.networkMap[info.net]
            if (factory == null) {
                stack.skipped++
                return false
            }
            when (factory.status) {
                AgentStatus.Pending -> {
                    stack.markAttempt()
                    factory.addWaiter(this)
                    factory.startInit()
                    return false
                }
                AgentStatus.Loading -> {
                    stack.markAttempt()
                    factory.addWaiter(this)
                    return false
                }
                AgentStatus.Timeout, AgentStatus.InitFailed -> {
                    if (agent == null) {
                        agents[index] = FailedAgent(
                                this, index, AgentStatus.Pending, factory.message() ?: ""
                        )
                    } else {
                        agent.message = factory.message()
                    }
                    stack.skipped++
                    return false
                }
                AgentStatus.Idle -> {
                    // Blocked providers get a FailedAgent with InitFailed, which later passes do
                    // not send through the factory again.
                    if (info.isBlocked()) {
                        agents[index] = FailedAgent(
                                this, index, AgentStatus.InitFailed, "in black list Remote Setting")
                        logDebug("in black list Remote Setting")
                        return false
                    }
                    var errorMessage = ""
                    try {
                        agent = factory.createAgent(adType, info)
                    } catch (e: ActivityNotFoundException) {
                        logDebug("Init Agent delayed: ${e.localizedMessage}", index)
                        stack.skipped++
                        return false
                    } catch (t: Throwable) {
                        errorMessage = t.message ?: ""
                    }
                    if (agent == null) {
                        agents[index] = FailedAgent(
                                this, index, AgentStatus.NotSupportedType, errorMessage
                        )
                        logDebug("Init agent failed. $errorMessage", index)
                        stack.skipped++
                        return false
                    }
                    // A new agent starts in FirstStart with its slot index and estimated eCPM
                    // before being stored and reported to the host.
                    agent.currStatus = AgentStatus.FirstStart
                    agent.message = ""
                    agent.index = index
                    val settings = host?.currentSettingsData()
                    val ecpm = if (host != null && settings != null)
                        AppStorage.ecpmEstimator.estimate(settings, adType, info) else 0.0
                    agent.initManager(this, ecpm)
                    agents[index] = agent
                    host?.onAgentCreated(agent)
                }
                else -> {
                    stack.skipped++
                    return false
                }
            }
        }
        return true
    }

    /**
     * The new slot i is the position of the first other provider whose eCPM is below the new
     * value. Agents use their own ecpm, and empty slots use an estimate; empty slots with no
     * estimate never stop the search. Example: eCPMs [5,3,8,1], index 2 now 4: the loop stops at
     * 3, so i=1, and the result is [5,4,3,1]. Moving down, [x,5,3,1] with index 0 now 2 gives i=3,
     * and i is then decremented to 2.
     */
    fun reorderByEcpm(index: Int, ecpm: Double) {
        if (agents.isEmpty()) return
        val item = providers[index]
        val agent = agents[index]
        var i = 0
        for (other in agents) {
            if (i == index) {
                i++
                continue
            }
            if (other == null) {
                val e = host?.let { it.currentSettingsData()?.let { s ->
                    AppStorage.ecpmEstimator.estimate(s, adType, providers[i]) } }
                if (e != null && e < ecpm) break
            } else if (other.ecpm < ecpm) break
            i++
        }
        // i = New position for Waterfall
        if (index == i - 1) {
            logDebug("Call ECPM changed but Waterfall position not changed", index)
            return
        }
        val currIndex = currentIndex.get()
        // Moving down, the final slot is i-1 because i is decremented below.
        if (currIndex > -1 && currIndex == index)
            currentIndex.set(if (index < i) i - 1 else i)
        // shift the items between the old and the new position
        if (index < i) {
            i--
            for (x in index until i) {
                providers[x] = providers[x + 1]
                agents[x] = agents[x + 1]
                agents[x]?.index = x
                // Providers between the old and new slots shift one place and keep their
                // agent.index in step. currentIndex follows whichever of them was current.
                if (currIndex > -1 && currIndex == x + 1)
                    currentIndex.decrementAndGet()
            }
        } else {
            // index > i
            for (x in index - 1 downTo i) {
                providers[x + 1] = providers[x]
                agents[x + 1] = agents[x]
                agents[x + 1]?.index = x + 1
                if (currIndex > -1 && currIndex == x)
                    currentIndex.incrementAndGet()
            }
        }
        // insert item in new position
        providers[i] = item
        agents[i] = agent
        agents[i]?.index = i
        logDebug("Position in Waterfall changed from $index to $i", i)
    }

    /**
     * The [net_index] prefix is added only for a valid provider index.
     */
    fun logWarning(message: String, index: Int = -1) {
        val prefix = if (index < 0 || index > providers.size - 1) ""
        else "[${providers[index].net}_$index] "
        Log.w("CAS", "${adType.name}\t$prefix$message")
    }

    fun logDebug(message: String, index: Int = -1) {
        if (InternalLogger.isDebugEnabled()) {
            val prefix = if (index < 0 || index > providers.size - 1) ""
            else "[${providers[index].net}_$index] "
            val text = "${adType.name}\t$prefix$message"
            if (InternalLogger.isDebugEnabled())
                Log.d("CAS", text)
        }
    }

    fun logException(throwable: Throwable, index: Int = -1) {
        val prefix = if (index < 0 || index > providers.size - 1) ""
        else "[${providers[index].net}_$index] "
        Log.e("CAS", "Catched ${adType.name} $prefix", throwable)
    }

    /**
     * Sent only outside demo mode and with analytics collection enabled. The adapter identifier is
     * added only for a valid index.
     */
    fun logAnalytics(event: String, index: Int, errorCode: Int = -1) {
        if (host?.isDemoAdMode == false && settings.analyticsCollectionEnabled) {
            val bundle = mutableMapOf("ad" to adType.name, "action" to event)
            if (index > -1 && index < providers.size)
                bundle.put("adapter", providers[index].getIdentifier())
            CASAnalytics.log("PSV_AdEvent", bundle)
        }
    }

    /**
     * Counts non-null agents: Loading ones as active, and those neither Idle nor Loading as
     * skipped. Example: 3 agents, 1 Idle and 2 ErrorDone give size 3, skip 2, active 0, reported
     * as LoadNotBegin. No agents gives InitInProgress and all skipped gives NoFillAll.
     */
    fun logShowSkipped() {
        if (host?.isDemoAdMode == false && settings.analyticsCollectionEnabled) {
            var size = 0
            var skip = 0
            var active = 0
            for (agent in agents) {
                if (agent == null) continue
                size++
                if (agent.currStatus == AgentStatus.Loading) {
                    active++
                } else if (agent.currStatus != AgentStatus.Idle){
                    skip++
                }
            }
            val error = if (size == 0 && skip == 0) "InitInProgress"
            else if (size == skip) "NoFillAll"
            else if (active == 0) "LoadNotBegin"
            else "LoadInProgress"
            CASAnalytics.logError(adType.name, "ShowSkipped", error)
        }
    }
}
