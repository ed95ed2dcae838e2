package app.ble.gatt

class ValueHolder<T> {
    var value: T? = null

    private constructor()
    constructor(value: T) {
        this.value = value
    }

    companion object {
        private val EMPTY: ValueHolder<Any> = ValueHolder()

        /** Returns the shared holder instance that was created without a value. */
        @JvmStatic
        fun <T> get(): ValueHolder<T> {
            return EMPTY as ValueHolder<T>
        }
    }
}
