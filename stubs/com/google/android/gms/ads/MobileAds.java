// Stand-in for the ads library's MobileAds (not served by any registry here): initialising does
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
