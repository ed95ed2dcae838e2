/*
 * Builds an API-template error record from an optional ApiException and an optional sequence
 * number, storing a message and the exception's error-code name as fields and reporting one status
 * flag set to 1.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

/**
 * With no sequence the message is only the stack trace text; with no exception it holds just the
 * sequence marker, or is empty when both are null, and the code field is an empty string.
 */
class ApiErrorInfo(exception: ApiException?, sequence: Int?) : ErrorInfo(
  ErrorKeys.Template.API,
  // The message holds the optional sequence marker followed by the exception text
  messageKey to ((if (sequence == null)
    ""
  else
    StringDecoder.decodeWithThreeKeys("", (MaskSource.value() xor 0x9cbc94cb.toInt()).toChar(), (SeedSource.value() xor 0xeaac6cf).toChar(), (MaskSource.value() xor 0x9cbc946d.toInt()).toChar()) +
      sequence +
      StringDecoder.decodeWithThreeKeys("", (KeySource.value() xor 0xf501290f.toInt()).toChar(), (SeedSource.value() xor 0xeaac664).toChar(), (SeedSource.value() xor 0xeaac60e).toChar())) +
    (exception?.let { StackTraces.stackTraceToString(it) } ?: "")),
  codeKey to (exception?.errorCode?.name ?: ""),
) {
  override val statusCodes: Map<String, Number>
    get() = Collections.singletonMap(flagKey, 1)

  // Leaves the sequence null, so the message carries no marker before the stack trace.
  constructor(exception: ApiException?) : this(exception, null)

  companion object {
    private val codeKey = StringDecoder.decodeWithTwoKeys("", (KeySource.value() xor 0xf50129c4.toInt()).toChar(), (CharSourceD.value() xor 0x55f0d5a6).toChar())
    private val messageKey = StringDecoder.decodeWithThreeKeys("", (SeedSource.value() xor 0xeaac638).toChar(), (MaskSource.value() xor 0x9cbc94e5.toInt()).toChar(), (MaskSource.value() xor 0x9cbc946f.toInt()).toChar())
    private val flagKey = StringDecoder.decodeWithThreeKeys("", (CharSourceD.value() xor 0x55f0d506).toChar(), (SeedSource.value() xor 0xeaac669).toChar(), (CharSourceD.value() xor 0x55f0d5a7).toChar())
  }
}
