/*
 * Migration step that only checks the device: it reports no migration needed when the OS version
 * is known and Android 6 or later, and otherwise throws an endpoint error.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class EndpointGuard(private val deviceFacts: DeviceFacts) : MigrationStep {

    private val logger: Logger = LoggerFactory.getLogger(EndpointGuard::class.java)

    @Throws(ApiException::class)
    override fun migrate(): MigrationStep.MigrationResult {
        // A null OS version fails at once, because the null check runs before the version test.
        return if (deviceFacts.osVersion() != null && deviceFacts.isAndroid6OrLater())
            MigrationStep.MigrationResult.NOT_NEEDED
        else
            throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
    }
}
