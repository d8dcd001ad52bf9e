package com.mivorio.dev476632.app507460;

import android.net.Uri;

/**
 * Rewrites a link that leaves the WebView for another app into the form that app's intent
 * filters match.
 */
public final class LinkRewriter {
	private LinkRewriter() {}

	/**
	 * Schemes are case-insensitive in a URI but intent filters compare them exactly, so a page's
	 * MAILTO: or Tel: link is turned to lower case (mailto:, tel:) before it is handed on.
	 */
	public static Uri rewrite(Uri uri) {
		return uri.normalizeScheme();
	}

	/**
	 * linkKind is the caller's code for the kind of link (5432 tel, sms and market; 5418 mailto
	 * and geo; 5383 vnd.youtube); every kind is rewritten alike.
	 */
	public static Uri rewrite(Uri uri, int linkKind) {
		return rewrite(uri);
	}
}
