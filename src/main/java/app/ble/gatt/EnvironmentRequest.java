/*
 * Fetches server environment data with a GET request whose URL is built from the base URL,
 * application id and salt inherited from BaseRequest.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class EnvironmentRequest extends BaseRequest {

    public EnvironmentRequest(String nativeBaseUrl, String applicationId, DeviceFacts deviceFacts,
                              HttpTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                              ConnectionEvents errorListener) {
        super(nativeBaseUrl, applicationId, deviceFacts,
                serverTransport, sessionOpener, callback, errorListener);
    }

    @Override
    public HttpResponse execute(HttpTransport transport) throws EndpointCommunicationException {
        // The three values are combined by StringFormats.formatTriple, so the URL depends on
        // BaseRequest's current base URL and salt at call time.
        String url = StringFormats.formatTriple(getBaseUrl(),getApplicationId(),getSalt());
        // A null body is passed because GET sends no payload.
        return transport.execute(url, null, HttpTransport.HttpMethod.GET);
    }


}
