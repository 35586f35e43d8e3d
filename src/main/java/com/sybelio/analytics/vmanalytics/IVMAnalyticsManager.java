/*
 * Marker interface with no members, implemented by VMAnalyticManager.
 */
package com.sybelio.analytics.vmanalytics;

public interface IVMAnalyticsManager {

}
