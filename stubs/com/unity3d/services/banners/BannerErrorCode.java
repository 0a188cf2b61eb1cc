// Stand-in for the Unity Ads SDK (ad service, not rebuilt): called members only.
package com.unity3d.services.banners;

public enum BannerErrorCode { NO_FILL }
