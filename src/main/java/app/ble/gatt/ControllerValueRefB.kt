/*
 * Like ControllerValueRefA, this is a mutable property reference bound to a
 * PeripheralModeController whose get and set delegate to static readValue and writeValue. Only its
 * name and signature strings are built from different key characters.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ControllerValueRefB(controller: PeripheralModeController) : MutablePropertyReference0(controller) {
    override val name: String
        get() = StringDecoder.decryptStringIntern("", (CharKeySource.keyChar() xor 0xf501291f.toInt()).toChar(), (CharCodeD.charCodeD() xor 0x55f0d5a5.toInt()).toChar())

    override fun getSignature(): String = StringDecoder.decryptStringIntern("", (ConstantsC.constantChar() xor 0x9cbc94a5.toInt()).toChar(), (CharKeySource.keyChar() xor 0xf5012996.toInt()).toChar())

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PeripheralModeController::class.java)

    override fun get(): Any? = PeripheralModeController.readValue(receiver as PeripheralModeController)

    /**
     * The value is cast to Value? before writing, so any other type throws ClassCastException,
     * while null passes through.
     */
    override fun set(value: Any?) { PeripheralModeController.writeValue(receiver as PeripheralModeController, value as Value?) }
}
