/*
 * Unchecked exception for a disabled Bluetooth state, whose constructors pass message and cause
 * straight to RuntimeException.
 */
package com.dravonia.igclibrary.lang;

public class BluetoothDisabledException extends RuntimeException {

    public BluetoothDisabledException() {
        super();
    }

    public BluetoothDisabledException(String message) {
        super(message);
    }

    public BluetoothDisabledException(Throwable cause) {
        super(cause);
    }

    public BluetoothDisabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
