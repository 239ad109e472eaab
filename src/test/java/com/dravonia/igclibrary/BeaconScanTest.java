package com.dravonia.igclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    /**
     * Only beacons with this UUID are expected in the callback; any other UUID is left out.
     */
    private static final String SEAT_UUID = "CCE99BED-E080-04C4-1A91-1A1A29B64111";
    /**
     * These are asked for first, and the test expects exactly these four, in this order.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * These are asked for only after the Bluetooth set is granted, and their grant result is what
     * starts the scan.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Activity activity;
    private WebView webView;
    private BluetoothAdapter adapter;

    @Before
    public void startWithBluetoothAndGpsOn() throws Exception {
        // The scanner is one per process; each test is a new phone, so it starts without one.
        Field scanner = BeaconScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        activity = Launch.start(Launch.launchIntent()).get();
        webView = activity.findViewById(R.id.webView);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Every test starts with all preconditions met and turns off just what it checks.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    }

    @Test
    public void scanReportsEachSeatBeaconOnceAndLeavesOthersOut() throws Exception {
        // Each seat beacon advertises twice but should be listed once; the last advertisement has
        // another UUID and must not appear.
        advertise(SEAT_UUID, 1, 2);
        advertise(SEAT_UUID, 1, 2);
        advertise(SEAT_UUID, 300, 4);
        advertise(SEAT_UUID, 300, 4);
        advertise("11111111-2222-3333-4444-555555555555", 7, 8);

        askForScan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanProgressView).getVisibility());
        String callback = awaitCallback();
        // Either order is accepted, and passing the callback as the message shows the actual URL
        // on failure.
        assertTrue(callback, callback.equals("javascript:window.beaconCallback([{\"major\" : 1, \"minor\" : 2},{\"major\" : 300, \"minor\" : 4}]);")
                || callback.equals("javascript:window.beaconCallback([{\"major\" : 300, \"minor\" : 4},{\"major\" : 1, \"minor\" : 2}]);"));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndScansWhenItIsOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        askForScan();
        // With the adapter off, the app asks the system to enable it and shows no progress.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(View.GONE, activity.findViewById(R.id.scanProgressView).getVisibility());

        shadowOf(adapter).setEnabled(true);
        // RESULT_OK, with the adapter now on, lets the scan go ahead; nothing advertises yet, so
        // the list is empty.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:window.beaconCallback([]);", awaitCallback());

        // Switched off while a scan runs, on a phone without background Bluetooth scanning: the
        // page still gets what was found.
        advertise(SEAT_UUID, 5, 6);
        // The last URL still starts with the beaconCallback prefix; loading another page first
        // keeps awaitCallback from returning the old answer at once.
        webView.loadUrl("about:blank");
        askForScan();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        assertEquals("javascript:window.beaconCallback([{\"major\" : 5, \"minor\" : 6}]);", awaitCallback());
    }

    @Test
    public void gpsOffAsksForItWithAButtonToTheLocationSettings() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        askForScan();
        // With GPS off, the app shows a dialog with the request_gps message instead of scanning.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_gps), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper makes sure the click's handling has run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheLocationGrantStartsTheScan() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION_PERMISSIONS);
        askForScan();
        assertArrayEquals(BLUETOOTH_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
        // This second request, with Bluetooth now granted, asks for the location set and still
        // starts no scan.
        askForScan();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION_PERMISSIONS, request.requestedPermissions);
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        // Robolectric doesn't answer a permission request by itself, so the result is delivered by
        // hand with the request's own code; each 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, LOCATION_PERMISSIONS, new int[]{0, 0, 0});
        assertEquals("javascript:window.beaconCallback([]);", awaitCallback());
    }

    @Test
    public void aScanAskedForWhileOneRunsIsDroppedAndTheFirstAnswers() throws Exception {
        advertise(SEAT_UUID, 5, 6);
        askForScan();
        // The second ask comes while the first scan runs, so one scan stays active and the single
        // callback carries the first scan's beacon.
        askForScan();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals("javascript:window.beaconCallback([{\"major\" : 5, \"minor\" : 6}]);", awaitCallback());
    }

    /** A beacon's advertisement: flags, then the manufacturer data with UUID, major and minor. */
    private void advertise(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        // Nine header bytes, 16 UUID bytes, two shorts and one last byte fill the 30 bytes
        // allocated. ByteBuffer is big-endian, so major 300 is written as the bytes 1 and 44.
        byte[] bytes = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, -1, 76, 0, 2, 21})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        // Every result uses one device address and a random RSSI from -60 to -79, so repeats of a
        // beacon differ only in signal.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), -60 - (int) (Math.random() * 20), System.nanoTime()));
    }

    /** The page navigates to seatbeacon://, which the WebViewClient takes. */
    private void askForScan() {
        // Returning true means the client took the seatbeacon URL itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, MainActivityTest.request("seatbeacon://scan")));
    }

    /** Waits out the scan window on the phone's clock, then returns what the page was given. */
    private String awaitCallback() throws InterruptedException {
        View progress = activity.findViewById(R.id.scanProgressView);
        // This polls up to 100 times, 100 ms apart, for about ten seconds, idling the main looper
        // each round so posted work runs; it stops once the last URL is a beaconCallback.
        for (int i = 0; i < 100 && !shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.beaconCallback"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        return shadowOf(webView).getLastLoadedUrl();
    }
}
