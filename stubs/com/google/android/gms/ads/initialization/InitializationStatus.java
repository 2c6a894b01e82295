// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus): the adapters that are ready.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
    private final Map<String, String> adapterStatusMap;

    public InitializationStatus(Map<String, String> adapterStatusMap) { this.adapterStatusMap = adapterStatusMap; }

    public Map<String, String> getAdapterStatusMap() { return adapterStatusMap; }

    @Override public String toString() { return "InitializationStatus" + adapterStatusMap; }
}
