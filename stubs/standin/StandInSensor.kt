/*
 * Stand-in for the Bluetooth LE pressure sensor, a device that can't be had here. It plays the
 * sensor through Robolectric's public Bluetooth shadows: it advertises the sensor's service to the
 * app's scans, answers the app's GATT client (the connection, service discovery, the Status and
 * Pressure characteristics with their 0x2902 descriptors, the descriptor writes, the Status read),
 * sends Status and Pressure notifications in the sensor's formats, and can drop the connection.
 * Its readings come from its caller. It lives on the test class path only, never in the app.
 */
package standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Semaphore

import jp.co.meldatra.android.air_fix.device.AirFixDevice
import jp.co.meldatra.android.air_fix.device.ClientCharacteristicConfigUUID
import jp.co.meldatra.android.air_fix.device.PressureUUID
import jp.co.meldatra.android.air_fix.device.ServiceUUID
import jp.co.meldatra.android.air_fix.device.StatusUUID

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothManager

/**
 * @param battery the battery value that the Status characteristic holds at first
 */
class StandInSensor(
    private val phone: StandInPhone,
    val address: String,
    val name: String,
    battery: Int
) {
    private val bluetoothManager =
        phone.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    val device: BluetoothDevice = phone.bluetoothAdapter.getRemoteDevice(address)

    /** The count that the next Pressure notification carries; it goes up by one each. */
    var timeCount: Int = 0

    private val service = BluetoothGattService(ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val status = characteristic(StatusUUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val pressure = characteristic(PressureUUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)

    /** The app's connection, while there is one. */
    @Volatile
    private var gatt: BluetoothGatt? = null

    val isConnected: Boolean get() = gatt != null

    /**
     * Tells the sensor that the app has handed a notification on to its main thread: it is the
     * last callback on the app's device, so it runs right after the app's own ones.
     */
    private val handedOn = Semaphore(0)
    private val handOffProbe = object : AirFixDevice.Callback {
        override fun onUpdatePressure(device: AirFixDevice, pressure: Float, timeCount: UShort) = handedOn.release()
        override fun onUpdateStatus(device: AirFixDevice, batteryLevel: AirFixDevice.BatteryLevel) = handedOn.release()
        override fun onConnect(device: AirFixDevice) = Unit
        override fun onDisconnect(device: AirFixDevice) = Unit
        override fun onFailedToConnect(device: AirFixDevice) = Unit
    }

    init {
        status.value = statusBytes(battery)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).also {
            it.addDescriptor(BluetoothGattDescriptor(ClientCharacteristicConfigUUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(it)
        }

    /**
     * Sends one advertisement to each running scan whose filters it passes; returns how many
     * scans it reached. Advertising data: flags, the complete list of 128-bit service UUIDs, the
     * complete local name.
     */
    fun advertise(): Int {
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(ServiceUUID.leastSignificantBits).putLong(ServiceUUID.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val bytes = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(17, 0x07) + uuidBytes +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        // ScanRecord has no public constructor; the platform builds it with this hidden method.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, bytes) as ScanRecord
        val result = ScanResult(device, 0x01, 0x01, 1, 0, ScanResult.TX_POWER_NOT_PRESENT,
            -50, 0, record, System.nanoTime())

        val scans = shadowOf(phone.bluetoothAdapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) } }
        scans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return scans.size
    }

    /**
     * Takes the app's connectGatt. The connection is reported from another thread once the
     * app's call has returned, as the link comes up after the request.
     */
    private fun accept(newGatt: BluetoothGatt) {
        shadowOf(newGatt).addDiscoverableService(service)
        shadowOf(newGatt).allowCharacteristicNotification(status)
        shadowOf(newGatt).allowCharacteristicNotification(pressure)
        // The app's AirFixDevice is the object that holds the gatt callback.
        val callback = shadowOf(newGatt).gattCallback
        val appDevice = callback.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }
            .get(callback) as AirFixDevice
        appDevice.addCallback(handOffProbe)
        val caller = Thread.currentThread()
        Thread {
            val deadline = System.nanoTime() + 10_000_000_000L
            while ((caller.state == Thread.State.RUNNABLE || caller.state == Thread.State.BLOCKED)
                && System.nanoTime() < deadline) {
                Thread.sleep(5)
            }
            gatt = newGatt
            shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
            shadowOf(newGatt).notifyConnection(address)
        }.start()
    }

    /** Sends the battery value as a Status notification. */
    fun sendStatus(battery: Int) {
        status.value = statusBytes(battery)
        notify(status)
    }

    /**
     * Sends each pressure (kgf) as one Pressure notification, the time count going up by one
     * each.
     */
    fun sendPressure(vararg pressures: Float) {
        pressures.forEach {
            // A characteristic of its own for each notification, so that the app reads each value
            // as it was sent.
            val notification = BluetoothGattCharacteristic(PressureUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
            notification.value = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
                .putShort(timeCount.toShort()).putShort(Math.round(it * 1000).toShort()).array()
            timeCount++
            notify(notification)
        }
    }

    /** Sends one notification and lets the app's main thread run until the app has taken it. */
    private fun notify(characteristic: BluetoothGattCharacteristic) {
        val gatt = gatt ?: throw IllegalStateException("the app is not connected to the sensor")
        handedOn.drainPermits()
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        check(phone.idleUntil { handedOn.tryAcquire() }) { "the app did not take the notification" }
    }

    /** Drops the connection from the sensor's side, as when it goes out of range. */
    fun dropConnection() {
        val gatt = gatt ?: return
        this.gatt = null
        // The shadow keeps no way to take one device off the connected list: this sensor is the
        // only device there.
        ShadowBluetoothManager.reset()
        shadowOf(gatt).notifyDisconnection(address)
    }

    private fun statusBytes(battery: Int) =
        ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(battery.toShort()).array()
}
