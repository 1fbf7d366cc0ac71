package com.hihonor.framework.network.grs;

/** Stand-in for the vendor's service-routing (GRS) client parameters: the app name and the country served. */
public class GrsBaseInfo {
    private String appName;
    private String serCountry;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }

    String getSerCountry() {
        return serCountry;
    }
}
