package app.ble.gatt

/** An event for the connection-events sink: the template it is reported under and its fields. */
interface ErrorKeys {
    val template: Template
    val fields: Map<String, Any?>
    val statusCodes: Map<String, Number>

    /** The events this one is reported as; by default only itself. */
    fun expandEvents(): Iterable<ErrorKeys> = listOf(this)

    /** The kind that the event filter allows or drops. */
    fun event(): Key = template.key

    fun describe(): String = template.title + fields

    /** The kinds of event, as the event filter names them. */
    enum class Key {
        API, HTTP, DEFAULT, FACTORY, COMPONENT_CODES, INDEX, LABEL, UNKNOWN_STEP, STEP_FAILED,
        MIGRATION_FAILURE, MIGRATION_HISTORY, ACCESS, SESSION, SESSION_FAILED, CONFIG_DEFAULT,
        CONFIG_FALLBACK, KEY_COUNT, SINGLE_ENTRY, SEQUENCE_NUMBER, STORAGE_ERROR, STORAGE_TIMING;

        val key: String
            get() = name
    }

    /** Something whose event can be timed by its name. */
    interface Detail {
        val eventName: String
    }

    /** What an event is reported as: its kind and its event name. */
    open class Template @JvmOverloads constructor(val key: Key, override val eventName: String = key.key) : Detail {
        val title: String
            get() = eventName

        override fun toString(): String = eventName

        companion object {
            @JvmField val API = Template(Key.API)
            @JvmField val HTTP = Template(Key.HTTP)
            @JvmField val DEFAULT = Template(Key.DEFAULT)
        }
    }

    object Category {
        @JvmField val FACTORY = Template(Key.FACTORY)
        @JvmField val COMPONENT_CODES = Template(Key.COMPONENT_CODES)
    }

    object Codes {
        @JvmField val UNKNOWN_STEP = Template(Key.UNKNOWN_STEP)
        @JvmField val STEP_FAILED = Template(Key.STEP_FAILED)
    }

    object Index {
        @JvmField val INDEX = Template(Key.INDEX)
        @JvmField val MIGRATION_FAILURE = Template(Key.MIGRATION_FAILURE)
        @JvmField val MIGRATION_HISTORY = Template(Key.MIGRATION_HISTORY)
        @JvmField val STORAGE_ERROR = Template(Key.STORAGE_ERROR)
        @JvmField val STORAGE_TIMING = Template(Key.STORAGE_TIMING)
    }

    object ErrorKey {
        @JvmField val ACCESS = Template(Key.ACCESS)
    }

    /** A template named at run time. */
    class Label(name: String) : Template(Key.LABEL, name) {
        companion object {
            @JvmField val EMPTY = Label("")

            @JvmStatic
            fun of(name: String) = Label(name)
        }
    }

    companion object {
        @JvmField val SESSION = Template(Key.SESSION)
    }
}
