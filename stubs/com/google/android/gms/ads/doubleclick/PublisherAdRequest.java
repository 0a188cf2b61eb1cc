// Stand-in for Google Mobile Ads (ad service, not rebuilt): Ad Manager's request, which keeps the
// network extras it is given; the last one built is kept where a run can read it.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PublisherAdRequest {
    public static PublisherAdRequest last;
    public final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return last = new PublisherAdRequest(networkExtras);
        }
    }
}
