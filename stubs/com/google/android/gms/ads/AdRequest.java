// Stand-in for the ads library's AdRequest (not served by any registry here): it only carries the
// builder calls that the app makes; no ad is ever requested.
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
