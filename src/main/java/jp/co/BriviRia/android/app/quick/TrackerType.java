/*
 * Kinds of analytics tracker that AnalyticsSampleApp builds and caches separately.
 */
package jp.co.BriviRia.android.app.quick;

/** GoogleAnalytics */
public enum TrackerType {
	APP_TRACKER, 
	GLOBAL_TRACKER,
	ECOMMERCE_TRACKER
}
