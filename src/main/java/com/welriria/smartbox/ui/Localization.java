/*
 * Loads the translated strings for the locale saved in user preferences from the "StringsBundle"
 * resource bundle and keeps them in two maps. Keys starting with "tray" go into the label cache,
 * and keys starting with "notification" go into the notification cache. The enum constant fills
 * both maps when it is first initialized. setLocale saves the new tag and then rebuilds both maps,
 * and the getters hand out read-only copies.
 */
package com.welriria.smartbox.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * The purpose of this Singleton is to handle localization of application.
 */
public enum Localization {
	INSTANCE;

	public static final String LOCALE_SR_CYRL_RS = "sr-Cyrl-RS";
	public static final String LOCALE_SR_LATN_RS = "sr-Latn-RS";
	public static final String LOCALE_EN_US = "en-US";
	/**
	 * Used when the saved tag fails LocaleUtils validation.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.forLanguageTag(LOCALE_SR_CYRL_RS);
	private static final String LOCALE_PREF_KEY = "locale";
	/**
	 * The locale tag is kept under the "locale" key in this per-package node, so it survives
	 * restarts.
	 */
	private final Preferences preferences = Preferences.userNodeForPackage(Localization.class);
	private final Map<String, String> labelCache = new HashMap<>();
	private final Map<String, String> notificationCache = new HashMap<>();

	Localization() {
		loadLocalizationData();
	}

	public Locale getLocale() {
		// If no tag is saved, Serbian Cyrillic is used; a saved tag that fails validation also
		// gives DEFAULT_LOCALE.
		return LocaleUtils.parseLocale(preferences.get(LOCALE_PREF_KEY, LOCALE_SR_CYRL_RS))
				.orElse(DEFAULT_LOCALE);
	}

	public void setLocale(String localeTag) {
		preferences.put(LOCALE_PREF_KEY, localeTag);
		reloadLocalizationData();
	}

	public ResourceBundle getResourceBundle() {
		Locale locale = getLocale();
		// The no-fallback control never tries the JVM default locale, only the candidate chain of
		// the requested locale down to the base bundle.
		return ResourceBundle.getBundle("StringsBundle",
				locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
	}

	public String getLocaleTag() {
		// The result is a BCP 47 tag such as "sr-Cyrl-RS", which is what the public constants are
		// compared against.
		return getLocale().toLanguageTag();
	}

	public Map<String, String> getLabelCache() {
		return Map.copyOf(labelCache);
	}

	public Map<String, String> getNotificationCache() {
		return Map.copyOf(notificationCache);
	}

	public void reloadLocalizationData() {
		// Clearing first stops keys that are missing from the new bundle from keeping old
		// translations.
		labelCache.clear();
		notificationCache.clear();
		loadLocalizationData();
	}

	private void loadLocalizationData() {
		ResourceBundle bundle = getResourceBundle();
		// keySet includes keys inherited from parent bundles, so base-bundle entries fill gaps;
		// keys with neither prefix are dropped.
		bundle.keySet().forEach(key -> {
			if (key.startsWith("tray")) {
				labelCache.put(key, bundle.getString(key));
			} else if (key.startsWith("notification")) {
				notificationCache.put(key, bundle.getString(key));
			}
		});
	}


	private static class LocaleUtils {
		public static Optional<Locale> parseLocale(String localeTag) {
			try {
				Locale locale = Locale.forLanguageTag(localeTag);
				return isValidLocale(locale) ? Optional.of(locale) : Optional.empty();
			} catch (Exception e) {
				return Optional.empty();
			}
		}

		public static boolean isValidLocale(Locale locale) {
			try {
				// The ISO3 getters throw MissingResourceException when no three-letter code
				// exists; that counts as invalid.
				return locale.getISO3Language() != null && locale.getISO3Country() != null;
			} catch (MissingResourceException e) {
				return false;
			}
		}
	}
}
