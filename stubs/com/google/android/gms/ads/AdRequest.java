// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): an ad request, built by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        /**
         * Only build() exists here; the SDK's Builder can also add keywords, a content URL and
         * network extras before building.
         */
        public AdRequest build() { return new AdRequest(); }
    }
}
