package app.ble.gatt

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: the SDK started as an app starts it, under Robolectric. Each call prints what it returned, or
 * its exception and the file:line of this project's code where it stopped.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private fun call(name: String, block: () -> Any?) = println("$name: " + try {
        block().let { if (it == Unit) "returned" else "returned $it" }
    } catch (e: Throwable) {
        val at = e.stackTrace.first { it.className.startsWith("app.ble.gatt") || it.className.startsWith("com.assaabloy") }
        "${e.javaClass.name} at ${at.fileName}:${at.lineNumber}"
    })

    @Test
    fun start() {
        val api = MobileKeysApi.getInstance()
        call("initialize") { api.initialize(RuntimeEnvironment.getApplication(), ApiConfiguration("com.example.doors", "1.0")) }
        call("isInitialized") { api.isInitialized }
        call("listMobileKeys") { api.mobileKeys.listMobileKeys() }
        call("startScanning") { api.readerConnectionController.startScanning() }
        call("enableHce") { api.readerConnectionController.enableHce() }
    }
}
