/*
 * Pairs a Bluetooth device with its mutable SportWear message for Dart.
 */
package com.garvirix.sensor

import android.bluetooth.BluetoothDevice

data class WearDevice(
    val device: BluetoothDevice,
    var msg: Messages.SportWear,
)
