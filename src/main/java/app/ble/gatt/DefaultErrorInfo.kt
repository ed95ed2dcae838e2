/*
 * Default-template error record with no fields, whose status map holds one entry set to -1.
 */
package app.ble.gatt

class DefaultErrorInfo : ErrorInfo(ErrorKeys.Template.DEFAULT) {
  companion object {
    val statusKey: String = StringDecoder.decodeWithTwoKeys("", (SeedSource.value() xor 0xeaac64c).toChar(), (MaskSource.value() xor 0x9cbc946c.toInt()).toChar())
  }

  override val statusCodes: Map<String, Number>
    get() = mapOf(statusKey to -1)
}
