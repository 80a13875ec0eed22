/*
 * Drives MainActivity under Robolectric over its audio and proximity method channels, calling the
 * in-memory messenger directly in place of Dart. Each test first calls launch, which may add a
 * fake proximity sensor and then creates the activity. The shared fields read the audio manager,
 * the shadowed sensor manager and the latest wake lock, so assertions check the state the activity
 * leaves in those services. Destroying the activity is expected to undo all of it.
 */
package com.alrato.astrologer.edwid

import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val audio = "com.astrobuzz.astrologer/audio"
    private val proximity = "com.astrobuzz.astrologer/proximity"
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(AudioManager::class.java)!!
    /**
     * Shadowed so tests can add the fake sensor, inspect the listeners the activity registers and
     * fire events at them.
     */
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java)!!)
    /**
     * The near/far test expects a reading of 0 to count as near and 5, this maximum range, as far.
     */
    private val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5f).build()
    /**
     * Only built here; launch creates it, so a sensor added before then is already registered when
     * the activity starts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter because the engine exists only after onCreate has run.
     */
    private val messenger get() = activity.get().flutterEngine.dartExecutor.binaryMessenger
    /**
     * Read on each use; it stays null when no proximity enable has succeeded, as the no-sensor
     * test asserts.
     */
    private val lock get() = ShadowPowerManager.getLatestWakeLock()

    private fun launch(withSensor: Boolean = true) {
        // Must come before create so the sensor is registered before the activity starts.
        if (withSensor) sensors.addSensor(sensor)
        activity.create()
    }

    // Sends a call as Dart does; returns the reply, or "notImplemented".
    private fun send(channel: String, method: String): Any? {
        var reply: Any? = null
        messenger.send(channel, MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors come back as their code, so a test can compare it like a result.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // The reply is set before this line only because the stub messenger calls the handler
        // synchronously; a deferred reply would leave null.
        return reply
    }

    private fun assertSco(on: Boolean) {
        assertEquals(if (on) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL, audioManager.mode)
        assertEquals(on, audioManager.isBluetoothScoOn)
    }

    @Test
    fun launchRegistersChannelsAndRoutesToSco() {
        launch()
        assertEquals(setOf(audio, proximity), messenger.handlers.keys)
        assertSco(true)
    }

    @Test
    fun audioRoutesToScoAndBack() {
        launch()
        assertEquals(true, send(audio, "disableBluetoothSco"))
        assertSco(false)
        assertEquals(true, send(audio, "enableBluetoothSco"))
        assertSco(true)
    }

    @Test
    fun proximityOnAndOff() {
        launch()
        assertEquals(true, send(proximity, "enableProximitySensor"))
        assertTrue(sensors.hasListener(sensors.listeners.single(), sensor))
        // The wake lock's level is read from its private mFlags field by reflection.
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        assertTrue(lock.isHeld)
        assertEquals(true, send(proximity, "disableProximitySensor"))
        assertTrue(sensors.listeners.isEmpty())
        assertFalse(lock.isHeld)
        // However many enables, one disable releases the lock.
        for (method in listOf("enable", "enable", "disable")) send(proximity, method + "ProximitySensor")
        assertFalse(lock.isHeld)
    }

    @Test
    fun proximityWithoutSensorAnswersFalse() {
        launch(withSensor = false)
        assertEquals(false, send(proximity, "enableProximitySensor"))
        assertTrue(sensors.listeners.isEmpty())
        assertNull(lock)
    }

    @Test
    fun nearAndFarReadingsReachDart() {
        launch()
        val sent = mutableListOf<Any?>()
        // Stands in for Dart's handler on the proximity channel, keeping only onProximityChanged
        // arguments in order.
        messenger.dartListeners[proximity] = { if (it.method == "onProximityChanged") sent.add(it.arguments) }
        send(proximity, "enableProximitySensor")
        // 0 lies below the maximum range and 5 equals it, so the expected list is true (near) then
        // false (far).
        for (value in listOf(0f, 5f)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())
        }
        assertEquals(listOf(true, false), sent)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        launch()
        assertEquals("notImplemented", send(audio, "unknown"))
        assertEquals("notImplemented", send(proximity, "unknown"))
    }

    @Test
    fun teardownReleasesEverything() {
        launch()
        send(proximity, "enableProximitySensor")
        // Must remove the listener enabled above, release the wake lock and undo the SCO routing
        // made at launch.
        activity.destroy()
        assertTrue(sensors.listeners.isEmpty())
        assertFalse(lock.isHeld)
        assertSco(false)
    }
}
