/*
 * Hosts a WebView that loads a bundled asset page, a configured URL or saved state, and sends
 * links with special schemes to other apps. PageClient and ChromeClient share the activity's
 * fields: onPageStarted records lastUrl, which refresh, error handling and Retry reuse, and the
 * loading flag drives the refresh action view. A geolocation prompt stores its callback and origin
 * until the permission result arrives under request code 1. Lifecycle calls pause and resume the
 * WebView and cookie syncing. If the renderer dies, the view is destroyed and set to null, so
 * later calls check for null first.
 */
package com.mivorio.dev476632.app507460;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587802828_22ac8a0854 extends MivorioActivity {
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult grants the
	 * page only if every entry comes back granted.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.AdChecker adChecker = new MivorioActivity.AdChecker();
	WebView webView;
	MenuItem refreshItem;
	int activeIndex = -1;
	private int lastIndex = -1;
	private boolean resumed;
	/**
	 * When true, handleUrl opens non-internal links in other apps instead of the WebView, and sms
	 * links fall through to that same branch.
	 */
	private boolean handleExternally = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView setting in onCreate and the prompt handler; while false, every page
	 * request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings together, while the on-screen zoom controls
	 * stay hidden either way.
	 */
	private boolean zoomEnabled = false;
	/**
	 * Holds a pending page prompt between onGeolocationPermissionsShowPrompt and
	 * onRequestPermissionsResult; both fields are cleared once the callback is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Last URL seen by onPageStarted other than about:blank; refresh, handleLoadError and the
	 * Retry button use it.
	 */
	private String lastUrl;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. A
	 * failed lookup or invocation is swallowed, so the call then does nothing, and a null view
	 * after renderer loss is skipped.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException unused) {
			} catch (IllegalAccessException unused) {
			} catch (InvocationTargetException unused) {
			}
		}
	}

	@Override
	protected final boolean isRootActivity() {
		return true;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Website";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Website_1587802828_22ac8a0854_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adChecker.isAdEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
	}

	/**
	 * Expands the refresh action view while a page loads; onPageFinished collapses it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Website_1587802828_22ac8a0854_activity_title);
		// The CookieSyncManager.getInstance calls in onResume, onPause and onPageFinished depend
		// on this instance existing.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					AppUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		String startUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			startUrl = intent.getStringExtra("com.mivorio.dev476632.app507460.NAVIGATION_PAGE");
		}

		// With no usable extra, a recreated activity restores its saved WebView history and
		// returns before the default URL can replace it.
		if (startUrl == null || startUrl.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
				return;
			}
			webView.loadUrl(getString(R.string.Website_1587802828_22ac8a0854_webview_content));
			return;
		}
		webView.loadUrl("file:///android_asset/Website_1587802828_22ac8a0854" + startUrl);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If loading began before the menu existed, the action view is expanded now so it matches
		// the page state.
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and leaves the activity
		// only when there is nothing to go back to.
		if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
			return super.onKeyDown(keyCode, event);
		}
		webView.goBack();
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		// Loading lastUrl instead of reloading matters after an error: the view then shows
		// about:blank, which reload would only repeat, while lastUrl still holds the failed page.
		if (webView != null) {
			if (lastUrl != null) {
				webView.loadUrl(lastUrl);
			} else {
				webView.reload();
			}
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// handleLoadError checks this flag and shows no error dialog while the activity is paused.
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = true;
		// Other request codes, or a result with no pending prompt, go to the superclass unchanged.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access is granted only when the result array is non-empty and every entry is
		// PERMISSION_GRANTED. An empty array, as after an interrupted request, falls through to
		// a denial.
		if (grantResults.length > 0) {
			int length = grantResults.length;
			int index = 0;
			while (true) {
				if (index >= length) {
					// Every entry was granted; retain is false, so the page is asked again on its
					// next request.
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				} else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
					break;
				} else {
					index++;
				}
			}
		}
		// Reached on an empty result array or on the first denied entry.
		granted = false;
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
	}

	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Answers WebView requests for storage quota and geolocation access.
	 */
	final class ChromeClient extends WebChromeClient {
		private ChromeClient() {}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// The quota becomes twice the estimate, e.g. an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Missing either permission stores the callback and starts a request; holding both
				// grants the page straight away.
				if (!(android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587802828_22ac8a0854.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587802828_22ac8a0854.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					geoCallback = callback;
					geoOrigin = origin;
					// When the system asks for a rationale, a dialog explains the request first,
					// and only its OK button calls requestPermissions.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1587802828_22ac8a0854.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website_1587802828_22ac8a0854.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// Declining or cancelling denies the page, and accepting starts the
								// system request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1587802828_22ac8a0854.this, locationPermissions, 1);
										return;
									default:
										return;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website_1587802828_22ac8a0854.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
						return;
					}
					ActivityCompat.requestPermissions(Website_1587802828_22ac8a0854.this, locationPermissions, 1);
					return;
				}
				callback.invoke(origin, true, false);
				return;
			}
			// Geolocation is disabled, so the page is denied without any system prompt.
			callback.invoke(origin, false, false);
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL that handleUrl or a launch helper dealt with; it starts as "" and is replayed
		 * when the page asks to load about:blank.
		 */
		String lastHandledUrl;

		private PageClient() {
			lastHandledUrl = "";
		}

		/**
		 * Only a failure of the page recorded in lastUrl counts, so errors on other URLs such as
		 * subresources are ignored. The page is replaced by about:blank, and Retry works because
		 * onPageStarted never records about:blank into lastUrl.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if (lastUrl != null && lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1587802828_22ac8a0854.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * The URL is recorded before launching, so an about:blank replay can try it again even if
		 * the launch fails. Any exception shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastHandledUrl = uri.toString();
			try {
				startActivity(AppUtils.createIntent(uri, scheme));
				return true;
			} catch (Exception e) {
				Toast.makeText(Website_1587802828_22ac8a0854.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the app handled or blocked the navigation and false to let the WebView
		 * load it. Checks run in order: app URIs, tel, sms or smsto, mailto, geo, market and
		 * vnd.youtube, then the handleExternally branch, the asset webkit URL, the about:blank
		 * replay, and finally normal loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			Uri rewrittenUri;
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!AppUtils.openAppUri(Website_1587802828_22ac8a0854.this, uri)) {
					Toast.makeText(Website_1587802828_22ac8a0854.this.getApplicationContext(),
							Website_1587802828_22ac8a0854.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastHandledUrl = uri.toString();
				return true;
			}
			Toast toast;
			if ("tel".equals(scheme)) {
				// Tel links are turned into a dial URI and sent with ACTION_DIAL, which opens the
				// dialer without placing the call.
				launchIntent(Intent.ACTION_DIAL, LinkRewriter.rewrite(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(LinkRewriter.rewrite(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, LinkRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, LinkRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, LinkRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, LinkRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Internal URLs still load in the view; all others are rewritten and opened outside,
			// recording the rewritten URL.
			if (handleExternally) {
				rewrittenUri = null;
				String newUrl = null;
				try {
					if (UriUtils.isInternalUrl(uri)) {
						lastHandledUrl = url;
						return false;
					}
					rewrittenUri = LinkRewriter.rewrite(uri);
					newUrl = rewrittenUri.toString();
					try {
						AppUtils.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastHandledUrl = newUrl;
					return true;
				} catch (Exception unused) {
				}

				// This is reached only when an exception other than ActivityNotFoundException
				// escapes. A non-null rewrittenUri means the rewrite succeeded and opening failed, so the
				// toast shows the rewritten URL instead of the original.
				if (UriUtils.isInternalUrl(uri)) {
					toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
				} else if (rewrittenUri != null) {
					toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(rewrittenUri)), Toast.LENGTH_SHORT);
					toast.show();
					lastHandledUrl = newUrl;
					return true;
				} else {
					toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
				}
				toast.show();
				lastHandledUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else {
				// A request for about:blank re-dispatches the last handled URL: schemes in this
				// list run through handleUrl again and launch their app, and anything else is
				// loaded in the view.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastHandledUrl);
					boolean usePrevious = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
								|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme)) {
							usePrevious = true;
						}
					}
					if (usePrevious) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastHandledUrl);
					}
					return true;
				}
				// Recorded before returning false, so a later about:blank request can replay this
				// page.
				lastHandledUrl = url;
				return false;
			}
		}

		/**
		 * Like launchExternalIntent but with an explicit action; any exception shows the given
		 * message unless the resource id is zero, and returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResourceId) {
			lastHandledUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (Exception unused) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(Website_1587802828_22ac8a0854.this.getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading state, collapses the refresh view and flushes cookies.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Dropping history once the blank error page finishes keeps Back from stepping through
			// it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so lastUrl keeps the failed page for Retry and refresh.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}

		/**
		 * Older error callback; it feeds the same handling as the request-based overload below.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Returning true keeps the app process alive after the renderer dies. The view is
		 * destroyed and nulled, and the null checks in callWebViewMethod, onSaveInstanceState, Back
		 * and refresh depend on this.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Null or empty URLs are recorded and blocked; every other URL is parsed and goes through
		 * handleUrl, as the request-based overload does.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastHandledUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}
}
