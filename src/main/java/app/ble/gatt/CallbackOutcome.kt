package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException

/** A task's end that the app hears of through its callback: done, or failed with [error]. */
class CallbackOutcome @JvmOverloads constructor(
    private val callback: MobileKeysCallback,
    val error: ApiException? = null
) : TaskResult {
    override val isSuccess: Boolean
        get() = error == null

    override fun report() = error?.let { callback.onFailed(it) } ?: callback.onCompleted()
}
