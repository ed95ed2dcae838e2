package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/** A request to the endpoint server; its URL is made of the server's base URL, the app's id and the endpoint's salt. */
public abstract class BaseRequest {
    private final String nativeBaseUrl;
    private final String applicationId;
    private final SeosReaderApi connectionListener;

    protected BaseRequest(String nativeBaseUrl, String applicationId, SeosReaderApi connectionListener,
                          HttpTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                          ConnectionEvents errorListener) {
        this.nativeBaseUrl = nativeBaseUrl;
        this.applicationId = applicationId;
        this.connectionListener = connectionListener;
    }

    public abstract HttpResponse execute(HttpTransport transport) throws EndpointCommunicationException;

    public String getFirstPart() {
        return nativeBaseUrl;
    }

    public String getSecondPart() {
        return applicationId;
    }

    public String getThirdPart() {
        return connectionListener.getState().getSalt();
    }
}
