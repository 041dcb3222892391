/*
 * Enumerates message keys and turns each constant's name into text from a resource bundle. The
 * bundle is loaded once, from /OSGI-INF/l10n/ for the default locale. When the bundle or the key
 * is missing, I18Ncaf.flagText is used instead.
 */
package com.esri.core.extensions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {

	INVALID_REQUEST_Unauthorized,

	// portal category
	OAUTH_0021,
	OAUTH_0020,
	OAUTH_0033,

	UNKNOWN, ERROR,

	;

	private static final ResourceBundle RESOURCE_BUNDLE;
	static {
		RESOURCE_BUNDLE = getBundle();
	}
	/**
	 * The custom Control adds a path prefix to the standard locale-qualified name, so with a
	 * German default locale the lookup becomes /OSGI-INF/l10n/I18N_de. Any failure is printed and
	 * yields null, which value() treats as a missing bundle.
	 */
	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle(I18N.class.getSimpleName(), Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					String bundleName = super.toBundleName(baseName, locale);
					return new StringBuilder().append("/OSGI-INF/l10n/").append(bundleName).toString();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public String value() {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		return RESOURCE_BUNDLE.getString(toString());
	}

	/**
	 * The bundle text is a MessageFormat pattern, so {0} takes the first argument. The arguments
	 * are ignored on the fallback path.
	 */
	public String value(Object... values) {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), values);
	}

}
