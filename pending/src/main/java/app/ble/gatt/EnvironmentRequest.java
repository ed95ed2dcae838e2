package app.ble.gatt;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class EnvironmentRequest extends BaseRequest {

    public EnvironmentRequest(String nativeBaseUrl, String applicationId, ConnectionListener connectionListener,
                              ApduTransport serverTransport, SessionOpener sessionOpener, MobileKeysCallback callback,
                              ErrorListener errorListener) {
        super(nativeBaseUrl, applicationId, connectionListener,
                serverTransport, sessionOpener, callback, errorListener);
    }

    @Override
    public ApduResponse execute(ApduTransport transport) throws EndpointCommunicationException {
        String formattedApduRequest = StringFormats.formatTripleBare(getFirstPart(),getSecondPart(),getThirdPart());
        return transport.send(formattedApduRequest, null, ApduTransport.Command.GET_ENVIRONMENT);
    }


}
