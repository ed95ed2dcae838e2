/*
 * Runs a readback exchange between a backend endpoint and a card reader. runReadback posts an open
 * request, receives batches of hex APDUs as JSON, passes each batch through processApdus to the
 * reader, and posts the hex responses back with the session id until the server returns an empty
 * batch. The reader session is opened only when the first batch is non-empty, and it is closed on
 * every exit path.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackHandler {
    private final SessionOpener sessionProvider;
    private final String deviceId;
    private final String accessToken;
    /**
     * Defaults to a pinned client; a transport set through setTransport before runReadback is used
     * for the whole exchange instead.
     */
    private HttpTransport transport = new PinnedHttpClient();

    public ReadbackHandler(SessionOpener sessionProvider, String deviceId, String accessToken) {
        this.sessionProvider = sessionProvider;
        this.deviceId = deviceId;
        this.accessToken = accessToken;
    }

    // Sends each APDU to the reader, collecting all responses; stops after the first invalid status.
    private List<String> processApdus(ReaderSession reader, List<String> apdus) {
        List<String> responses = new ArrayList<>(apdus.size());

        for (String apdu : apdus) {
            ApduResult result = reader.process(ApduCommand.parseHexString(apdu));

            // The initializer records the first response. While the reader reports more data, a
            // response command built from that status fetches the next chunk, and each chunk is
            // recorded too, so an APDU answered in two parts adds two entries.
            for(responses.add(result.toHexString()); result.isMoreDataStatus(); responses.add(result.toHexString())) {
                result = reader.process(SeosApduFactory.getResponseCommand(result.status()));
            }

            // The failing response is already in the list, so the server still receives it, but
            // the rest of the batch is not sent.
            if (!result.isValidStatus()) {
                break;
            }
        }

        return responses;
    }

    public void runReadback(String sdkEndpoint) throws ReadbackException, EndpointCommunicationException {
        ReaderSession reader = null;

        try {
            Open open = new Open(this.deviceId, this.accessToken);
            String openJson = (new Gson()).toJson(open);
            HttpResponse openResponse = this.transport.execute(sdkEndpoint, openJson, HttpTransport.HttpMethod.POST);
            if (!openResponse.isSuccessful()) {
                throw new ReadbackResponseException(StringDecoder.decodeWithTwoKeys("",
                    (char) (CipherShift.shift() ^ 0x55f0d5de),
                    (char) (CipherSalt.salt() ^ 0xf5012993)) + openResponse.getStatusCode());
            }

            Apdus apdus = (new Gson()).fromJson(openResponse.body(), Apdus.class);
            if (!apdus.getReadbackApdus().isEmpty()) {
                reader = this.sessionProvider.openReaderSession(SeosConstants.getSeosAppletAid(), false);

                // Each server reply replaces apdus, so the loop ends only when the server sends an
                // empty APDU list; a failed reply throws instead.
                while(!apdus.getReadbackApdus().isEmpty()) {
                    List<String> responses = this.processApdus(reader, apdus.getReadbackApdus());
                    String modifiedBody = (new Gson()).toJson(new Apdus(apdus.getSessionId(), responses));
                    HttpResponse readbackResponse = this.transport.execute(sdkEndpoint, modifiedBody,
                        HttpTransport.HttpMethod.POST);
                    if (!readbackResponse.isSuccessful()) {
                        throw new ReadbackResponseException(StringDecoder.decodeWithThreeKeys("",
                            (char) (CipherSalt.salt() ^ 0xf501295a),
                            (char) (CipherSalt.salt() ^ 0xf5012966),
                            (char) (CipherSeed.seed() ^ 0x9cbc946f)) + readbackResponse.getStatusCode());
                    }

                    apdus = (new Gson()).fromJson(readbackResponse.body(), Apdus.class);
                }
            }

        } finally {
            // Null when the first batch was empty or opening the session failed, so close runs
            // only for a session that was actually opened.
            if (reader != null) {
                reader.close();
            }

        }
    }

    public void setTransport(HttpTransport transport) {
        this.transport = transport;
    }
}
