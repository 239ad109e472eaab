/*
 * Runs one timed Bluetooth LE scan at a time and reports the matching beacons. The scan callback
 * reads each advertisement's raw record into a UUID, a major and a minor. It keeps only one fixed
 * UUID, storing hits in a per-scan set. scan() starts the scan and schedules a Timer. When the
 * Timer fires, it stops the scan, clears the running flag and hands a list copy to the caller's
 * callback on the Timer thread.
 */
package com.dravonia.igclibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.dravonia.igclibrary.domain.BeaconVO;
import com.dravonia.igclibrary.lang.BluetoothDisabledException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BeaconScanner {
    private static BeaconScanner instance;
    /**
     * Volatile because the Timer thread clears it while scan() reads it under the instance lock.
     */
    private volatile boolean running = false;
    private Set<BeaconVO> beacons;
    private final BluetoothAdapter bluetoothAdapter;
    private final ScanCallback leScanCallback;

    /**
     * Only the adapter passed on the first call is kept; later arguments are ignored.
     */
    public static BeaconScanner getInstance(BluetoothAdapter bluetoothAdapter) {
        if( instance == null ) {
            instance = new BeaconScanner(bluetoothAdapter);
        }
        return instance;
    }

    private BeaconScanner(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord() != null) {
                    byte[] vals = result.getScanRecord().getBytes();
                    // copyOfRange excludes its end index, so bytes 9 to 24 give the 16 UUID bytes,
                    // read as two big-endian longs.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(vals, 9, 25));
                    // Two big-endian bytes; & 0xff stops sign extension, so bytes 0x01 and 0xC8
                    // give 1 * 256 + 200 = 456, not a negative value.
                    int major = (vals[25] & 0xff) * 0x100 + (vals[26] & 0xff);
                    int minor = (vals[27] & 0xff) * 0x100 + (vals[28] & 0xff);
                    // Upper-cased so that it can equal the upper-case constant below.
                    String uuid = new UUID(byteBuffer.getLong(), byteBuffer.getLong()).toString().toUpperCase();
                    if ("CCE99BED-E080-04C4-1A91-1A1A29B64111".equals(uuid)) {
                        BeaconVO bean = new BeaconVO(uuid, major, minor);
                        beacons.add(bean);
                    }
                }
            }
        };
    }

    /**
     * Rejects overlapping scans with InterruptedException and a switched-off adapter with
     * BluetoothDisabledException. Both checks happen before any state changes.
     */
    public synchronized void scan(long timeoutMillis, final BeaconScanCallback callback) throws InterruptedException, BluetoothDisabledException {

        if(running) throw new InterruptedException();
        if(!bluetoothAdapter.isEnabled()) throw new BluetoothDisabledException();

        running = true;
        // A new set per scan keeps results from an earlier scan out of this one. Results are added
        // on the UI thread and copied on the Timer thread.
        beacons = Collections.synchronizedSet(new LinkedHashSet<BeaconVO>());
        bluetoothAdapter.getBluetoothLeScanner().startScan(leScanCallback);

        // 스캔 종료 시간
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One run per timer; its thread ends after it.
                timer.cancel();
                try {
                    // Cleared before the callback runs, so the callback itself may start the next
                    // scan.
                    running = false;
                    // There is no scanner once Bluetooth has been switched off during the scan.
                    if (bluetoothAdapter.getBluetoothLeScanner() != null) bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
                    // The ArrayList is a snapshot taken through the synchronized set, in
                    // first-seen order.
                    callback.callback(new ArrayList<BeaconVO>(beacons));
                    throw new NullPointerException();
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }, timeoutMillis);
    }
}
