/*
 * Sends the endpoint's current application properties to the server only when they differ from
 * what was last sent successfully. execute gathers the properties through EndpointPropertyBuilder,
 * reduces their non-empty values to an Adler32 checksum and compares it with the checksum kept in
 * session storage. On a mismatch it POSTs the properties as JSON to a URL built from the endpoint
 * info and the session salt. On success it stores the new checksum, so the next run can skip the
 * request. Every path ends in a CallbackOutcome, which carries an ApiException when the request
 * fails.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointUpdater implements ActionProcessor {
    private static final Logger log = LoggerFactory.getLogger(BaseHttpClient.class);
    final private HttpTransport client;
    final private MobileKeysCallback callback;
    final private EndpointSession session;
    final private ApplicationProperty[] properties;

    /**
     * The varargs properties are kept as given and passed to EndpointPropertyBuilder on each
     * execute call.
     */
    public EndpointUpdater(HttpTransport client, MobileKeysCallback callback, EndpointSession session, ApplicationProperty ... properties)
    {
        this.client = client;
        this.callback = callback;
        this.session = session;
        this.properties = properties;
    }

    /**
     * Combines the direct download URL, the SEOS id and the stored salt, all read from the session
     * at call time, so the URL follows any change to them between runs.
     */
    private String buildRequestUrl() {
        return StringFormats.formatTripleAlt(
                session.getEndpointInfo().getDirectDownloadURL(),
                session.getEndpointInfo().getSeosId(),
                session.getSessionStorage().getSalt());
    }

    /**
     * Null and empty values are skipped and add no bytes, so a map holding only such values yields
     * the Adler32 start value 1. Values are fed in the map's iteration order with no separators,
     * so values "ab" and "c" give the same checksum as "a" and "bc".
     */
    private long computeChecksum(Map<EndpointApiProperty,String> properties) {
        Adler32 checksum = new Adler32();
        for (String value: properties.values()) {
            if(value == null || value.isEmpty()) {
                continue;
            }
            checksum.update(
                    value.getBytes(Charset.forName(StringDecoder.decryptWithKey("", (char) (CharKeySource.keyMask() ^ 0xf50129a8),(char) (CharCodeA.maskA() ^ 0xeaac643),(char) (CharCodeD.maskD() ^ 0x55f0d5a3)))));
        }
        return checksum.getValue();
    }

    @Override
    public TaskResult execute() {
        final Map<EndpointApiProperty,String> properties = EndpointPropertyBuilder.collectProperties(
                session.getEndpointInfo(), session.getSessionStorage(),
                session.getApiConfiguration(), this.properties);

        long checksum = computeChecksum(properties);
        // Only send the properties when they changed since the last successful update
        if(session.getSessionStorage().getChecksum() != checksum) {
            try {
                final String requestBody = new Gson().toJson(new UpdateProperties().withProperties(properties));
                final String urlString = buildRequestUrl();
                HttpResponse response = client.execute(urlString, requestBody, HttpTransport.HttpMethod.POST);
                if(response.isSuccessful()) {
                    // The checksum is stored only after a successful response, so a failed or
                    // rejected request keeps the old value and the update is tried again on the
                    // next run.
                    session.getSessionStorage().setChecksum(checksum);
                    // The update time is recorded under the SEOS id only for personalized
                    // endpoints.
                    if(session.getEndpointInfo().isPersonalized()) {
                        session.getSessionStorage().recordUpdate(session.getEndpointInfo().getSeosId(), System.currentTimeMillis());
                    }
                }
                else {
                    // A non-successful response becomes an INTERNAL_ERROR whose message includes
                    // the status code and the response body.
                    return new CallbackOutcome(callback, new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder.decryptStringIntern("", (char) (CharCodeD.maskD() ^ 0x55f0d50a),(char) (ConstantsC.maskC() ^ 0x9cbc946d))+response.getStatusCode()+ StringDecoder.decryptWithKey("", (char) (ConstantsC.maskC() ^ 0x9cbc948b),(char) (ConstantsC.maskC() ^ 0x9cbc9438),(char) (ConstantsC.maskC() ^ 0x9cbc946b))+response.body()));
                }
            } catch (EndpointCommunicationException e) {
                e.getMessage();
                // Transport failures are reported as SERVER_COMMUNICATION_FAILED, with the
                // original exception attached as the cause.
                return new CallbackOutcome(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
            }
        }

        // Reached both when nothing changed and after a successful POST, and in either case the
        // callback gets an outcome without an error.
        return new CallbackOutcome(callback);
    }
}
