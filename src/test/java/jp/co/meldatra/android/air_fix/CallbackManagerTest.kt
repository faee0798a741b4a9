/*
 * Tests how AirFixDeviceCallbackManager spreads each device event to its receivers. Some callbacks
 * are added with a Handler and some without, and some fragments are registered in CallbackManager
 * under a tag. Each Recorder stores the event text together with the name of the thread that
 * received it. Both loopers are run before the lists are read, so the assertions show on which
 * thread each receiver got its events. They also show that events after removal or unregistering
 * reach only the callback that is left.
 */
package jp.co.meldatra.android.air_fix

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import androidx.fragment.app.Fragment

import java.util.Collections
import java.util.concurrent.Executors

import jp.co.meldatra.android.air_fix.device.AirFixDevice
import jp.co.meldatra.android.air_fix.device.AirFixDeviceCallbackManager
import jp.co.meldatra.android.air_fix.device.CallbackManager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device callbacks. */
@RunWith(RobolectricTestRunner::class)
class CallbackManagerTest {

    /**
     * The list is synchronized because the main thread and the worker thread both append to it.
     * The delegating fragment below also shares one Recorder's list.
     */
    open class Recorder : AirFixDevice.Callback {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private fun record(event: String) { events += "$event on ${Thread.currentThread().name}" }
        override fun onUpdatePressure(device: AirFixDevice, pressure: Float, timeCount: UShort) = record("pressure $pressure $timeCount")
        override fun onUpdateStatus(device: AirFixDevice, batteryLevel: AirFixDevice.BatteryLevel) = record("status $batteryLevel")
        override fun onConnect(device: AirFixDevice) = record("connect")
        override fun onDisconnect(device: AirFixDevice) = record("disconnect")
        override fun onFailedToConnect(device: AirFixDevice) = record("failed")
    }

    @Test
    fun eachEventReachesEveryCallbackAndRegisteredFragmentOnItsHandlersThread() {
        val worker = HandlerThread("worker").apply { start() }
        val onMain = Recorder()
        val onWorker = Recorder()
        val fragmentRecorder = Recorder()
        val manager = AirFixDeviceCallbackManager()
        manager.addCallback(onMain)
        // Events for this callback go through the worker's looper, so they are named "worker" and
        // appear only after that looper runs.
        manager.addCallback(onWorker, Handler(worker.looper))
        CallbackManager.registerFragment(object : Fragment(), AirFixDevice.Callback by fragmentRecorder {}, "fragment")
        manager.addCallbackFragment("fragment", null)
        // A fragment that takes no device events is passed over.
        CallbackManager.registerFragment(Fragment(), "plain")
        // This fragment does not implement AirFixDevice.Callback, so nothing can reach it; the
        // test only checks that the other receivers still get every event.
        manager.addCallbackFragment("plain", null)
        val device = AirFixDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:02"),
            Executors.newSingleThreadExecutor())

        manager.onConnect(device)
        manager.onUpdateStatus(device, AirFixDevice.BatteryLevel.Sufficient)
        manager.onUpdatePressure(device, 1.5f, 7u)
        manager.onDisconnect(device)
        manager.onFailedToConnect(device)
        manager.removeCallback(onMain)
        CallbackManager.unregisterFragment("fragment")
        CallbackManager.unregisterFragment("plain")
        // onMain and the fragment are gone by now, so only onWorker records this connect, as its
        // sixth event.
        manager.onConnect(device)
        // Both loopers are run so that any deliveries still queued happen before the lists are
        // compared.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(worker.looper).idle()

        val events = listOf("connect", "status Sufficient", "pressure 1.5 7", "disconnect", "failed")
        val main = Looper.getMainLooper().thread.name
        assertEquals(events.map { "$it on $main" }, onMain.events)
        assertEquals(events.map { "$it on $main" }, fragmentRecorder.events)
        assertEquals((events + "connect").map { "$it on worker" }, onWorker.events)
        worker.quit()
    }
}
