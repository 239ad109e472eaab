/*
 * Receives the list of beacons that BeaconScanner collected during one timed scan.
 */
package com.dravonia.igclibrary;

import com.dravonia.igclibrary.domain.BeaconVO;

import java.util.List;

public interface BeaconScanCallback {
    void callback(List<BeaconVO> list);
}
