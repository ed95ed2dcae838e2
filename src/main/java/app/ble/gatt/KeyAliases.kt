package app.ble.gatt

/** A storage that keeps its keys under named aliases and can delete them all. */
interface KeyAliases {
    fun clearKeys()

    /** The key aliases a storage rotates through; their names are the aliases themselves. */
    enum class Alias {
        DEFAULT, ROTATED;

        /** The alias to move to when the key is renewed. */
        fun next(): Alias = values()[(ordinal + 1) % values().size]

        companion object {
            @JvmStatic
            fun fromName(name: String?, fallback: Alias): Alias = values().firstOrNull { it.name == name } ?: fallback
        }
    }
}
