package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFilterProvider(
    handle: ReaderHandle,
    options: RunnableQueue,
    session: ReaderSession2,
    eventSink: ReaderEventHandler,
    private val signalFilterCreator: SignalFilterCreator
) : ScannerConfig<Reader>(handle, options, session, eventSink) {
    override fun createEntry(name: String, advertisement: Advertisement): FilterSpec =
        FilterSpec(name, advertisement.getLocalName(), advertisement, signalFilterCreator.createFilter(name))

    override fun wrapEntry(reader: Reader): Reader = (reader as FilterSpec).metadata()
}
