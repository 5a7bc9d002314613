/*
 * Sets two NewsAdapter fields directly, the locale provider from a LanguageManager and the logging
 * provider from a DebugLogger, with no null checks.
 */
package app.news;

import app.rx.schedulers.DebugLogger;
import language.LanguageManager;

public final class MapViewBinder {

	public static void setMapView(NewsAdapter map,
	                              LanguageManager languageProvider) {
		map.localeProvider = languageProvider;
	}

	public static void setLocation(NewsAdapter location,
	                               DebugLogger loggingProvider) {
		location.loggingProvider = loggingProvider;
	}
}
