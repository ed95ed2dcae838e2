/*
 * Wraps a PeripheralModeController in a mutable, zero-argument property reference, so generic
 * reflection code can read and write the controller's value. Reads and writes both go through the
 * controller's static readValue and writeValue, with the bound instance passed as the receiver.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ControllerValueRefA(controller: PeripheralModeController) : MutablePropertyReference0(controller) {
    /**
     * The name is rebuilt by StringDecoder on every access, from characters made by XOR-ing
     * key-source values with fixed constants.
     */
    override val name: String
        get() = StringDecoder.decryptWithKey("", (ConstantsC.constantChar() xor 0x9cbc9435.toInt()).toChar(), (CharKeySource.keyChar() xor 0xf5012902.toInt()).toChar(), (CharCodeA.charCodeA() xor 0xeaac60f.toInt()).toChar())

    override fun getSignature(): String = StringDecoder.decryptStringIntern("", (CharKeySource.keyChar() xor 0xf5012924.toInt()).toChar(), (ConstantsC.constantChar() xor 0x9cbc946c.toInt()).toChar())

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PeripheralModeController::class.java)

    override fun get(): Any? = PeripheralModeController.readValue(receiver as PeripheralModeController)

    override fun set(value: Any?) { PeripheralModeController.writeValue(receiver as PeripheralModeController, value as Value?) }
}
