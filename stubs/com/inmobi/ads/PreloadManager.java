// Stand-in for the InMobi SDK (ad service, not rebuilt): called members only.
// Two-pass (bidding) loading: preload fetches the bid, load then loads the ad behind it.
package com.inmobi.ads;

public class PreloadManager {
    private final Runnable fetch;
    private final Runnable load;

    PreloadManager(Runnable fetch, Runnable load) {
        this.fetch = fetch;
        this.load = load;
    }

    public void preload() {
        fetch.run();
    }

    public void load() {
        load.run();
    }
}
