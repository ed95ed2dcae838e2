/*
 * Fills the reader cache with FilteredReader entries, each given its own signal filter, and hands
 * callers each entry's metadata.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderCache(
    options: ScanOptions,
    queue: RunnableQueue,
    listener: CacheListener,
    eventHandler: ReaderEventHandler,
    private val signalFilterCreator: SignalFilterCreator
) : ScannedReaderCache<Reader>(options, queue, listener, eventHandler) {
    /**
     * The cache passes the device address as name, so each address gets its own filter.
     */
    override fun createEntry(name: String, advertisement: Advertisement): FilteredReader =
        FilteredReader(name, advertisement.getLocalName(), advertisement, signalFilterCreator.createFilter(name))

    /**
     * The cast holds for entries built by createEntry; any other Reader throws ClassCastException.
     */
    override fun wrapEntry(reader: Reader): Reader = (reader as FilteredReader).metadata()
}
