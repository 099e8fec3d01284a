/*
 * Holds two fixed constants: the AIS server host name and a version-query address.
 */
package com.evsabex.OurPilot;

public class OurUrl {

    // AIS主機
    public static final String AIS_HOST = "lbs.chartpilot.example";

    // 版本查詢網址
    public static final String VERSION_URL = "http://www.chartpilot.example/app/version.txt";
        
}
