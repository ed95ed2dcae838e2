package app.ble.gatt

import java.util.Collections
import org.slf4j.LoggerFactory

/**
 * Keeps the scan results in an EntryStore and expires them with a [QueueTimer].
 * It also parses the advertisement data with an [AdvertisementParser].
 * Readers in and out of range go to the [ReaderEventHandler], entry events to the [CacheListener].
 * Main methods: track, expireEntries, stop/stopCleaner/clear, findByAddress, snapshot.
 * Subclasses create and wrap the concrete entries in [createEntry] and [wrapEntry].
 * @param T The type of the entries kept, a ScannedReader.
 */
abstract class ScannedReaderCache<T : ScannedReader>(

   // scan timeout, cleanup interval, RSSI sensitivity and the advertisement parser's default vendor data
    private val settings: ScanOptions,

    // the queue the cleanup timer runs on
    queue: RunnableQueue,

    // hears readers appear, update and disappear
    private val listener: CacheListener,

    // hears readers come in and out of range, and connect and disconnect
    private val eventHandler: ReaderEventHandler,
) {

    private val logger = LoggerFactory.getLogger(ScannedReaderCache::class.java)

    /** The scanned entries, by address. */
    private val entries = Collections.synchronizedMap<String, T>(mutableMapOf())
    private val store = EntryStore(entries) { expireEntries(it) }
    private val cleaner = QueueTimer(queue, store, settings.scanCleanupInterval())
    private val vendorData = AdvertisementParser(settings.defaultAdvertisementVendorData())

    private var activeCount = 0

    /**
     * Runs the cleanup now.
     */
    private fun cleanup() { store.accept(null) }

    /** The entries, strongest signal first. */
    private fun sortedEntries(): List<T> {
        return entries.values.sortedByDescending { it.scanRecord.rssi }
    }

    /** The entries, strongest signal first. */
    fun snapshot(): List<T> {
        return sortedEntries()
    }

    /** The entry with the given address, or null. */
    fun findByAddress(address: String): T? {
        for (event in entries.values) {
            if (event.address().equals(address, ignoreCase = true)) {
                return event
            }
        }
        return null
    }

    /** Stops the cleaner and runs a last cleanup. */
    open fun stop() {
        cleaner.cancel()
        cleanup()
    }

    /** Starts the cleaner: stale entries are looked for every scanCleanupInterval ms. */
    fun startCleaner() { cleaner.schedule(null) }

    /** Stops the cleaner. */
    open fun stopCleaner() { cleaner.cancel() }

    /** Drops every entry and resets the connected count. */
    open fun clear() {
        entries.clear()
        activeCount = 0
    }

    /**
     * Adds or updates the entry of a scan result.
     */
    fun track(scanRecord: AdvertisementRecord): T {
        val isEmpty = entries.isEmpty()
        var isNewEntry = false
        val deviceAddress = scanRecord.address()

        val vData = vendorData.parse(scanRecord.data())

        val currentEntry = entries[deviceAddress]?.also { existingEntry ->
            val wasConnected = existingEntry.advertisement.profile.isConnected()
            val nowConnected = vData.profile.isConnected()
            if (wasConnected != nowConnected) {
                if (nowConnected) {
                    activeCount++
                } else {
                    if (wasConnected) activeCount--
                }
            }
        } ?: createEntry(deviceAddress, vData).also {
            if (it.advertisement.profile.isConnected()) {
                activeCount++
            }
            isNewEntry = true
            entries[deviceAddress] = it
        }

        currentEntry.update(scanRecord, vData, settings.rssiSensitivity())

        if (isEmpty) eventHandler.onReadersInRange()
        if (activeCount > 0) {
            eventHandler.onReaderConnected()
        } else {
            eventHandler.onReaderDisconnected()
        }

        return wrapEntry(currentEntry).also {
            if (isNewEntry) listener.onReaderAppeared(it) else listener.onReaderUpdated(it)
        }
    }

    /** Creates the entry of a new device. */
    abstract fun createEntry(address: String, adv: Advertisement): T

    /** Turns an entry into the model handed out. */
    abstract fun wrapEntry(entry: T): T

    /** Drops the expired entries and tells the listeners. */
    fun expireEntries(currentTimestamp: Long) {
        val wasEmpty = entries.isEmpty()
        val expiredThreshold = currentTimestamp - settings.scanTimeout()

        entries.entries.removeAll { (_, event) ->
            if (expiredThreshold > event.scanRecord.timestamp) {
                if (event.advertisement.profile.isConnected()) {
                    activeCount--
                    if (activeCount < 1) {
                        eventHandler.onReaderDisconnected()
                    }
                }

                listener.onReaderDisappeared(wrapEntry(event))
                true
            } else {
                false
            }
        }

        if (entries.isEmpty() && !wasEmpty) {
            eventHandler.onNoReadersInRange()
        }
    }
}
