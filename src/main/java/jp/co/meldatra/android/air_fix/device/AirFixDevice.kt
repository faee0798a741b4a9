/*
 * Connects to one BLE pressure device over GATT and turns its Status and Pressure characteristics
 * into battery-level and pressure events for registered callbacks, with a nested Scanner that
 * finds such devices by service UUID. connect() opens the link, and the STATE_CONNECTED callback
 * starts service discovery. A successful discovery enables Status notifications and reads Status,
 * the Status descriptor write then enables Pressure notifications, and the Pressure descriptor
 * write marks the link established. connectionPhase records how far this sequence has got, and
 * 10-second timers on the main looper check it and abandon a stage that has not moved on. Work
 * touching the gatt runs on the shared worker pool while holding the device's own lock.
 */
package jp.co.meldatra.android.air_fix.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jp.co.meldatra.android.air_fix.bluetooth.BTLEDeviceScanner
import jp.co.meldatra.android.air_fix.debugLog

/**
 * Primary service that holds both characteristics; it is also the scan filter in
 * Scanner.startScan.
 */
internal val ServiceUUID: UUID = UUID.fromString("1e9134c1-4b0d-4135-b372-646c9d9a9eda")
internal val StatusUUID: UUID = UUID.fromString("375c564a-c851-4827-a4fb-eb1c0c1b0d74")
internal val PressureUUID: UUID = UUID.fromString("e6aa74f3-febe-4f2a-a5ec-404c33a79d6a")
/**
 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
 * asks the peripheral to send notifications.
 */
internal val ClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * workerExecutor may be shared with other AirFixDevice instances, since Scanner passes its own
 * pool to every device it creates.
 */
class AirFixDevice(private val device: BluetoothDevice, private val workerExecutor: ExecutorService) {
    interface Callback {
        fun onUpdatePressure(device: AirFixDevice, pressure: Float, timeCount: UShort)
        fun onUpdateStatus(device: AirFixDevice, batteryLevel: BatteryLevel)
        fun onConnect(device: AirFixDevice)
        fun onDisconnect(device: AirFixDevice)
        fun onFailedToConnect(device: AirFixDevice)
    }

    // Mapped from the Status value: below 20 is Low, 20 and 21 are Sufficient, 22 and above is
    // Full.
    enum class BatteryLevel {
        Low,
        Sufficient,
        Full,
    }

    private var context: Context? = null
    private var gatt: BluetoothGatt? = null
    private var timeCount: Short = 0

    // Advances in declaration order during connect; any failure or disconnect drops back to
    // NotConnected.
    enum class ConnectionPhase {
        NotConnected,
        ConnectingGatt,
        DiscoveringServices,
        EnablingNotifications,
        Established,
    }
    private var connectionPhase = ConnectionPhase.NotConnected

    // synchronized(this) inside a lambda locks this AirFixDevice, not the Runnable, so blocks for
    // one device run one at a time on pool threads while devices sharing the pool proceed
    // independently. A block that sleeps, such as the read retry loops, keeps every later block
    // for this device waiting.
    private fun executeOnWorkerWithLock(block: () -> Unit) {
        workerExecutor.execute {
            synchronized (this) { block() }
        }
    }

