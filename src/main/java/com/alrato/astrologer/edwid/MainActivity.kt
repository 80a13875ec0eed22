/*
 * Connects a Flutter UI to Android audio routing and the proximity sensor through two method
 * channels. Dart calls on the audio channel switch the audio manager between communication mode
 * with Bluetooth SCO and normal mode. Calls on the proximity channel register a sensor listener
 * and hold a screen-off wake lock. Sensor readings go back to Dart as onProximityChanged calls on
 * the stored proximity channel. Creating the activity already starts SCO, and destroying it tears
 * down both the sensor state and SCO.
 */
package com.alrato.astrologer.edwid

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.PowerManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val AUDIO_CHANNEL = "com.astrobuzz.astrologer/audio"
    private val PROXIMITY_CHANNEL = "com.astrobuzz.astrologer/proximity"
    private var audioManager: AudioManager? = null
    
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var powerManager: PowerManager? = null
    private var proximityMethodChannel: MethodChannel? = null
    
    /**
     * The listener sends every reading to Dart, not just changes of state, and a reading below the
     * sensor's maximum range counts as near. With a range of 5, a reading of 0 sends true and a
     * reading of 5 sends false. The fallback of 5 is used only when no proximity sensor was found.
     */
    private val proximitySensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event?.let {
                val isNear = it.values[0] < (proximitySensor?.maximumRange ?: 5f)
                proximityMethodChannel?.invokeMethod("onProximityChanged", isNear)
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

        // Audio Routing Channel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUDIO_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "enableBluetoothSco" -> {
                        enableBluetoothSco()
                        result.success(true)
                    }
                    "disableBluetoothSco" -> {
                        disableBluetoothSco()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        // Proximity Sensor Channel
        proximityMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PROXIMITY_CHANNEL)
        // The channel is kept in a field because the sensor listener uses it to push readings to
        // Dart.
        proximityMethodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "enableProximitySensor" -> {
                    result.success(enableProximitySensor())
                }
                "disableProximitySensor" -> {
                    result.success(disableProximitySensor())
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Switches to communication mode and starts SCO as soon as the activity is created, without
     * waiting for a Dart call on the audio channel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize Audio Manager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        // Set audio mode to communication
        audioManager?.let { am ->
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Enable Bluetooth SCO
            am.isBluetoothScoOn = true
            am.startBluetoothSco()
        }
    }
    
    /**
     * Returns false when the device has no proximity sensor or a call throws. The result of
     * registerListener is not checked, so true means only that the registration and wake lock
     * steps ran without an exception.
     */
    private fun enableProximitySensor(): Boolean {
        return try {
            proximitySensor?.let { sensor ->
                sensorManager?.registerListener(proximitySensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                // The wake lock is created once and reused on later enables until
                // disableProximitySensor clears it. It is not reference-counted, so one release
                // frees it however many enables acquired it.
                if (wakeLock == null) {
                    wakeLock = powerManager?.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "AstroBuzz:ProximityWakeLock"
                    )?.apply { setReferenceCounted(false) }
                }
                // A proximity screen-off wake lock turns the screen off while something is near
                // the sensor.
                wakeLock?.acquire()
                true
            } ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * Returns true even when the sensor was never enabled. Clearing the field makes the next
     * enable create a new wake lock.
     */
    private fun disableProximitySensor(): Boolean {
        return try {
            sensorManager?.unregisterListener(proximitySensorListener)
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            wakeLock = null
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun enableBluetoothSco() {
        audioManager?.apply {
            mode = AudioManager.MODE_IN_COMMUNICATION
            isBluetoothScoOn = true
            startBluetoothSco()
        }
    }

    /**
     * Undoes enableBluetoothSco in reverse order, stopping SCO before returning the mode to
     * normal.
     */
    private fun disableBluetoothSco() {
        audioManager?.apply {
            stopBluetoothSco()
            isBluetoothScoOn = false
            mode = AudioManager.MODE_NORMAL
        }
    }
    
    /**
     * Releases the wake lock and sensor listener and restores normal audio mode before the
     * activity is torn down.
     */
    override fun onDestroy() {
        disableProximitySensor()
        disableBluetoothSco()
        super.onDestroy()
    }
}
