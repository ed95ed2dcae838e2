package app.ble.gatt

import com.assaabloy.mobilekeys.api.tsm.Environment

/** The servers the SDK pins by default. */
object DefaultEnvironments {
    @JvmField
    val ENVIRONMENTS: List<Environment> = listOf(Environment.PROD, Environment.INTEGRATION)
}
