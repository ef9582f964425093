// Stand-in for the Google Mobile Ads SDK: initialization is a no-op, no ad service is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
