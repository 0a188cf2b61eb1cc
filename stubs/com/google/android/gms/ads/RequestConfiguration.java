// Stand-in for Google Mobile Ads (ad service, not rebuilt): the settings of every request, kept
// as given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings are public fields here, where the library offers getters, and only the child-directed
 * tag and test device ids are kept.
 */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

    public final int tagForChildDirectedTreatment;
    public final List<String> testDeviceIds;

    private RequestConfiguration(int tag, List<String> testDeviceIds) {
        this.tagForChildDirectedTreatment = tag;
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private int tag = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private List<String> testDeviceIds = new ArrayList<>();

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            this.testDeviceIds = new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag, testDeviceIds);
        }
    }
}
