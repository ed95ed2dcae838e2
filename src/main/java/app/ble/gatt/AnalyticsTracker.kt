/*
 * Sends connection and error analytics to Mixpanel. Construction registers device super
 * properties, which Mixpanel then attaches to each later tracked event. Failure and message
 * callbacks refresh a description property. Errors are expanded into events, passed through the
 * configured filters in list order, and each survivor is tracked with uptime and debug fields
 * added.
 */
package app.ble.gatt

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * The init block sits below every property declaration, so slotStore, mixpanel and debuggable are
 * already assigned when it calls onStart; moving init above them would make onStart read
 * uninitialized fields.
 */
class AnalyticsTracker (context: Context, private val deviceInfo: DeviceFacts, private val settings: AppSettings, private val token: String, private val eventParameters: EventParameters, private val filters: List<ResultFilter>) : ConnectionEvents {
    private val slotStore = PreferenceSlotStore(
        buildDeviceString(deviceInfo),
        DeviceSettings.getDefaultPrefs(context)
    )
    private val mixpanel = createMixpanel(context)
    private val debuggable = checkDebuggable(context)
    private val logger: Logger = LoggerFactory.getLogger(AnalyticsTracker::class.java)

    init {
        onStart()
    }

    /**
     * The description is registered on every call, but the SessionEstablishmentFailed error is
     * sent only when slotStore.updateIfChanged returns true for this slot.
     */
    override fun onFailure(description: String, slot: Int) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(description))

        if (slotStore.updateIfChanged(slot)) {
            onError(SessionEstablishmentFailed(slot))
        }
    }

    override fun onDetail(detail: ErrorKeys.Detail) {
        // Mixpanel starts a timer under this event name, and a later trackMap with the same name,
        // as in trackEvent, reports the elapsed duration.
        mixpanel.timeEvent(detail.eventName)
    }

    /**
     * Like onFailure, this also resets the second key set by buildSuperProperties to an empty
     * string.
     */
    override fun onMessage(message: String) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(message))
    }

    /**
     * Builds six device super properties, including the token and the debuggable flag. The
     * disabled entry is always false because trackingDisabled always returns false.
     */
    override fun onStart() {
        val readSuffix = deviceInfo.fixedTag
        val deviceModel = buildDeviceString(deviceInfo)
        val hceSupported = deviceInfo.isHceAllowed
        val disabled = trackingDisabled()
        val debug = debuggable

        val superProperties = mutableMapOf<String, Any>(
            StringDecoder.decryptWithKey("",
                (CharCodeD.charKey() xor 0x9cbc9407.toInt()).toChar(),
                (CharCodeD.charKey() xor 0x9cbc94ed.toInt()).toChar(),
                (CharCodeA.charKey() xor 0xeaac60b).toChar()) to token,
            StringDecoder.decryptStringIntern("",
                (CharCodeD.charKey() xor 0x9cbc9407.toInt()).toChar(),
                (CharCodeA.charKey() xor 0xeaac602).toChar()) to readSuffix,
            StringDecoder.decryptStringIntern("",
                (CharKeySource.charKey() xor 0xf50129dd.toInt()).toChar(),
                (CharKeySource.charKey() xor 0xf5012990.toInt()).toChar()) to deviceModel,
            StringDecoder.decryptWithKey("",
                (CharCodeD.charKey() xor 0x9cbc94cf.toInt()).toChar(),
                (CharKeySource.charKey() xor 0xf50129d6.toInt()).toChar(),
                (CharCodeD.charKey() xor 0x9cbc946a.toInt()).toChar()) to hceSupported,
            StringDecoder.decryptStringIntern("",
                (CharCodeD.charKey() xor 0x9cbc945e.toInt()).toChar(),
                (CharCodeA.charKey() xor 0xeaac60c).toChar()) to disabled,
            StringDecoder.decryptWithKey("",
                (CharCodeA.charKey() xor 0xeaac6b1).toChar(),
                (ConstantsC.charKey() xor 0x55f0d5a9).toChar(),
                (CharKeySource.charKey() xor 0xf5012996.toInt()).toChar()) to debug
        )

        val value = eventParameters.customEventValue()

        // When a custom event value exists, it is stored as a Short under its own key; otherwise a
        // super property is unregistered instead.
        if (value != null) {
            superProperties.put(
                StringDecoder.decryptWithKey("",
                    (CharCodeA.charKey() xor 0xeaac63b).toChar(),
                    (CharKeySource.charKey() xor 0xf50129aa.toInt()).toChar(),
                    (CharKeySource.charKey() xor 0xf5012996.toInt()).toChar()), value.toShort()
            )
        } else {
            mixpanel.unregisterSuperProperty(StringDecoder.decryptStringIntern("",
                (CharCodeA.charKey() xor 0xeaac6bf).toChar(),
                (CharKeySource.charKey() xor 0xf5012994.toInt()).toChar()))
        }

        // Registering merges this map into the super properties Mixpanel already holds, so keys
        // absent from the map keep their earlier values.
        mixpanel.registerSuperPropertiesMap(superProperties)
    }

    /**
     * Callers here always pass a non-null message. Every call overwrites the second key with an
     * empty string.
     */
    private fun buildSuperProperties(message: String?): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()

        if (message != null) {
            map[StringDecoder.decryptWithKey("",
                (CharCodeA.charKey() xor 0xeaac642).toChar(),
                (CharCodeA.charKey() xor 0xeaac6d1).toChar(),
                (CharKeySource.charKey() xor 0xf5012996.toInt()).toChar())] = message
        }

        map[StringDecoder.decryptWithKey("",
            (CharCodeD.charKey() xor 0x9cbc94ab.toInt()).toChar(),
            (CharCodeA.charKey() xor 0xeaac6d6).toChar(),
            (CharKeySource.charKey() xor 0xf5012991.toInt()).toChar())] = ""

        return map
    }

    private fun checkDebuggable(context: Context): Boolean {
        return hasFlag(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
    }

    private fun buildDeviceString(deviceInfo: DeviceFacts): String {
        // Joins four fields with '|', for example manufacturer "Acme", model "X1", osVersion "13"
        // and fixedTag "t" give "Acme|X1|13|t". The same string keys slotStore and is sent as a
        // super property.
        return deviceInfo.manufacturer + '|' + deviceInfo.model + '|' + deviceInfo.osVersion + '|' + deviceInfo.fixedTag
    }

    private fun createMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(
            context,
            StringDecoder.decryptStringIntern("",
                (CharKeySource.charKey() xor 0xf5012917.toInt()).toChar(),
                (CharKeySource.charKey() xor 0xf5012997.toInt()).toChar())
        )
    }

    override fun onError(event: ErrorKeys) {
        dispatch(event, ::trackEvent)
    }

    // Expands the event, runs the result through every filter in turn and hands each remaining event to the callback.
    private fun dispatch(event: ErrorKeys, callback: (ErrorKeys) -> Unit) {
        val iterable = event.expandEvents()

        // Each filter receives the previous filter's output. With an empty filter list, the
        // expanded events reach the callback unchanged.
        filters.fold(iterable) { current, filter -> filter.filter(current) }
            .forEach { filtered -> callback(filtered) }
    }

    private fun trackEvent(event: ErrorKeys) {
        // The fields are copied into a new mutable map, so the additions below do not modify
        // event.fields.
        val props = event.fields.toMutableMap()

        // Whole hours, rounded down: 5,400,000 ms of elapsedTime gives 1.
        val hours = TimeUnit.MILLISECONDS.toHours(deviceInfo.elapsedTime)

        props[StringDecoder.decryptStringIntern("",
            (CharCodeA.charKey() xor 0xeaac69c).toChar(),
            (ConstantsC.charKey() xor 0x55f0d5a7).toChar())] = hours
        // This value comes from settings.isAppDebuggable(), not from the manifest-based debuggable
        // field sent in onStart.
        props[StringDecoder.decryptStringIntern("",
            (ConstantsC.charKey() xor 0x55f0d574).toChar(),
            (CharKeySource.charKey() xor 0xf5012995.toInt()).toChar())] = settings.isAppDebuggable()

        val message = StringDecoder.decryptWithKey("",
            (CharKeySource.charKey() xor 0xf5012955.toInt()).toChar(),
            (CharKeySource.charKey() xor 0xf50129f2.toInt()).toChar(),
            (ConstantsC.charKey() xor 0x55f0d5a4).toChar()) + event.template + StringDecoder.decryptStringIntern("",
            (CharCodeD.charKey() xor 0x9cbc9452.toInt()).toChar(),
            (CharCodeD.charKey() xor 0x9cbc9468.toInt()).toChar())

        // The event is named by its template, which pairs with a timer started by onDetail for the
        // same name.
        mixpanel.trackMap(event.template.eventName, props)
    }

    fun hasFlag(value: Int, flag: Int): Boolean {
        // True when any bit of flag is set in value: flags 0b110 with FLAG_DEBUGGABLE 0b010 gives
        // 0b010, which is nonzero, so the result is true.
        return (value and flag) != 0
    }

    companion object {
        private fun trackingDisabled(): Boolean {
            return false
        }
    }
}
