/*
 * Builds HTTP-template error records that hold the HTTP status and an internal status name as two
 * fields.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class HttpErrorInfo : ErrorInfo {
  constructor(httpStatus: Int, status: InternalErrorCode) : super(
    ErrorKeys.Template.HTTP,
    httpStatusKey to httpStatus,
    statusNameKey to status.name
  )

  /**
   * Without an InternalErrorCode, the status-name field holds the integer 0 rather than a name
   * string, so readers of that field see a different type.
   */
  constructor(httpStatus: Int) : super(ErrorKeys.Template.HTTP, httpStatusKey to httpStatus, statusNameKey to 0)

  companion object {
    private val httpStatusKey = StringDecoder.decodeWithThreeKeys("", (CharSourceD.value() xor 0x55f0d544).toChar(), (CharSourceD.value() xor 0x55f0d59c).toChar(), (MaskSource.value() xor 0x9cbc946a.toInt()).toChar())
    private val statusNameKey = StringDecoder.decodeWithThreeKeys("", (MaskSource.value() xor 0x9cbc94f3.toInt()).toChar(), (SeedSource.value() xor 0xeaac6df).toChar(), (KeySource.value() xor 0xf5012997.toInt()).toChar())
  }
}