    private val gattCallback = object: BluetoothGattCallback() {
        override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt?, status: Int, newState: Int) {
            // isConnecting is true only from ConnectingGatt through EnablingNotifications. A
            // disconnect then counts as a failed attempt, while one after Established or outside
            // an attempt is reported as onDisconnect.
            if (isConnecting) {
                //接続試行中
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    debugLog("onConnectionStateChange: STATE_CONNECTED (isConnecting)")

                    executeOnWorkerWithLock {
                        // Discovery starts only when none is under way and the gatt has no cached
                        // services. discoverService moves the phase off ConnectingGatt, which
                        // keeps the connect timeout from firing.
                        if (gatt != null && !isDiscoveringServices &&
                            gatt?.services?.size.let{ it == null || it == 0 }
                        ) {
                            debugLog("discoverService")
                            discoverService()
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    debugLog("onConnectionStateChange: STATE_DISCONNECTED (isConnecting)")
                    executeOnWorkerWithLock {
                        // As below, the gatt is closed and cleared so that connect() can open a new one.
                        this@AirFixDevice.gatt?.close()
                        this@AirFixDevice.gatt = null
                        connectionPhase = ConnectionPhase.NotConnected
                        callbackManager.onFailedToConnect(this@AirFixDevice)
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                debugLog("onConnectionStateChange: STATE_DISCONNECTED")
                executeOnWorkerWithLock {
                    if (this@AirFixDevice.gatt != null) {
                        this@AirFixDevice.gatt?.close()
                        this@AirFixDevice.gatt = null
                    }
                    connectionPhase = ConnectionPhase.NotConnected
                    callbackManager.onDisconnect(this@AirFixDevice)
                }
            }
        }

        override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt?, status: Int) {
            debugLog("onServiceDiscovered $status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                executeOnWorkerWithLock {
                    // Callbacks from a gatt that has since been closed or replaced no longer match
                    // this.gatt and are ignored.
                    if (bluetoothGatt == this@AirFixDevice.gatt) {
                        connectionPhase = ConnectionPhase.EnablingNotifications
                        // enableNotification fails if the service, characteristic or descriptor is
                        // missing or the write is refused. The resulting disconnect arrives while
                        // still EnablingNotifications, so it is reported as onFailedToConnect.
                        if(enableNotification(this@AirFixDevice.gatt, StatusUUID)) {
                            // Only the Pressure descriptor write moves the phase to Established,
                            // so this timer ends any attempt where either descriptor write failed
                            // or never completed.
                            handler.postDelayed( {
                                if (connectionPhase == ConnectionPhase.EnablingNotifications) {
                                    disconnect()
                                }
                            }, 10000)

                            val gattService = bluetoothGatt?.getService(ServiceUUID)
                            val characteristic =
                                gattService?.getCharacteristic(StatusUUID)
                            if (characteristic != null) {
                                var retAns = false
                                var retries = 0
                                // Retries every 200 ms until the stack accepts the read, for at
                                // most 10 s. This can be refused while the descriptor write above
                                // is still pending, and for good once the link is lost. The lock
                                // stays held meanwhile, so the Pressure enable queued by
                                // onDescriptorWrite waits until the read is accepted or given up.
                                while (!retAns && retries++ < 50) {
                                    retAns = bluetoothGatt?.readCharacteristic(
                                        characteristic
                                    ) ?: false
                                    Thread.sleep(200)
                                    if (retAns == false) {
                                        debugLog("readCharacteristic failed.")
                                    }
                                }
                            }
                        } else {
                            disconnect()
                        }
                    }
                }
            } else {
                // The phase is set to NotConnected before the queued disconnect runs. The later
                // STATE_DISCONNECTED therefore takes the non-connecting branch, which closes the
                // gatt and also reports onDisconnect.
                disconnect()
                connectionPhase = ConnectionPhase.NotConnected
                callbackManager.onFailedToConnect(this@AirFixDevice)
            }
        }
        // Notifications and Status reads share one decoder, so results from requestBatteryLevel
        // and pushed updates look the same to callbacks.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            notifyCharacteristic(characteristic)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            // Failed reads are dropped without any callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                debugLog("onCharacteristicRead")
                notifyCharacteristic(characteristic)
            }
        }

        private fun notifyCharacteristic(characteristic: BluetoothGattCharacteristic?) {
            executeOnWorkerWithLock {
                val uuid = characteristic?.uuid;
                val value = characteristic?.value

                // ByteBuffer reads big-endian by default, so the first two bytes form a signed
                // short. For example, bytes 00 15 give 21, which is Sufficient.
                if (uuid == StatusUUID && value != null && value.size != 0) {
                    val data = ByteBuffer.wrap(value)
                    val batteryValue = data.short
                    val level =
                        when {
                            batteryValue < 20 -> BatteryLevel.Low
                            batteryValue < 22 -> BatteryLevel.Sufficient
                            else -> BatteryLevel.Full
                        }
                    callbackManager.onUpdateStatus(this@AirFixDevice, level)
                    debugLog("batteryValue: $batteryValue")
                } else if (uuid == PressureUUID && value != null && value.size >= 4) {
                    // bytes 0-1: time count, bytes 2-3: pressure (big endian)
                    val data = ByteBuffer.wrap(value.copyOfRange(0, 2)).order(ByteOrder.BIG_ENDIAN)
                    // Needs at least 4 bytes, and any further bytes are ignored. The time count is
                    // unsigned, so bytes FF FF read as short -1 and become 65535.
                    val timeCount = data.short.toUShort()

                    val data2 = ByteBuffer.wrap(value.copyOfRange(2, 4)).order(ByteOrder.BIG_ENDIAN)
                    // Pressure is a signed count of thousandths. Bytes 03 E8 are 1000, giving
                    // 1.0f, and bytes FC 18 are -1000, giving -1.0f.
                    val pressureValue = data2.short.toFloat() / 1000f

                    callbackManager.onUpdatePressure(this@AirFixDevice, pressureValue, timeCount)
                }

            }
        }


        // Each successful write advances one step: Status enabled queues the Pressure enable, and
        // Pressure enabled completes the connection. A failed write only logs, which leaves the
        // EnablingNotifications timer to disconnect.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val uuid = descriptor?.characteristic?.uuid
                if (uuid == StatusUUID) {
                    debugLog("onDiscriptorWrite StatusUUID")
                    executeOnWorkerWithLock {
                        enableNotification(gatt, PressureUUID)
                    }
                } else if (uuid == PressureUUID) {
                    debugLog("onDiscriptorWrite PressureUUID")
                    connectionPhase = ConnectionPhase.Established
                    callbackManager.onConnect(this@AirFixDevice)
                }
            } else {
                debugLog("onDiscriptorWrite Failed")
            }
        }

        // Returns true only when the service, characteristic and descriptor all exist and
        // writeDescriptor accepted the write; the write's outcome arrives later in
        // onDescriptorWrite. setCharacteristicNotification routes notifications locally, while the
        // descriptor write asks the device to send them.
        private fun enableNotification(gatt: BluetoothGatt?, characteristicUUID: UUID): Boolean {
            val gattService = gatt?.getService(ServiceUUID)
            var retAns: Boolean? = null
            if (gattService != null) {
                val characteristic = gattService?.getCharacteristic(characteristicUUID)
                if (characteristic != null) {
                    gatt?.setCharacteristicNotification(characteristic, true)
                    val descriptor =
                        characteristic?.getDescriptor(ClientCharacteristicConfigUUID)

                    if (descriptor != null) {
                        descriptor?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        retAns = gatt?.writeDescriptor(descriptor)
                    }
                }
            }
            return retAns ?: false
        }
    }

    private val callbackManager = AirFixDeviceCallbackManager()
    fun addCallback(callback: Callback) {
        callbackManager.addCallback(callback)
    }
    fun removeCallback(callback: Callback) {
        callbackManager.removeCallback(callback)
    }

    // Main-looper handler that runs the 10-second stage timeouts.
    private val handler = Handler(Looper.getMainLooper())

    fun connect(context: Context) {
        executeOnWorkerWithLock {
            // Ignored while an attempt is in progress or a gatt is still open, so repeated calls
            // do not open a second link.
            if (!isConnecting && gatt == null) {
                this.context = context
                connectionPhase = ConnectionPhase.NotConnected
                // The lock is held through this 1 s pause, so other queued work for this device
                // waits too.
                Thread.sleep(1000)
                debugLog("connectGatt")
                // autoConnect false asks for a direct connection. A null return is reported as a
                // failure at once.
                gatt = device.connectGatt(
                    this.context,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                )
                if (gatt != null) {
                    connectionPhase = ConnectionPhase.ConnectingGatt
                    // If no STATE_CONNECTED has moved the phase on within 10 s, the attempt is
                    // torn down here rather than in onConnectionStateChange.
                    handler.postDelayed( {
                        executeOnWorkerWithLock {
                            if (connectionPhase == ConnectionPhase.ConnectingGatt) {
                                debugLog("connectGatt timed out.")
                                gatt?.disconnect()
                                gatt?.close()
                                gatt = null
                                connectionPhase = ConnectionPhase.NotConnected
                                callbackManager.onFailedToConnect(this)
                            }
                        }
                    }, 10000)
                } else {
                    callbackManager.onFailedToConnect(this)
                }
            }
        }
    }

    // Only asks the stack to disconnect; the gatt is closed and the phase reset when
    // STATE_DISCONNECTED arrives. Without an open gatt, nothing happens.
    fun disconnect() {
        executeOnWorkerWithLock {
            gatt?.let {
                it.getService(ServiceUUID)?.let { service ->
                    it.setCharacteristicNotification(
                        service.getCharacteristic(StatusUUID),
                        false
                    )
                    it.setCharacteristicNotification(
                        service.getCharacteristic(PressureUUID),
                        false
                    )
                }
                it.disconnect()
            }
        }
    }

    // The result arrives later through onCharacteristicRead and onUpdateStatus. Without a gatt or
    // a Status characteristic, nothing happens.
    fun requestBatteryLevel() {
        executeOnWorkerWithLock {
            val gattService = gatt?.getService(ServiceUUID)
            val characteristic = gattService?.getCharacteristic(StatusUUID)
            if (characteristic != null) {
                var retAns = false
                var retries = 0
                // Same retry loop as after discovery. It holds this device's lock until a read is
                // accepted or 10 s have passed.
                while (!retAns && retries++ < 50) {
                    retAns = gatt?.readCharacteristic(characteristic) ?: false
                    Thread.sleep(200)
                    if (retAns == false) {
                        debugLog("readCharacteristic failed.")
                    }
                }
            }
        }
    }


    val address: String get() = device.address

    // NotConnected and Established are both false here, so connect() may start a new attempt only
    // once a previous gatt has been cleared.
    private val isConnecting get() =
        when(connectionPhase) {
            ConnectionPhase.ConnectingGatt,
            ConnectionPhase.DiscoveringServices,
            ConnectionPhase.EnablingNotifications,
            -> true
            else ->
                false
        }

    fun isConnected() = connectionPhase == ConnectionPhase.Established

    private val isDiscoveringServices get() = (connectionPhase == ConnectionPhase.DiscoveringServices)

    // Called with the lock held from onConnectionStateChange, and the result comes back in
    // onServicesDiscovered. If the phase is still DiscoveringServices after 10 s, the link is
    // dropped.
    private fun discoverService() {
        connectionPhase = ConnectionPhase.DiscoveringServices
        gatt?.discoverServices()

        handler.postDelayed( {
            if (isDiscoveringServices) {
                disconnect()
            }
        }, 10000)
    }

    // Scans for devices advertising ServiceUUID and wraps each result as an AirFixDevice; every
    // wrapper shares this scanner's cached thread pool.
    class Scanner(private val context: Context, private val callback: Callback) {
        interface Callback {
            fun onScanStop(scanner: Scanner)
            fun onDiscoverDevice(scanner: Scanner, device: AirFixDevice)
        }

        var isScanning: Boolean = false
            private set

        /**
         * Throws NullPointerException if the system returns no BluetoothManager.
         */
        private val bluetoothManager = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)!!
        private val bluetoothAdapter = bluetoothManager.adapter

        private val deviceScannerCallback = ScannerCallback()
        private val deviceScanner = BTLEDeviceScanner.create(bluetoothAdapter).apply {
            setCallback(deviceScannerCallback)
        }

        private val workerExecutor : ExecutorService = Executors.newCachedThreadPool()

        fun isBluetoothEnabled() =
                bluetoothAdapter.isEnabled

        fun setBluetoothEnabled(value: Boolean) {
            if (value) {
                bluetoothAdapter.enable()
            } else {
                bluetoothAdapter.disable()
            }
        }

        fun startScan(timeoutSec: Float) {
            isScanning = true
            // Seconds become milliseconds, so 2.5 gives 2500.
            deviceScanner.startScan(arrayOf(ServiceUUID), (1000 * timeoutSec).toLong())
        }

        fun stopScan() {
            deviceScanner.stopScan()
            isScanning = false
        }

        private inner class ScannerCallback: BTLEDeviceScanner.Callback {
            override fun onScanResult(
                device: BluetoothDevice,
                rssi: Int,
                name: String,
                serviceUUIDs: List<UUID>?
            ) {
                // A new wrapper is made for each result, so two reports of one device give
                // separate objects with separate state and locks.
                callback.onDiscoverDevice(this@Scanner, AirFixDevice(device, workerExecutor))
            }

            override fun onScanStop() {
                // Cleared here as well as in stopScan, so isScanning also drops when the scan ends
                // without a stopScan call.
                isScanning = false
                callback.onScanStop(this@Scanner)
            }
        }

        /**
         * Finds a link already open at system level with a matching address and LE or dual type.
         * The returned wrapper starts NotConnected with no gatt, so isConnected() is false until
         * connect() completes.
         */
        fun getConnectedDevice(address: String): AirFixDevice? {
            val device = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
                .firstOrNull {
                    it.address == address &&
                            (it.type == BluetoothDevice.DEVICE_TYPE_LE || it.type == BluetoothDevice.DEVICE_TYPE_DUAL)
                }
            device?.let {
                debugLog("connectedDevice: ${it.address}")
            }
            return device?.let { AirFixDevice(it, workerExecutor) }
        }
    }
}
