// Stand-in for the Google Mobile Ads SDK: an ad request; the test devices it is built with are not
// used, since no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
