package com.hihonor.hianalytics.process;

/** Stand-in for the vendor analytics SDK's instance type; the app calls none of its members. */
public interface HiAnalyticsInstance {
}
