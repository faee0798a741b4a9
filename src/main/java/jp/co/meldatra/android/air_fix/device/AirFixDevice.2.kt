package jp.co.meldatra.android.air_fix.device

import java.util.UUID

internal val ServiceUUID: UUID = UUID.fromString("1e9134c1-4b0d-4135-b372-646c9d9a9eda")
internal val StatusUUID: UUID = UUID.fromString("375c564a-c851-4827-a4fb-eb1c0c1b0d74")
internal val PressureUUID: UUID = UUID.fromString("e6aa74f3-febe-4f2a-a5ec-404c33a79d6a")
/**
 * Standard GATT Client Characteristic Configuration descriptor; clients write it to enable
 * notifications.
 */
internal val ClientCharacteristicConfigUUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
