package com.cleversolutions.ads.platforms

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.InternalLogger
import com.google.gson.Gson
import org.json.JSONObject

class CASBridge(
	val activity: Activity,
	appID: String?,
	adTypes: Int,
	demoMode: Boolean,
	onInit: OnInitializationListener?
) : AdStatusListener {

	class InitInfo(
		var appID: String? = null,
		var adTypes: Int = 15,
		var pluginName: String? = null,
		var pluginVersion: String? = null,
		var demoMode: Int = 0,
		var bPosition: Int = AdPosition.BottomCenter.ordinal,
		var bSizeW: Int = 320,
		var bSizeH: Int = 50
	)

	private val manager = CAS.initialize(activity, appID, adTypes, demoMode, onInit)
	private var banner = CASBannerView(activity, manager, AdPosition.Undefined)
	private var visibleToggleJob: CASJob? = null
	private var bannerAttached = false

	private val statusChangeListeners = CASEvent<CASBridgeStatusListener>()
	private var bannerListener: AdCallback? = null
	private var interstitialListener: AdCallback? = null
	private var rewardedListener: AdCallback? = null

	constructor(activity: Activity, appID: String?, adTypes: Int, pluginName: String?,
				pluginVersion: String?, demoMode: Int) : this(activity,
		InitInfo(appID, adTypes, pluginName, pluginVersion, demoMode))

	constructor(activity: Activity, json: String) : this(activity, parseInitInfo(json))

	/**
	 * Only demoMode == 1 enables demo mode. An out-of-range bPosition keeps AdPosition.Undefined.
	 * This body runs after the property initializers, so manager and banner already exist.
	 */
	constructor(activity: Activity, info: InitInfo) :
			this(activity, info.appID, info.adTypes, info.demoMode == 1, null) {
		val settings = CAS.settings
		settings.setPluginPlatform(info.pluginName, info.pluginVersion)
		(settings as AdsSettingsImpl).onBridgeCreated()
		if (info.bPosition > -1 && info.bPosition < adPositions.size)
			banner.position = adPositions[info.bPosition]
		setBannerSize(info.bSizeW, info.bSizeH)
	}

	init {
		// The registry holds this bridge until freeManager removes it by the same managerID.
		cacheManagers[manager.managerID] = this
	}

	private fun adStatusHandlerToString(status: AdStatusHandler?, typeId: Int) : String {
		// A null status or one that is not a MediationAgent yields only the type and an empty
		// name. In the full form, ready is 1 or 0 and state is the status ordinal.
		return if (status != null && status is MediationAgent)
			("{\"type\":" + typeId + ",\"name\":" + JSONObject.quote(status.identifier)
					+ ",\"state\":" + status.currStatus.ordinal + ",\"ready\":"
					+ (if (status.isAdCached()) "1" else "0") + ",\"error\":"
					+ JSONObject.quote(status.error) + ",\"version\":" + JSONObject.quote(status.getVersionInfo()) + "}")
		else "{\"type\":$typeId,\"name\":\"\"}"
	}

	/**
	 * Add event to listen Load Ad finished for any [AdType].
	 *
	 * @param listener The event listener.
	 */
	fun addAdLoadListener(listener: AdLoadCallback) {
		manager.onAdLoadEvent.add(listener)
	}

	/**
	 * Add event to notify about any internal changes
	 * of ad statuses in [CASBridge]
	 *
	 * @param listener The event listener.
	 */
	fun addStatusChangedListener(listener: CASBridgeStatusListener) {
		// The bridge subscribes to the manager only when the first listener is added, and
		// unsubscribes when the last one is removed, so the manager never holds it twice.
		if (statusChangeListeners.root == null)
			manager.onStatusChanged.add(this)
		statusChangeListeners.add(listener)
	}

	/**
	 * Sets the desired state of enabled for the passed [AdType]
	 *
	 * @param type Type of ad for which to set the new state.
	 * @param enable New enabled state of the type.
	 */
	fun enableAd(type: Int, enable: Boolean) {
		val adType = findAdType(type, "enableAd")
		if (adType != null) manager.setEnabled(adType, enable)
	}

	fun freeManager() {
		// Cleanup is posted, so listeners and the registry entry are still present when this
		// method returns. The banner view stays in the layout.
		CASHandler.post {
			// Release listeners and disable all ad types
			manager.onStatusChanged.clear()
			manager.onAdLoadEvent.clear()
			statusChangeListeners.clear()
			manager.setEnabled(AdType.Banner, false)
			manager.setEnabled(AdType.Interstitial, false)
			manager.setEnabled(AdType.Rewarded, false)
			banner.listener = null
			bannerListener = null
			interstitialListener = null
			rewardedListener = null
			cacheManagers.remove(manager.managerID)
		}
	}

	fun getBannerHeight(): Int {
		return manager.bannerSize.height
	}

	fun getBannerPositionId(): Int {
		return banner.position.ordinal
	}

	fun getBannerWidth(): Int {
		return manager.bannerSize.width
	}

	/**
	 * All [AdType] enabled in [CAS.initialize]
	 *
	 * @return mask of types with enabled disabled state.
	 */
	@Deprecated("")
	fun getEnabledAdTypes(): Int {
		return manager.enabledAdTypes
	}

	/**
	 * Returns latest active mediation for passed [AdType].
	 *
	 * @param type type of ad for which the status is requested.
	 * @return active mediation name
	 */
	fun getLastActiveMediation(type: Int): String {
		val adType = findAdType(type, "getLastActiveMediation")
		// Both an invalid type and a missing mediation yield an empty string.
		return (if (adType != null) manager.getLastActiveMediation(adType) else null)
			?: ""
	}

	/**
	 * Returns current mediation Order for passed [AdType].
	 *
	 * @param type type of ad for which the status is requested.
	 * @return string json ordered mediations
	 */
	fun getMediationOrder(type: Int): String {
		val adType = findAdType(type, "getMediationStatus")
		var json: String? = ""
		if (adType != null) {
			val infos = manager.getMediationOrder(adType)
			var counter = 0
			// With two agents the result is {"infos":[{"name":"A"},{"name":"B"}]}. An invalid type
			// returns an empty string instead.
			json = "{\"infos\":["
			for (info in infos) {
				// The counter adds a comma before every entry except the first.
				if (counter > 0) json += ","
				json += "{\"name\":\"" + info.getIdentifier() + "\"}"
				counter++
			}
			json += "]}"
		}
		return json ?: ""
	}

	/**
	 * Returns state of mediation for passed [AdType]
	 *
	 * @param type [AdType]
	 * @return string json significant mediations statuses
	 */
	fun getMediationStatus(type: Int): String {
		val adType = findAdType(type, "getMediationStatus")
		var json: String? = ""
		if (adType != null) {
			val privates = manager.getMediationStatus(adType)
			var counter = 0
			json = "{\"infos\":["
			for (status in privates) {
				if (counter > 0) json += ","
				json += adStatusHandlerToString(status, type)
				counter++
			}
			json += "]}"
		}
		return json ?: ""
	}

	/**
	 * Hide showed on screen Banner ad.
	 * If Banner ad not attached invoke do nothing.
	 */
	fun hideBanner() {
		visibleToggleJob?.cancel()
		// Any pending show or hide is cancelled first, so only the most recent request runs on the
		// main thread. If the banner was never shown, it is not attached yet and hiding does
		// nothing.
		visibleToggleJob = CASHandler.main {
			if (InternalLogger.isDebugEnabled())
				Log.d("CAS", "CASBanner.hideBanner main thread")
			if (bannerAttached) banner.setVisibility(View.GONE)
		}
	}

	/**
	 * Checks if an ad has loaded and is cached for
	 * [AdType] previous [loadAd] request
	 *
	 * @param type type of ad that should be checked for ready.
	 */
	fun isAdReady(type: Int): Boolean {
		val adType = findAdType(type, "isAdReade")
		return adType != null && manager.isAdReady(adType)
	}

	/**
	 * Returns your enabled state for the specified [AdType].
	 *
	 * @param type type of ad for which the status is requested.
	 * @return enabled state of the type.
	 */
	fun isEnabled(type: Int): Boolean {
		val adType = findAdType(type, "isEnabled")
		return adType != null && manager.isEnabled(adType)
	}

	/**
	 * Loads an ad for [AdType] passed value into the cache.
	 *
	 * @param type [AdType] of ad to load.
	 */
	fun loadAd(type: Int) {
		// Banner loads go through the banner view, while interstitial and rewarded loads go
		// through the manager.
		if (type == AdType.Banner.ordinal)
			banner.loadNextAd()
		else if (type == AdType.Interstitial.ordinal)
			manager.loadInterstitial()
		else if (type == AdType.Rewarded.ordinal)
			manager.loadRewardedVideo()
		else
			Log.w("CAS", "Framework bridge call load ad for unknown type id: $type")
	}

	override fun onAdStatusChanged(status: AdStatusHandler) {
		val json = adStatusHandlerToString(status, status.adType.ordinal)
		var node = statusChangeListeners.root
		// The next node is read before the callback runs, so a listener that removes itself during
		// the call does not break the walk. A throwing listener is passed to handlerException and
		// the remaining listeners still run.
		while (node != null) {
			val next = node.next
			try {
				node.value.onAdStatusChanged(json)
			} catch (e: Throwable) {
				statusChangeListeners.handlerException(e)
			}
			node = next
		}
	}

	/**
	 * Shortcut for refresh Banner Ad position when changed and size.
	 * @param positionID new position ID
	 * @param w width in DP
	 * @param h height in DP
	 */
	fun refreshBannerView(positionID: Int, w: Int, h: Int) {
		// The position is reassigned only when it changes. The size always passes through
		// setBannerSize, which skips any size already in effect.
		if (getBannerPositionId() != positionID)
			setBannerPositionId(positionID)
		setBannerSize(w, h)
	}

	/**
	 * Remove event to listen Load Ad finished for any [AdType].
	 *
	 * @param listener The event listener.
	 */
	fun removeAdLoadListener(listener: AdLoadCallback) {
		manager.onAdLoadEvent.remove(listener)
	}

	/**
	 * Remove event to notify about any internal changes
	 * of ad statuses in [CASBridge].
	 *
	 * @param listener The event listener.
	 */
	fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
		statusChangeListeners.remove(listener)
		if (statusChangeListeners.root == null)
			manager.onStatusChanged.remove(this)
	}

	/**
	 * Sets [AdPosition] for banner.
	 *
	 * @param value index of [AdPosition] in enum
	 */
	fun setBannerPositionId(value: Int) {
		// Out-of-range ids are logged and the current position is kept.
		if (value > -1 && value < adPositions.size) banner.position = adPositions[value]
		else Log.e("CAS", "Framework bridge call change banner position with unknown id: $value")
	}

	/**
	 * Gets smart size with [w] and [h] receiver code and set [AdSize] for Banner manager.
	 * Possible sizes:
	 * * **AdaptiveSize**	- [w] & [h] equals -1.
	 * * **SmartBanner**	- [w] & [h] equals 1.
	 * * **Banner** - 	320 x 50
	 * * **Leaderboard** - 	728 x 90
	 * * **MediumRectangle** - 	300 x 250
	 * Any other size uses the default [AdSize]; 0 x 0 is ignored.
	 *
	 * @param w receiver code or size in DP
	 * @param h receiver code or size in DP
	 */
	fun setBannerSize(w: Int, h: Int) {
		// A 0 x 0 request is ignored, which leaves the current size in place.
		if (w == 0 && h == 0) return
		var smart: AdSize
		val current = manager.bannerSize
		// The adaptive size is recomputed only when the current size is not already adaptive.
		if (w == -1 && h == -1) {
			if (!current.isAdaptive)
				manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
			return
		}
		if (w == 1 && h == 1) smart = AdSize.getSmartBanner(activity)
		else if (w == 320 && h == 50) smart = AdSize.BANNER
		else if (w == 728 && h == 90) smart = AdSize.LEADERBOARD
		else if (w == 300 && h == 250) smart = AdSize.MEDIUM_RECTANGLE
		else smart = AdSize.getDefault()
		// Equal dimensions leave the manager untouched. For example, 1000 x 1000 maps to the
		// default size, and if that is already current, nothing is assigned.
		if (current.width == smart.width && current.height == smart.height) return
		manager.bannerSize = smart
	}

	/**
	 * Set size for Banner manager.
	 * Possible sizes:
	 * * **Banner** - 	1
	 * * **Adaptive** - 	2
	 * * **Smart** - 	3
	 * * **Leaderboard** - 	4
	 * * **MediumRectangle** - 	5
	 *
	 * @param sizeId id of [AdSize]
	 */
	fun setBannerSizeId(sizeId: Int) {
		// These ids are separate from the codes used by setBannerSize. There, 1 x 1 means smart,
		// while here 1 means the 320 x 50 banner.
		when (sizeId) {
			1 -> manager.bannerSize = AdSize.BANNER
			2 -> manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
			3 -> manager.bannerSize = AdSize.getSmartBanner(activity)
			4 -> manager.bannerSize = AdSize.LEADERBOARD
			5 -> manager.bannerSize = AdSize.MEDIUM_RECTANGLE
			else -> Log.w("CAS", "Framework bridge call change banner size with unknown id: $sizeId")
		}
	}

	/**
	 * Set new callback listeners for this ad manager.
	 *
	 * @param bannerListener AdCallback
	 * @param interListener AdCallback
	 * @param rewardedListener AdCallback
	 */
	fun setListeners(bannerListener: AdCallback?, interListener: AdCallback?, rewardedListener: AdCallback?) {
		this.bannerListener = bannerListener
		this.interstitialListener = interListener
		this.rewardedListener = rewardedListener
	}

	/**
	 * Displays on screen ad for [AdType] passed value.
	 *
	 * @param type [AdType] to show as [Int] value.
	 * @param callback AdCallback
	 */
	fun show(type: Int, callback: AdCallback?) {
		if (type == AdType.Banner.ordinal)
			bannerListener = callback
		else if (type == AdType.Interstitial.ordinal)
			interstitialListener = callback
		else if (type == AdType.Rewarded.ordinal)
			rewardedListener = callback
		else
			Log.w("CAS", "Framework bridge call load ad for unknown type id: $type")
		// An unknown type is logged here and then again by showAd.
		showAd(type)
	}

	/**
	 * Displays on screen ad for [AdType] passed value.
	 *
	 * @param type [AdType] to show as [Int] value.
	 */
	fun showAd(type: Int) {
		if (type == AdType.Banner.ordinal) {
			visibleToggleJob?.cancel()
			visibleToggleJob = CASHandler.main {
				if (InternalLogger.isDebugEnabled())
					Log.d("CAS", "CASBridge.show banner main thread")
				// The banner listener is re-read on every show, so setListeners takes effect the
				// next time the banner is shown.
				banner.listener = bannerListener
				if (bannerAttached)
					banner.setVisibility(View.VISIBLE)
				else {
					// The banner view is added to the content once and afterwards only toggled
					// between VISIBLE and GONE. Adding a view that already has a parent would
					// throw.
					activity.addContentView(banner, ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
					bannerAttached = true
				}
				banner.bringToFront()
			}
		} else if (type == AdType.Interstitial.ordinal)
			manager.show(AdType.Interstitial, interstitialListener)
		else if (type == AdType.Rewarded.ordinal)
			manager.show(AdType.Rewarded, rewardedListener)
		else
			Log.w("CAS", "Framework bridge call show ad for unknown type id: $type")
	}

	/**
	 * Toggle ignore mode for passed mediation identifier
	 * of passed [AdType].
	 * If mediation not found an error is logged.
	 *
	 * @param type [AdType]
	 * @param identifier [String]
	 */
	fun toggleIgnoreModeFor(type: Int, identifier: String) {
		val adType = findAdType(type, "toggleIgnoreModeFor")
		if (adType != null) {
			var index = -1
			val agents = manager.getMediationOrder(adType)
			for (i in 0 until agents.size) {
				if (agents[i].getIdentifier() == identifier) {
					index = i
					break
				}
			}
			if (index >= 0) {
				// This assumes the status list has the same index order as the mediation order. A
				// null entry at that index is logged like a missing identifier.
				val statuses = manager.getMediationStatus(adType)[index]
				if (statuses != null) {
					statuses.toggleIgnoreMode()
					return
				}
			}
			Log.e("CAS", "Ad Layer toggle ignore mode skipped. "
					+ identifier + " not found for " + adType)
		}
	}

	private companion object {
		private val adTypes = AdType.values()
		private val adPositions = AdPosition.values()
		private var cacheManagers: MutableMap<String, CASBridge> = mutableMapOf()

		/**
		 * The id is an AdType ordinal. Out-of-range ids are logged with the caller's name and
		 * return null, and callers then skip the action.
		 */
		fun findAdType(id: Int, logName: String): AdType? {
			if (id > -1 && id < adTypes.size) return adTypes[id]
			Log.e("CAS", "CASBridge.$logName skipped. Not found AdType by index $id.")
			return null
		}

		fun parseInitInfo(json: String) : InitInfo {
			return try {
				Gson().fromJson(json, InitInfo::class.java)
			} catch (e: Throwable) {
				Log.e("CAS", "Catched " + "", e)
				// If parsing fails, all-default settings are used, including a 320 x 50 banner at
				// BottomCenter.
				InitInfo()
			}
		}
	}

}
