/*
 * Tracks one provider slot of a BaseMediationManager: its load status, retry deadline, back-off
 * delay and whether an ad is cached. initManager must attach the manager first; until then
 * requests return false and most callbacks change little beyond local fields. The manager drives
 * the agent through tryRequestAd, checkState and tryShowAd, while subclasses implement requestAd
 * and showAd and report results through the onAd… callbacks. Those callbacks wrap an action code
 * in an AgentCallback and hand it to CASHandler, and synchronous main-thread work goes through the
 * callback's call method via awaitMain. Agents whose load mode is above Default share the
 * manager's agentMap so only one agent per network holds a load slot.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AgentStatus
import com.cleversolutions.internal.AppStorage
import com.cleversolutions.internal.BaseMediationManager
import com.cleversolutions.internal.NetworkRegistry
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException
import kotlin.math.max
import kotlin.math.min

/**
 * Internal Mediation Agent for use in Mediation.
 */
abstract class MediationAgent @JvmOverloads constructor(
	private val timeoutMultiplier: Int = 3
): AdStatusHandler {

	/**
	 * Recomputed on each tryRequestAd: true only for SingleCache or higher load modes when the
	 * manager reports a higher level.
	 */
	internal var isOverpriced = false

	internal var message: String? = null
	/**
	 * Set by setCached; cleared on failure, disposal and failed show, and re-read from isAdReady
	 * when the ad closes.
	 */
	private var adCached = false
	internal var index = 0
	internal var manager: BaseMediationManager? = null
	internal var ecpm = 0.0
	/**
	 * Absolute time in ms when checkState should act; 0 means no deadline, and Long.MAX_VALUE
	 * keeps an ignored or skipped agent from ever becoming due.
	 */
	private var retryTime = 0L
	/**
	 * Base wait in ms: starts at manager.loadingDelay, becomes at least the last load's duration
	 * on success, and grows on failures without a throttle.
	 */
	private var retryDelay = 0L
	private var lastRequestTime = 0L
	internal var currStatus = AgentStatus.Pending

	/**
	 * Resets retryDelay to the manager's loadingDelay, so any back-off built up earlier is
	 * dropped.
	 */
	internal fun initManager(manager: BaseMediationManager, ecpm: Double) {
		this.manager = manager
		retryDelay = manager.loadingDelay
		this.ecpm = ecpm
	}

	protected open fun isAdReadyMainThread(): Boolean {
		throw NotImplementedError()
	}

	protected open fun onDestroyMainThread(target: Any) = Unit

	/**
	 * A timeout from awaitMain counts as not ready instead of propagating.
	 */
	protected fun checkAdReadyMainThread(): Boolean {
		return try {
			CASHandler.awaitMain(15, AgentCallback(ACTION_AD_READY))
		} catch (e: TimeoutException) {
			false
		}
	}

	/**
	 * A null target does nothing; a timeout is only logged as a warning.
	 */
	protected fun destroyMainThread(target: Any?) {
		try {
			if (target != null) {
				CASHandler.awaitMain(15, AgentCallback(ACTION_DESTROY, target))
			}
		} catch (e: TimeoutException) {
			warning(e.localizedMessage ?: "TimeoutException")
		}
	}

	/**
	 * Request Ad to current loading format
	 */
	protected abstract fun requestAd()

	/**
	 * Show Ad if it has been successfully loaded
	 */
	protected abstract fun showAd()

	/**
	 * Destroy ad that is loaded but not used
	 */
	open fun disposeAd() {
		adCached = false
		log("Disposed")
	}

	override val adType: AdType
		get() = manager?.adType ?: AdType.None

	override fun isAdCached(): Boolean = adCached

	open fun isAdReady(): Boolean = isAdCached()

	val adSettings: AdsSettings
		get() = CAS.settings

	override val error: String
		get() = message.orEmpty()

	override val identifier: String
		get() = manager?.providers?.get(index)?.getIdentifier().orEmpty()

	override val status: String
		get() = currStatus.name

	/**
	 * With no manager attached this reports demo mode.
	 */
	val isDemo: Boolean
		get() = manager?.run {
			host?.isDemoAdMode == true || providers[index].isDemo()
		} ?: true

	override fun toggleIgnoreMode() {
		CASHandler.selft(AgentCallback(ACTION_TOGGLE_IGNORE))
	}

	/**
	 * Is current state allow to start waiting operation async
	 */
	internal val isWaitingOperation: Boolean
		get() = currStatus.let {
			it != AgentStatus.Skipped && it != AgentStatus.InitFailed && it != AgentStatus.NotSupportedType
		} && retryTime > 0

	/**
	 * Returns true only when a due deadline changed the state. Example: Loading with retryDelay
	 * 10000 and multiplier 3 becomes Timeout with a new deadline 30000 ms later; when that passes,
	 * the Timeout agent releases its network slot and turns Idle, or ErrorDone for a manual load.
	 */
	internal fun checkState(curr_time: Long, isManualLoad: Boolean): Boolean {
		if (currStatus == AgentStatus.Pending || currStatus == AgentStatus.InitFailed)
			return false
		// retryTime >= curr_time means the deadline has not arrived yet.
		if (retryTime <= 0 || retryTime >= curr_time)
			return false

		if (currStatus == AgentStatus.Loading) {
			currStatus = AgentStatus.Timeout
			message = "Request timeout"
			retryTime = curr_time + retryDelay * timeoutMultiplier
		} else {
			if (currStatus == AgentStatus.Timeout) {
				unmapIfOwned()
			}
			currStatus = if (isManualLoad) AgentStatus.ErrorDone else AgentStatus.Idle
			message = null
			retryTime = 0L
		}
		manager?.host?.onAgentChanged(this)
		return true
	}

	/**
	 * Saving the last shown network is best effort; a storage failure is logged and the show still
	 * runs.
	 */
	internal fun tryShowAd() {
		manager?.apply {
			try {
				AppStorage.preferences?.apply {
					edit()?.apply {
						putString("lastadsinfoshowmediation${adType.name}", providers[index].net)
						apply()
					}
				}
			} catch (e: Throwable) {
				Log.e("CAS", "Catched Save last info shown", e)
			}
		}
		// showAd runs through call on the main thread via awaitMain.
		CASHandler.awaitMain(0, AgentCallback(ACTION_SHOW))
	}

	/**
	 * Returns false with no manager, while this agent is the one being shown, or when another
	 * agent holds the network's slot.
	 */
	internal fun tryRequestAd(): Boolean {
		manager?.apply {
			if (this@MediationAgent.isVisible) {
				message = "Should be hidden before request"
				return false
			}
			val nData = providers[index]
			// For load_mode above Default, agentMap lets only one agent per network load at a time.
			if (nData.load_mode > MediationLoadMode.Default) {
				val agent = agentMap[nData.net]
				if (agent != null && agent != this@MediationAgent) {
					message = "Another is already processed"
					return false
				}
			}

			// Start Load
			loadProvider(index)
			currStatus = AgentStatus.Loading
			// Only load_mode SingleCache and above can be flagged overpriced, and only when a higher
			// level exists.
			isOverpriced = nData.load_mode >= MediationLoadMode.SingleCache && hasHigherLevel()
			// Read before the adapter reads it, so a size set during the request is loaded again.
			(this@MediationAgent as? MediationBannerAgent)?.let { it.requestedSize = it.size }
			requestAd()
			lastRequestTime = System.currentTimeMillis()
			// The first deadline is a fifth of retryDelay, e.g. 10000 gives 2000 ms, after which
			// checkState turns a still-Loading agent into Timeout.
			retryTime = lastRequestTime + (retryDelay / 5)
			// If requestAd left the status at Idle, the cached flag is kept; otherwise it is
			// cleared.
			if (currStatus != AgentStatus.Idle)
				adCached = false
			if (nData.load_mode > MediationLoadMode.Default) {
				agentMap[nData.net] = this@MediationAgent
			}
			host?.onAgentChanged(this@MediationAgent)
			return true
		}
		return false
	}

	open fun setCached() {
		adCached = true
	}

	/**
	 * The new retryDelay is the larger of loadingDelay and the measured load time, e.g.
	 * loadingDelay 5000 and a load of 8000 ms gives 8000.
	 */
	private fun onLoaded() {
		setCached()
		message = null
		currStatus = AgentStatus.Idle
		retryTime = 0
		manager?.apply {
			if (lastRequestTime > 0) {
				retryDelay =
					max(loadingDelay, System.currentTimeMillis() - lastRequestTime)
			}
			lastRequestTime = 0
			val data = providers[index]
			// Only SingleRequest frees the network slot on load. Higher modes keep holding it.
			if (data.load_mode == MediationLoadMode.SingleRequest
					&& agentMap[data.net] == this@MediationAgent) {
				agentMap.remove(data.net)
			}
			onAgentLoaded(this@MediationAgent)
			host?.onAgentChanged(this@MediationAgent)
		}
	}

	/**
	 * A positive throttle in ms overrides retryDelay for the next deadline; the slot is released
	 * only if this agent holds it.
	 */
	internal fun setErrorState(throttle: Long = 0L) {
		currStatus = AgentStatus.Error
		retryTime = System.currentTimeMillis() + if (throttle > 0) throttle else retryDelay
		manager?.host?.onAgentChanged(this)
		lastRequestTime = 0
		unmapIfOwned()
	}

	/**
	 * A delay below -0.1 schedules a retry after retryDelay and raises retryDelay by a sixth, e.g.
	 * 12000 becomes 14000, capped at 180000. A delay above 0.1 uses that many seconds without
	 * touching retryDelay, and anything between returns to Idle with no deadline.
	 */
	private fun applyFailure(err: String?, delayInSec: Float, state: AgentStatus) {
		adCached = false
		message = err
		lastRequestTime = 0
		if (delayInSec < -0.1F) {
			currStatus = state
			retryTime = System.currentTimeMillis() + retryDelay
			retryDelay = min(retryDelay + retryDelay / 6, 180000L) // Max delay 3 min
		} else if (delayInSec > 0.1F) {
			currStatus = state
			// The fraction is kept, so 2.5 seconds gives 2500 ms.
			retryTime = System.currentTimeMillis() + (1000 * delayInSec).toLong()
		} else {
			currStatus = AgentStatus.Idle
			retryTime = 0
		}
		// Unlike unmapIfOwned, this drops the network's entry whichever agent holds it.
		unmapNetwork()
		manager?.run {
			host?.onAgentChanged(this@MediationAgent)
			onAgentFailed(this@MediationAgent)
		}
	}

	/**
	 * Removes the network's entry only when it points at this agent.
	 */
	private fun unmapIfOwned() {
		manager?.apply {
			if (agentMap.isEmpty()) return
			val data = providers[index]
			if (data.load_mode > MediationLoadMode.Default) {
				if (agentMap[data.net] == this@MediationAgent) {
					agentMap.remove(data.net)
				}
			}
		}
	}

	private fun unmapNetwork() {
		manager?.apply {
			if (agentMap.isEmpty()) return
			val data = providers[index]
			if (data.load_mode > MediationLoadMode.Default) {
				agentMap.remove(data.net)
			}
		}
	}

	private fun onClosed() {
		adCached = false
		// Any exception from isAdReady counts as not cached.
		adCached = try {
			isAdReady()
		} catch (t: Throwable) {
			Log.e("CAS", "Catched OnClosed", t)
			false
		}
		unmapNetwork()
		manager?.run {
			onAgentPrepared(this@MediationAgent)
			host?.onAgentChanged(this@MediationAgent)
		}
	}

	/**
	 * Cycles Pending to Ignored and back, Skipped to Idle, and every other state to Skipped. It
	 * does nothing when the agent cannot load or its network wrapper is missing or failed.
	 */
	private fun onIgnoreToggle() {
		if (currStatus == AgentStatus.NotSupportedType || currStatus == AgentStatus.InitFailed)
			return
		manager?.apply {
			val wrapper = NetworkRegistry.networkMap[providers[index].net]
			if (wrapper == null) {
				log("Network wrapper not found for ${providers[index].net}")
				return
			}
			if (wrapper.status == AgentStatus.InitFailed || wrapper.status == AgentStatus.Error || wrapper.status == AgentStatus.Timeout) {
				log("Network right now ${wrapper.status.name}")
				return
			}

			when (currStatus) {
				AgentStatus.Pending -> {
					currStatus = AgentStatus.Ignored
					retryTime = Long.MAX_VALUE
				}
				AgentStatus.Ignored -> {
					currStatus = AgentStatus.Pending
					retryTime = 0
					message = ""
				}
				AgentStatus.Skipped -> {
					currStatus = AgentStatus.Idle
					retryTime = 0
					message = ""
				}
				else -> {
					currStatus = AgentStatus.Skipped
					retryTime = Long.MAX_VALUE
					message = "Ignored"
				}
			}
			host?.onAgentChanged(this@MediationAgent)
			requestUpdate()
		}
	}

	/**
	 * The default throttle of -1 selects the back-off path in applyFailure.
	 */
	open fun onAdFailedToLoad(adError: String?, throttleInSec: Float = -1F) {
		CASHandler.post {
			applyFailure(adError, throttleInSec, AgentStatus.Error)
		}
	}

	open fun onAdLoaded() {
		CASHandler.post(0, AgentCallback(ACTION_LOADED))
	}

	fun onAdClicked() {
		CASHandler.selft(AgentCallback(ACTION_CLICK))
	}

	open fun onAdShown() {
		CASHandler.selft(AgentCallback(ACTION_SHOWN))
	}

	fun onAdCompleted() {
		CASHandler.selft(AgentCallback(ACTION_DISPOSE))
	}

	/**
	 * Posted with 200, unlike the 0 used for onAdLoaded.
	 */
	open fun onAdClosed() {
		CASHandler.post(200, AgentCallback(ACTION_CLOSED))
	}

	fun onEcpmChanged(newEcpm: Double) {
		CASHandler.selft {
			ecpm = newEcpm

			// The manager receives this agent's index with the new value.
			manager?.reorderByEcpm(index, newEcpm)
		}
	}

	fun warning(message: String) {
		manager?.logWarning(message, index)
	}

	fun log(message: String) {
		manager?.logDebug(message, index)
	}

	/**
	 * True when the manager's current index equals this agent's index.
	 */
	val isVisible: Boolean
		get() = manager?.currentIndex?.get() == index

	/**
	 * Whole seconds since the pending request, e.g. 2500 ms gives 2; 0 when no request is pending.
	 */
	internal val lastResponseTime: Int
		get() = if (lastRequestTime > 0) ((System.currentTimeMillis() - lastRequestTime) / 1000).toInt() else 0

	/**
	 * The event reaches the manager only when this agent is the one currently shown.
	 */
	fun showFailed(error: String, throttleInSec: Long) {
		CASHandler.post {
			adCached = false
			if (isVisible) {
				manager?.onEvent(error, throttleInSec)
					?: warning("Show failed skipped because Manager is Null")
			}
		}
	}

	val managerID: String?
		get() {
			manager?.apply {
				return host?.managerID
			}
			return null
		}

	/**
	 * invoke runs the posted actions without a result, while call serves awaitMain and returns a
	 * Boolean. Unknown codes give false or do nothing.
	 */
	inner class AgentCallback(
		private val action: Int,
		private val target: Any? = null
	) : (() -> Unit), Callable<Boolean> {

		override fun invoke() {
			runAction()
		}

		override fun call(): Boolean {
			return when (action) {
				ACTION_AD_READY -> isAdReadyMainThread()
				ACTION_DESTROY -> {
					if (target != null) {
						onDestroyMainThread(target)
						true
					} else {
						false
					}
				}
				ACTION_SHOW -> {
					showAd()
					true
				}
				else -> false
			}
		}

		private fun runAction() {
			when (action) {
				ACTION_LOADED -> onLoaded()
				ACTION_SHOWN -> manager?.onAgentShown(this@MediationAgent)
				ACTION_CLICK -> manager?.onAgentClicked(this@MediationAgent)
				ACTION_DISPOSE -> {
					manager?.onAgentDisposed(this@MediationAgent)
				}
				ACTION_CLOSED -> onClosed()
				ACTION_TOGGLE_IGNORE -> onIgnoreToggle()
				ACTION_REMOVEVIEW -> {
					(target as? View)?.also {
						(it.parent as? ViewGroup)?.removeView(it)
						log("View removed from parent")
					}
				}
				ACTION_HIDE_BANNER -> (target as? MediationBannerAgent)?.hideAd()
				ACTION_START_TIMER -> (target as? MediationBannerAgent)?.startVisibleTimer()
				ACTION_CHECK_TIMER -> (target as? MediationBannerAgent)?.checkVisibleTimer()
				// A wrong size is retried after 10 seconds with status WrongSize.
				ACTION_WRONG_SIZE -> {
					applyFailure("WrongSize", 10F, AgentStatus.WrongSize)
				}
			}
		}
	}

}

/**
 * Codes only need to be distinct, and each is handled by only one of call and runAction.
 */
private const val ACTION_LOADED = 0
private const val ACTION_CLICK = 2
private const val ACTION_DISPOSE = 3
private const val ACTION_CLOSED = 4
private const val ACTION_SHOW = 20
private const val ACTION_SHOWN = 1
private const val ACTION_AD_READY = 21
private const val ACTION_DESTROY = 22
private const val ACTION_TOGGLE_IGNORE = 5
internal const val ACTION_REMOVEVIEW = 6
internal const val ACTION_HIDE_BANNER = 7
internal const val ACTION_START_TIMER = 8
internal const val ACTION_CHECK_TIMER = 9
internal const val ACTION_WRONG_SIZE = 10
