/*
 * Adds no members; lets app code refer to HiAnalyticsInstance through an app-package type.
 */
package app.analytics;

import com.hihonor.hianalytics.process.HiAnalyticsInstance;

public interface AnalyticsInstance extends HiAnalyticsInstance {
}
