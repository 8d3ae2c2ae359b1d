/*
 * Scores how emulator-like the device looks by adding one point per suspicious sign across
 * library, build, Bluetooth, ABI and sensor checks, and reports an emulator at three points or
 * more.
 */
package com.dalvatra.voyage.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import com.blankj.utilcode.util.DeviceUtils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.VoyageConstants

object EmulatorDetector {
    /**
     * check if the device run the android emulator
     *
     * @param context Context
     * @return Boolean
     */
    @SuppressLint("MissingPermission")
    fun checkEmulator(context: Context): Boolean {
        // Each paired check (brand/device, x86/x86_64) adds at most one point; for example no
        // Bluetooth name plus a missing step detector and step counter reaches 3 and returns true.
        var fakeSum = 0
        // 1、check with DeviceUtils whether the device is an emulator
        if (DeviceUtils.isEmulator()) fakeSum++
        // 2、check Android Brand and Device
        if (Build.BRAND.contains("android", true)) {
            fakeSum++
        } else if (Build.DEVICE.contains("x86", true)) {
            fakeSum++
        }
        // 3、check bluetooth
        val isEmulator = checkBluetooth()
        // checkBluetooth returns true for a named adapter, so only a missing adapter or a blank
        // name adds a point.
        if (!isEmulator) fakeSum++
        // 4、check supported device's abi
        if (Build.VERSION.SDK_INT >= 21) {
            val abis = Build.SUPPORTED_ABIS
            if (abis.contains("x86")) {
                fakeSum++
            } else if (abis.contains("x86_64")) {
                fakeSum++
            }
        }
        // 5、check sensor
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            ?: return true
        // Reached only with a SensorManager; if none was returned, the method has already reported
        // an emulator regardless of the score.
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (lightSensor == null) fakeSum++
        val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (accelerometerSensor == null) fakeSum++
        val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        if (rotationSensor == null) fakeSum++
        val orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        if (orientationSensor == null) fakeSum++
        val stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        if (stepDetectorSensor == null) fakeSum++
        val stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepCounterSensor == null) fakeSum++
        // if 3 or more fakes then
        return fakeSum >= 3
    }

    /**
     * check bluetooth
     *
     * @return Boolean
     */
    @SuppressLint("MissingPermission")
    private fun checkBluetooth(): Boolean {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null) {
                val name = bluetoothAdapter.name
                if (name != null && name.isNotEmpty()) return true
            }
        } catch (e: Exception) {
            ILogger.getLogger(VoyageConstants.TAG).warn("check bluetooth error", e)
            // A failure while reading the adapter counts as a real adapter, so it adds no point.
            return true
        }
        return false
    }
}
