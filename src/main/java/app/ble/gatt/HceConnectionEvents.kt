/*
 * Builds HceConnectionEvent values for the three event kinds, each wrapping a new HceConnection;
 * openedEvent and infoEvent pass -1 as the third argument, closedEvent passes the caller's reason,
 * and only infoEvent takes its info type from the caller.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

/**
 * Helper that generates minimal HCE connection events.
 */
fun openedEvent(): HceConnectionEvent {
    return HceConnectionEvent(
        HceConnection(),
        ReaderConnectionEventType.OPENED,
        -1,
        ReaderConnectionInfoType.INFO_NO_INFO
    )
}

fun closedEvent(reason: Int): HceConnectionEvent {
    return HceConnectionEvent(
        HceConnection(),
        ReaderConnectionEventType.CLOSED,
        reason,
        ReaderConnectionInfoType.INFO_NO_INFO
    )
}

fun infoEvent(type: ReaderConnectionInfoType): HceConnectionEvent {
    return HceConnectionEvent(
        HceConnection(),
        ReaderConnectionEventType.INFO,
        -1,
        type
    )
}
