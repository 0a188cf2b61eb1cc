// Stand-in for Google Mobile Ads (ad service, not rebuilt): Ad Manager's request, empty.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    private PublisherAdRequest() {}

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
