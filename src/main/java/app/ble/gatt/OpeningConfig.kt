/*
 * Bundles a reader session, its trigger action and the target Reader into one immutable value.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class OpeningConfig(
    val session: ReaderContext,
    val triggerAction: OpeningTriggerAction,
    val reader: Reader
)
