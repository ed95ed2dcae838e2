package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFilterProvider(
    handle: ReaderHandle,
    options: ConnectionOptions,
    session: ReaderSession2,
    eventSink: ReaderEventSink,
    private val signalFilterCreator: SignalFilterCreator
) : DeviceCache2<Reader>(handle, options, session, eventSink) {
    override fun createFilter(name: String, advertisement: Advertisement): FilterSpec =
        FilterSpec(name, advertisement.getLocalName(), advertisement, signalFilterCreator.createFilter(name))

    override fun decorate(reader: Reader): Reader = (reader as FilterSpec).metadata()
}
