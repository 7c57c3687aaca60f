// Stand-in for AMap location (a device service): the options of one location request. The
// stand-in answers at once with the last known fix, so only the address option changes its answer.
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean needAddress;

    /**
     * AMap's enum also has Hight_Accuracy and Device_Sensors.
     */
    public enum AMapLocationMode {
        Battery_Saving
    }

    public void setLocationMode(AMapLocationMode locationMode) {
    }

    public void setOnceLocation(boolean onceLocation) {
    }

    public void setOnceLocationLatest(boolean onceLocationLatest) {
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setHttpTimeOut(long httpTimeOut) {
    }
}
