// Stand-in for the tracker library's MyTrackerParams (com.my.tracker), a library of this product's
// own maker, so never its published build. It records each value it is given in
// MyTracker.received.
package com.my.tracker;

public class MyTrackerParams {

    MyTrackerParams() {
    }

    /**
     * Setters here only record; the library's params keep values.
     */
    private void set(String name, Object value) {
        MyTracker.record(name, value);
    }

    public void setDefaultVendorAppPackage() {
        set("setDefaultVendorAppPackage", true);
    }

    public void setMrgsAppId(String appId) {
        set("setMrgsAppId", appId);
    }

    public void setMrgsUserId(String userId) {
        set("setMrgsUserId", userId);
    }

    public void setCustomUserId(String userId) {
        set("setCustomUserId", userId);
    }

    public void setAutotrackingPurchaseEnabled(boolean enabled) {
        set("setAutotrackingPurchaseEnabled", enabled);
    }

    public void setMrgsId(String mrgsId) {
        set("setMrgsId", mrgsId);
    }
}
