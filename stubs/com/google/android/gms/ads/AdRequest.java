// Stand-in for the ad SDK's ad request, an ad service that is not rebuilt here: it carries
// nothing, since the stand-in AdView loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String device_id) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
