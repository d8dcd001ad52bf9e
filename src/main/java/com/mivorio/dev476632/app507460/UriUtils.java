package com.mivorio.dev476632.app507460;

import android.net.Uri;

/**
 * Tells the kinds of links a page holds apart and gives their text for messages.
 */
public final class UriUtils {
	/** The scheme of links that open a part of this app (for example mivorio://Podcast15102). */
	public static final String APP_SCHEME = "mivorio";
	/** Pages bundled with the app live here. */
	static final String ASSET_URL_PREFIX = "file:///android_asset/";

	private UriUtils() {}

	public static boolean isAppUri(Uri uri) {
		return APP_SCHEME.equals(uri.getScheme());
	}

	/**
	 * Internal URLs stay in the WebView: the pages bundled with the app and about: pages, such as
	 * the about:blank the screen shows after a failed load.
	 */
	public static boolean isInternalUrl(Uri uri) {
		return uri.toString().startsWith(ASSET_URL_PREFIX) || "about".equals(uri.getScheme());
	}

	/**
	 * The dialer reads the number from tel:NUMBER. Pages sometimes write tel://NUMBER, which
	 * would put the slashes in front of the number, so they are dropped.
	 */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		while (number != null && number.startsWith("/")) {
			number = number.substring(1);
		}
		return Uri.fromParts("tel", number, null);
	}

	/** The link as a reader sees it: escaped characters (%20 and the like) decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A bundled page is named by its path inside the app, without the asset prefix. */
	public static String formatDisplayString(String displayString) {
		if (displayString.startsWith(ASSET_URL_PREFIX)) {
			return displayString.substring(ASSET_URL_PREFIX.length());
		}
		return displayString;
	}
}
