/*
 * The tests bring the app up only through launchIntent and start. start needs the intent to name a
 * component, fixes ANDROID_ID before creating the activity, and drains the main looper after
 * resume. The launch test only prints the loaded URL and any FCM_RESULT logs.
 */
package com.dravonia.igclibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as the phone: the launcher activity that the manifest names,
 * started as Android starts it and run to resumed. The README's start command runs it; the
 * tests start the app through {@link #start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Activity activity = start(launchIntent()).get();
        System.out.println("WebView loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCM_RESULT")) {
            System.out.println("FCM_RESULT: " + item.msg);
        }
    }

    /** The package manager's launch intent for the app, as the phone's launcher sends it. */
    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest names no launcher activity, and start would then fail on
        // getComponent.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that the intent names, on a phone that has its ANDROID_ID, to resumed. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // This is set before the activity is created, so the device uuid the app sends is the same
        // on every run; PushTest reads it back.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a3b9c7d2e41");
        // Any activity the intent names can be started, such as the one in a notification tap's
        // intent; asSubclass throws if the class is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
