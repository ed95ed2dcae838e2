package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderFilterProvider(
    handle: ReaderHandle,
    options: RunnableQueue,
    listener: CacheListener,
    eventSink: ReaderEventHandler,
    private val signalFilterCreator: SignalFilterCreator
) : ScannerConfig<Reader>(handle, options, listener, eventSink) {
    override fun createEntry(name: String, advertisement: Advertisement): FilterSpec =
        FilterSpec(name, advertisement.getLocalName(), advertisement, signalFilterCreator.createFilter(name))

    override fun wrapEntry(reader: Reader): Reader = (reader as FilterSpec).metadata()
}
