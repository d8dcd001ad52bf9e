/*
 * Drives the Website_1587802828_22ac8a0854 screen under Robolectric by calling its WebViewClient,
 * WebChromeClient and download listener directly, then reading results from the shadow web view,
 * the shadow activity, toasts and dialogs. openScreen builds a fresh activity before each test and
 * stores the web view, its shadow and its client as fields that every test uses. The tests cover
 * the start page and the page extra, the refresh progress item, back navigation, links handed to
 * other apps or to in-app activities, the no-connection dialog with retry, the geolocation prompt,
 * renderer loss and downloads.
 */
package com.mivorio.dev476632.app507460;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Prefix of the bundled pages; tests build the URLs they expect by appending a page path, for
     * example "/index.html".
     */
    private static final String ASSETS = "file:///android_asset/Website_1587802828_22ac8a0854";
    private Website_1587802828_22ac8a0854 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Website_1587802828_22ac8a0854.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // Tests call this client's callbacks themselves to simulate page events, since the shadow
        // web view does not load real pages.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void opensTheBundledStartPage() throws Exception {
        assertEquals(ASSETS + "/index.html", shadowWebView.getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("Website_1587802828_22ac8a0854/index.html")) {
            // read() returns -1 on an empty file and open throws on a missing one, so this proves
            // the start page is bundled and has content.
            assertTrue(page.read() > 0);
        }
        // The page extra is appended to the asset prefix, so "/page2.html" opens ASSETS +
        // "/page2.html".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website_1587802828_22ac8a0854.class)
                .putExtra("com.mivorio.dev476632.app507460.NAVIGATION_PAGE", "/page2.html");
        Website_1587802828_22ac8a0854 other = Robolectric.buildActivity(Website_1587802828_22ac8a0854.class, intent).setup().get();
        assertEquals(ASSETS + "/page2.html", shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A started page expands the refresh item's action view as progress, and a finished page
        // collapses it again.
        client.onPageStarted(webView, ASSETS + "/page2.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, ASSETS + "/page2.html");
        assertFalse(refresh.isActionViewExpanded());

        // After about:blank, refresh still loads page2.html, the page last reported through the
        // client, and not the web view's own last URL.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(ASSETS + "/page2.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() {
        shadowWebView.setCanGoBack(true);
        // While history exists, the key is consumed by one goBack and the screen stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        // Without history, a full down and up pair lets the default back handling finish the
        // activity, and goBack is not called again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routedLinksStartTheirApps() {
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"tel://+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO},
                {"smsto:+15550100", Intent.ACTION_SENDTO},
                {"mailto:podcasts@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=Central+Park", Intent.ACTION_VIEW},
                {"market://details?id=com.mivorio.dev476632.app507460", Intent.ACTION_VIEW},
                {"vnd.youtube:aqz-KE-bpKQ", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Uri.decode undoes any percent-encoding added when the intent was built, so the data
            // compares with the link as written.
            assertEquals(link[0], link.length > 2 ? link[2] : link[0], Uri.decode(started.getDataString()));
        }
        // A mivorio link names an activity class in the app package, so "Podcast15102" starts
        // com.mivorio.dev476632.app507460.Podcast15102.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Podcast15102"));
        assertEquals("com.mivorio.dev476632.app507460.Podcast15102", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Bundled pages return false so the web view loads them itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, ASSETS + "/page2.html"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        // With activity checks on, a start whose intent no activity resolves fails, so each link
        // takes its failure path and shows the toast for its scheme; an unknown mivorio target
        // names its URL.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:+15550100", "No dialer available"},
                {"sms:+15550100", "No app found to open this link"},
                {"mailto:podcasts@example.com", "No email app configured"},
                {"geo:0,0?q=Central+Park", "No app found to open this map location"},
                {"market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:aqz-KE-bpKQ", "No app found to open this link"},
                {"mivorio://Nowhere", "Failed to open mivorio://Nowhere"}};
        for (String[] link : links) {
            // Even when nothing can open the link, it is reported as handled, so the web view does
            // not try to load it.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failingPageShowsTheNoConnectionDialogWithRetry() {
        String url = "http://offline.invalid/";
        client.onPageStarted(webView, url, null);
        // This error is for an image, not for the page that started, so no dialog appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://offline.invalid/a.png");
        assertEquals(null, ShadowDialog.getLatestDialog());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        // An error for the page itself replaces the content with about:blank before the dialog is
        // shown.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the Retry click queued, after which the failed URL
        // is loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void geolocationPromptIsDeniedWhileTheScreenHasGeolocationOff() {
        // answer[0] starts true so that a deny is visible, and answer[1] records that invoke ran
        // at all.
        final boolean[] answer = {true, false};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                        answer[1] = true;
                    }
                });
        assertTrue(answer[1]);
        assertFalse(answer[0]);
        // The prompt is denied directly, without asking for a runtime location permission.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        // Once the renderer is gone the web view is destroyed, and back must then finish the
        // screen.
        client.onRenderProcessGone(webView, null);
        assertTrue(shadowWebView.wasDestroyCalled());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinkIsHandedToAViewer() {
        String url = "http://localhost:47632/audio/episode1.wav";
        // Arguments are URL, user agent, content disposition, MIME type and content length.
        shadowWebView.getDownloadListener().onDownloadStart(url, "UA", "", "audio/wav", 4044);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The URL and the MIME type travel as the intent's data and type, so an audio viewer can
        // be chosen to open it.
        assertEquals(Uri.parse(url), started.getData());
        assertEquals("audio/wav", started.getType());
    }
}
