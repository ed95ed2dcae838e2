package app.ble.gatt

import com.assaabloy.seos.access.apdu.ApduResult

/** The results of an offline script's commands, in order. */
class ApduCommandBatch(val results: List<ApduResult>)
