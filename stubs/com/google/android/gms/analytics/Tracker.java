// Stand-in for the analytics library's Tracker (not served by any registry here): screen views go
// nowhere; there is no network.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
