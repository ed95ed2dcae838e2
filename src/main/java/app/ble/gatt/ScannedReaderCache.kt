package app.ble.gatt

import java.util.Collections
import org.slf4j.LoggerFactory

/**
 * 스캔 결과를 EntryStore에 누적 저장하고, [QueueTimer]로 만료 관리한다.
 * [AdvertisementParser]로 어드버타이즈 데이터를 파싱하는 것도 이 클래스에서 처리한다.
 * 스캔 시작/종료 콜백과 엔트리 이벤트 콜백은 [ReaderEventHandler], [CacheListener]를 통해 전달된다.
 * 주요 메서드: track, expireEntries, stop/stopCleaner/clear, findByAddress, snapshot.
 * 구체 엔트리 생성·래핑은 서브클래스가 [createEntry]·[wrapEntry]로 결정한다.
 * @param T 관리할 엔트리의 타입으로 ScannedReader를 상속한 구현체이다.
 */
abstract class ScannedReaderCache<T : ScannedReader>(

   // 스캔타임아웃/정리주기/sensitivity/advData 파서 기본값 조회
    private val settings: ScanOptions,

    // 연결 설정 (CleanupScheduler에 전달용)
    queue: RunnableQueue,

    // 엔트리 이벤트(onFound/onUpdated/onExpired)를 앱으로 전달하는 콜백 팩
    private val listener: CacheListener,

    // 스캔 시작/드레인/idle-active 상태 전환 알림
    private val eventHandler: ReaderEventHandler,
) {

    private val logger = LoggerFactory.getLogger(ScannedReaderCache::class.java)

    /** 스캔된 엔트리 */
    private val entries = Collections.synchronizedMap<String, T>(mutableMapOf())
    private val store = EntryStore(entries) { expireEntries(it) }
    private val cleaner = QueueTimer(queue, store, settings.scanCleanupInterval())
    private val vendorData = AdvertisementParser(settings.defaultAdvertisementVendorData())

    private var activeCount = 0

    /**
     * 수동 정리 수행
     */
    private fun cleanup() { store.accept(null) }

    /** 신호 강도 순으로 정렬된 엔트리 찾기 */
    private fun sortedEntries(): List<T> {
        return entries.values.sortedByDescending { it.scanRecord.rssi }
    }

    /**  정렬된 엔트리 */
    fun snapshot(): List<T> {
        return sortedEntries()
    }

    /** 특정 주소의 엔트리를 찾기 */
    fun findByAddress(address: String): T? {
        for (event in entries.values) {
            if (event.address().equals(address, ignoreCase = true)) {
                return event
            }
        }
        return null
    }

    /** 스캔 중단 및 자원 정리 */
    open fun stop() {
        cleaner.cancel()
        cleanup()
    }

    /** Starts the cleaner: stale entries are looked for every scanCleanupInterval ms. */
    fun startCleaner() { cleaner.schedule(null) }

    /** 정리 스케줄러 중단 */
    open fun stopCleaner() { cleaner.cancel() }

    /** 엔트리 전체 삭제 및 상태 초기화 */
    open fun clear() {
        entries.clear()
        activeCount = 0
    }

    /**
     * 스캔된 엔트리를 추적하고 업데이트한다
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

    /** 신규 디바이스를 위한 엔트리 객체를 생성 */
    abstract fun createEntry(address: String, adv: Advertisement): T

    /** 내부 엔트리를 외부 공개용 모델로 변환 */
    abstract fun wrapEntry(entry: T): T

    /** 만료된 엔트리 제거 및 해당 콜백·드레인 신호 처리 */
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
