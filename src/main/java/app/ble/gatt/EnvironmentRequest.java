package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class EnvironmentRequest extends BaseRequest {

    public EnvironmentRequest(String nativeBaseUrl, String applicationId, SeosReaderApi connectionListener,
                              ApduTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                              ConnectionEvents errorListener) {
        super(nativeBaseUrl, applicationId, connectionListener,
                serverTransport, sessionOpener, callback, errorListener);
    }

    @Override
    public ApduResponse execute(ApduTransport transport) throws EndpointCommunicationException {
        String formattedApduRequest = StringFormats.formatTriple(getFirstPart(),getSecondPart(),getThirdPart());
        return transport.execute(formattedApduRequest, null, ApduTransport.HttpMethod.GET);
    }


}
