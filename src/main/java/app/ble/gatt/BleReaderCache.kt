package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger

/** The opening trigger set for a reader, by its MAC address. */
class BleReaderCache {
    class Config(val trigger: OpeningTrigger)

    private val configs = HashMap<String, Config>()

    fun getConfig(macAddress: String): Config? = configs[macAddress]
}

/** A reader known by its MAC address. */
data class ReaderConnectionId(val macAddress: String)

/** What the scan found out about a reader. */
enum class FilterStatus { DISCOVERED }
