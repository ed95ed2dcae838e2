package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/** A request to the endpoint server; its URL is made of the server's base URL, the app's id and the endpoint's salt. */
public abstract class BaseRequest {
    private final String nativeBaseUrl;
    private final String applicationId;
    private final DeviceFacts deviceFacts;

    protected BaseRequest(String nativeBaseUrl, String applicationId, DeviceFacts deviceFacts,
                          HttpTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                          ConnectionEvents errorListener) {
        this.nativeBaseUrl = nativeBaseUrl;
        this.applicationId = applicationId;
        this.deviceFacts = deviceFacts;
    }

    public abstract HttpResponse execute(HttpTransport transport) throws EndpointCommunicationException;

    public String getBaseUrl() {
        return nativeBaseUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSalt() {
        return deviceFacts.getState().getSalt();
    }
}
