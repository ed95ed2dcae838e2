package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class EnvironmentRequest extends BaseRequest {

    public EnvironmentRequest(String nativeBaseUrl, String applicationId, SeosReaderApi connectionListener,
                              HttpTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                              ConnectionEvents errorListener) {
        super(nativeBaseUrl, applicationId, connectionListener,
                serverTransport, sessionOpener, callback, errorListener);
    }

    @Override
    public HttpResponse execute(HttpTransport transport) throws EndpointCommunicationException {
        String formattedApduRequest = StringFormats.formatTriple(getFirstPart(),getSecondPart(),getThirdPart());
        return transport.execute(formattedApduRequest, null, HttpTransport.HttpMethod.GET);
    }


}
