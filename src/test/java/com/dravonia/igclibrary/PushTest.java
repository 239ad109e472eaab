/*
 * Tests push handling under Robolectric. A MockWebServer on the domain string's port takes the
 * token registrations sent at start-up and after a later page. Messages go in as intents to the
 * manifest's messaging service, whose FirebaseMessagingService base turns the extras into a
 * RemoteMessage, and each test reads the one notification shown. Taps carry the message id under
 * push-click, and opening the app from a push clears notifications and loads the push page.
 */
package com.dravonia.igclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric gives each test a fresh application and JUnit gives it a fresh instance, so
     * these fields start fresh for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    @Test
    public void tokenIsRegisteredAtStartAndAfterTheFirstPageWithTheSessionCookie() throws Exception {
        String domain = context.getString(R.string.domain);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"result\": \"OK\"}"));
            server.enqueue(new MockResponse().setBody("{\"result\": \"OK\"}"));
            // The app's requests go to this port, and one answer is queued for each of the two
            // expected registrations.
            server.start(Uri.parse(domain).getPort());

            Activity activity = Launch.start(Launch.launchIntent()).get();
            // takeRequest waits up to five seconds and gives null if nothing came, which fails the
            // next line.
            RecordedRequest atStart = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals(context.getString(R.string.fcm_register_path), atStart.getPath());
            String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String body = atStart.getBody().readUtf8();
            // The uuid must be the ANDROID_ID that Launch set, and the token may be any non-empty
            // text without quotes.
            assertTrue(body, body.matches("\\{\"type\": \"ANDROID\", \"userAgent\": \"" + Build.MODEL
                    + "\", \"uuid\": \"" + uuid + "\", \"token\": \"[^\"]+\"}"));
            // With no cookie yet, the Cookie header is sent empty rather than left out.
            assertEquals("", atStart.getHeader("Cookie"));
            assertEquals("{\"result\": \"OK\"}", ShadowLog.getLogsForTag("FCM_RESULT").get(0).msg);

            WebView webView = activity.findViewById(R.id.webView);
            // Finishing /mobile/main sends nothing, as the request count of two shows; the
            // /first?next=main page, finished after the SESSION cookie is set, sends the second
            // request.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, domain + "/mobile/main");
            CookieManager.getInstance().setCookie(domain, "SESSION=abc");
            shadowOf(webView).getWebViewClient().onPageFinished(webView, domain + "/first?next=main");
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest afterFirst = server.takeRequest(5, TimeUnit.SECONDS);
            // The body matches the one sent at start: the same uuid and the process-wide token.
            assertEquals(body, afterFirst.getBody().readUtf8());
            assertEquals("SESSION=abc", afterFirst.getHeader("Cookie"));
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void receivedPushShowsOnItsTypesChannelAndTapsOpenTheApp() throws Exception {
        Notification notification = receive(new Intent().putExtra("google.message_id", "0:1").putExtra("type", "SEAT_RETURN")
                .putExtra("title", "좌석 반납").putExtra("body", "3번 좌석이 반납되었습니다."));

        assertEquals("SEAT_RETURN", notification.getChannelId());
        assertEquals("좌석 반납", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3번 좌석이 반납되었습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what a tap on the notification starts.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("0:1", tap.getStringExtra("push-click"));

        // A later push's tap carries its own message, while the earlier one's is still pending.
        notificationManager.cancelAll();
        // receive demands exactly one notification showing, hence the cancelAll just before.
        Notification next = receive(new Intent().putExtra("google.message_id", "0:2").putExtra("body", "다음"));
        assertEquals("0:2", shadowOf(next.contentIntent).getSavedIntent().getStringExtra("push-click"));
    }

    @Test
    public void unknownOrMissingTypeGoesToEtcAndDataOverridesThePayload() throws Exception {
        Notification unknown = receive(new Intent().putExtra("type", "NO_SUCH_TYPE").putExtra("title", "data title")
                .putExtra("notification.title", "payload title").putExtra("notification.body", "payload body"));
        // A type that names no PushType falls back to ETC.
        assertEquals("ETC", unknown.getChannelId());
        // The data title wins over notification.title, while the body, absent from data, comes
        // from notification.body.
        assertEquals("data title", unknown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("payload body", unknown.extras.getString(Notification.EXTRA_TEXT));

        notificationManager.cancelAll();
        // A message with no type lands on ETC too.
        assertEquals("ETC", receive(new Intent().putExtra("body", "no type")).getChannelId());
    }

    @Test
    public void openingFromANotificationClearsThemAndLoadsThePushPage() throws Exception {
        Intent tap = shadowOf(receive(new Intent().putExtra("type", "ETC").putExtra("body", "공지")).contentIntent).getSavedIntent();
        assertPushPage(Launch.start(tap).get());

        receive(new Intent().putExtra("body", "공지"));
        // A launcher intent that carries google.message_id also counts as opening from a push.
        assertPushPage(Launch.start(Launch.launchIntent().putExtra("google.message_id", "0:1")).get());
    }

    private void assertPushPage(Activity activity) {
        assertEquals(0, notificationManager.getActiveNotifications().length);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(context.getString(R.string.domain) + "/push", shadowOf(webView).getLastLoadedUrl());
    }

    /** Starts the service that the manifest declares for messages, with the message's extras. */
    private Notification receive(Intent message) throws Exception {
        // The action and package let resolveService find whichever messaging service the manifest
        // declares, so the test follows the manifest.
        message.setAction("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String service = context.getPackageManager().resolveService(message, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), message).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        // Every caller expects exactly one notification, so earlier ones must be cancelled first.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
