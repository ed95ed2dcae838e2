/*
 * Runs an SDK initializer by reflection against the context given at construction.
 * getApplicationContext returns that context, and initSdk resolves a class and a static method
 * taking one parameter, with names built by StringDecoder. It then invokes the method with the
 * context and rethrows any exception it raised unwrapped.
 */
package app.ble.gatt

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.lang.reflect.InvocationTargetException

/**
 * Activity that wraps a given context and runs an initializer through reflection.
 */
class SdkInitActivity(
    private val appContext: Context
) : Activity(), SdkInitializer {

    override fun getApplicationContext(): Context = appContext

    override fun initSdk() {
        // applicationContext resolves to the override above, so this is appContext's own
        // application context.
        val context = applicationContext.applicationContext
        val internalClass = Class.forName(
            StringDecoder.decodeWithThreeKeys(
                "",
                (KeySourceF501.key() xor 0xf50129d2.toInt()).toChar(),
                (KeySource9cbc.key() xor 0x9cbc94ec.toInt()).toChar(),
                (KeySource55f0.key() xor 0x55f0d5a4).toChar()
            )
        )
        val initMethod = internalClass.getMethod(
            StringDecoder.decodeWithTwoKeys(
                "",
                (KeySource0eaa.key() xor 0xeaac643).toChar(),
                (KeySource55f0.key() xor 0x55f0d5a7).toChar()
            ),
            Class.forName(
                StringDecoder.decodeWithTwoKeys(
                    "",
                    (KeySource55f0.key() xor 0x55f0d553).toChar(),
                    (KeySourceF501.key() xor 0xf5012992.toInt()).toChar()
                )
            )
        )
        try {
            // The null receiver works only because the method is static.
            initMethod.invoke(null, context)
        } catch (err: InvocationTargetException) {
            // Callers see the initializer's own exception, not the reflection wrapper.
            throw err.cause!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
