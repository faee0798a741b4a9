/*
 * Fans each device event out to every listener that the inherited CallbackManager holds. Each
 * method takes a fresh snapshot from getCallbackList and posts the same call onto that listener's
 * own handler, so each listener runs on its handler's thread (the main looper unless another was
 * given), not on the thread that reported the event.
 */
package jp.co.meldatra.android.air_fix.device

class AirFixDeviceCallbackManager : CallbackManager<AirFixDevice.Callback>(AirFixDevice.Callback::class.java), AirFixDevice.Callback
{
    override fun onConnect(device: AirFixDevice) {
        // The snapshot is built before posting, so a listener added or removed while this loop
        // runs does not change this delivery, and a posted call still runs after its listener is
        // removed.
        for (container in getCallbackList()) {
            container.handler.post { container.callback.onConnect(device) }
        }
    }

    override fun onFailedToConnect(device: AirFixDevice) {
        for (container in getCallbackList()) {
            container.handler.post { container.callback.onFailedToConnect(device) }
        }
    }

    override fun onDisconnect(device: AirFixDevice) {
        for (container in getCallbackList()) {
            container.handler.post { container.callback.onDisconnect(device) }
        }
    }

    override fun onUpdateStatus(device: AirFixDevice, batteryLevel: AirFixDevice.BatteryLevel) {
        for (container in getCallbackList()) {
            container.handler.post { container.callback.onUpdateStatus(device, batteryLevel) }
        }
    }

    override fun onUpdatePressure(device: AirFixDevice, pressure: Float, timeCount: UShort) {
        for (container in getCallbackList()) {
            container.handler.post { container.callback.onUpdatePressure(device, pressure, timeCount) }
        }
    }
}
