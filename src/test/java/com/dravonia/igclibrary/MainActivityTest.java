/*
 * Tests the main activity's WebView shell, each from a fresh launch through Launch.start.
 * Robolectric's WebView loads nothing and calls no client hooks, so the tests call the
 * WebViewClient's callbacks themselves. They then read the shadow's record of loaded URLs,
 * history, reloads and cache clears. The tests cover the start screen, the push page, HTTP errors,
 * the back key and resume.
 */
package com.dravonia.igclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dravonia.igclibrary.domain.enums.PushType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoadingLoadsLoginAndHidesLoadingTwoSecondsAfterStart() throws Exception {
        Activity activity = Launch.start(Launch.launchIntent()).get();
        WebView webView = activity.findViewById(R.id.webView);
        String domain = activity.getString(R.string.domain);

        ImageView image = activity.findViewById(R.id.imageView);
        // getCreatedFromResId is Robolectric's record of the resource the bitmap was decoded from.
        assertEquals(R.drawable.loadingpage, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        // Only the ending of the user agent is checked, so the test doesn't depend on the rest of
        // it.
        assertTrue(settings.getUserAgentString().endsWith("; 6; WebView"));
        assertEquals(domain + "/mobile/login", shadowOf(webView).getLastLoadedUrl());
        // There is one notification channel for each PushType value.
        assertEquals(PushType.values().length, shadowOf(activity.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        // The start-up permission request must be exactly these four, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The start time is the phone's real clock; the overlay's delay runs on the looper's.
        View loading = activity.findViewById(R.id.layoutLoading);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, domain + "/mobile/login");
        // Launch took little real time, so nearly the full two seconds remain on the looper: the
        // overlay is still visible after one second and gone after two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void visitingThePushPageClearsNotificationsAndOtherPagesKeepThem() throws Exception {
        Activity activity = Launch.start(Launch.launchIntent()).get();
        WebView webView = activity.findViewById(R.id.webView);
        String domain = activity.getString(R.string.domain);
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // This is posted on the ETC channel, which exists because start makes one channel per
        // PushType.
        notificationManager.notify(1, new Notification.Builder(activity, PushType.ETC.name())
                .setSmallIcon(R.drawable.ic_notification).build());

        // Only a visit to the push list clears notifications.
        visit(webView, domain + "/mobile/seat");
        assertEquals(1, notificationManager.getActiveNotifications().length);
        visit(webView, domain + "/push/list");
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    private static void visit(WebView webView, String url) {
        // loadUrl alone reaches no client hook, so doUpdateVisitedHistory is called as a real
        // WebView would call it after a navigation.
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, url, false);
    }

    @Test
    public void httpErrorsClearTheCacheAndReloadOnlyForDist() throws Exception {
        Activity activity = Launch.start(Launch.launchIntent()).get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String domain = activity.getString(R.string.domain);

        // A 404 on a resource outside /dist gives no cache clear and no reload.
        client.onReceivedHttpError(webView, request(domain + "/mobile/seat.png"), response(404));
        assertFalse(shadowOf(webView).wasClearCacheCalled());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A 504 on a page clears the cache but still doesn't reload.
        client.onReceivedHttpError(webView, request(domain + "/mobile/main"), response(504));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // A fresh activity's WebView has its cache flag unset, so the /dist case is seen on its
        // own: it clears the cache and reloads once.
        webView = Launch.start(Launch.launchIntent()).get().findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(domain + "/dist/app.js"), response(404));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    /** A request for the url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl answers properly; a
        // call such as isForMainFrame would throw ClassCastException. BeaconScanTest uses it as
        // well.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null);
    }

    @Test
    public void backWalksHistoryThenAsksOnceAndLeavesOnASecondPressWithinThreeSeconds() throws Exception {
        Activity activity = Launch.start(Launch.launchIntent()).get();
        WebView webView = activity.findViewById(R.id.webView);
        // The two entries give the WebView a page to go back to.
        shadowOf(webView).pushEntryToHistory("a");
        shadowOf(webView).pushEntryToHistory("b");

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(null, ShadowToast.getLatestToast());

        // With nothing left to go back to, this press asks once with the toast and doesn't finish.
        pressBack(activity);
        assertEquals(activity.getString(R.string.tryToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The window is measured on the phone's real clock.
        Thread.sleep(3100);
        // 3.1 s is past the three-second window, so this press counts as a first press again, and
        // the next one, right after it, finishes.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Draining the main looper makes sure anything the key handling posted has run before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeTellsThePageOnlyAfterTheFirstPageFinished() throws Exception {
        ActivityController<? extends Activity> controller = Launch.start(Launch.launchIntent());
        WebView webView = controller.get().findViewById(R.id.webView);
        String login = controller.get().getString(R.string.domain) + "/mobile/login";

        // Before any page has finished, resuming loads nothing into the page.
        controller.pause().resume();
        assertEquals(login, shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, login);
        controller.pause().resume();
        // After the first page has finished, resume calls window.onfocus() in the page.
        assertEquals("javascript:window.onfocus();", shadowOf(webView).getLastLoadedUrl());
    }
}
