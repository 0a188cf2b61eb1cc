// Stand-in for Google Mobile Ads (ad service, not rebuilt): the class that AdMob's network extras
// are given under.
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
