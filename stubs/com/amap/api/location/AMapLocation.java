// Stand-in for AMap location (a device service): a position with its address fields, or an error
// code (0 = located).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private int errorCode;
    private String poiName;
    private String street;
    private String district;
    private String city;
    private String adCode;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(int errorCode) {
        super("amap");
        this.errorCode = errorCode;
    }

    void setAddress(String poiName, String street, String district, String city, String adCode) {
        this.poiName = poiName;
        this.street = street;
        this.district = district;
        this.city = city;
        this.adCode = adCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getStreet() {
        return street;
    }

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getAdCode() {
        return adCode;
    }
}
