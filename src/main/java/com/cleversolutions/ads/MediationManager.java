package com.cleversolutions.ads;

import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.basement.CASEvent;

import java.util.List;

/**
 * The mediation of every enabled ad type, made by CAS.initialize. Java, so that Kotlin callers
 * may use both bannerSize and getBannerSize().
 */
public interface MediationManager {
    String getManagerID();

    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    CASEvent<AdStatusListener> getOnStatusChanged();

    void setEnabled(AdType type, boolean enabled);

    boolean isEnabled(AdType type);

    boolean isAdReady(AdType type);

    AdSize getBannerSize();

    void setBannerSize(AdSize size);

    int getEnabledAdTypes();

    String getLastActiveMediation(AdType type);

    List<MediationInfo> getMediationOrder(AdType type);

    List<AdStatusHandler> getMediationStatus(AdType type);

    void loadInterstitial();

    void loadRewardedVideo();

    void show(AdType type, AdCallback callback);

    void hideBanner();
}
